/*
 * Holds process-wide static state for an ad being composed. Numeric and choice fields start at
 * defaults, the five option sets start empty, and the text fields start null. Nothing here resets
 * them, so values persist until overwritten or the process ends.
 */
package com.taldenia.autozone.models;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;

public class PostAdParameters {
	/**
	 * Computed once at class initialization from the current year in the default time zone.
	 */
	public static int fabricatie = new GregorianCalendar().get(Calendar.YEAR);
	public static int capacitate = 1600;
	public static int rulaj = 0;
	public static int putere = 60;
	public static String combustibil = "benzina";
	public static String usi = "4/5";
	public static String volan = "pe stanga";
	public static String transmissie = "manuala";

	public static HashSet<String> confort = new HashSet<String>();
	public static HashSet<String> siguranta = new HashSet<String>();
	public static HashSet<String> dotari = new HashSet<String>();
	public static HashSet<String> istoric = new HashSet<String>();
	public static HashSet<String> altele = new HashSet<String>();

	public static String marca;
	public static String model;
	public static String caroserie;
	public static String norma;
	public static String judet;
	public static String localitate;
	public static String adresa;
	public static String pret;
	public static String vin;
	public static String origine;
	public static String culoare;
	public static String email;
	public static String telefon;
	public static String nume;
	public static String prenume;
	public static String descriere;

	public static String co2;
	public static String data_inmatriculare;
	public static String tara_inmatriculare;
}
