// Stand-in for the support library's PreferenceFragmentCompat (preference-v7): a framework PreferenceFragment
// whose creation hook has the shrunk name a().
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    public abstract void a();
}
