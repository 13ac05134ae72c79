/*
 * Wraps one app-wide SharedPreferences file in static helpers that read and write strings,
 * booleans, ints and floats, plus a map index, a JSON list of saved places and a logout reset.
 * init must run before any other method, because every helper uses the single static handle it
 * sets. Writes use commit, so each write is finished on disk before the call returns. The overload
 * that runs is chosen by the type of the value or default passed in.
 */
package com.obnolix.driver;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedPreferencesManager {

    /**
     * Shared by every caller and set only once; it stays null until init runs.
     */
    private static SharedPreferences mSharedPref;


    /**
     * Call this function somewhere in your code
     * to initialise the Shared Preferences.
     */
    public static void init(Context context) {
        // Only the first call opens the file; later calls keep the existing handle, whatever
        // context they pass.
        if (mSharedPref == null)
            mSharedPref = context.getSharedPreferences("userPref", Context.MODE_PRIVATE);
    }

    /**
     * Passing null as the default selects this overload, because the other read overloads take
     * primitives; it then returns null when the key is absent.
     */
    public static String read( String key, String defValue) {
        return mSharedPref.getString(key, defValue);
    }

    public static void write(String key, String value) {
        SharedPreferences.Editor mEditor = mSharedPref.edit();
        mEditor.putString(key, value);
        mEditor.commit();
    }

    public static boolean read( String key, boolean val) {
        return mSharedPref.getBoolean(key, val);
    }

    public static void write(String key, boolean value) {
        SharedPreferences.Editor mEditor = mSharedPref.edit();
        mEditor.putBoolean(key, value);
        mEditor.commit();
    }

    public static void writeActiveMapIndex(int value) {
        SharedPreferences.Editor mEditor = mSharedPref.edit();
        mEditor.putInt("activeMapIndex", value);
        mEditor.commit();
    }

    public static Integer readActiveMapIndex() {
        return mSharedPref.getInt("activeMapIndex", 0);
    }

    public static Integer read( String key, int val) {
        return mSharedPref.getInt(key, val);
    }

    public static Float read( String key, float defaultValue) {
        return mSharedPref.getFloat(key, defaultValue);
    }

    /**
     * An int argument, such as the result of Integer.parseInt, boxes to this overload, so
     * write("gps_interval", 5000) stores an int rather than a string.
     */
    public static void write( String key, Integer value) {
        mSharedPref.edit().putInt(key, value).commit();
    }

    public static void write( String key, Float value) {
        mSharedPref.edit().putFloat(key, value).commit();
    }

    /**
     * Upserts by coord: with a stored list [{coord:"1,2",title:"A"}], addPlace("1,2","B") changes
     * the title to B and keeps one entry, while addPlace("3,4","C") appends a second entry.
     */
    public static void addPlace(String coord, String title) {
        JSONArray ja;
        try {
            ja = new JSONArray(getPlaces());
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                // An entry without a coord key throws JSONException here, and the catch below only
                // prints it, so nothing is written in that case.
                if (jo.getString("coord").equals(coord)) {
                    jo.put("coord", coord);
                    jo.put("title", title);
                    ja.put(i, jo);
                    writePlace("" + ja);
                    return;
                }
            }
            JSONObject jo = new JSONObject();
            jo.put("coord", coord);
            jo.put("title", title);
            ja.put(jo);
            writePlace("" + ja);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String getPlaces() {
        // The empty-array default lets addPlace parse the list before anything has been saved.
        return mSharedPref.getString("ChoosedPlaces", "[]");
    }

    public static void writePlace(String places) {
        SharedPreferences.Editor mEditor = mSharedPref.edit();
        mEditor.putString("ChoosedPlaces", places);
        mEditor.commit();
    }

    public static void exitAccount(){
        SharedPreferences.Editor mEditor = mSharedPref.edit();
        // putString with null removes the key, so later reads return the caller's default; for
        // example, USERNAME then reads back as null, and driverStatus reads as "0" in the boot
        // receiver.
        mEditor.putString("last_transit", null);
        mEditor.putString("credit", "0");
        mEditor.putString("AVATAR", null);
        mEditor.putString("extra_info_link", null);
        mEditor.putString("extra_info", null);
        mEditor.putBoolean("isNight", false);
        mEditor.putString("USERNAME", null);
        mEditor.putString("PASSWORD", null);
        mEditor.putString("TOKEN", null);
        mEditor.putString("driverStatus", null);
        mEditor.putString("today", null);
        mEditor.putString("fname", null);
        mEditor.putString("lname", null);
        mEditor.putString("email", null);
        mEditor.putString("credit", "0");
        mEditor.putBoolean("isLady", false);
        mEditor.putBoolean("AutoAccept", false);
        mEditor.putBoolean("is_taxi", false);
        mEditor.putString("rejected_transitIds", "");
        mEditor.putString("notificationIds", "");
        mEditor.putBoolean("hasAsked", false);
        mEditor.putBoolean("traffic", false);
        mEditor.putBoolean("hasEvenOdd", false);
        mEditor.putBoolean("isGold", false);
        mEditor.putBoolean("isNormal", false);
        mEditor.putBoolean("isRed", false);
        mEditor.commit();
    }
}
