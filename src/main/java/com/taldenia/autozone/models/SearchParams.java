/*
 * Serializable snapshot of one set of search filters. StorageOperations.storeSearchParams writes
 * it to a file named by searchName. retrieveSearchParams reads it back through a class filter that
 * accepts only this class, ArrayList, HashSet and String. Numeric filters are held as From/To int
 * pairs.
 */
package com.taldenia.autozone.models;

import java.io.Serializable;
import java.util.HashSet;

public class SearchParams implements Serializable {
	private static final long serialVersionUID = 1L;

	public int fabricatieFrom;
	public int fabricatieTo;
	public int pretFrom;
	public int pretTo;
	public int capacitateFrom;
	public int capacitateTo;
	public int rulajFrom;
	public int rulajTo;
	public int putereFrom;
	public int putereTo;
	public String combustibil;
	public String usi;
	public String volan;
	public String transmissie;

	public HashSet<String> confort;
	public HashSet<String> siguranta;
	public HashSet<String> dotari;
	public HashSet<String> istoric;

	public String marca;
	public String model;
	public String caroserie;
	public String norma_poluare;
	public String judet;
	public String culoare;
	
	/**
	 * Not set by the constructor; it must be assigned before storing, and two searches with the
	 * same searchName share one file, so the later save replaces the earlier.
	 */
	public String searchName;

	/**
	 * Parameter order differs from field order, for example caroserie comes between putereTo and
	 * combustibil, so callers must match arguments by position with care; the sets are kept by
	 * reference.
	 */
	public SearchParams(String marca, String model, int fabricatieFrom,
			int fabricatieTo, int pretFrom, int pretTo, int capacitateFrom,
			int capacitateTo, int rulajFrom, int rulajTo, int putereFrom,
			int putereTo, String caroserie, String combustibil,
			String usi, String volan, String culoare, String judet,
			String norma_poluare, String transmissie, HashSet<String> confort, HashSet<String> siguranta,
			HashSet<String> dotari, HashSet<String> istoric) {
		super();
		this.marca = marca;
		this.model = model;
		this.fabricatieFrom = fabricatieFrom;
		this.fabricatieTo = fabricatieTo;
		this.pretFrom = pretFrom;
		this.pretTo = pretTo;
		this.capacitateFrom = capacitateFrom;
		this.capacitateTo = capacitateTo;
		this.rulajFrom = rulajFrom;
		this.rulajTo = rulajTo;
		this.putereFrom = putereFrom;
		this.putereTo = putereTo;
		this.caroserie = caroserie;
		this.combustibil = combustibil;
		this.usi = usi;
		this.volan = volan;
		this.culoare = culoare;
		this.judet = judet;
		this.norma_poluare = norma_poluare;
		this.transmissie = transmissie;
		this.confort = confort;
		this.siguranta = siguranta;
		this.dotari = dotari;
		this.istoric = istoric;
	}
}
