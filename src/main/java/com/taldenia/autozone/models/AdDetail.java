/*
 * Holds one vehicle ad as public mutable fields and is Serializable, so StorageOperations.storeAd
 * can write it to a file named by ad_id and retrieveAds can read it back. The two constructors
 * fill different subsets of fields. The first fills the ArrayList-typed option lists and images.
 * The second fills the HashSet-typed fields ending in 2, plus nume, prenume and email. Each
 * constructor leaves the other subset null, so code reading an instance must know which
 * constructor built it.
 */
package com.taldenia.autozone.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

public class AdDetail implements Serializable {
	/**
	 * A fixed serialVersionUID keeps stored ad files readable after compatible edits; without it
	 * Java derives the id from the class shape, and a field change could make older files fail
	 * with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	public int ad_id;
	public String user_id;
	public String source;

	public int pret;
	public String marca;
	public String model;
	public String caroserie;
	public String vin;
	public int fabricatie;
	public int rulaj;
	public String combustibil;
	public String motor;
	public int cp;
	public String kw;
	public String transmisie;
	public String co2;
	public String norma;
	public String culoare;
	public String usi;
	public String volan;
	public String origine;
	public String data_inmatriculare;
	public String tara_inmatriculare;

	public String nume;
	public String prenume;
	public String email;
	public String telefon;
	
	public String tara;
	public String judet;
	public String localitate;
	public String adresa;
	public String cod;

	public String descriere;

	public ArrayList<String> confort;
	public ArrayList<String> siguranta;
	public ArrayList<String> dotari;
	public ArrayList<String> istoric;
	public ArrayList<String> altele;

	public ArrayList<String> images;
	
	public HashSet<String> confort2;
	public HashSet<String> siguranta2;
	public HashSet<String> dotari2;
	public HashSet<String> istoric2;
	public HashSet<String> altele2;

	/**
	 * Fills every field except nume, prenume, email and the five HashSet fields, which stay null;
	 * the lists are kept by reference, so later changes to the caller's lists show through this
	 * object.
	 */
	public AdDetail(int ad_id, String user_id, String source, int pret,
			String marca, String model, String caroserie, String vin,
			int fabricatie, int rulaj, String combustibil, String motor,
			int cp, String kw, String transmisie, String co2, String norma,
			String culoare, String usi, String volan, String origine,
			String data_inmatriculare, String tara_inmatriculare,
			String telefon, String tara, String judet, String localitate,
			String adresa, String cod, String descriere,
			ArrayList<String> confort, ArrayList<String> siguranta,
			ArrayList<String> dotari, ArrayList<String> istoric,
			ArrayList<String> altele, ArrayList<String> images) {
		super();
		this.ad_id = ad_id;
		this.user_id = user_id;
		this.source = source;
		this.pret = pret;
		this.marca = marca;
		this.model = model;
		this.caroserie = caroserie;
		this.vin = vin;
		this.fabricatie = fabricatie;
		this.rulaj = rulaj;
		this.combustibil = combustibil;
		this.motor = motor;
		this.cp = cp;
		this.kw = kw;
		this.transmisie = transmisie;
		this.co2 = co2;
		this.norma = norma;
		this.culoare = culoare;
		this.usi = usi;
		this.volan = volan;
		this.origine = origine;
		this.data_inmatriculare = data_inmatriculare;
		this.tara_inmatriculare = tara_inmatriculare;
		this.telefon = telefon;
		this.tara = tara;
		this.judet = judet;
		this.localitate = localitate;
		this.adresa = adresa;
		this.cod = cod;
		this.descriere = descriere;
		this.confort = confort;
		this.siguranta = siguranta;
		this.dotari = dotari;
		this.istoric = istoric;
		this.altele = altele;
		this.images = images;
	}

	/**
	 * Leaves user_id, source, kw, tara, cod, images and the five ArrayList option fields null; its
	 * option parameters are HashSets, not lists.
	 */
	public AdDetail(int ad_id, int pret,
			String marca, String model, String caroserie, String vin,
			int fabricatie, int rulaj, String combustibil, String motor,
			int cp, String transmisie, String co2, String norma,
			String culoare, String usi, String volan, String origine,
			String data_inmatriculare, String tara_inmatriculare,
			String nume, String prenume, String email, String telefon, String judet, String localitate,
			String adresa, String descriere,
			HashSet<String> confort,
			HashSet<String> siguranta, HashSet<String> dotari,
			HashSet<String> istoric, HashSet<String> altele) {
		super();
		this.ad_id = ad_id;
		this.pret = pret;
		this.marca = marca;
		this.model = model;
		this.caroserie = caroserie;
		this.vin = vin;
		this.fabricatie = fabricatie;
		this.rulaj = rulaj;
		this.combustibil = combustibil;
		this.motor = motor;
		this.cp = cp;
		this.transmisie = transmisie;
		this.co2 = co2;
		this.norma = norma;
		this.culoare = culoare;
		this.usi = usi;
		this.volan = volan;
		this.origine = origine;
		this.data_inmatriculare = data_inmatriculare;
		this.tara_inmatriculare = tara_inmatriculare;
		this.nume = nume;
		this.prenume = prenume;
		this.email = email;
		this.telefon = telefon;
		this.judet = judet;
		this.localitate = localitate;
		this.adresa = adresa;
		this.descriere = descriere;
		// The parameter named confort lands in confort2, not confort, so readers of confort get
		// null for objects built here; the same holds for the other four sets.
		this.confort2 = confort;
		this.siguranta2 = siguranta;
		this.dotari2 = dotari;
		this.istoric2 = istoric;
		this.altele2 = altele;
	}
}
