package com.taldenia.autozone.models;

/**
 * One row of a choice list: its label and whether it is currently picked.
 */
public class ChoiceItem {
	private String label;
	/**
	 * The only mutable field, so a row can be toggled in place.
	 */
	private boolean selected;

	public ChoiceItem(String label, boolean selected) {
		this.label = label;
		this.selected = selected;
	}

	public String getLabel() {
		return label;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
