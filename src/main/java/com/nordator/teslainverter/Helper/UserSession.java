/*
 * Keeps the logged-in user's details, device id and Wi-Fi settings in one private
 * SharedPreferences file, behind a lazily created shared instance. Every method takes a Context
 * and reopens that file, so the instance holds no data of its own between calls. Reads fall back
 * to an empty string, or false for the login flag, when nothing is stored. Writes use apply(), so
 * later reads see the new value at once while the disk write happens in the background.
 */
package com.nordator.teslainverter.Helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordator.teslainverter.Models.Login.User;

public class UserSession {

    /**
     * Created on the first getInstance call, with no locking.
     */
    private static UserSession session = null;

    /**
     * Holds only the preferences object used by the most recent read; no method relies on it
     * afterwards.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private static final String USER_DATA = "user_data";
    //FROM SHARED PREFERENCE
    private static final String LOGGED_IN = "logged_in";
    private static final String EMAIL = "email";
    private static final String USERNAME = "username";
    /**
     * The values stored here are the literal key strings, so renaming any of them would orphan
     * values that are already saved.
     */
    private static final String PASSWORD = "pssword";
    private static final String PHONE = "phone";
    private static final String DEVICE_ID = "device_id";
    private static final String WIFI_SSID = "wifi_ssid";
    private static final String WIFI_PASSWORD = "wifi_password";

    private UserSession() {
        // Private to prevent instantiation outside getInstance()
    }

    public static UserSession getInstance() {
        if (session == null) {
            session = new UserSession();
        }
        return session;
    }

    /**
     * Writes the account fields and sets the login flag to true. Device id and Wi-Fi values are
     * left untouched. This is the only method that stores the password.
     */
    public void setLogin(Context context, User user, String password) {
        editor = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE).edit();
        editor.putString(USERNAME, user.getUsername());
        editor.putString(PASSWORD, password);
        editor.putString(EMAIL, user.getEmail());
        editor.putString(PHONE, user.getPhone());
        editor.putBoolean(LOGGED_IN, true);
        editor.apply();
    }

    public String getUsername(Context context) {
        preferences = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE);
        // An empty string means the value was never set or clear() has run.
        return preferences.getString(USERNAME, "");
    }

    public void setUsername(Context context, String userName) {
        editor = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE).edit();
        editor.putString(USERNAME, userName);
        editor.apply();
    }

    public String getEmail(Context context) {
        preferences = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE);
        return preferences.getString(EMAIL, "");
    }

    public void setEmail(Context context, String email) {
        editor = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE).edit();
        editor.putString(EMAIL, email);
        editor.apply();
    }

    public String getPassword(Context context) {
        preferences = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE);
        return preferences.getString(PASSWORD, "");
    }

    public String getPhone(Context context) {
        preferences = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE);
        return preferences.getString(PHONE, "");
    }

    public void setPhone(Context context, String phone) {
        editor = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE).edit();
        editor.putString(PHONE, phone);
        editor.apply();
    }

    public String getWifiSSID(Context context) {
        preferences = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE);
        return preferences.getString(WIFI_SSID, "");
    }

    public void setWifiSSID(Context context, String ssid) {
        editor = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE).edit();
        editor.putString(WIFI_SSID, ssid);
        editor.apply();
    }

    public String getWifiPassword(Context context) {
        preferences = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE);
        return preferences.getString(WIFI_PASSWORD, "");
    }

    public void setWifiPassword(Context context, String wifiPassword) {
        editor = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE).edit();
        editor.putString(WIFI_PASSWORD, wifiPassword);
        editor.apply();
    }

    /**
     * Removes every key in the file, including device id and Wi-Fi settings, so getLoggedIn
     * returns false afterwards.
     */
    public void clear(Context context) {
        editor = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

    public Boolean getLoggedIn(Context context) {
        preferences = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE);
        // A Boolean that is never null here, because the stored boolean or false is boxed.
        return preferences.getBoolean(LOGGED_IN, false);
    }

    public String getDeviceId(Context context) {
        preferences = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE);
        return preferences.getString(DEVICE_ID, "");
    }

    public void setDeviceId(Context context, String deviceId) {
        editor = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE).edit();
        editor.putString(DEVICE_ID, deviceId);
        editor.apply();
    }
}
