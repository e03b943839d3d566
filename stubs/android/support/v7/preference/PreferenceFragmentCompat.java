// Stand-in for the support library's PreferenceFragmentCompat (preference-v7): a framework PreferenceFragment
// that calls onCreatePreferences() when it is created.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * A framework fragment here; the support class is a support-library Fragment.
 */
public abstract class PreferenceFragmentCompat extends PreferenceFragment {
    public static final String ARG_PREFERENCE_ROOT = "android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        onCreatePreferences(savedInstanceState, args != null ? args.getString(ARG_PREFERENCE_ROOT) : null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
