/*
 * Holds the current search filters as process-wide static fields, with default ranges and choices,
 * empty option sets, and null for marca, model, caroserie, norma_poluare, judet and culoare. The
 * same fields appear in the SearchParams constructor, which turns them into a storable object.
 */
package com.taldenia.autozone.models;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;

public class SearchParameters {
	public static String marca;
	public static String model;
	/**
	 * Both year bounds are fixed at class initialization: for a current year Y the default range
	 * is Y-50 to Y.
	 */
	public static int fabricatieFrom = new GregorianCalendar().get(Calendar.YEAR) - 50;
	public static int fabricatieTo = new GregorianCalendar().get(Calendar.YEAR);
	public static int pretFrom = 0;
	public static int pretTo = 200000;
	public static int capacitateFrom = 500;
	public static int capacitateTo = 6500;
	public static int rulajFrom = 0;
	public static int rulajTo = 300000;
	public static int putereFrom = 50;
	public static int putereTo = 500;
	public static String combustibil = "benzina";
	public static String usi = "4/5";
	public static String volan = "pe stanga";
	public static String transmissie = "manuala";

	public static HashSet<String> confort = new HashSet<String>();
	public static HashSet<String> siguranta = new HashSet<String>();
	public static HashSet<String> dotari = new HashSet<String>();
	public static HashSet<String> istoric = new HashSet<String>();

	public static String caroserie;
	public static String norma_poluare;
	public static String judet;
	public static String culoare;

}
