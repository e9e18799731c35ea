/*
 * Shows a single-button alert telling the user that an install finished, including a build version
 * read from system properties. onCreate applies the font scale and theme, registers a theme
 * observer, picks the version string and builds the dialog, and the OK button finishes the
 * activity. onResume compares the stored font scale and the observer's flag to decide whether to
 * recreate the activity, and onDestroy unregisters the observer.
 */
package com.htc.updater.ui;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.Log;

import com.htc.lib1.cc.app.HtcAlertActivity;
import com.htc.lib1.cc.app.HtcAlertController;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib2.configuration.HtcWrapConfiguration;
import com.htc.updater.R;
import com.htc.updater.util.Const;
import com.htc.updater.util.SystemPropertyUtils;
import com.htc.updater.util.UpdaterUtil;

public class InstallSuccessActivity extends HtcAlertActivity implements DialogInterface.OnClickListener {
	private static final String TAG = "UpdaterAPK | " + InstallSuccessActivity.class.getSimpleName();
	private int mThemeId = 0;
	private float mHtcFontscale = 0;
	private ActionBarExt mActionBarExt = null;
	private LayerDrawable mWindowBkg = null;
	private Drawable mColorDrawable = null;
	private Drawable mStatusBarTTDrawable = null;
	private Drawable mActionBarTTDrawable = null;
	private UpdaterUtil.MyThemeChangeObserver mMyThemeChangeObserver = null;

	private int mTitleId;
	private int mPositiveButtonId;

	@Override
	public void onCreate(Bundle icicle) {
		if (Const.LOG) Log.d(TAG, "onCreate");
		super.onCreate(icicle);
		UpdaterUtil.applyHtcFontscale(this);
		// Read after applyHtcFontscale, so onResume compares against the scale actually in effect.
		mHtcFontscale = getResources().getConfiguration().fontScale;
		mMyThemeChangeObserver = new UpdaterUtil.MyThemeChangeObserver();
		// The same observer is registered for slots 0 and 1; onDestroy unregisters both of them.
		HtcCommonUtil.registerThemeChangeObserver(this, 0, mMyThemeChangeObserver);
		HtcCommonUtil.registerThemeChangeObserver(this, 1, mMyThemeChangeObserver);
		HtcCommonUtil.initTheme(this, 0);
		
		mTitleId = R.string.title_install_complete;
		mPositiveButtonId = R.string.btn_ok;
		
		String reportedVersion = null;
		String productVersion = SystemPropertyUtils.getString("ro.product.version");
		String buildDescription = SystemPropertyUtils.getString("ro.build.description");
		String buildVersionId = SystemPropertyUtils.getString("ro.build.changelist");
		// The product version is used only when it is present and differs from the changelist.
		if ((productVersion != null) && (!productVersion.equals(buildVersionId)))
		{
		     reportedVersion = productVersion;
		}

		// Otherwise the first space-separated token of the build description is used, and failing
		// that the changelist; so if the product version equals the changelist, the description
		// decides.
		if ((reportedVersion == null) || (reportedVersion.length() == 0))
		{
		     if ((buildDescription != null) && (buildDescription.length() > 0)) {
		        String[] descriptionInfo = buildDescription.split(" ");
		        reportedVersion = descriptionInfo[0];
		     } else {
		        reportedVersion = buildVersionId;
		     }
		}
		
		// The message has two lines: the completion text, then the info string formatted with
		// reportedVersion.
		String message = new StringBuilder()
								.append(getText(R.string.msg_install_complete))
								.append("\n")
								.append(getString(R.string.msg_install_complete_info, reportedVersion))
								.toString();
		if (Const.LOG) Log.d(TAG, "update successfully message: " + message);
		
		HtcAlertController.AlertParams p = mAlertParams;
		p.mTitle = getText(mTitleId);
		p.mMessage = message;
		p.mPositiveButtonText = getText(mPositiveButtonId);
		p.mPositiveButtonListener = this;
		// setupAlert builds the dialog from mAlertParams, so every field must be filled before
		// this call.
		setupAlert();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (Const.LOG) Log.d(TAG, "finish dialog");
		// This listener is registered only for the positive button, so pressing OK closes the
		// activity.
		finish();
	}

    @Override
    protected void onResume() {
        super.onResume();
        if(Const.LOG) Log.d(TAG, "onResume");
        
        boolean checkResult = HtcWrapConfiguration.checkHtcFontscaleChanged(this, mHtcFontscale);
        boolean isThemeChanged = mMyThemeChangeObserver.isThemeChanged();
        if(Const.LOG) Log.v(TAG, "onResume()... checkResult = " + checkResult + ", isThemeChanged = " + isThemeChanged);
        
        if (checkResult || isThemeChanged) { // (1) fontscale changed, or (2) theme changed
        	// The flag is cleared before posting, so the next onResume does not schedule a second
        	// recreate for the same change.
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
		mColorDrawable = null;
		mStatusBarTTDrawable = null;
		mActionBarTTDrawable = null;
		// The observer reference is dropped last, after both unregister calls have used it.
		mMyThemeChangeObserver = null;
    }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(Const.LOG) Log.d(TAG, "onConfigurationChanged()");
        
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged()... newConfig = " + newConfig);
        // The font scale is reapplied and shared resources are refreshed for the new
        // configuration, because the activity receives this change here instead of being
        // recreated.
        HtcWrapConfiguration.applyHtcFontscale(this);
        HtcCommonUtil.updateCommonResConfiguration(this);
    }
}
