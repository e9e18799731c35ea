package com.htc.libs.preference;

import android.content.Context;

/**
 * A row of an HtcPreferenceScreen: a key naming the stored value, a title and a summary.
 */
public class HtcPreference {
    protected final Context mContext;
    private String mKey;
    private CharSequence mTitle;
    private CharSequence mSummary;
    // The screen holding this preference; it redraws the list when a value shown changes.
    HtcPreferenceScreen mScreen;

    public HtcPreference(Context context) {
        mContext = context;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

    public void setTitle(int titleResId) {
        setTitle(mContext.getText(titleResId));
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
        notifyChanged();
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public void setSummary(int summaryResId) {
        setSummary(mContext.getText(summaryResId));
    }

    public void setSummary(CharSequence summary) {
        mSummary = summary;
        notifyChanged();
    }

    public CharSequence getSummary() {
        return mSummary;
    }

    /** Called when the preference joins a screen; a stored value is read back here. */
    void onAttached() {
    }

    void notifyChanged() {
        if (mScreen != null) {
            mScreen.notifyChanged();
        }
    }
}
