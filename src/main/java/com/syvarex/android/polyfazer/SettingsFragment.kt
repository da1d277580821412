/*
 * Shows the settings screen inflated from the preferences XML and, while resumed, listens for
 * shared preference changes so a changed list preference displays its chosen entry as its summary.
 */
package com.syvarex.android.polyfazer

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(
            R.xml.preferences, rootKey
        )
    }

    /**
     * Keys that have no matching preference on this screen are ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        findPreference<Preference>(key)?.let {
            updatePreference(it)
        }
    }

    private fun updatePreference(preference: Preference) {
        // Only list preferences get their summary replaced; other types keep theirs.
        if (preference !is ListPreference) return
        preference.summary = preference.entry
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister in onPause, so the listener is held only while the fragment
        // is resumed.
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(
            this
        )
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(
            this
        )
    }
}
