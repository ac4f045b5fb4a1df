/*
 * Stores integer settings in the private "SETTING_S" preferences file, written with apply and read
 * with a default of 0. A null context makes putSetting do nothing and getSetting return 0, and an
 * absent key also reads as 0.
 */
package com.fentatro.flashlight.free;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Setting props storage by SharedPreferences;
 */

public class SettingStore {
    public static void putSetting(Context ctx, String key, int value){
        if (ctx != null){
            SharedPreferences preferences = ctx.getSharedPreferences("SETTING_S", Context.MODE_PRIVATE);
            preferences.edit().putInt(key, value).apply();
        }
    }
    public static int getSetting(Context ctx, String key){
        if (ctx != null){
            SharedPreferences preferences = ctx.getSharedPreferences("SETTING_S", Context.MODE_PRIVATE);
            return preferences.getInt(key,0);
        }
        return 0;
    }
}
