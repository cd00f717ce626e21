// Stand-in for Material Components' Snackbar: a plain bar of framework views added at the bottom of
// the activity's content, with an optional action button.
package com.google.android.material.snackbar;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Snackbar {
    private static final String TAG = "Snackbar";

    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_LONG = 0;

    private static final long LONG_DURATION_MS = 2750L;
    private static final int BACKGROUND_COLOR = 0xFF323232;

    private final View mView;
    private final CharSequence mText;
    private final int mDuration;
    private CharSequence mActionText;
    private View.OnClickListener mActionListener;
    private LinearLayout mBar;

    private Snackbar(View view, CharSequence text, int duration) {
        mView = view;
        mText = text;
        mDuration = duration;
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        return new Snackbar(view, text, duration);
    }

    public static Snackbar make(View view, int resId, int duration) {
        return make(view, view.getResources().getText(resId), duration);
    }

    public Snackbar setAction(int resId, View.OnClickListener listener) {
        mActionText = mView.getResources().getText(resId);
        mActionListener = listener;
        return this;
    }

    /**
     * Unlike Material's Snackbar, which queues bars so one shows at a time and throws in make
     * without a suitable parent, each call adds another bar at once, and no content view only
     * logs.
     */
    public void show() {
        ViewGroup content = mView.getRootView().findViewById(android.R.id.content);
        if (content == null) {
            Log.w(TAG, "No activity content to show the bar in: " + mText);
            return;
        }
        Context context = mView.getContext();
        mBar = new LinearLayout(context);
        mBar.setOrientation(LinearLayout.HORIZONTAL);
        mBar.setGravity(Gravity.CENTER_VERTICAL);
        mBar.setBackgroundColor(BACKGROUND_COLOR);

        TextView textView = new TextView(context);
        textView.setText(mText);
        textView.setTextColor(Color.WHITE);
        mBar.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        if (mActionListener != null) {
            Button button = new Button(context);
            button.setText(mActionText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActionListener.onClick(v);
                    dismiss();
                }
            });
            mBar.addView(button);
        }

        content.addView(mBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Only LENGTH_LONG times out here; any other duration, such as short (-1), stays until its
        // action is clicked.
        if (mDuration == LENGTH_LONG) {
            mBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, LONG_DURATION_MS);
        }
    }

    private void dismiss() {
        ViewParent parent = mBar.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(mBar);
        }
    }
}
