package com.htc.libs.preference;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * A preference with a check box. Its state is stored under its key in the default preferences
 * file (com.htc.updater_preferences).
 */
public class HtcCheckBoxPreference extends HtcPreference {
    private boolean mChecked;
    // The value used while nothing is stored under the key.
    boolean mDefaultValue;

    public HtcCheckBoxPreference(Context context) {
        super(context);
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        if (getKey() != null) {
            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .putBoolean(getKey(), checked).commit();
        }
        notifyChanged();
    }

    @Override
    void onAttached() {
        if (getKey() != null) {
            setChecked(PreferenceManager.getDefaultSharedPreferences(mContext)
                    .getBoolean(getKey(), mDefaultValue));
        }
    }
}
