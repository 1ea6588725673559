/*
 * Static accessors for login, password, a remember-me flag and a first-time flag, all kept in the
 * private "KPreferences" preferences file. Each call opens the file by name, so any Context of the
 * app reads and writes the same values. Every setter commits synchronously before it returns.
 */
package com.telnoto.puntoevo.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {
	
	public static final String KPreferences="KPreferences";
	public static final String KLogin="KLogin";
	public static final String KPassword="KPassword";
	public static final String KRecordarme="KRecordarme";
	public static final String kFirstTime="kFirstTime";
	
	/**
	 * Returns null when no login has been stored.
	 */
	public static String getLogin(Context context) {
        SharedPreferences myPreferences = context.getSharedPreferences(KPreferences, Context.MODE_PRIVATE);
        
        String data = myPreferences.getString(KLogin, null);
        return data;        
    }
	
	public static void setLogin(Context context,String login) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(KPreferences, Context.MODE_PRIVATE);
				
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString(KLogin, login);
        editor.commit();               
    }
	
	/**
	 * Returns null when no password has been stored.
	 */
	public static String getPassword(Context context) {
        SharedPreferences myPreferences = context.getSharedPreferences(KPreferences, Context.MODE_PRIVATE);
        
        String data = myPreferences.getString(KPassword, null);
        return data;        
    }
	
	public static void setPassword(Context context,String password) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(KPreferences, Context.MODE_PRIVATE);
				
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString(KPassword, password);
        editor.commit();               
    }
	
	/**
	 * Returns false both when the flag is unset and when false was stored; hasRecordarme tells
	 * these apart.
	 */
	public static boolean getRecordarme(Context context) {
        SharedPreferences myPreferences = context.getSharedPreferences(KPreferences, Context.MODE_PRIVATE);
        
        Boolean data = myPreferences.getBoolean(KRecordarme, false);
        return data;        
    }
	
	public static boolean hasRecordarme(Context context) {
        SharedPreferences myPreferences = context.getSharedPreferences(KPreferences, Context.MODE_PRIVATE);
        
        Boolean data = myPreferences.contains(KRecordarme);
        return data;        
    }
	
	/**
	 * A null Boolean throws NullPointerException when it is unboxed for putBoolean.
	 */
	public static void setRecordarme(Context context,Boolean recordarme) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(KPreferences, Context.MODE_PRIVATE);
				
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean(KRecordarme, recordarme);
        editor.commit();               
    }
	
		
	/**
	 * An unset flag reads as false, the same as a stored false; hasFirstTime tells them apart.
	 */
	public static boolean getFirstTime(Context context) {
        SharedPreferences myPreferences = context.getSharedPreferences(KPreferences, Context.MODE_PRIVATE);
        
        Boolean data = myPreferences.getBoolean(kFirstTime, false);
        return data;        
    }
	
	public static boolean hasFirstTime(Context context) {
        SharedPreferences myPreferences = context.getSharedPreferences(KPreferences, Context.MODE_PRIVATE);
        
        Boolean data = myPreferences.contains(kFirstTime);
        return data;        
    }
	
	/**
	 * Stores the value under the first-time key; a null argument throws NullPointerException on
	 * unboxing.
	 */
	public static void setFirstTime(Context context,Boolean recordarme) {
        SharedPreferences mySharedPreferences = context.getSharedPreferences(KPreferences, Context.MODE_PRIVATE);
				
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean(kFirstTime, recordarme);
        editor.commit();               
    }
}
