/*
 * Pairs a marca string with its model list; getModels returns the stored list itself, so edits
 * through it change this object.
 */
package com.taldenia.autozone.models;

import java.util.ArrayList;

public class Marca {
	private String marca;
	private ArrayList<String> model;

	public Marca(String marca, ArrayList<String> model) {
		super();
		this.marca = marca;
		this.model = model;
	}

	public String getMarca() {
		return marca;
	}

	public ArrayList<String> getModels() {
		return model;
	}

}
