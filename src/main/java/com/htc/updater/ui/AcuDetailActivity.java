/*
 * Shows the details of one pending app update (icon, name, size and version line, preview
 * screenshots, what's-new and description text) and lets the user start or decline its download.
 * onCreate reads everything from the launching intent, builds the action bar and footer, then adds
 * every section to a list as header views; the icon and screenshots are fetched off the UI thread
 * and handed back through AsyncTask.onPostExecute or mUiHandler. The size of the "apkDetailList"
 * extra sets the mode: with exactly one entry the Install/Cancel footer, the Settings menu item
 * and the notification re-posting in onStop are active, otherwise an Up button closes the screen.
 * Install runs PositiveThread, which checks intranet reachability, stamps the download restriction
 * and starts StartDownloadService. Cancel blacklists the pending APK URLs and broadcasts a cancel
 * action.
 */
package com.htc.updater.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarDropDown;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.lib1.cc.widget.HtcFooterButton;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemColorIcon;
import com.htc.lib1.cc.widget.HtcListItemSeparator;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.HtcOverlapLayout;
import com.htc.lib1.cc.widget.IDividerController;
import com.htc.lib2.configuration.HtcWrapConfiguration;
import com.htc.updater.R;
import com.htc.updater.db.FOTABlackList;
import com.htc.updater.db.FOTADetail;
import com.htc.updater.db.FOTASettings;
import com.htc.updater.service.StartDownloadService;
import com.htc.updater.util.Const;
import com.htc.updater.util.NotificationUtil;
import com.htc.updater.util.SharedPreferencesUtil;
import com.htc.updater.util.UpdaterApuUtil;
import com.htc.updater.util.UpdaterCustomizeCheck;
import com.htc.updater.util.UpdaterNetworkCheck;
import com.htc.updater.util.UpdaterUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most lifecycle methods read the "apkDetailList" string-list extra from mIntent and call size()
 * on it, so the launching intent must carry that extra. mIntent is a copy of the launching intent;
 * onNewIntent and PositiveThread replace it.
 */
public class AcuDetailActivity extends Activity {
    private static final String TAG = "UpdaterAPK | " + AcuDetailActivity.class.getSimpleName();

    /**
     * Intent extra keys read from the launching intent. ACU_VAR_APK_SIZE is read as an int byte
     * count by isBiggerThenThreshold and ACU_VAR_APK_PREVIEW_URL as a string list; the other
     * content keys are read as strings.
     */
    public static final String ACU_VAR_APK_SIZE = "apkSize";
    public static final String ACU_VAR_APK_DESCRIPTION = "apkDescription";
    public static final String ACU_VAR_APK_NAME = "apkName";
    public static final String ACU_VAR_APK_WHATSNEW = "apkWhatsnew";
    public static final String ACU_VAR_APK_ICON_DOWNLOAD_PATH = "apkIconDownloadPath";
    public static final String ACU_VAR_APK_PREVIEW_URL = "apkPreviewUrl";
    public static final String ACU_VAR_APK_SIZE_VERSION = "apkSizeVersion";
    public static final String ACU_VAR_IS_OPTIONAL = "isOptional";
    /**
     * Sentinel value: a description, what's-new text or preview URL equal to this string counts as
     * absent, and its section or image is skipped.
     */
    public static final String ACU_VAR_EMPTY = "empty";

    /**
     * Shown in the header until GetItemThumbnailTask delivers a bitmap; it stays if that task
     * returns null.
     */
    private final int mDefaultAppIcon = android.R.drawable.sym_def_app_icon;
    private HtcListItem2LineText mApkInfoText;
    private HtcListItemColorIcon mIconImageView;
    private HtcListItemSeparator mPreviewSeparator, mDescriptionSeparator, mWhatsnewSeparator;

    /**
     * These views are created only when the matching text differs from ACU_VAR_EMPTY, so they can
     * be null; onConfigurationChanged checks for that before using them.
     */
    private ExtendableTextView mDescriptionText;
    private TextView mDescriptionUnderText;
    private ExtendableTextView mWhatsnewText;
    private TextView mWhatsnewUnderText;

    private LayoutInflater mLayoutInflater;

    private String mApkSizeVersion, mApkDescriptionString, mApkWhatsnewString;
    /**
     * Orientation at creation. onConfigurationChanged compares against it so the extendable text
     * is re-measured only on a real rotation.
     */
    private int mOrientation;

    /**
     * Message codes for mUiHandler. The first two defer the extendable-text setup until after the
     * current onCreate pass. The third is sent from a pool thread by the preview task that
     * finishes last.
     */
    private final int DRAW_EXTENDABLE_DESCRIPTION_TEXTVIEW = 0;
    private final int DRAW_EXTENDABLE_WHATSNEW_TEXTVIEW = 1;
    private final int DRAW_PREVIEW_IMAGE = 2;

    /**
     * Core and maximum size are both 1 and the queue is an unbounded LinkedBlockingQueue, so
     * preview tasks run one at a time in submission order. Only one task at a time touches the
     * shared preview lists and flags.
     */
    private final int mThreadPoolCoreSize = 1;
    private final int mThredPoolMaxSize = 1;
    private final long mThreadPoolTime = 10;

    private ThreadPoolExecutor mPreviewImageThreadPool;
    /**
     * Replaced by getPreviewUrl from the intent extra. Index i of this list maps to the i-th
     * preview ImageView and to slot i of mPreviewImageDownloadSuccess.
     */
    private ArrayList<String> mPreviewImageUrl = new ArrayList<String>();

    /**
     * Thumbnails keyed by URL. Pool threads write them and displayPreviewImage reads them on the
     * UI thread.
     */
    private HashMap<String, Bitmap> mPreviewImageCache = new HashMap<String, Bitmap>();
    /**
     * Per-app subfolder of the cache directory, built on first use by makeCacheDir.
     */
    private File mPreviewCacheDir;
    /**
     * Stays null when every preview URL is the empty sentinel. onResume uses null to skip
     * re-fetching.
     */
    private View mPerviewView;
    /**
     * URLs still pending. Each task removes its own URL, and the task that empties the list posts
     * DRAW_PREVIEW_IMAGE. With duplicate URLs, remove and indexOf both resolve to the first
     * occurrence, so only the first slot's flag is ever set.
     */
    private ArrayList<String> mPreviewDownloadFinish;
    /**
     * Parallel to mPreviewImageUrl and reset to all false by getPreviewUrl. displayPreviewImage
     * shows only the indices that are true.
     */
    private boolean mPreviewImageDownloadSuccess[];

    /**
     * The small size is the thumbnail target read from dimensions. The screenshot size is the
     * display size in portrait terms (shorter side as width), used to limit the cached full image.
     */
    private int mSmallScreenshotWidth, mSmallScreenshotHeight, mScreenshotWidth, mScreenshotHeight;
    /**
     * Only indices 0 to 4 have an ImageView, so a sixth or later URL is downloaded but never
     * shown.
     */
    ImageView mImage1, mImage2, mImage3, mImage4, mImage5;

    private HtcListView mListView = null;

    /**
     * Ids passed to showDialog and handled by onCreateDialog.
     */
    private static final int DIALOG_ID_CANCEL = 0;
    private static final int DIALOG_ID_BIGGER_THAN_THRESHOLD = 2;
    private static final int DIALOG_ID_DATAFEE = 3;
    /**
     * mNotifyAcuDownloadIntent is first set in initFooter and replaced in onNewIntent; onResume
     * and onStop mutate its action and component before passing it to NotificationUtil.
     */
    private Intent mIntent, mNotifyAcuDownloadIntent = null;
    /**
     * Set when the user takes an action that ends the flow (install, cancel, back in individual
     * mode) or when the finish broadcast arrives. onStop re-posts the notification only while it
     * is false.
     */
    private boolean mTapButton = false;
    /**
     * All visible content is header views. notifyDataSetChanged on this adapter is used to make
     * the list lay out again after a text section changes height.
     */
    private UpdaterApuUtil.DummyAdapter mDummyAdapter = null;
    private boolean mIsPrismDownload = false;
    /**
     * True only between onCreate and the first onResume. That resume skips re-queuing previews
     * because addPreviewImage has just queued them.
     */
    private boolean mHasCreate = false;
    /**
     * Font scale captured after UpdaterUtil.applyHtcFontscale. onResume compares against it to
     * decide whether to recreate.
     */
    private float mHtcFontscale = 0;
    private ActionBarExt mActionBarExt = null;
    /**
     * The window background layers and theme textures are passed to UpdaterUtil.switchStatusBarBkg
     * at creation and on every configuration change. They are cleared in onDestroy.
     */
    private LayerDrawable mWindowBkg = null;
    private Drawable mStatusBarColorDrawable = null;
    private Drawable mActionBarColorDrawable = null;
    private Drawable mStatusBarTTDrawable = null;
    private Drawable mActionBarTTDrawable = null;
    private UpdaterUtil.MyThemeChangeObserver mMyThemeChangeObserver = null;
    /**
     * Broadcast action that closes this screen. The receiver is registered in onStart with a
     * permission, so only senders holding that permission reach it.
     */
    public static final String ACTION_FINISH_APU_DETAIL_UI = "com.htc.updater.FINISH_APU_DETAIL_UI";

    /**
     * Cache subfolder name under getCacheDir(). App icons are looked up directly inside it, and
     * previews go into a per-app folder below it.
     */
    public static final String DIRECTORY_NAME = "ApkIcon";

    /**
     * Sets mTapButton before finishing, so onStop does not re-post the download notification for a
     * screen that was closed on purpose.
     */
    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Const.LOG)
                Log.d(TAG, "mFinishReceiver onReceive");

            try {
                mTapButton = true;
                finish();
            } catch (Exception e) {
                Log.e(TAG, "FinishThread run() error! " + e);
            }
        }
    };

    /**
     * The cancel dialog has only an OK button. Accepting blacklists the pending APKs, clears the
     * notification, broadcasts the cancel action and closes the screen.
     */
    private DialogInterface.OnClickListener mCancelDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) { // Cancel. Should not
                // Download the
                // upgrade package.
                mTapButton = true;
                cancelAcuConfirm();
                finish();
            }
        }
    };

    /**
     * Only the Yes button starts the download; No just dismisses the dialog. PositiveThread reads
     * only "from_notify" from the intent it is given and works on mIntent for the rest.
     */
    private DialogInterface.OnClickListener mDataFeeWarningDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                mTapButton = true;
                PositiveThread positiveThread = new PositiveThread(getIntent());
                positiveThread.start();
                Toast.makeText(AcuDetailActivity.this, R.string.toast_download_progress, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };

    /**
     * Accepting turns the wifi-only preference on before the thread starts, so
     * setDownloadRestriction later stamps "wifi" on the download intent.
     */
    private DialogInterface.OnClickListener mBigThanThresholdDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                mTapButton = true;
                SharedPreferencesUtil.setWifiOnly(AcuDetailActivity.this, true);
                Toast.makeText(AcuDetailActivity.this, R.string.toast_download_progress, Toast.LENGTH_LONG).show();
                PositiveThread positiveThread = new PositiveThread(mIntent);
                positiveThread.start();
                finish();
            }
        }
    };

    /**
     * Wired only in multi-app mode, where initActionBar enables the Up button.
     */
    private View.OnClickListener mOnUpButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Const.LOG)
                Log.d(TAG, "User tap the back key of the Action Bar.");
            finish();
        }
    };

    /**
     * The label and arrow are chosen from the state before the toggle, and the view is toggled
     * afterwards. Example: a collapsed view (isExtended false) gets the "show less" label and the
     * collapse arrow, then expands, which matches the mapping onViewReady uses for an extended
     * view.
     */
    private View.OnClickListener mOnClickListenerMoreButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Const.LOG)
                Log.d(TAG, "click more button");
            // The tag set in initDesctipionMoreButton or initWhatsnewMoreButton links each label
            // to the text view it controls.
            ExtendableTextView mExtendableTextView = (ExtendableTextView) v.getTag();
            if ((v.getId() == R.id.description_under_text)) {

                mDescriptionUnderText.setText((!mExtendableTextView.isExtended()) ? R.string.label_show_less : R.string.label_show_more);
                mDescriptionUnderText.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        (mExtendableTextView.isExtended()) ? R.drawable.common_expand_small : R.drawable.common_collapse_small,
                        0);
            } else if ((v.getId() == R.id.whatsnew_under_text)) {

                mWhatsnewUnderText.setText((!mExtendableTextView.isExtended()) ? R.string.label_show_less : R.string.label_show_more);
                mWhatsnewUnderText.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        (mExtendableTextView.isExtended()) ? R.drawable.common_expand_small : R.drawable.common_collapse_small,
                        0);
            }
            // Must come after the relabelling above, because both ternaries read the state before
            // the toggle.
            mExtendableTextView.toggleTextView(true);
        }
    };

    /**
     * Registered through initExtendableTextView in mUiHandler. The label appears only when the
     * text is long enough to be collapsed. The adapter refresh makes the list re-measure the
     * header, whose height grew by the label row.
     */
    private ExtendableTextView.ViewReadyCallback mViewReadyCallbackDescription = new ExtendableTextView.ViewReadyCallback() {
        @Override
        public void onViewReady() {
            boolean isExtendable = mDescriptionText.isExtendable();
            if (isExtendable) {
                mDescriptionUnderText.setText(mDescriptionText.isExtended() ? R.string.label_show_less : R.string.label_show_more);
                mDescriptionUnderText.setCompoundDrawablesWithIntrinsicBounds(0,
                        0,
                        mDescriptionText.isExtended() ? R.drawable.common_collapse_small : R.drawable.common_expand_small,
                        0);
                mDescriptionUnderText.setVisibility(View.VISIBLE);
                if (mDummyAdapter != null) {
                    mDummyAdapter.notifyDataSetChanged();
                }
            } else {
                mDescriptionUnderText.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Same logic as the description callback, applied to the what's-new section and its label.
     */
    private ExtendableTextView.ViewReadyCallback mViewReadyCallbackWhatsnew = new ExtendableTextView.ViewReadyCallback() {
        @Override
        public void onViewReady() {
            boolean isExtendable = mWhatsnewText.isExtendable();
            if (isExtendable) {
                mWhatsnewUnderText.setText(mWhatsnewText.isExtended() ? R.string.label_show_less : R.string.label_show_more);
                mWhatsnewUnderText.setCompoundDrawablesWithIntrinsicBounds(0,
                        0,
                        mWhatsnewText.isExtended() ? R.drawable.common_collapse_small : R.drawable.common_expand_small,
                        0);
                mWhatsnewUnderText.setVisibility(View.VISIBLE);
                if (mDummyAdapter != null) {
                    mDummyAdapter.notifyDataSetChanged();
                }
            } else {
                mWhatsnewUnderText.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Created while the activity object is constructed, so it is bound to the main thread's
     * looper. Messages that arrive after finish() are dropped because the views they would touch
     * are being torn down.
     */
    private Handler mUiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (Const.LOG)
                Log.d(TAG, "handleMessage()");

            if (isFinishing()) {
                if (Const.LOG)
                    Log.d(TAG, "The detail UI is finish, skip");
                return;
            }
            switch (msg.what) {
                case DRAW_EXTENDABLE_DESCRIPTION_TEXTVIEW:
                    mDescriptionText.initExtendableTextView(mUiHandler, mViewReadyCallbackDescription);
                    break;
                case DRAW_EXTENDABLE_WHATSNEW_TEXTVIEW:
                    mWhatsnewText.initExtendableTextView(mUiHandler, mViewReadyCallbackWhatsnew);
                    break;
                case DRAW_PREVIEW_IMAGE:
                    displayPreviewImage();
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * The receiver is registered on every start and unregistered in onStop, so the two calls stay
     * paired across stop and restart cycles.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (Const.LOG)
            Log.d(TAG, "onStart()");

        IntentFilter mFinishFilter = new IntentFilter();
        mFinishFilter.addAction(ACTION_FINISH_APU_DETAIL_UI);
        try {
            registerReceiver(mFinishReceiver, mFinishFilter,
                    "com.htc.permission.APP_PLATFORM", null);
        } catch (Exception e) {
            Log.e(TAG, "Receiver mFinishReceiver register error! " + e);
        }
    }

    /**
     * Order matters. The font scale and theme are set before any view is inflated. The window
     * feature must be requested before setContentView. fillupDetailInfo must run before
     * initListView, because the list sections read the strings and URL list it loads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Const.LOG)
            Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        UpdaterUtil.applyHtcFontscale(this);
        mHtcFontscale = getResources().getConfiguration().fontScale;

        mMyThemeChangeObserver = new UpdaterUtil.MyThemeChangeObserver();
        HtcCommonUtil.registerThemeChangeObserver(this, 0, mMyThemeChangeObserver);
        HtcCommonUtil.registerThemeChangeObserver(this, 1, mMyThemeChangeObserver);
        HtcCommonUtil.initTheme(this, 0);

        // A copy, so extras added later by setDownloadRestriction do not change the intent
        // returned by getIntent().
        mIntent = new Intent(getIntent());
        mOrientation = this.getResources().getConfiguration().orientation;

        // Lets the layout draw under the action bar; HtcOverlapLayout then insets the content in
        // initActionBar.
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        this.setContentView(R.layout.common_acu_detail_layout);

        setActivityBackground();

        initActionBar();

        initFooter();

        fillupDetailInfo();

        initListView();

        mHasCreate = true;
    }

    /**
     * Replaces both intent copies but does not rebuild the views. The screen keeps showing the
     * details from onCreate, while later actions and notifications use the new extras.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Const.LOG)
            Log.d(TAG, "onNewIntent()");
        setIntent(intent);
        mIntent = new Intent(intent);
        mNotifyAcuDownloadIntent = new Intent(intent);
    }

    /**
     * A font-scale or theme change since creation causes a recreate. The theme flag is cleared
     * first so the recreated screen does not recreate again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Const.LOG)
            Log.d(TAG, "onResume()");

        boolean checkResult = HtcWrapConfiguration.checkHtcFontscaleChanged(this, mHtcFontscale);
        boolean isThemeChanged =  mMyThemeChangeObserver.isThemeChanged();

        if (Const.LOG)
            Log.v(TAG, "onResume()... checkResult = " + checkResult + ", isThemeChanged = " + isThemeChanged);
        if (checkResult || isThemeChanged) {
            mMyThemeChangeObserver.setThemeChanged(false);
            UpdaterUtil.postRecreateRunnable(this, isThemeChanged);
        }

        // While the screen is visible in single-app mode the notification is removed. In multi-app
        // mode the copy is given an explicit action and receiver component before being re-posted.
        ArrayList<String> oriApkDetailList = mIntent.getStringArrayListExtra("apkDetailList");
        // Single app: clear the notification; otherwise re-post it
        if (oriApkDetailList.size() == 1) {
            NotificationUtil.cancelAcuNotification(this, false);
        } else {
            mNotifyAcuDownloadIntent.setAction("com.htc.checkin.APP_UPDATE");
            ComponentName comp = new ComponentName("com.htc.updater", "com.htc.updater.UpdaterReceiver");
            mNotifyAcuDownloadIntent.setComponent(comp);
            NotificationUtil.notifyAcuDownload(this, mNotifyAcuDownloadIntent, false);
        }

        try {
            // mHasCreate is true only for the first resume after onCreate, which already queued
            // the preview downloads. On a later resume with no preview task still pending, the
            // previews are fetched again: the progress row is shown, the URL lists and success
            // flags are rebuilt, and one task is queued per URL.
            if (!mHasCreate && mPerviewView != null && (mPreviewImageThreadPool == null
                    || (mPreviewImageThreadPool.getActiveCount() == 0 && mPreviewImageThreadPool.getQueue().isEmpty()))) {
                // Shows the progress row and hides the image strip again until the new round of
                // tasks posts DRAW_PREVIEW_IMAGE.
                LinearLayout mProgressLayout = (LinearLayout) mPerviewView.findViewById(R.id.download_preview_progress_layout);
                mProgressLayout.setVisibility(View.VISIBLE);
                HorizontalScrollView mHorizontalLayout = (HorizontalScrollView) mPerviewView.findViewById(R.id.download_preview_horizontal_layout);
                mHorizontalLayout.setVisibility(View.GONE);
                // Rebuilds the URL list, the pending list and all-false flags, so the last
                // re-queued task empties the pending list and triggers a redraw.
                getPreviewUrl();
                if (mPreviewImageThreadPool == null)
                    mPreviewImageThreadPool = new ThreadPoolExecutor(mThreadPoolCoreSize, mThredPoolMaxSize,
                            mThreadPoolTime, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>());
                GetPreviewTask getPreviewTask;
                for (int i = 0; i < mPreviewImageUrl.size(); i++) {
                    getPreviewTask = new GetPreviewTask(mPreviewImageUrl.get(i));
                    mPreviewImageThreadPool.execute(getPreviewTask);
                }
            }
            // Cleared after the first resume so that later resumes may re-fetch.
            mHasCreate = false;
        } catch (Exception e) {
            Log.e(TAG, "onResume() handle screenshot error" + e);
        }

    }

    /**
     * Also initialises mNotifyAcuDownloadIntent, which onResume and onStop use, so this must run
     * during onCreate before any resume.
     */
    private void initFooter() {
        if (Const.LOG)
            Log.d(TAG, "initFooter()");

        mNotifyAcuDownloadIntent = new Intent(getIntent());
        ArrayList<String> oriApkDetailList = mIntent.getStringArrayListExtra("apkDetailList");
        HtcFooter detailFooter = (HtcFooter) findViewById(R.id.detail_footer);
        detailFooter.ReverseLandScapeSequence(true);

        // Footer buttons are shown only for a single app
        if (oriApkDetailList.size() == 1) {
            new ActionBarExt(this, getActionBar());
            detailFooter.setVisibility(View.VISIBLE);
            HtcFooterButton btnInstall = (HtcFooterButton) (findViewById(R.id.btn_detail_install));
            HtcFooterButton btnCancel = (HtcFooterButton) (findViewById(R.id.btn_detail_cancel));
            btnInstall.setText(R.string.btn_install);
            btnCancel.setText(UpdaterUtil.getNegativeButtonText(this, mIntent, false));
            btnInstall.setOnClickListener(new footerBtnOnClickListener());
            btnCancel.setOnClickListener(new footerBtnOnClickListener());

            // When UpdaterCustomizeCheck.isVZWProject() returns true, only the Install button
            // remains, so the user can leave only with back or home.
            if (UpdaterCustomizeCheck.isVZWProject()) {
                btnCancel.setVisibility(View.GONE);
                if (Const.LOG) {
                    Log.d(TAG, "remove cancel button for App Update");
                }
            }
        } else {
            detailFooter.setVisibility(View.GONE);
        }

    }

    /**
     * threshold is in megabytes, and a negative value disables the check. The product is computed
     * in long, so large thresholds do not overflow int. Example: threshold 50 gives 52,428,800
     * bytes, and a 60,000,000-byte APK returns true. A missing size extra reads as 0, which is
     * over the limit only when threshold is 0.
     */
    private boolean isBiggerThenThreshold(int threshold) {
        if (threshold < 0)
            return false;
        if (mIntent.getIntExtra(ACU_VAR_APK_SIZE, 0) >= (threshold * 1024L * 1024L)) {
            if (Const.LOG)
                Log.d(TAG, "apk size is bigger than the data connection threshold, prompt dialog");
            return true;
        }
        return false;
    }

    /**
     * A managed dialog, built once per id and reused by later showDialog calls. Touching outside
     * does not dismiss it, but the back key still can.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (Const.LOG)
            Log.d(TAG, "onCreateDialog " + id);

        HtcAlertDialog dialog = null;
        switch (id) {
            case DIALOG_ID_CANCEL:
                HtcAlertDialog.Builder mBuilder = new HtcAlertDialog.Builder(this);
                dialog = mBuilder
                        .setMessage(getResources().getString(R.string.msg_update_canceled))
                        .setTitle(R.string.title_update_canceled)
                        .setPositiveButton(R.string.btn_ok, mCancelDialogClickListener)
                        .create();
                // For a non-optional update the cancel dialog is reworded as a download-later
                // notice. The choice is made when the dialog is first built.
                boolean isOptional = FOTADetail.isOptional(getContentResolver());
                if (isOptional == false) {
                    dialog.setTitle(R.string.download_later);
                    dialog.setMessage(getResources().getString(R.string.msg_download_later));
                }
                break;
            case DIALOG_ID_BIGGER_THAN_THRESHOLD:
                HtcAlertDialog.Builder mBuilderBiggerThanThreshold = new HtcAlertDialog.Builder(this);
                dialog = mBuilderBiggerThanThreshold
                        .setTitle(R.string.acu_application_update)
                        .setPositiveButton(R.string.btn_ok, mBigThanThresholdDialogClickListener)
                        .setMessage(getResources().getString(R.string.acu_mpcs_download_wifionly))
                        .create();
                break;
            case DIALOG_ID_DATAFEE:
                HtcAlertDialog.Builder mBuilderDataFee = new HtcAlertDialog.Builder(this);
                dialog = mBuilderDataFee
                        .setMessage(getResources().getString(R.string.msg_data_warning))
                        .setTitle(R.string.nn_data_fee_warning)
                        .setPositiveButton(R.string.btn_yes, mDataFeeWarningDialogClickListener)
                        .setNegativeButton(R.string.btn_no, mDataFeeWarningDialogClickListener)
                        .create();
                break;
        }
        if (dialog != null)
            dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * The parameter shadows the field. The same intent object gets a "downloadRestriction" extra
     * of "wifi" or "any", taken from the wifi-only preference. The preference is also mirrored
     * into FOTASettings, and the intent is returned.
     */
    private Intent setDownloadRestriction(Intent mIntent) {
        boolean wifionly = SharedPreferencesUtil.getWifiOnly(this);
        if (Const.LOG)
            Log.d(TAG, "setDownloadRestriction() wifiOnly =" + wifionly);
        if (wifionly == false)
            mIntent.putExtra("downloadRestriction", "any");
        else
            mIntent.putExtra("downloadRestriction", "wifi");

        // 27: wifi-only setting key
        FOTASettings.putBoolean(this.getContentResolver(), 27, wifionly);

        return mIntent;
    }

    /**
     * Blacklists every pending APK URL, removes the notification, then broadcasts the cancel
     * action to receivers holding the platform permission.
     */
    private void cancelAcuConfirm() {
        insertAcuBlackListData();
        NotificationUtil.cancelAcuNotification(this, true);
        Intent cancelIntent = new Intent("com.htc.checkin.APP_RUNCANCEL");
        if (Const.LOG)
            Log.d(TAG, "cancelAcuConfirm() sendBroadcast Intent = " + cancelIntent);
        sendBroadcast(cancelIntent, "com.htc.permission.APP_PLATFORM");
    }

    /**
     * Runs after the activity has usually already called finish(). It still uses the activity as
     * Context and reads and replaces the mIntent field.
     */
    class PositiveThread extends Thread {
        Intent mGetIntent;

        public PositiveThread(Intent intent) {
            mGetIntent = intent;
        }

        public void run() {

            if (Const.LOG)
                Log.d(TAG, "positiveThread()!");

            try {
                boolean mIsFromNotify = mGetIntent.getBooleanExtra("from_notify", false);
                // check intranet download error
                int acuCheckinStatus = UpdaterUtil.getAcuCheckinStatus();
                // The intranet check runs only when the check-in status differs from 1 and the
                // screen was not opened from the notification. The first entry whose path is
                // inside the intranet while the intranet is unreachable shows an error, removes
                // the notification and returns without downloading. An exception in this check is
                // logged, and the download still starts.
                if (acuCheckinStatus != 1 && !mIsFromNotify) {
                    ArrayList<String> apkDetailList = mIntent
                            .getStringArrayListExtra("apkDetailList");
                    String apkDetailItemString = "";
                    for (String tempString : apkDetailList) {
                        apkDetailItemString = tempString;

                        if (Const.LOG)
                            Log.d(TAG, "Acu check intranet error, the download path = " + apkDetailItemString);

                        if (UpdaterNetworkCheck.isDownloadPathInsideIntranet(apkDetailItemString, false)) {
                            if (UpdaterNetworkCheck.isOutIntranetError(AcuDetailActivity.this)) {
                                UpdaterNetworkCheck.displayOutIntranetErrorMessage(AcuDetailActivity.this);
                                NotificationUtil.cancelAcuNotification(AcuDetailActivity.this, false);
                                return;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "PositiveThread run() errir! " + e);
            }

            // Runs only when the check above did not return early.
            mIntent = setDownloadRestriction(mIntent);
            acuStartDownload();
        }
    }

    /**
     * Records the reboot need, closes the updater settings screen, then starts the download
     * service. The service gets every extra of mIntent plus the APU update type, and setPackage
     * limits it to this app.
     */
    private void acuStartDownload() {
        checkRebootDevice(mIntent);
        UpdaterUtil.finishUpdaterSettings(AcuDetailActivity.this);
        Intent downloadIntent = new Intent(AcuDetailActivity.this, StartDownloadService.class);
        downloadIntent.putExtras(mIntent);
        downloadIntent.putExtra("update_type", Const.UpdateType.APU);
        downloadIntent.setPackage("com.htc.updater");
        startService(downloadIntent);
    }

    /**
     * Only the last object of the "apk" array in the "Detail" JSON is inspected. Example: [A
     * rebootDevice "false", B rebootDevice "true"] sets the flag, while [A "true", B "false"] does
     * not. Once set, the flag is left alone. A missing extra, key or empty array throws, which is
     * logged and leaves the flag unchanged.
     */
    private void checkRebootDevice(Intent paramIntent) {
        Log.d(TAG, "checkRebootDevice()");
        try {
            String detailString = paramIntent.getStringExtra("Detail");
            JSONObject jsonObject = new JSONObject(detailString);
            JSONArray jsonArray = jsonObject.getJSONArray("apk");

            if (!SharedPreferencesUtil.isACUNeedReboot(AcuDetailActivity.this)) {
                JSONObject jsonObjectReboot = jsonArray.getJSONObject(jsonArray.length() - 1);

                String rebootDeviceValue = jsonObjectReboot.getString("rebootDevice");
                if (rebootDeviceValue.equals("true")) {
                    if (Const.LOG)
                        Log.d(TAG, "The rebootDevice is true, Apk = " + jsonObjectReboot.getString("appName")
                                + " needs to reboot device later!");
                    SharedPreferencesUtil.setACUNeedReboot(AcuDetailActivity.this, true);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "doParseAcuDetail() : set reboot value error", e);
        }
    }

    /**
     * Keeps only the "apk" entries whose appName equals the text before "@~" in the first list
     * entry. The filtered JSON is written back as "Detail". Example: first entry "Mail@~..." keeps
     * only objects with appName "Mail". The reboot check then looks at the last kept entry; an
     * empty result throws inside the try, which is logged.
     */
    private Intent doParseAcuDetail(Intent paramIntent) throws JSONException {
        ArrayList<String> apkDetailList = paramIntent
                .getStringArrayListExtra("apkDetailList");
        String detailString = paramIntent.getStringExtra("Detail");
        JSONObject jsonObject = new JSONObject(detailString);

        JSONArray jsonArray = jsonObject.getJSONArray("apk");
        JSONArray newArray = new JSONArray();

        String tempString[] = apkDetailList.get(0).split("@~");
        String itemName = tempString[0];

        for (int j = 0; j < jsonArray.length(); j++) {
            if (jsonArray.getJSONObject(j).getString("appName").equals(itemName))
                newArray.put(jsonArray.getJSONObject(j));
        }

        jsonObject.remove("apk");
        jsonObject.put("apk", newArray);

        paramIntent.putExtra("Detail", jsonObject.toString());
        if (Const.LOG)
            Log.d(TAG, "doParseAcuDetail Detail: " + jsonObject.toString());

        try {
            if (!SharedPreferencesUtil.isACUNeedReboot(AcuDetailActivity.this)) {
                JSONObject jsonObjectReboot = newArray.getJSONObject(newArray.length() - 1);

                String rebootDeviceValue = jsonObjectReboot.getString("rebootDevice");
                if (rebootDeviceValue.equals("true")) {
                    if (Const.LOG)
                        Log.d(TAG, "The rebootDevice is true, Apk = " + jsonObjectReboot.getString("appName")
                                + " needs to reboot device later!");
                    SharedPreferencesUtil.setACUNeedReboot(AcuDetailActivity.this, true);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "doParseAcuDetail() : set reboot value error", e);
        }

        return paramIntent;
    }

    /**
     * Each URL returned by FOTADetail.getAllApkUrl is inserted into FOTABlackList one at a time.
     */
    private void insertAcuBlackListData() {
        if (Const.LOG)
            Log.d(TAG, "for ACU case, insert the black list data!");
        ContentResolver cr = getContentResolver();

        ArrayList<String> apkUrl = FOTADetail.getAllApkUrl(cr, true);
        for (String tempString : apkUrl) {
            FOTABlackList.insertBlackListData(cr, tempString);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (Const.LOG)
            Log.d(TAG, "onStop(): mNotifyAcuDownloadIntent" + mNotifyAcuDownloadIntent);

        ArrayList<String> oriApkDetailList = mIntent.getStringArrayListExtra("apkDetailList");
        // Single app left without tapping Install/Cancel: re-post the notification
        if (oriApkDetailList.size() == 1 && !mTapButton) {
            mNotifyAcuDownloadIntent.setAction("com.htc.checkin.APP_UPDATE");
            ComponentName comp = new ComponentName("com.htc.updater", "com.htc.updater.UpdaterReceiver");
            mNotifyAcuDownloadIntent.setComponent(comp);
            NotificationUtil.notifyAcuDownload(this, mNotifyAcuDownloadIntent, false);
        }
        try {
            // Paired with the registration in onStart. The catch covers the case where that
            // registration failed.
            unregisterReceiver(mFinishReceiver);
        } catch (Exception e) {
            Log.e(TAG, "can't unregis receiver! " + e);
        }

    }

    /**
     * The same cancel path as the dialog but without showing it. Clearing the individual flag
     * means the next launch goes through the normal cancel dialog.
     */
    private void individualRunCancel() {
        mTapButton = true;
        cancelAcuConfirm();
        SharedPreferencesUtil.setTriggerFromIndividualFlag(this, false, "");
        if (Const.LOG)
            Log.d(TAG, "Individual case, don't show the AlertActivity. But intent to caller app.");
    }

    /**
     * Back in individual mode cancels silently before the default handling closes the screen, and
     * mTapButton keeps onStop from re-posting. Otherwise back just closes, and onStop re-posts the
     * notification in single-app mode.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Const.LOG)
            Log.d(TAG, "onKeyDown(), get Key = " + keyCode);

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (SharedPreferencesUtil.getTriggerFromIndividualFlag(this)) {
                individualRunCancel();
            }

            if (Const.LOG)
                Log.d(TAG, "onKeyDown():KEYCODE_BACK, send cancel intent if it's individual case.");
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // The added item takes id Menu.NONE (0), which is the id onOptionsItemSelected matches to
        // open OtherSettingsActivity.
        ArrayList<String> oriApkDetailList = mIntent.getStringArrayListExtra("apkDetailList");
        // Settings menu item only for a single app
        if (oriApkDetailList.size() == 1) {
            menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.btn_settings);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Menu.NONE:
                Intent otherIntent = new Intent();
                otherIntent.setClass(this, OtherSettingsActivity.class);
                startActivity(otherIntent);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A failure to set the background is only logged, and the screen keeps its default background.
     */
    private void setActivityBackground() {
        int bgId = R.drawable.common_app_bkg;
        try {
            this.getWindow().setBackgroundDrawableResource(bgId);
        } catch (Exception e) {
            Log.e(TAG, "get drawable error! " + e);
            e.printStackTrace();
        }
    }

    /**
     * Creates the action bar wrapper, builds the window's layered background and lets
     * switchStatusBarBkg pick layers for the current orientation. The app name is put in a
     * dropdown title, and the Up button is enabled only in multi-app mode, where it simply
     * finishes.
     */
    private void initActionBar() {
        if (Const.LOG)
            Log.d(TAG, "initActionBar()");
        HtcOverlapLayout mOverlapLayout = (HtcOverlapLayout) findViewById(R.id.overlap);
        mOverlapLayout.setInsetStatusBar(true);

        mActionBarExt = new ActionBarExt(this, getActionBar());
        Window window = getWindow();
        mWindowBkg = UpdaterUtil.initStatusBarColorByLayerDrawable(this, window);
        mStatusBarColorDrawable = mWindowBkg.getDrawable(0);
        mActionBarColorDrawable = mWindowBkg.getDrawable(0);
        mStatusBarTTDrawable = HtcCommonUtil.getCommonThemeTexture(this, 0);
        mActionBarTTDrawable = HtcCommonUtil.getCommonThemeTexture(this, 2);
        UpdaterUtil.switchStatusBarBkg(this.getResources().getConfiguration().orientation, getResources(), mWindowBkg,
                mActionBarExt, mStatusBarColorDrawable, mActionBarColorDrawable, mStatusBarTTDrawable, mActionBarTTDrawable);

        if (Const.LOG)
            Log.v(TAG, "onCreate()... mActionBarTTDrawable = " + mStatusBarTTDrawable + ", mActionBarTTDrawable = " + mActionBarTTDrawable);

        final ActionBarContainer actionBarContainer = mActionBarExt.getCustomContainer();
        final ActionBarDropDown actionBarDropDown = new ActionBarDropDown(this);
        actionBarContainer.addCenterView(actionBarDropDown);
        actionBarDropDown.setPrimaryText(mIntent.getStringExtra(ACU_VAR_APK_NAME));
        ArrayList<String> oriApkDetailList = mIntent.getStringArrayListExtra("apkDetailList");

        if (oriApkDetailList.size() == 1) {
            actionBarContainer.setBackUpEnabled(false);
        } else {
            actionBarContainer.setBackUpEnabled(true);
            actionBarContainer.setBackUpOnClickListener(mOnUpButtonClickListener);
        }
    }

    /**
     * Must run before initListView. addPreviewImage iterates mPreviewImageUrl and the add*View
     * methods call equals on the strings, so the preview, what's-new and description extras must
     * be present.
     */
    private void fillupDetailInfo() {
        getPreviewUrl();
        getApkSizeVersion();
        getApkWhatsNew();
        getApkDescription();
    }

    /**
     * Also rebuilds the pending list and the success flags. Example: three URLs give a pending
     * list of all three and flags [false, false, false]. onResume calls this again to reset before
     * re-queuing.
     */
    private void getPreviewUrl() {
        mPreviewImageUrl = mIntent.getStringArrayListExtra(ACU_VAR_APK_PREVIEW_URL);
        if (mPreviewImageUrl != null) {
            mPreviewDownloadFinish = new ArrayList<String>();
            mPreviewImageDownloadSuccess = new boolean[mPreviewImageUrl.size()];

            for (int i = 0; i < mPreviewImageUrl.size(); i++) {
                mPreviewDownloadFinish.add(mPreviewImageUrl.get(i));
                mPreviewImageDownloadSuccess[i] = false;
                if (Const.LOG)
                    Log.d(TAG, "getPreviewUrl(): image url[ " + i + " ]" + mPreviewImageUrl.get(i));
            }

        }
    }

    private void getApkWhatsNew() {
        mApkWhatsnewString = mIntent.getStringExtra(ACU_VAR_APK_WHATSNEW);
        if (Const.LOG)
            Log.d(TAG, "getApkWhatsNew(): apk whatsnew = " + mApkWhatsnewString);
    }

    private void getApkDescription() {
        mApkDescriptionString = mIntent.getStringExtra(ACU_VAR_APK_DESCRIPTION);
        if (Const.LOG)
            Log.d(TAG, "getApkDescription(): apk description  = " + mApkDescriptionString);
    }

    private void getApkSizeVersion() {
        mApkSizeVersion = mIntent.getStringExtra(ACU_VAR_APK_SIZE_VERSION);
        if (Const.LOG)
            Log.d(TAG, "getApkSize(): apk size and version  = " + mApkSizeVersion);
    }

    /**
     * The header order is the on-screen order: icon header, then preview separator and row, then
     * what's new, then description. The adapter is set last.
     */
    private void initListView() {
        initHtcListView();
        addIconHeader();
        addPreviewImage();
        addWhatsnewView();
        addDescriptionView();
        addDetailView();
    }

    private void initHtcListView() {
        if (Const.LOG)
            Log.d(TAG, "initHtcListView()");

        mListView = (HtcListView) findViewById(R.id.acu_detail_layout_listview);
        mListView.setSoundEffectsEnabled(false);
        mListView.setItemsCanFocus(true);
        mLayoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Positions 0 to 5 get divider type 0 and later rows get 1. With every section present
        // those positions reach the description separator: header 0, preview 1–2, what's new 3–4,
        // description separator 5, and the description text is row 6.
        mListView.setDividerController(new IDividerController() {
            @Override
            public int getDividerType(int position) {
                // no divider for the first six rows
                int dividerType = 1;
                switch (position) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        dividerType = 0;
                        break;
                    default:
                        break;
                }
                return dividerType;
            }
        });
    }

    /**
     * The icon header is always the first row. The icon task runs on the shared AsyncTask pool and
     * replaces the default icon when it returns a bitmap.
     */
    private void addIconHeader() {
        if (Const.LOG)
            Log.d(TAG, "addIconHeader()");

        View view = mLayoutInflater.inflate(R.layout.common_acu_detail_unit_header, null, false);
        mListView.addHeaderView(view, null, false);

        // ListView's view lookup also searches its registered header views, so these ids resolve
        // even before the adapter is set.
        mIconImageView = (HtcListItemColorIcon) mListView.findViewById(R.id.acu_detail_unit_header_icon);
        mIconImageView.setColorIconImageResource(mDefaultAppIcon);
        new GetItemThumbnailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mApkInfoText = (HtcListItem2LineText) mListView.findViewById(R.id.acu_detail_unit_header_apk_info);
        mApkInfoText.setPrimaryText(mIntent.getStringExtra(ACU_VAR_APK_NAME));
        mApkInfoText.setSecondaryText(mApkSizeVersion);

    }

    /**
     * The text is set and sized now, but initExtendableTextView runs later from mUiHandler, after
     * this onCreate pass has added the row to the list. The separator is added before the row so
     * it appears above it.
     */
    private void addDescriptionView() {
        if (Const.LOG)
            Log.d(TAG, "addDescriptionView()");

        if (!mApkDescriptionString.equals(ACU_VAR_EMPTY)) {
            View description_view = mLayoutInflater.inflate(R.layout.specific_acu_detail_unit_description_more, null, false);

            mDescriptionText = (ExtendableTextView) description_view.findViewById(R.id.description_text);

            mDescriptionText.setText(UpdaterUtil.changeNewLineString(mApkDescriptionString));
            mDescriptionText.adjustExtendableTextView();
            Message msg = new Message();
            msg.what = DRAW_EXTENDABLE_DESCRIPTION_TEXTVIEW;
            mUiHandler.sendMessage(msg);

            mDescriptionSeparator = UpdaterUtil.createHtcListItemSeparatorWithLeftText(this, R.string.acu_text_description);
            mDescriptionUnderText = (TextView) description_view.findViewById(R.id.description_under_text);
            // The label starts hidden; onViewReady decides whether it is shown.
            initDesctipionMoreButton();
            mListView.addHeaderView(mDescriptionSeparator, null, false);
            mListView.addHeaderView(description_view, null, false);
        }

    }

    private void initDesctipionMoreButton() {
        if (Const.LOG)
            Log.d(TAG, "initDesctipionMoreButton()");
        mDescriptionUnderText.setTag(mDescriptionText);
        mDescriptionUnderText.setOnClickListener(mOnClickListenerMoreButton);
        mDescriptionUnderText.setVisibility(View.GONE);
    }

    /**
     * Same structure as addDescriptionView, with its own message code and callback. It runs before
     * the description, so this section appears above it.
     */
    private void addWhatsnewView() {
        if (Const.LOG)
            Log.d(TAG, "addWhatsnewView(), mApkWhatsnewString = " + mApkWhatsnewString);

        if (!mApkWhatsnewString.equals(ACU_VAR_EMPTY)) {

            View whatsnew_view = mLayoutInflater.inflate(R.layout.specific_acu_detail_unit_whatsnew_more, null, false);

            mWhatsnewText = (ExtendableTextView) whatsnew_view.findViewById(R.id.whatsnew_text);
            mWhatsnewText.setText(UpdaterUtil.changeNewLineString(mApkWhatsnewString));
            mWhatsnewText.adjustExtendableTextView();

            Message msg = new Message();
            msg.what = DRAW_EXTENDABLE_WHATSNEW_TEXTVIEW;
            mUiHandler.sendMessage(msg);

            mWhatsnewSeparator = UpdaterUtil.createHtcListItemSeparatorWithLeftText(this, R.string.acu_text_whatsnew);

            mWhatsnewUnderText = (TextView) whatsnew_view.findViewById(R.id.whatsnew_under_text);
            initWhatsnewMoreButton();

            mListView.addHeaderView(mWhatsnewSeparator, null, false);
            mListView.addHeaderView(whatsnew_view, null, false);
        }
    }

    private void initWhatsnewMoreButton() {
        if (Const.LOG)
            Log.d(TAG, "initWhatsnewMoreButton()");
        mWhatsnewUnderText.setTag(mWhatsnewText);
        mWhatsnewUnderText.setOnClickListener(mOnClickListenerMoreButton);
        mWhatsnewUnderText.setVisibility(View.GONE);
    }

    /**
     * Example: a display reporting 1920 by 1080 in landscape gives a screenshot target of 1080
     * wide by 1920 high. If the URL list is empty or holds only sentinels, no preview row is
     * added, mPerviewView stays null and no task is queued.
     */
    private void addPreviewImage() {
        Resources mResources = getResources();
        if (mResources != null) {
            mSmallScreenshotWidth = (int) mResources.getDimension(R.dimen.acu_detail_unit_single_preview_gallery_img_width);
            mSmallScreenshotHeight = (int) mResources.getDimension(R.dimen.acu_detail_unit_single_preview_gallery_img_height);
        }

        WindowManager mWManager = this.getWindowManager();
        Display mDisplay = null;
        if (mWManager != null) {
            mDisplay = mWManager.getDefaultDisplay();
        }

        if (mWManager != null && mDisplay != null) {
            DisplayMetrics dm = new DisplayMetrics();
            mDisplay.getMetrics(dm);

            if (dm.widthPixels < dm.heightPixels) {
                mScreenshotWidth = dm.widthPixels;
                mScreenshotHeight = dm.heightPixels;
            } else {
                mScreenshotWidth = dm.heightPixels;
                mScreenshotHeight = dm.widthPixels;
            }

        }

        boolean isAllPreviewEmpty = true;
        for (int i = 0; i < mPreviewImageUrl.size(); i++) {
            if (!mPreviewImageUrl.get(i).equals(ACU_VAR_EMPTY)) {
                isAllPreviewEmpty = false;
                break;
            }
        }
        if (isAllPreviewEmpty) {
            if (Const.LOG)
                Log.d(TAG, "There is no preview Image needs to display in deatil activity");
            return;
        }

        mPerviewView = mLayoutInflater.inflate(R.layout.specific_acu_detail_unit_single_preview, null, false);
        mPreviewSeparator = UpdaterUtil.createHtcListItemSeparatorWithLeftText(this, R.string.acu_text_preview);
        mListView.addHeaderView(mPreviewSeparator, null, false);
        mListView.addHeaderView(mPerviewView, null, false);

        if (Const.LOG)
            Log.d(TAG, "addPreviewImage()");

        try {
            mPreviewImageThreadPool = new ThreadPoolExecutor(mThreadPoolCoreSize, mThredPoolMaxSize,
                    mThreadPoolTime, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>());
            GetPreviewTask getPreviewTask;
            // One task per URL, sentinel entries included. Those tasks only clear their pending
            // entry, so the last real download can still trigger the redraw.
            for (int i = 0; i < mPreviewImageUrl.size(); i++) {
                getPreviewTask = new GetPreviewTask(mPreviewImageUrl.get(i));
                mPreviewImageThreadPool.execute(getPreviewTask);
            }
        } catch (Exception e) {
            Log.e(TAG, "mPreviewImageThreadPool execute error" + e);
        }

    }

    /**
     * Every section has been added as a header by now, and the adapter is set last, which older
     * platform releases require for addHeaderView.
     */
    private void addDetailView() {
        if (Const.LOG)
            Log.d(TAG, "addDetailView()");
        mDummyAdapter = new UpdaterApuUtil.DummyAdapter(this);
        mListView.setAdapter(mDummyAdapter);
    }

    /**
     * Runs on the pool thread inside each preview task. The app name has "#", "%", "?" and "/"
     * removed so it forms one path segment; for example "Foo/Bar?" becomes "FooBar". mkdir creates
     * only the last folder, so the ApkIcon parent must already exist, and its result is not
     * checked.
     */
    private void makeCacheDir() {

        if (mPreviewCacheDir == null) {
            String apkFolderName = mIntent.getStringExtra(ACU_VAR_APK_NAME).replace("#", "").replace("%", "").replace("?", "")
                    .replace("/", "");
            mPreviewCacheDir = new File(this.getCacheDir().toString(), DIRECTORY_NAME + "/" + apkFolderName);
            if (Const.LOG)
                Log.d(TAG, "makeCacheDir(): set mCacheDir = " + mPreviewCacheDir.getAbsolutePath());
        }

        if (!mPreviewCacheDir.exists()) {
            mPreviewCacheDir.mkdir();
            if (Const.LOG)
                Log.d(TAG, "makeCacheDir(): create folder = " + mPreviewCacheDir.getAbsolutePath());
        }

    }

    /**
     * Runs on the UI thread from DRAW_PREVIEW_IMAGE. It swaps the progress row for the image strip
     * and shows each index whose flag is true; failed indices keep their layout visibility.
     */
    private void displayPreviewImage() {
        if (Const.LOG)
            Log.d(TAG, "displayPreviewImage()");
        LinearLayout mProgressLayout = (LinearLayout) mPerviewView.findViewById(R.id.download_preview_progress_layout);
        mProgressLayout.setVisibility(View.GONE);

        HorizontalScrollView mHorizontalLayout = (HorizontalScrollView) mPerviewView.findViewById(R.id.download_preview_horizontal_layout);
        mHorizontalLayout.setVisibility(View.VISIBLE);

        View.OnClickListener imgListener = getImageOnClickListener();

        for (int i = 0; i < mPreviewImageUrl.size(); i++) {
            if (!mPreviewImageDownloadSuccess[i])
                continue;
            switch (i) {
                case 0:
                    mImage1 = (ImageView) mPerviewView.findViewById(R.id.preview_img1);
                    mImage1.setVisibility(View.VISIBLE);
                    mImage1.setImageBitmap(mPreviewImageCache.get(mPreviewImageUrl.get(i)));
                    mImage1.setOnClickListener(imgListener);
                    break;
                case 1:
                    mImage2 = (ImageView) mPerviewView.findViewById(R.id.preview_img2);
                    mImage2.setVisibility(View.VISIBLE);
                    mImage2.setImageBitmap(mPreviewImageCache.get(mPreviewImageUrl.get(i)));
                    mImage2.setOnClickListener(imgListener);
                    break;
                case 2:
                    mImage3 = (ImageView) mPerviewView.findViewById(R.id.preview_img3);
                    mImage3.setVisibility(View.VISIBLE);
                    mImage3.setImageBitmap(mPreviewImageCache.get(mPreviewImageUrl.get(i)));
                    mImage3.setOnClickListener(imgListener);
                    break;
                case 3:
                    mImage4 = (ImageView) mPerviewView.findViewById(R.id.preview_img4);
                    mImage4.setVisibility(View.VISIBLE);
                    mImage4.setImageBitmap(mPreviewImageCache.get(mPreviewImageUrl.get(i)));
                    mImage4.setOnClickListener(imgListener);
                    break;
                case 4:
                    mImage5 = (ImageView) mPerviewView.findViewById(R.id.preview_img5);
                    mImage5.setVisibility(View.VISIBLE);
                    mImage5.setImageBitmap(mPreviewImageCache.get(mPreviewImageUrl.get(i)));
                    mImage5.setOnClickListener(imgListener);
                    break;
            }

        }
    }

    /**
     * Runs for configuration changes the activity handles itself. The text views are re-measured
     * only when the orientation really changed, while the font scale, common resources and
     * status-bar layers are refreshed on every call.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mOrientation != newConfig.orientation) {
            mOrientation = newConfig.orientation;
            if (mWhatsnewText != null) {
                mWhatsnewText.adjustExtendableTextView();
            }

            if (mDescriptionText != null) {
                mDescriptionText.adjustExtendableTextView();
            }
        }
        super.onConfigurationChanged(newConfig);

        Log.d(TAG, "onConfigurationChanged()... newConfig = " + newConfig);
        HtcWrapConfiguration.applyHtcFontscale(this);
        HtcCommonUtil.updateCommonResConfiguration(this);

        UpdaterUtil.switchStatusBarBkg(newConfig.orientation, getResources(), mWindowBkg, mActionBarExt,
                mStatusBarColorDrawable, mActionBarColorDrawable, mStatusBarTTDrawable, mActionBarTTDrawable);

    }

    /**
     * shutdownNow interrupts the running preview task and drops queued ones. A running task can
     * still post DRAW_PREVIEW_IMAGE, and mUiHandler ignores it because the activity is finishing.
     */
    @Override
    protected void onDestroy() {
        if (Const.LOG)
            Log.d(TAG, "onDestroy");
        super.onDestroy();

        HtcCommonUtil.unregisterThemeChangeObserver(0, mMyThemeChangeObserver);
        HtcCommonUtil.unregisterThemeChangeObserver(1, mMyThemeChangeObserver);

        if (mPreviewImageThreadPool != null) {
            mPreviewImageThreadPool.shutdownNow();
        }

        mWindowBkg = null;
        mStatusBarColorDrawable = null;
        mActionBarColorDrawable = null;
        mStatusBarTTDrawable = null;
        mActionBarTTDrawable = null;
        mMyThemeChangeObserver = null;
    }

    /**
     * Writes JPEG at quality 100 under the per-app cache folder. The stream is closed in finally.
     * A failure, including a null bitmap, is only logged; the task's later file decode then
     * returns null and the image is marked failed.
     */
    private void saveToCache(Bitmap bmp, String fileName) {
        if (Const.LOG)
            Log.d(TAG, "saveToCache()");
        String previewImageCachePath;
        FileOutputStream fileOutputStream;
        previewImageCachePath = mPreviewCacheDir.toString() + "/" + fileName;
        try {
            fileOutputStream = new FileOutputStream(previewImageCachePath);
            try {
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
                if (Const.LOG)
                    Log.d(TAG, "save preview Image to : " + previewImageCachePath);
            } finally {
                fileOutputStream.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "can not save file : " + previewImageCachePath);
            e.printStackTrace();
        }

    }

    /**
     * Fetches one preview. A cached file is decoded straight to thumbnail size. Otherwise the
     * image is downloaded with two connections: the first reads only its bounds, which consumes
     * the stream, and the second decodes it sampled to screen size. That bitmap is saved to the
     * cache, and the saved file is decoded again at thumbnail size.
     */
    private class GetPreviewTask implements Runnable {

        private String mGetPreviewImageUrl;

        public GetPreviewTask(String imageUrl) {
            this.mGetPreviewImageUrl = imageUrl;
        }

        @Override
        public void run() {
            if (Const.LOG)
                Log.d(TAG, "GetPreviewTask(): GetPreviewTask");
            makeCacheDir();

            if (mGetPreviewImageUrl.equals(ACU_VAR_EMPTY)) {
                // Sentinel entries fail at once and leave the pending list, with no file or
                // network access.
                mPreviewImageDownloadSuccess[mPreviewImageUrl.indexOf(mGetPreviewImageUrl)] = false;
                mPreviewDownloadFinish.remove(mGetPreviewImageUrl);
            } else {
                // The cache file name is the text after the last "/"; for a URL ending in
                // /img/shot1.jpg it is shot1.jpg. Two URLs with the same last segment therefore
                // share one cache file.
                String fileName = mGetPreviewImageUrl.substring(
                        mGetPreviewImageUrl.lastIndexOf('/') + 1, mGetPreviewImageUrl.length());
                String previewCachePath = mPreviewCacheDir.toString() + "/" + fileName;

                Bitmap bmp = null;

                // 1. if file exists,get bitmap from file cache
                BitmapFactory.Options fileOptions = new BitmapFactory.Options();
                // A bounds-only pass reads the size without allocating pixels, so the sample size
                // can be chosen before the real decode.
                fileOptions.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(previewCachePath, fileOptions);

                fileOptions.inSampleSize = calculateInSampleSize(
                        fileOptions, mSmallScreenshotWidth, mSmallScreenshotHeight);
                fileOptions.inJustDecodeBounds = false;

                bmp = BitmapFactory.decodeFile(previewCachePath, fileOptions);

                // A null here means the file is missing or unreadable, and the download branch
                // runs.
                if (bmp != null) {
                    if (Const.LOG)
                        Log.d(TAG, "GetPreviewTask() from cache = " + previewCachePath);
                    mPreviewImageCache.put(mGetPreviewImageUrl, bmp);
                    mPreviewImageDownloadSuccess[mPreviewImageUrl.indexOf(mGetPreviewImageUrl)] = true;
                    mPreviewDownloadFinish.remove(mGetPreviewImageUrl);
                } else {
                    // 2. if file does not exist,get bitmap from url
                    // download the big image and scale it down to save cache space
                    if (Const.LOG)
                        Log.d(TAG, "GetPreviewTask() from URL = " + mGetPreviewImageUrl);
                    // Any exception in the download marks this image failed and removes it from
                    // the pending list. The finally block closes the stream and connection in
                    // every case.
                    HttpURLConnection conn = null;
                    InputStream is = null;
                    try {
                        URL previewImageDownloadUrl = new URL(mGetPreviewImageUrl);
                        conn = (HttpURLConnection) previewImageDownloadUrl.openConnection();
                        conn.connect();
                        is = conn.getInputStream();

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;// get image size but only image
                        // infor,won't loading in memory
                        BitmapFactory.decodeStream(is, null, options);

                        is.close();
                        conn.disconnect();

                        // The full image is sampled to roughly screen size, so the cached file
                        // stays bounded. The thumbnail is sampled again from that file below.
                        options.inSampleSize = calculateInSampleSize(
                                options, mScreenshotWidth, mScreenshotHeight);
                        options.inJustDecodeBounds = false;
                        // open another connection to get img stream.
                        conn = (HttpURLConnection) previewImageDownloadUrl.openConnection();
                        conn.connect();
                        is = conn.getInputStream();
                        bmp = BitmapFactory.decodeStream(is, null, options);
                        is.close();

                        saveToCache(bmp, fileName);

                        // decode from cached preview Image path which was saved at
                        // saveToCache() and scaled
                        BitmapFactory.Options secondFileOptions = new BitmapFactory.Options();
                        secondFileOptions.inJustDecodeBounds = true;

                        BitmapFactory.decodeFile(previewCachePath, secondFileOptions);

                        secondFileOptions.inSampleSize = calculateInSampleSize(
                                secondFileOptions, mSmallScreenshotWidth,
                                mSmallScreenshotHeight);
                        secondFileOptions.inJustDecodeBounds = false;

                        bmp = BitmapFactory.decodeFile(previewCachePath, secondFileOptions);

                        mPreviewImageCache.put(mGetPreviewImageUrl, bmp);
                        // The image counts as a success only if the saved file decodes again.
                        mPreviewImageDownloadSuccess[mPreviewImageUrl.indexOf(mGetPreviewImageUrl)] = (bmp != null);
                        mPreviewDownloadFinish.remove(mGetPreviewImageUrl);

                    } catch (Exception e) {
                        mPreviewImageDownloadSuccess[mPreviewImageUrl.indexOf(mGetPreviewImageUrl)] = false;
                        mPreviewDownloadFinish.remove(mGetPreviewImageUrl);
                        Log.e(TAG, "getURLBitmap() can not download file : " + mGetPreviewImageUrl);
                        e.printStackTrace();
                    } finally {
                        closeConnection(is, conn);
                    }

                }

            }

            // Checked after this task has removed its own URL. Because the pool has one thread,
            // exactly one task sees the list become empty and posts the redraw.
            if (mPreviewDownloadFinish.isEmpty()) {
                Message msg = new Message();
                msg.what = DRAW_PREVIEW_IMAGE;
                mUiHandler.sendMessage(msg);
            }

        }
    }

    /**
     * Icon lookup order: a file of the same name directly in the ApkIcon cache folder, decoded at
     * full size; then, for a path not starting with "http", a preloaded app icon from
     * UpdaterUtil.getPreloadAppIcon; otherwise a download. A downloaded icon is not written to the
     * cache here.
     */
    private class GetItemThumbnailTask extends
            AsyncTask<Object, Object, Bitmap> {
        @Override
        protected Bitmap doInBackground(Object... params) {
            if (Const.LOG)
                Log.d(TAG, "doInBackground(): GetItemThumbnailTask");
            String mIconImageCachePath;
            Bitmap bmp = null;

            String mIconDownloadPath = mIntent.getStringExtra(ACU_VAR_APK_ICON_DOWNLOAD_PATH);
            String fileName = mIconDownloadPath.substring(
                    mIconDownloadPath.lastIndexOf('/') + 1, mIconDownloadPath.length());
            File mDirectory = new File(AcuDetailActivity.this.getCacheDir().toString(), DIRECTORY_NAME);
            mIconImageCachePath = mDirectory.toString() + "/" + fileName;

            // 1. if file exists,get big image from file cache
            bmp = BitmapFactory.decodeFile(mIconImageCachePath);

            if (bmp != null) {
                if (Const.LOG)
                    Log.d(TAG, "GetItemThumbnailTask() from cache = " + mIconImageCachePath);
            } else {
                // The prefix test also matches "https" paths, which take the download branch.
                if (!mIconDownloadPath.startsWith("http")) {
                    if (Const.LOG)
                        Log.d(TAG, "getURLBitmap() from apk source = " + mIconDownloadPath);
                    try {
                        // The cast assumes the preloaded icon is a BitmapDrawable. Any other
                        // drawable throws, which is logged, and the default icon remains.
                        BitmapDrawable bd = (BitmapDrawable) UpdaterUtil.getPreloadAppIcon(AcuDetailActivity.this,
                                mIconDownloadPath);
                        if (bd != null)
                        {
                            bmp = bd.getBitmap();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Can not convert icon to bitmap from path : "
                                + mIconDownloadPath);
                        e.printStackTrace();
                    }
                } else
                {
                    if (Const.LOG)
                        Log.d(TAG, "GetItemThumbnailTask() from URL = " + mIconDownloadPath);
                    HttpURLConnection conn = null;
                    InputStream is = null;
                    try {
                        URL mIconDownloadPathUrl = new URL(mIconDownloadPath);
                        conn = (HttpURLConnection) mIconDownloadPathUrl.openConnection();
                        conn.connect();
                        is = conn.getInputStream();
                        bmp = BitmapFactory.decodeStream(is);
                        is.close();
                    } catch (Exception e) {
                        Log.e(TAG, "getURLBitmap() can not download file : " + mIconDownloadPath);
                        e.printStackTrace();
                    } finally {
                        closeConnection(is, conn);
                    }
                }
            }

            return bmp;
        }

        /**
         * Runs on the UI thread. A null result leaves the default icon in place.
         */
        @Override
        protected void onPostExecute(Bitmap result) {
            if (Const.LOG)
                Log.d(TAG, "onPostExecute: GetItemThumbnailTask");

            if (mIconImageView != null && result != null) {
                mIconImageView.setColorIconImageBitmap(result);
            }
        }

    }

    /**
     * Maps the clicked view id to URL index 0 to 4, builds the matching file path in the preview
     * cache folder and opens it in an image viewer through this app's content URI.
     */
    private android.view.View.OnClickListener getImageOnClickListener() {
        if (Const.LOG)
            Log.d(TAG, "getImageOnClickListener()");

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent();
                mIntent.setAction(Intent.ACTION_VIEW);
                String fileName = "";
                switch (v.getId()) {
                    case R.id.preview_img1:
                        fileName = mPreviewImageUrl.get(0).substring(
                                mPreviewImageUrl.get(0).lastIndexOf('/') + 1,
                                mPreviewImageUrl.get(0).length());
                        break;

                    case R.id.preview_img2:
                        fileName = mPreviewImageUrl.get(1).substring(
                                mPreviewImageUrl.get(1).lastIndexOf('/') + 1,
                                mPreviewImageUrl.get(1).length());
                        break;

                    case R.id.preview_img3:
                        fileName = mPreviewImageUrl.get(2).substring(
                                mPreviewImageUrl.get(2).lastIndexOf('/') + 1,
                                mPreviewImageUrl.get(2).length());
                        break;

                    case R.id.preview_img4:
                        fileName = mPreviewImageUrl.get(3).substring(
                                mPreviewImageUrl.get(3).lastIndexOf('/') + 1,
                                mPreviewImageUrl.get(3).length());
                        break;

                    case R.id.preview_img5:
                        fileName = mPreviewImageUrl.get(4).substring(
                                mPreviewImageUrl.get(4).lastIndexOf('/') + 1,
                                mPreviewImageUrl.get(4).length());
                        break;
                }

                // Uses mPreviewCacheDir, which a preview task sets before any image can be shown,
                // so a clickable image implies it is non-null.
                String previewCachePath = mPreviewCacheDir.toString() + "/" + fileName;

                if (Const.LOG)
                    Log.d(TAG, "getImageOnClickListener() : the preview cache path = " + previewCachePath);
                // The cache file's absolute path is appended straight after the provider authority
                // and becomes the URI path.
                mIntent.setDataAndType(Uri.parse("content://com.htc.updater.image"
                        + previewCachePath), "image/*");
                // The three flags are distinct single bits, so adding them gives the same value as
                // OR-ing them.
                mIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        + Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        + Intent.FLAG_ACTIVITY_NO_HISTORY);

                if (Const.LOG)
                    Log.d(TAG, "getImageOnClickListener() : Intent = " + mIntent);
                startActivity(mIntent);

            }
        };
        return listener;
    }

    /**
     * Called from finally blocks after the stream may already have been closed. A close error is
     * only logged, and the connection is disconnected even when the stream is null.
     */
    private void closeConnection(InputStream is, HttpURLConnection conn) {
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
                Log.e(TAG, "close stream error " + e);
            }
        }
        if (conn != null)
            conn.disconnect();
    }

    /**
     * Divides each side by its target, rounds, and keeps the smaller ratio, so the sampled image
     * stays at least as large as the target on one side. Example: 1440 by 2560 into 720 by 1280
     * gives 2. Example: 1000 by 3000 into 500 by 1000 gives min(2, 3) = 2. BitmapFactory rounds
     * the value down to a power of two, so 3 decodes like 2.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;

        if (Const.LOG) {
            Log.d(TAG, "calculateInSampleSize(), real width = " + options.outWidth);
            Log.d(TAG, "calculateInSampleSize(), real height = " + options.outHeight);
            Log.d(TAG, "calculateInSampleSize(), request width = " + reqWidth);
            Log.d(TAG, "calculateInSampleSize(), request height = " + reqHeight);
        }
        int inSampleSize = 1;

        // If neither side exceeds its target, sampling stays at 1. This also holds when the bounds
        // pass failed and the reported sizes are not positive.
        if (height > reqHeight || width > reqWidth) {
            // decode image in height
            final int halfHeight = (int) Math.round((float) height / (float) reqHeight);
            final int halfWidth = (int) Math.round((float) width / (float) reqWidth);

            // return smallest value ,make sure it loads image
            inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
        }
        if (Const.LOG)
            Log.d(TAG, "calculateInSampleSize() - the ration = " + inSampleSize);
        return inSampleSize;
    }

    // FooterButton onClick event
    private class footerBtnOnClickListener implements View.OnClickListener {
        /**
         * Install records one app to install. It then shows the size-threshold dialog, else the
         * data-fee dialog, else starts the download at once; both dialogs are skipped when
         * wifi-only is already on. Cancel in individual mode cancels silently and closes;
         * otherwise it shows the cancel dialog.
         */
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.btn_detail_install) {
                if (Const.LOG)
                    Log.d(TAG, " Btn Install clicked");

                SharedPreferencesUtil.setTotalInstallAppNumber(
                        AcuDetailActivity.this, 1);

                if (isBiggerThenThreshold(UpdaterCustomizeCheck.getCapacityThreshold()) && (!SharedPreferencesUtil.getWifiOnly(AcuDetailActivity.this))) // set prompt dialog if apk size is bigger than the data connect threshold and wifi only not checked
                    AcuDetailActivity.this.showDialog(DIALOG_ID_BIGGER_THAN_THRESHOLD);
                else if (UpdaterCustomizeCheck.isPackageShowDataFeeWarning(AcuDetailActivity.this) && (!SharedPreferencesUtil.getWifiOnly(AcuDetailActivity.this))) // data fee
                    AcuDetailActivity.this.showDialog(DIALOG_ID_DATAFEE);
                else {
                    // Set before finish() so onStop does not re-post the notification.
                    mTapButton = true;
                    PositiveThread positiveThread = new PositiveThread(AcuDetailActivity.this.getIntent());
                    positiveThread.start();
                    Toast.makeText(AcuDetailActivity.this, R.string.toast_download_progress, Toast.LENGTH_LONG).show();
                    AcuDetailActivity.this.finish();
                }

            } else if (v.getId() == R.id.btn_detail_cancel) {
                if (Const.LOG)
                    Log.i(TAG, "App update download is rejected by user!");

                if (SharedPreferencesUtil.getTriggerFromIndividualFlag(AcuDetailActivity.this)) {
                    individualRunCancel();
                    AcuDetailActivity.this.finish();
                } else {
                    AcuDetailActivity.this.showDialog(DIALOG_ID_CANCEL);
                }

            }

        }
    }

}
