/*
 * Holds the ordered list that the activity's adapter reads directly, and links each added
 * preference back to this screen, so that any change to it reaches the activity as a list redraw.
 */
package com.htc.libs.preference;

import java.util.ArrayList;

/**
 * The preferences an HtcPreferenceActivity shows, in list order.
 */
public class HtcPreferenceScreen {
    private final HtcPreferenceActivity mActivity;
    final ArrayList<HtcPreference> mPreferences = new ArrayList<HtcPreference>();

    HtcPreferenceScreen(HtcPreferenceActivity activity) {
        mActivity = activity;
    }

    /**
     * A linear search that compares string forms; a null key never matches, and with duplicate
     * keys the first one added wins.
     */
    public HtcPreference findPreference(CharSequence key) {
        for (HtcPreference preference : mPreferences) {
            if (key != null && key.toString().equals(preference.getKey())) {
                return preference;
            }
        }
        return null;
    }

    public void addPreference(HtcPreference preference) {
        mPreferences.add(preference);
        preference.mScreen = this;
        preference.onAttached();
        notifyChanged();
    }

    public void removePreference(HtcPreference preference) {
        // A preference that is not on the screen is left untouched and causes no redraw.
        if (mPreferences.remove(preference)) {
            preference.mScreen = null;
            notifyChanged();
        }
    }

    void notifyChanged() {
        mActivity.onPreferencesChanged();
    }
}
