package com.htc.libs.preference;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.lib1.cc.widget.HtcFooterButton;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.updater.R;

/***
 * HtcWizardPreferenceActivity is a subclass of HtcPreferenceActivity, which can show UI similar as google wizard activity.
 * App can change the layout of the content (list) in the preference activity.
 * 
 * @see HtcPreferenceActivity
 * 
 */
public abstract class HtcWizardPreferenceActivity extends HtcPreferenceActivity implements OnClickListener {
    private static final String INTENT_ACTION_STATUS_BAR_TAP_EVENT = "com.htc.intent.action.STATUS_BAR_TAP_EVENT";
    /**
     * This uses the runtime subclass name, so each wizard page logs under its own tag.
     */
    private final String       TAG                                  = "Common_" + getClass().getSimpleName(); 
    private ActionBarExt       mActionBarExt                        = null;

    private ActionBarText           mActionBarText               = null;
    private TextView                mTip                         = null;
    private ProgressBar             mProgressBar                 = null;
    private HtcFooter               mFooter                      = null;
    private HtcFooterButton         mBtnBack                     = null;
    private HtcFooterButton         mBtnNext                     = null;
    private CharSequence            mBtnBackString               = null;
    private CharSequence            mBtnNextString               = null;
    private View.OnClickListener    mBtnBackOnClickListener      = null;
    private View.OnClickListener    mBtnNextOnClickListener      = null;
    private HtcProgressDialog       mProcessingDialog            = null;

    private View                    mContentView                 = null; // The
                                                                         // basic
                                                                         // content
                                                                         // layout
                                                                         // of
                                                                         // this
                                                                         // activity
    private ViewGroup               mBaseLayout                  = null; // The
                                                                         // base
                                                                         // layout
                                                                         // to
                                                                         // contain
                                                                         // the
                                                                         // user's
                                                                         // view.
    private ViewGroup               mSubContentView              = null; // The
                                                                         // content
                                                                         // view
                                                                         // of
                                                                         // user's
           
    
    private boolean                 mbEnableBackBtn              = true;
    private boolean                 mbEnableNextBtn              = true;
    private boolean                 mbHideBackBtn                = false;
    private boolean                 mbHideNextBtn                = false;
    private boolean                 mbHideFooter                 = false;
    private boolean                 mbHideProgress               = false;
    private int                     mPageIndex                   = -1;
    private int                     mProgressBarMaxNumber        = -1;


    private static final int 		MSG_ID_ANIMATION_DONE        = 400;
    /**
     * This starts true, so Next, Back and the back key are ignored until onResume's delayed
     * message or onPause clears it.
     */
    private boolean                 mIsAnimating                 = true;
    /**
     * The only message clears mIsAnimating, which lifts the click and back-key guard set while the
     * entry animation runs.
     */
    private Handler                 mHandler                     = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_ID_ANIMATION_DONE:
				mIsAnimating = false;
				break;
			}
		};
	};
    private HtcListView mListView;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        // Window features have to be requested before content is set, so this stays ahead of
        // setContentView in initUI.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        initUI();
    }

    /**
     * init all ui
     */
    private void initUI() {
        Log.i(TAG, "initUI");

        mContentView = LayoutInflater.from(this).inflate(R.layout.wizard_activity, null);
        setContentView(mContentView);

		
		// The action bar wrapper and centre title are created only once, even if initUI runs
		// again.
		if (mActionBarExt == null) {
			mActionBarExt = new ActionBarExt(this, getActionBar());
		}
        if (mActionBarText == null) {
            mActionBarText = new ActionBarText(this);
			ActionBarContainer actionBarContainer = mActionBarExt.getCustomContainer();
			actionBarContainer.addCenterView(mActionBarText);
        }


        // set footer container
        if (mFooter == null) {
            mFooter = (HtcFooter)mContentView.findViewById(R.id.footer);
            if (mFooter != null) {
                mFooter.ReverseLandScapeSequence(true);
                // This applies a hide request stored before the footer view existed.
                hideFooter(mbHideFooter);
            }
        }

        // set btnBack
        mBtnBack = (HtcFooterButton)mContentView.findViewById(R.id.back);
        // Stored text and listener are applied here, so setters called before the view exists
        // still take effect. Without a custom listener, clicks go to this activity's onClick.
        if (mBtnBack != null) {
            if (!TextUtils.isEmpty(mBtnBackString)) {
                mBtnBack.setText((CharSequence)mBtnBackString);
            }
            if (mBtnBackOnClickListener != null) {
                mBtnBack.setOnClickListener(mBtnBackOnClickListener);
            } else {
                mBtnBack.setOnClickListener(this);
            }
        }

        // set btnNext
        mBtnNext = (HtcFooterButton)mContentView.findViewById(R.id.next);
        if (mBtnNext != null) {
            if (!TextUtils.isEmpty(mBtnNextString)) {
                mBtnNext.setText((CharSequence)mBtnNextString);
            }
            if (mBtnNextOnClickListener != null) {
                mBtnNext.setOnClickListener(mBtnNextOnClickListener);
            } else {
                mBtnNext.setOnClickListener(this);
            }
        }

        // set progressbar
        mProgressBar = (ProgressBar)mContentView.findViewById(R.id.progress_bar);
        // This applies stored progress. With the defaults of -1, the bar is left untouched because
        // setProgressBar ignores negative values.
        setProgressBar(mPageIndex, mProgressBarMaxNumber);
        hideProgress(mbHideProgress);

        // set sub title (tip)
        mTip = (TextView)mContentView.findViewById(R.id.tip);

        mBaseLayout = (ViewGroup)mContentView.findViewById(R.id.base_layout);

        mListView = (HtcListView) mContentView.findViewById(android.R.id.list);
        setListViewAttributes();
    }


    @Override
    protected void onResume() {
        super.onResume();
        if(isAnimating()) {
			mHandler.removeMessages(MSG_ID_ANIMATION_DONE);
			// The guard lifts after the medium animation time plus 150 ms. If that time were 400,
			// input would be ignored for 550 ms after resume. Removing the pending message first
			// keeps a single timer per resume.
			mHandler.sendEmptyMessageDelayed(MSG_ID_ANIMATION_DONE, getResources().getInteger(android.R.integer.config_mediumAnimTime) + 150);
		}
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag here keeps the activity from staying locked if it pauses before the
        // delayed message arrives.
        mIsAnimating = false;
    }

    @Override
    protected void onDestroy() {
        if (mProcessingDialog != null) {
            mProcessingDialog = null;
        }
        super.onDestroy();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.d(TAG, "InterruptedException", e);
        }
    }


    @Override
    public void onClick(View view) {
        // This routes by view id so subclasses can override onClick(int) without handling views.
        onClick(view.getId());
    }

    /**
     * Handles a click on the Back/Next button
     * 
     * @param id
     *            the id of the clicked view
     */
    protected void onClick(int id) {
        if (id == R.id.next) {
            if(!isAnimating()) {
                setResult(RESULT_OK);
                finish();
            }
            
        } else if (id == R.id.back) {
            if(!isAnimating()) {
                // Result code 2 marks "back", distinct from RESULT_OK and RESULT_CANCELED. The
                // hardware back key returns the same code.
                setResult(2);
                finish();
            }
        }
    }
    
    protected boolean isAnimating() {
        return mIsAnimating;
    }


    /**
     * treat the press back key as press back button
     * 
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // While animating, the back key is consumed and nothing happens. Otherwise the
                // default handling runs with result 2 already set.
                if(!isAnimating()) {
                    setResult(2);
                    return super.onKeyDown(keyCode, event);
                } else {
                    return true;
                }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Set the main title (i.e. the string on the action bar)
     * 
     * @param str_id
     *            the string resource id of the title to be set
     */
    protected void setTitleText(int str_id) {
        // This is a no-op until initUI has created the title view.
        if (mActionBarText != null) {
            mActionBarText.setPrimaryText(str_id);
        }
    }

    /**
     * Set the main title (i.e. the string on the action bar)
     * 
     * @param str
     *            the char sequence of the title to be set
     */
    protected void setTitleText(String str) {
        if (mActionBarText != null) {
            mActionBarText.setPrimaryText(str);
        }
    }

    /**
     * Set the sub title (i.e. the string bellow the action bar)
     * 
     * @param str_id
     *            the string resource id of the subtitle to be set
     */
    protected void setSubTitle(int str_id) {
        // Setting a subtitle also makes the tip visible. No method here hides it again.
        if (mTip != null) {
            mTip.setText(str_id);
            mTip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the sub title (i.e. the string bellow the action bar)
     * 
     * @param str
     *            the char sequence of the subtitle to be set
     */
    protected void setSubTitle(CharSequence str) {
        if (mTip != null) {
            mTip.setText(str);
            mTip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the back button text
     * 
     * @param str_id
     *            the string resource id of the title to be set
     */
    protected void setBackBtnText(int str_id) {
        // The value is kept even when the button is absent. Empty text leaves the current button
        // label in place.
        mBtnBackString = getResources().getString(str_id);
        if (mBtnBack != null && !TextUtils.isEmpty(mBtnBackString))
            mBtnBack.setText((CharSequence)mBtnBackString);
    }

    /**
     * Set the back button text
     * 
     * @param str
     *            the char sequence of the title to be set
     */
    protected void setBackBtnText(CharSequence str) {
        mBtnBackString = str;
        if (mBtnBack != null && !TextUtils.isEmpty(mBtnBackString))
            mBtnBack.setText((CharSequence)mBtnBackString);
    }

    /**
     * Set the back button's OnClickListener
     * 
     * @param listener
     *            the OnClickListener to be set
     */
    protected void setBackBtnOnClickListener(OnClickListener listener) {
        mBtnBackOnClickListener = listener;
        // A null listener is stored but does not detach the current one from the button.
        if (mBtnBack != null && mBtnBackOnClickListener != null) {
            mBtnBack.setOnClickListener(mBtnBackOnClickListener);
        }
    }

    /**
     * Set the next button text
     * 
     * @param str_id
     *            the string resource id of the title to be set
     */
    protected void setNextBtnText(int str_id) {
        mBtnNextString = getResources().getString(str_id);
        if (mBtnNext != null && !TextUtils.isEmpty(mBtnNextString))
            mBtnNext.setText((CharSequence)mBtnNextString);
    }

    /**
     * Set the next button text
     * 
     * @param str
     *            the char sequence of the title to be set
     */
    protected void setNextBtnText(CharSequence str) {
        mBtnNextString = str;
        if (mBtnNext != null && !TextUtils.isEmpty(mBtnNextString))
            mBtnNext.setText((CharSequence)mBtnNextString);
    }

    /**
     * Set the next button's OnClickListener
     * 
     * @param listener
     *            the OnClickListener to be set
     */
    protected void setNextBtnOnClickListener(OnClickListener listener) {
        mBtnNextOnClickListener = listener;
        if (mBtnNext != null && mBtnNextOnClickListener != null) {
            mBtnNext.setOnClickListener(mBtnNextOnClickListener);
        }
    }

    /**
     * Enable/disable the back btn
     * 
     * @param enabled
     *            true to enable, false to disable
     */
    protected void setBackBtnEnabled(boolean enabled) {
        mbEnableBackBtn = enabled;
        if (mBtnBack != null)
            mBtnBack.setEnabled(mbEnableBackBtn);
    }

    /**
     * Enable/disable the next btn
     * 
     * @param enabled
     *            true to enable, false to disable
     */
    protected void setNextBtnEnabled(boolean enabled) {
        mbEnableNextBtn = enabled;
        if (mBtnNext != null)
            mBtnNext.setEnabled(mbEnableNextBtn);
    }

    /**
     * Hide or show the back btn
     * 
     * @param hide
     *            true to hide, false to show
     */
    protected void hideBackBtn(boolean hide) {
        mbHideBackBtn = hide;
        if (mBtnBack != null) {
            mBtnBack.setVisibility(mbHideBackBtn ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Hide or show the next btn
     * 
     * @param hide
     *            true to hide, false to show
     */
    protected void hideNextBtn(boolean hide) {
        mbHideNextBtn = hide;
        if (mBtnNext != null) {
            mBtnNext.setVisibility(mbHideNextBtn ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Hide or show the footer
     * 
     * @param hide
     *            true to hide, false to show
     */
    protected void hideFooter(boolean hide) {
        mbHideFooter = hide;
        if (mFooter != null) {
            mFooter.setVisibility(mbHideFooter ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Hide or show the progress bar
     * 
     * @param hide
     *            true to hide, false to show
     */
    protected void hideProgress(boolean hide) {
        mbHideProgress = hide;
        if (mProgressBar != null) {
            mProgressBar.setVisibility(mbHideProgress ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Set the progress of the progress bar
     * 
     * @param pageIndex
     *            the progress to be set
     * @param pageMaxNumber
     *            the max progress to be set
     */
    protected void setProgressBar(int pageIndex, int pageMaxNumber) {
        // Calls with any negative argument are ignored entirely, and the previous values are kept.
        if (pageIndex >= 0 && pageMaxNumber >= 0) {
            mPageIndex = pageIndex;
            mProgressBarMaxNumber = pageMaxNumber;
            if (mProgressBar != null) {
                mProgressBar.setMax(mProgressBarMaxNumber);
                mProgressBar.setProgress(mPageIndex);
            }
        }
    }

    /**
     * Provides the activity with a new layout.
     * 
     * It allows subclasses and controllers get their own view in this activity.
     * 
     * If the new view has a HtcListView, it should has the attribute: android:id="@android:id/list"
     * 
     * @param res_id
     *            the layout resource id
     */
    protected void setSubContentView(int res_id) {
        // This is ignored when res_id is 0 or before initUI has found the base layout. A second
        // call replaces the previous sub-content.
        if (mBaseLayout != null && res_id != 0) {
            if (mSubContentView != null) {
                mBaseLayout.removeView(mSubContentView);
            }
            mSubContentView = (ViewGroup)LayoutInflater.from(this).inflate(res_id, null);

            // When the base layout already holds a list, the new layout must supply its own
            // HtcListView with id android.R.id.list. Otherwise a RuntimeException is thrown,
            // including when that id belongs to another view type. The old list is then removed so
            // only one list carries that id.
            if (this.mListView != null) {
                try {
                    HtcListView custListView = (HtcListView)mSubContentView.findViewById(android.R.id.list);
                    if (custListView == null) {
                        throw new RuntimeException("Need contain a Htclistview which id is android.R.id.list!!");
                    } else {
                        mBaseLayout.removeView(mListView);
                    }
                } catch (ClassCastException e) {
                    throw new RuntimeException("Need contain a Htclistview which id is android.R.id.list!!", e);
                }
            }
            
            // The cast assumes LinearLayout parameters. The size is forced to fill the base layout
            // either way.
            LayoutParams params = (LayoutParams)mSubContentView.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            } else {
                params.height = LayoutParams.MATCH_PARENT;
                params.width = LayoutParams.MATCH_PARENT;
            }
            mSubContentView.setLayoutParams(params);
            mSubContentView.setBackgroundResource(R.drawable.common_app_bkg);

            mBaseLayout.addView(mSubContentView);

            // The content view is set again, and the list is re-read afterwards so mListView
            // points at the list inside the new sub-content.
            setContentView(mContentView);
            
            mListView = (HtcListView) mContentView.findViewById(android.R.id.list);
            setListViewAttributes();
            Log.d(TAG, "setSubContentView done");
        }
    }

    private void setListViewAttributes() {
        // This does nothing when there is no list.
        HtcListView list = getHtcListView();
        if (list != null) {
            list.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        }
    }
    
}
