package net.renrodex.android.unifiedpreference;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

/**
 * Small working replacement for UnifiedPreference's UnifiedPreferenceFragment: in multi pane it
 * shows one header's preference XML (passed by UnifiedPreferenceActivity in the fragment
 * arguments, with the shared preferences name and mode), loaded in onCreate so that a subclass can
 * call findPreference right after super.onCreate.
 */
public class UnifiedPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args == null) {
            return;
        }
        final PreferenceManager preferenceManager = getPreferenceManager();
        final String sharedPreferencesName = args.getString(UnifiedPreferenceActivity.ARG_SHARED_PREFERENCES_NAME);
        if (sharedPreferencesName != null) {
            preferenceManager.setSharedPreferencesName(sharedPreferencesName);
        }
        preferenceManager.setSharedPreferencesMode(args.getInt(UnifiedPreferenceActivity.ARG_SHARED_PREFERENCES_MODE));
        final int preferenceRes = args.getInt(UnifiedPreferenceActivity.ARG_PREFERENCE_RES);
        if (preferenceRes != 0) {
            addPreferencesFromResource(preferenceRes);
        }
    }
}
