/*
 * A base activity that binds a shared title bar once content is set. Both setContentView overloads
 * run init, which looks up the left, center and right views only when the layout contains the
 * commen_title container. The left view is wired to onBackEvent and labelled from an intent extra.
 * Subclasses then call setTitle, setLeftButton and setRightButton, which do nothing while the
 * views they need are null, for example before setContentView.
 */
package com.ralsarex.mobile.classwork.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.R;

/**
 * 通用标题Activity
 */
public class DecorTitleActivity extends BaseActivity {

    /**
     * Intent extra key holding the text for the left title view; when it is absent, the string
     * resource back is used.
     */
    public static final String EXTRAS_LEFT_VIEW_NAME = "leftViewName";
    protected ViewGroup vg;
    protected TextView leftView;
    protected TextView rightViewText;
    protected TextView rightViewText2;
    protected TextView centerView;

    /**
     * When the layout has no title bar, the view fields are left as they were, and the
     * null-guarded setters skip their work.
     */
    private void init(Intent intent) {
        vg = (ViewGroup) findViewById(R.id.commen_title);
        if (vg != null) {
            onCreateLeftView();
            onCreateCenterView();
            onCreateRightView();
            setLeftViewName(intent);
        }
    }

    public View onCreateCenterView() {
        centerView = (TextView) findViewById(R.id.title_name);
        if (centerView != null) {
            // Selecting the view lets a marquee-ellipsized title scroll, if the layout configures
            // one.
            centerView.setSelected(true);
            return centerView;
        }
        return null;
    }

    public View onCreateLeftView() {
        leftView = (TextView) findViewById(R.id.title_btn_left);
        if (leftView != null) {
            leftView.setOnClickListener(mBackListener);
            return leftView;
        }
        return null;
    }

    public View onCreateRightView() {
        rightViewText = (TextView) findViewById(R.id.title_btn_right_text);
        rightViewText2 = (TextView) findViewById(R.id.title_btn_right_text2);
        return rightViewText;
    }

    protected View.OnClickListener mBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackEvent();
        }
    };

    /**
     * Finishes the activity; the click listener ignores the returned false.
     */
    public boolean onBackEvent() {
        finish();
        return false;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        init(getIntent());
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        init(getIntent());
    }

    /**
     * Replaces the text-style left view with the button-style view, and leftView then points to
     * the button. A null listener falls back to the back behaviour.
     */
    public void setLeftButton(int resId, View.OnClickListener listener) {
        if (leftView != null) {
            leftView.setVisibility(View.GONE);
            leftView = (TextView) findViewById(R.id.title_btn_left_button);
            leftView.setVisibility(View.VISIBLE);
            leftView.setText(resId);
            if (listener == null) {
                leftView.setOnClickListener(mBackListener);
            } else {
                leftView.setOnClickListener(listener);
            }
        }
    }

    protected void setLeftViewName(Intent intent) {
        if (leftView != null && leftView instanceof TextView) {
            // Falls back to the default label when the intent, its extras or the string extra is
            // null.
            leftView.setText(intent != null && intent.getExtras() != null
                    && intent.getExtras().getString(EXTRAS_LEFT_VIEW_NAME) != null ? intent.getExtras().getString(
                    EXTRAS_LEFT_VIEW_NAME) : getString(R.string.back));
        }
    }

    /**
     * Fills slots in order: the first call uses rightViewText, the second uses rightViewText2, and
     * a third call throws because both are visible. A null listener leaves any existing click
     * listener in place.
     */
    public void setRightButton(int resId, View.OnClickListener listener) {
        if (rightViewText != null && rightViewText2 != null) {
            if (rightViewText2.getVisibility() == View.VISIBLE) {
                throw new UnsupportedOperationException("totle have two button");
            }
            if (rightViewText.getVisibility() == View.VISIBLE) {
                rightViewText2.setVisibility(View.VISIBLE);
                rightViewText2.setText(resId);
                rightViewText2.setEnabled(true);

                if (listener != null) {
                    rightViewText2.setOnClickListener(listener);
                }
            } else {
                rightViewText.setVisibility(View.VISIBLE);
                rightViewText.setText(resId);
                rightViewText.setEnabled(true);

                if (listener != null) {
                    rightViewText.setOnClickListener(listener);
                }
            }
        }
    }

    @Override
    public void setTitle(int resId) {
        // Routes to the CharSequence overload, which only updates centerView and does not call the
        // superclass setTitle.
        setTitle(this.getString(resId));
    }

    public void setTitle(int resId, View.OnClickListener listener) {
        setTitle(this.getString(resId));
        if (centerView != null && listener != null) {
            centerView.setOnClickListener(listener);
        }
    }

    @Override
    public void setTitle(CharSequence text) {
        if (centerView != null && centerView instanceof TextView) {
            centerView.setText(text);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
