/*
 * Presents the updater's other settings as a preference screen loaded from XML, under a custom
 * action bar with a translucent status bar and a drop-down title. onCreate applies the font scale,
 * registers the theme observer, loads the preferences and then builds the action bar.
 * initActionBar keeps the window background layers and theme textures in fields, so
 * onConfigurationChanged can re-skin the bars for a new orientation. onResume recreates the
 * activity when the font scale or theme changed, and onDestroy unregisters the observer and drops
 * those references.
 */
package com.htc.updater.ui;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarDropDown;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib2.configuration.HtcWrapConfiguration;
import com.htc.libs.preference.HtcPreferenceActivity;
import com.htc.updater.R;
import com.htc.updater.util.Const;
import com.htc.updater.util.UpdaterUtil;

public class OtherSettingsActivity extends HtcPreferenceActivity {
	private static final String TAG = "UpdaterAPK | " + OtherSettingsActivity.class.getSimpleName();
	
	private int mThemeId = 0;
	private float mHtcFontscale = 0;
	private ActionBarExt mActionBarExt = null;
	private LayerDrawable mWindowBkg = null;
	private Drawable mStatusBarColorDrawable = null;
	private Drawable mActionBarColorDrawable = null;
	private Drawable mStatusBarTTDrawable = null;
	private Drawable mActionBarTTDrawable = null;
	private UpdaterUtil.MyThemeChangeObserver mMyThemeChangeObserver = null;
	
	/**
	 * These are the name of the preference store and the keys of its entries; any code reading
	 * these values must use the same strings.
	 */
	public static final String UPDATER_PREFERENCE = "com.htc.updater_preferences";
    public static final String KEY_AUTO_UPDATE = "full_activity_auto_update";
    public static final String KEY_AUTO_UPDATE_APU = "full_activity_auto_update_apu";
    public static final String KEY_WIFI_ONLY = "full_activity_network_wifi_only";
    public static final String KEY_RECHECK_ALL_UPDATES = "full_activity_recheck_all_updates";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UpdaterUtil.applyHtcFontscale(this);
		// This is a snapshot of the scale in effect, compared in onResume to detect a font scale
		// change.
		mHtcFontscale = getResources().getConfiguration().fontScale;
		
		mMyThemeChangeObserver = new UpdaterUtil.MyThemeChangeObserver();
		
		HtcCommonUtil.registerThemeChangeObserver(this, 0, mMyThemeChangeObserver);    
        HtcCommonUtil.registerThemeChangeObserver(this, 1, mMyThemeChangeObserver);
		HtcCommonUtil.initTheme(this, 0);
		
		// initActionBar runs after the preferences are added and styles the list view that shows
		// them.
		this.addPreferencesFromResource(R.xml.other_settings_activity);

        initActionBar();
	}
	
	private void initActionBar() {
		if (Const.LOG) Log.d(TAG, "initActionBar()");
		
		// With a translucent status bar the window draws underneath it; fitsSystemWindows on the
		// list's parent pads the content back below it.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		((View) getHtcListView().getParent()).setFitsSystemWindows(true);
		getHtcListView().setBackgroundResource(R.drawable.common_app_bkg);
		
		mActionBarExt = new ActionBarExt(this, getActionBar());
		
		Window window = getWindow();
		// Both color drawables are taken from layer 0 of the returned background.
		mWindowBkg = UpdaterUtil.initStatusBarColorByLayerDrawable(this, window);
		mStatusBarColorDrawable = mWindowBkg.getDrawable(0);
		mActionBarColorDrawable = mWindowBkg.getDrawable(0);
		
		int orientation = getResources().getConfiguration().orientation;
		mStatusBarTTDrawable = HtcCommonUtil.getCommonThemeTexture(this, 0);
		mActionBarTTDrawable = HtcCommonUtil.getCommonThemeTexture(this, 2);
		// This chooses between the color and texture drawables for the current orientation;
		// onConfigurationChanged repeats the call, so these fields must stay set until onDestroy.
		UpdaterUtil.switchStatusBarBkg(orientation, getResources(), mWindowBkg, mActionBarExt, mStatusBarColorDrawable, mActionBarColorDrawable, mStatusBarTTDrawable, mActionBarTTDrawable);
		
		if(Const.LOG) Log.v(TAG, "onCreate()... mActionBarTTDrawable = " + mStatusBarTTDrawable + ", mActionBarTTDrawable = " + mActionBarTTDrawable);
		
		ActionBarContainer actionBarContainer = mActionBarExt.getCustomContainer();
		// The drop-down sits in the centre of the custom container and carries the screen title.
		ActionBarDropDown actionBarDropDown = new ActionBarDropDown(this);
		actionBarContainer.addCenterView(actionBarDropDown);
		actionBarDropDown.setPrimaryText(R.string.btn_settings);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(Const.LOG) Log.d(TAG, "onResume");
		
        boolean checkResult = HtcWrapConfiguration.checkHtcFontscaleChanged(this, mHtcFontscale);
        boolean isThemeChanged = mMyThemeChangeObserver.isThemeChanged();
        if(Const.LOG) Log.v(TAG, "onResume()... checkResult = " + checkResult + ", isThemeChanged = " + isThemeChanged);
        
        // Clearing the flag before posting keeps a later onResume from recreating again for the
        // same change.
        if (checkResult || isThemeChanged) { // (1) fontscale changed, or (2) theme changed
        	mMyThemeChangeObserver.setThemeChanged(false);
        	UpdaterUtil.postRecreateRunnable(this, isThemeChanged);
        }
	}
	
	@Override
	protected void onDestroy() {
		if (Const.LOG) Log.d(TAG, "onDestroy");
		
		super.onDestroy();
		
		HtcCommonUtil.unregisterThemeChangeObserver(0, mMyThemeChangeObserver);
		HtcCommonUtil.unregisterThemeChangeObserver(1, mMyThemeChangeObserver);
		
		mWindowBkg = null;
		mStatusBarColorDrawable = null;
		mActionBarColorDrawable = null;
		mStatusBarTTDrawable = null;
		mActionBarTTDrawable = null;
		mMyThemeChangeObserver = null;
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(Const.LOG) Log.d(TAG, "onConfigurationChanged()");
        
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged()... newConfig = " + newConfig);
        HtcWrapConfiguration.applyHtcFontscale(this);
        HtcCommonUtil.updateCommonResConfiguration(this);
        
        // The status and action bars are re-skinned for the new orientation using the drawables
        // kept by initActionBar.
        UpdaterUtil.switchStatusBarBkg(newConfig.orientation, getResources(), mWindowBkg, mActionBarExt, mStatusBarColorDrawable, mActionBarColorDrawable, mStatusBarTTDrawable, mActionBarTTDrawable);
    }
}
