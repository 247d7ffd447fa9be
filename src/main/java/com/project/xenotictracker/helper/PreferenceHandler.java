/*
 * Static accessors over the app's default SharedPreferences, fetched anew on each call; stored
 * objects are JSON that Gson turns back into models.
 */
package com.project.xenotictracker.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.project.xenotictracker.model.User;

/**
 * The app's settings. Sign-in writes "user" and "devices" as JSON.
 */
public class PreferenceHandler {

    private static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void setActiveFragmentNow(Context context, String fragment) {
        get(context).edit().putString("activeFragment", fragment).apply();
    }

    public static String getDefaultLanguage(Context context) {
        return get(context).getString("language", "en");
    }

    public static User getUser(Context context) {
        // Gson turns a missing entry (null) into a null User.
        return new Gson().fromJson(get(context).getString("user", null), User.class);
    }

    public static String getDevices(Context context) {
        // With nothing stored this is an empty JSON array, so device lists come out empty.
        return get(context).getString("devices", "[]");
    }
}
