package com.minevel.common.prefs

import android.content.SharedPreferences

/**
 * Hands [PreferencesHelper] the preferences of a name; null when there are none to use.
 */
public interface PreferencesFactory {

    public fun getSharedPreferences(name: String): SharedPreferences?
}
