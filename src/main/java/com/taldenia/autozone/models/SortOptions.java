package com.taldenia.autozone.models;

/**
 * One sort field of the results screen: the label shown, the order value sent to the server and
 * whether it is the current one.
 */
public class SortOptions {
	public String name;
	/**
	 * This goes to the server as the order, while name is only shown.
	 */
	public String value;
	public boolean checked;

	public SortOptions(String name, String value, boolean checked) {
		this.name = name;
		this.value = value;
		this.checked = checked;
	}
}
