package com.raldebex.madrid.utils;

import android.content.Context;

import java.util.Locale;

public class Util {

	// / Code de la langue de l'appareil (fr, es, en...)
	public static String getLanguage(Context context) {
		return Locale.getDefault().getLanguage();
	}

	// / Cookie de session enregistre a la connexion, "" si l'utilisateur
	// n'est pas connecte
	public static String getCookie(Context context) {
		return context.getSharedPreferences("MadridNewsPrefsFile", Context.MODE_PRIVATE)
				.getString("cookie", "");
	}
}
