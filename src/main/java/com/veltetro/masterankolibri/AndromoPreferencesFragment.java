/*
 * Preference fragment that adds no preferences when it is created, and the hook is final, so
 * subclasses cannot add any there either.
 */
package com.veltetro.masterankolibri;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // do nothing
    }
}
