// Stand-in for the UI library's alert controller (com.htc.lib1.cc.app.HtcAlertController): it fills
// the alert window (layout htc_alert_activity) with a title, message, custom view, list and up to
// three buttons. A button press calls its listener, then dismisses the alert.
package com.htc.lib1.cc.app;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.lib1.cc.R;

/**
 * Keeps the title, message and each button's text, listener and Message in fields, so setters
 * called before installContent still show once it runs. installContent looks up the layout's
 * views, hides the list and custom area, and wires each button to onButton. onButton calls the
 * listener if one is set, otherwise sends a copy of the Message, and dismisses in every case.
 * Positive, negative and neutral map to slots 0 to 2, and any other value throws
 * IllegalArgumentException. AlertParams.apply needs installContent first, because setView and the
 * list use views of the installed layout. It then calls the prepare listener before setting the
 * adapter, and checks mCheckedItem when it is 0 or more.
 */
public class HtcAlertController {

    private static final int[] WHICH = {
            DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
    private static final int[] BUTTON_IDS = { R.id.button1, R.id.button2, R.id.button3 };

    private final Context mContext;
    private final DialogInterface mDialogInterface;
    private final Window mWindow;

    private CharSequence mTitle;
    private CharSequence mMessage;
    private final CharSequence[] mButtonText = new CharSequence[3];
    private final DialogInterface.OnClickListener[] mButtonListener = new DialogInterface.OnClickListener[3];
    private final Message[] mButtonMessage = new Message[3];
    private final Button[] mButtons = new Button[3];
    private TextView mTitleView;
    private TextView mMessageView;
    private ListView mListView;

    public HtcAlertController(Context context, DialogInterface di, Window window) {
        mContext = context;
        mDialogInterface = di;
        mWindow = window;
    }

    /** Sets the alert layout as the window's content; the setters then show on it. */
    public void installContent() {
        mWindow.setContentView(R.layout.htc_alert_activity);
        mTitleView = (TextView) mWindow.findViewById(R.id.alertTitle);
        mMessageView = (TextView) mWindow.findViewById(R.id.message);
        mListView = (ListView) mWindow.findViewById(R.id.alertList);
        mListView.setVisibility(View.GONE);
        mWindow.findViewById(R.id.custom).setVisibility(View.GONE);
        for (int i = 0; i < 3; i++) {
            final int index = i;
            mButtons[i] = (Button) mWindow.findViewById(BUTTON_IDS[i]);
            mButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButton(index);
                }
            });
        }
        setTitle(mTitle);
        setMessage(mMessage);
        for (int i = 0; i < 3; i++) showButton(i);
    }

    private void onButton(int index) {
        if (mButtonListener[index] != null) {
            mButtonListener[index].onClick(mDialogInterface, WHICH[index]);
        } else if (mButtonMessage[index] != null) {
            Message.obtain(mButtonMessage[index]).sendToTarget();
        }
        mDialogInterface.dismiss();
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
        if (mTitleView != null) {
            mTitleView.setText(title);
            mTitleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
        }
    }

    public void setMessage(CharSequence message) {
        mMessage = message;
        if (mMessageView != null) {
            mMessageView.setText(message);
            mWindow.findViewById(R.id.scrollView).setVisibility(message == null ? View.GONE : View.VISIBLE);
        }
    }

    /** A button with no text is hidden. */
    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener, Message msg) {
        int index = indexOf(whichButton);
        mButtonText[index] = text;
        mButtonListener[index] = listener;
        mButtonMessage[index] = msg;
        showButton(index);
    }

    private void showButton(int index) {
        Button button = mButtons[index];
        if (button == null) return;
        button.setText(mButtonText[index]);
        button.setVisibility(mButtonText[index] == null ? View.GONE : View.VISIBLE);
        if (WHICH[index] == DialogInterface.BUTTON_NEUTRAL) {
            mWindow.findViewById(R.id.padding3).setVisibility(button.getVisibility());
        }
    }

    public Button getButton(int whichButton) {
        return mButtons[indexOf(whichButton)];
    }

    public ListView getListView() {
        return mListView;
    }

    private void setView(View view) {
        FrameLayout custom = (FrameLayout) mWindow.findViewById(R.id.custom);
        custom.removeAllViews();
        if (view != null) {
            if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
            custom.addView(view);
        }
        custom.setVisibility(view == null ? View.GONE : View.VISIBLE);
    }

    private static int indexOf(int whichButton) {
        for (int i = 0; i < 3; i++) {
            if (WHICH[i] == whichButton) return i;
        }
        throw new IllegalArgumentException("Button does not exist: " + whichButton);
    }

    /** What an alert shows; apply() puts it on an installed controller. */
    public static class AlertParams {

        public interface OnPrepareListViewListener {
            void onPrepareListView(ListView listView);
        }

        public final Context mContext;
        public CharSequence mTitle;
        public CharSequence mMessage;
        public CharSequence mPositiveButtonText;
        public DialogInterface.OnClickListener mPositiveButtonListener;
        public CharSequence mNegativeButtonText;
        public DialogInterface.OnClickListener mNegativeButtonListener;
        public CharSequence mNeutralButtonText;
        public DialogInterface.OnClickListener mNeutralButtonListener;
        public View mView;
        public ListAdapter mAdapter;
        public CharSequence[] mItems;
        public boolean mIsSingleChoice;
        public boolean mIsMultiChoice;
        public int mCheckedItem = -1;
        public boolean mCancelable = true;
        public OnPrepareListViewListener mOnPrepareListViewListener;

        public AlertParams(Context context) {
            mContext = context;
        }

        public void apply(HtcAlertController alert) {
            alert.setTitle(mTitle);
            alert.setMessage(mMessage);
            alert.setButton(DialogInterface.BUTTON_POSITIVE, mPositiveButtonText, mPositiveButtonListener, null);
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, mNegativeButtonText, mNegativeButtonListener, null);
            alert.setButton(DialogInterface.BUTTON_NEUTRAL, mNeutralButtonText, mNeutralButtonListener, null);
            alert.setView(mView);
            if (mItems != null || mAdapter != null) {
                ListView listView = alert.getListView();
                // Callers add their header views here, which must happen before the adapter is set.
                if (mOnPrepareListViewListener != null) mOnPrepareListViewListener.onPrepareListView(listView);
                int layout = mIsMultiChoice ? android.R.layout.simple_list_item_multiple_choice
                        : mIsSingleChoice ? android.R.layout.simple_list_item_single_choice
                        : android.R.layout.simple_list_item_1;
                listView.setAdapter(mAdapter != null ? mAdapter
                        : new ArrayAdapter<CharSequence>(mContext, layout, mItems));
                if (mIsMultiChoice) {
                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                } else if (mIsSingleChoice) {
                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                }
                if (mCheckedItem > -1) {
                    listView.setItemChecked(mCheckedItem, true);
                }
                listView.setVisibility(View.VISIBLE);
            }
        }
    }
}
