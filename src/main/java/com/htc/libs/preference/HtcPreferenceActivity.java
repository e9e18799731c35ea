/*
 * Builds check-box preferences from an XML resource into the activity's single HtcPreferenceScreen
 * and shows them through an adapter that creates its row views in code. Each preference added to
 * the screen reaches onPreferencesChanged, which tells the adapter to redraw.
 * addPreferencesFromResource then calls getHtcListView so that a list exists. onContentChanged
 * runs whenever content is set: it binds the adapter and a click listener to the list it finds and
 * marks content as set, so a subclass that sets its own layout first keeps that layout. The screen
 * and the adapter are created with the activity and live as long as it does.
 */
package com.htc.libs.preference;

import android.app.Activity;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.lib1.cc.widget.HtcListView;

/**
 * An activity showing an HtcPreferenceScreen as a list: one row a preference, with its title,
 * summary and, for a check-box preference, a check box. The list is the HtcListView with id
 * android.R.id.list in the content the activity sets; without content a plain one is set.
 * Tapping a check-box row toggles and stores it, then calls onPreferenceTreeClick.
 */
public class HtcPreferenceActivity extends Activity {
    private static final String TAG = "HtcPreferenceActivity";
    // Sorted by id, as obtainAttributes expects.
    private static final int[] PREFERENCE_ATTRS = {
        android.R.attr.title, android.R.attr.key, android.R.attr.summary,
        android.R.attr.defaultValue };

    /**
     * The screen keeps a reference to this activity and exists before any list does, so its change
     * notifications reach the adapter even when nothing observes it yet.
     */
    private final HtcPreferenceScreen mPreferenceScreen = new HtcPreferenceScreen(this);
    private HtcListView mList;
    /**
     * Set to true by onContentChanged; getHtcListView installs its default content only while this
     * is false.
     */
    private boolean mContentSet = false;

    /**
     * Rows are read straight from the screen's list, so getCount and getItem always reflect the
     * current preferences; the position doubles as the id.
     */
    private final BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mPreferenceScreen.mPreferences.size();
        }

        @Override
        public Object getItem(int position) {
            return mPreferenceScreen.mPreferences.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HtcPreference preference = (HtcPreference) getItem(position);
            // 16 dp converted to pixels for this display; the row gets that as horizontal padding
            // and half of it at top and bottom, e.g. 32 px and 16 px at a density of 2.
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    getResources().getDisplayMetrics());
            // A new row is built on every call; convertView is never reused, so each redraw
            // creates fresh views.
            LinearLayout row = new LinearLayout(HtcPreferenceActivity.this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            LinearLayout texts = new LinearLayout(HtcPreferenceActivity.this);
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(HtcPreferenceActivity.this);
            title.setTextAppearance(android.R.style.TextAppearance_Medium);
            title.setText(preference.getTitle());
            texts.addView(title);
            // The summary view is added only when there is a summary, so such a row shows just its
            // title.
            if (preference.getSummary() != null) {
                TextView summary = new TextView(HtcPreferenceActivity.this);
                summary.setTextAppearance(android.R.style.TextAppearance_Small);
                summary.setText(preference.getSummary());
                texts.addView(summary);
            }
            // Width 0 with weight 1 lets the text column take all the width the check box leaves.
            row.addView(texts, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (preference instanceof HtcCheckBoxPreference) {
                CheckBox checkBox = new CheckBox(HtcPreferenceActivity.this);
                // The box mirrors the value at the time the row is built; after a toggle,
                // setChecked notifies the screen, the adapter redraws, and a new box shows the new
                // value.
                checkBox.setChecked(((HtcCheckBoxPreference) preference).isChecked());
                // The row takes the tap.
                checkBox.setClickable(false);
                checkBox.setFocusable(false);
                row.addView(checkBox);
            }
            return row;
        }
    };

    public void addPreferencesFromResource(int preferencesResId) {
        XmlResourceParser parser = getResources().getXml(preferencesResId);
        try {
            // Walks every parse event. Only start tags whose name ends in HtcCheckBoxPreference
            // become preferences, so any other element, including an enclosing screen tag, is
            // skipped and nesting is ignored.
            for (int type = parser.next(); type != XmlResourceParser.END_DOCUMENT;
                    type = parser.next()) {
                if (type != XmlResourceParser.START_TAG
                        || !parser.getName().endsWith("HtcCheckBoxPreference")) {
                    continue;
                }
                // The attributes are resolved in the order of PREFERENCE_ATTRS, so indices 0 to 3
                // below are title, key, summary and defaultValue.
                TypedArray a = getResources().obtainAttributes(Xml.asAttributeSet(parser),
                        PREFERENCE_ATTRS);
                HtcCheckBoxPreference preference = new HtcCheckBoxPreference(this);
                preference.setTitle(a.getText(0));
                // The key must be set before addPreference, because onAttached reads the stored
                // value under it.
                preference.setKey(a.getString(1));
                preference.setSummary(a.getText(2));
                // A missing defaultValue reads as false. It is set before addPreference because
                // onAttached falls back to it when nothing is stored under the key.
                preference.mDefaultValue = a.getBoolean(3, false);
                a.recycle();
                // Adding attaches the preference: its stored value is read and written back, then
                // the list redraws.
                mPreferenceScreen.addPreference(preference);
            }
        } catch (Exception e) {
            // A parse failure is only logged; preferences added before it stay on the screen.
            Log.e(TAG, "Cannot read preferences " + preferencesResId, e);
        } finally {
            parser.close();
        }
        // Called for its side effect: if no content was set yet, it sets one holding a list, so
        // the preferences become visible.
        getHtcListView();
    }

    public HtcPreferenceScreen getPreferenceScreen() {
        return mPreferenceScreen;
    }

    /**
     * The list with id android.R.id.list in the content, or null when the content has none.
     * Before any content is set, a content holding only the list is set.
     */
    public HtcListView getHtcListView() {
        // setContentView triggers onContentChanged, which sets mContentSet and mList, so this
        // block runs at most once and the return below sees the new list.
        if (!mContentSet) {
            FrameLayout content = new FrameLayout(this);
            HtcListView list = new HtcListView(this);
            list.setId(android.R.id.list);
            content.addView(list);
            setContentView(content);
        }
        // Null when the content a subclass set has no view with that id.
        return mList;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        mContentSet = true;
        // A view with id android.R.id.list must be an HtcListView; any other type makes this cast
        // throw ClassCastException.
        mList = (HtcListView) findViewById(android.R.id.list);
        // Without such a view, nothing is bound and taps have no effect.
        if (mList != null) {
            mList.setAdapter(mAdapter);
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    HtcPreference preference = (HtcPreference) mAdapter.getItem(position);
                    if (preference instanceof HtcCheckBoxPreference) {
                        HtcCheckBoxPreference checkBox = (HtcCheckBoxPreference) preference;
                        // Toggling stores the new value in the default shared preferences and
                        // redraws the list before the subclass hook runs.
                        checkBox.setChecked(!checkBox.isChecked());
                    }
                    // Called for every tapped row, with or without a check box; the return value
                    // is ignored here.
                    onPreferenceTreeClick(mPreferenceScreen, preference);
                }
            });
        }
    }

    /** Called after a tapped check box has toggled and stored its new value. */
    public boolean onPreferenceTreeClick(HtcPreferenceScreen preferenceScreen,
            HtcPreference preference) {
        return false;
    }

    /**
     * Reached through HtcPreferenceScreen.notifyChanged on every add, remove, title, summary or
     * check change.
     */
    void onPreferencesChanged() {
        mAdapter.notifyDataSetChanged();
    }
}
