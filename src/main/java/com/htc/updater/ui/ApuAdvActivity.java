/*
 * Shows a dialog asking whether apps should update automatically. A prompt header sits above a
 * single checkbox row, and the Done button saves the choice to shared preferences and cancels the
 * matching notification. The checkbox state lives only in mAutoUpdateChecked, which starts true on
 * every creation. Tapping the row flips that flag and makes the adapter rebuild the row, so the
 * checkbox mirrors it. onCreate must fill the alert parameters before setupAlert(), and font-scale
 * or theme changes seen in onResume lead to a posted recreate.
 */
package com.htc.updater.ui;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.htc.lib1.cc.app.HtcAlertActivity;
import com.htc.lib1.cc.app.HtcAlertController;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem1LineCenteredText;
import com.htc.lib2.configuration.HtcWrapConfiguration;
import com.htc.updater.R;
import com.htc.updater.util.Const;
import com.htc.updater.util.NotificationUtil;
import com.htc.updater.util.SharedPreferencesUtil;
import com.htc.updater.util.UpdaterUtil;

public class ApuAdvActivity extends HtcAlertActivity implements
        DialogInterface.OnClickListener, HtcAlertController.AlertParams.OnPrepareListViewListener
{
    private final static String TAG = "UpdaterAPK | " + ApuAdvActivity.class.getSimpleName();

    /**
     * Choice shown in the checkbox and saved on Done. It is set to true in every onCreate, so a
     * previously saved value is not what the dialog opens with.
     */
    private boolean mAutoUpdateChecked;
    /**
     * Value of the advType extra, used only in logging; it stays null when the launching intent
     * lacks that extra.
     */
    private String mAdvType;

    private ListView mListView = null;
    private ItemsAdapter mItemsAdapter = null;


    private UpdaterUtil.MyThemeChangeObserver mMyThemeChangeObserver = null;
    /**
     * Font scale captured in onCreate after the HTC scale is applied; onResume compares against it
     * to see whether the font size changed while the activity was away.
     */
    private float mHtcFontscale = 0;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(Const.LOG) {
            Log.d(TAG, "onConfigurationChanged()");
        }
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged()... newConfig = " + newConfig);
        // Reapplies the HTC font scale and common resources so views built after the change use
        // the new configuration.
        HtcWrapConfiguration.applyHtcFontscale(this);
        HtcCommonUtil.updateCommonResConfiguration(this);
    }

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        if(getIntent().hasExtra("advType")) {
            mAdvType = getIntent().getStringExtra("advType");
        }
        if(Const.LOG) {
            Log.d(TAG, "onCreate(), the adv from type = "+mAdvType);
        }

        //Apply htc font scale
        UpdaterUtil.applyHtcFontscale(this);
        mHtcFontscale = getResources().getConfiguration().fontScale;
        mMyThemeChangeObserver = new UpdaterUtil.MyThemeChangeObserver();
        // The same observer is registered under both theme types 0 and 1; onResume reads its
        // changed flag and onDestroy unregisters both.
        HtcCommonUtil.registerThemeChangeObserver(this, 0, mMyThemeChangeObserver);
        HtcCommonUtil.registerThemeChangeObserver(this, 1, mMyThemeChangeObserver);
        HtcCommonUtil.initTheme(this, 0);

        // Auto-set the update flag.
            mAutoUpdateChecked = true;

        // -- set adapter
        final HtcAlertController.AlertParams p = mAlertParams;
        p.mTitle = getText(R.string.settings_auto_update_software_title_app);
        p.mPositiveButtonText = getText(R.string.done);
        p.mPositiveButtonListener = this;
        // Makes the controller call onPrepareListView, which adds the prompt as a header above the
        // adapter's single row.
        p.mOnPrepareListViewListener = this;
        mItemsAdapter = new ItemsAdapter();
        p.mAdapter = mItemsAdapter;
        // Builds the dialog from mAlertParams; the list view is only available after this, so the
        // click listener is attached afterwards.
        setupAlert();
        mListView = mAlert.getListView();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                if(Const.LOG) {
                    Log.d(TAG, "onItemClick()");
                }
                // Toggles without looking at position, because the header is not selectable and
                // the checkbox row is the only clickable row. notifyDataSetChanged makes getView
                // run again with the new flag, e.g. true becomes false and the box is drawn
                // unchecked.
                mAutoUpdateChecked = !(mAutoUpdateChecked);
                mItemsAdapter.notifyDataSetChanged();
            }
        });
        mListView.setSelectionAfterHeaderView(); // set default selection

    }


    //mHtcFontscale records the fontScale when this Activity start, and we check if font size changed in onResume().
    @Override
    public void onResume() {
        super.onResume();

        boolean checkResult = HtcWrapConfiguration.checkHtcFontscaleChanged(this, mHtcFontscale);
        boolean isThemeChanged = mMyThemeChangeObserver.isThemeChanged();

        if(Const.LOG) {
            Log.v(TAG, "onResume()... checkResult = " + checkResult + ", isThemeChanged = " + isThemeChanged);
        }

        // Either a changed font scale or a theme change posts a recreate, passing whether the
        // theme was the cause; the observer flag is cleared first.
        if(checkResult || isThemeChanged) {
            mMyThemeChangeObserver.setThemeChanged(false);
            UpdaterUtil.postRecreateRunnable(this, isThemeChanged);
        }

        if(Const.LOG) {
            Log.d(TAG, "onResume()");
        }
    }

    @Override
    public void onBackPressed() {
        if (Const.LOG) {
            Log.d(TAG, "onBackPressed(), do nothing for user.");
        }
        // Closes without saving, since only the Done button writes the preference and cancels the
        // notification.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Const.LOG) {
            Log.d(TAG, "onDestroy()");
        }

        HtcCommonUtil.unregisterThemeChangeObserver(0, mMyThemeChangeObserver);
        HtcCommonUtil.unregisterThemeChangeObserver(1, mMyThemeChangeObserver);
    }

    @Override
    public void onPrepareListView(ListView listView) {
        if(Const.LOG) {
            Log.d(TAG, "onPrepareListView()");
        }
        LinearLayout content = (LinearLayout) getLayoutInflater().inflate(
                R.layout.apu_adv_prompt_view, listView, false);
        // Adding the header with isSelectable false keeps taps on the prompt away from the item
        // click listener and puts the adapter's row at list position 1.
        listView.addHeaderView(content, null, false);
    }

    /**
     * Adapter with exactly one row, the auto-update checkbox; getItem returns null because the row
     * has no backing data object.
     */
    class ItemsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if(Const.LOG) {
                Log.d(TAG, "getView(), position: " + Integer.toString(position));
            }

            View view;
            // A new row is inflated on each call and convertView is ignored, so every refresh is
            // built fresh from mAutoUpdateChecked.
            view = getLayoutInflater().inflate(R.layout.apu_adv_prompt_option, null);
            HtcListItem listItem = (HtcListItem) view.findViewById(R.id.auto_update_listItem);
            HtcListItem1LineCenteredText mText = (HtcListItem1LineCenteredText)view.findViewById(R.id.auto_update_text);
            mText.setText(R.string.settings_auto_update_software_title_app);
            HtcCheckBox mCheckbox = (HtcCheckBox)view.findViewById(R.id.auto_update_checkbox);

            // The checkbox takes no focus or clicks itself, so a tap anywhere on the row goes to
            // the list's item click listener, which owns the toggle.
            mCheckbox.setFocusable(false);
            mCheckbox.setClickable(false);
            mCheckbox.setChecked(mAutoUpdateChecked);
            listItem.setVisibility(View.VISIBLE);
            listItem.setLastComponentAlign(true);
            return view;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(Const.LOG) {
            Log.d(TAG, "onClick() "+which);
        }
        switch (which) {
            case  DialogInterface.BUTTON_POSITIVE:
                    if(Const.LOG) {
                       Log.d(TAG, "Tap Done button.");
                    }
                    // Persists the current toggle and removes the notification that led here;
                    // other buttons do nothing.
                    SharedPreferencesUtil.setApuAutoUpdate(this,mAutoUpdateChecked);
                    NotificationUtil.cancelApuAdvNotification(this);
                break;
            default:
                break;
        }
    }
}
