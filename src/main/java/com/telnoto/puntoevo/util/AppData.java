package com.telnoto.puntoevo.util;

/**
 * Data shared by the screens: the logged-in user and the names of the four classifier networks.
 */
public class AppData {

	/** Id the promo service gave at login; sent with each participation. */
	public static int userId;

	public static String numentaRedondaRoja = "RedondaRoja";
	public static String numentaRedondaAzul = "RedondaAzul";
	public static String numentaNoRedondaRoja = "NoRedondaRoja";
	public static String numentaNoRedondaAzul = "NoRedondaAzul";
}
