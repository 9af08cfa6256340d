/*
 * Base fragment that logs its lifecycle callbacks, turns off instance retention and tells a
 * subclass how its creation came about. getCurrentState distinguishes a first start, a repeat
 * creation on the same instance and a restore from saved state. It does this with a flag that only
 * ever goes from true to false, so it is meant to be called with the Bundle from a creation
 * callback.
 */
package com.ralsarex.mobile.classwork.ui.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ralsarex.mobile.classwork.support.utils.L;

/**
 * Fragment的基类，记录生命周期并判断启动状态
 * 
 * 
 */
public class BaseFragment extends Fragment {
    /**
     * Cleared by the first call to getCurrentState. Retention is off, so each recreated instance
     * starts with the flag true again, and a recreation is recognised only by its non-null saved
     * Bundle.
     */
    private boolean isFirstTimeStartFlag = true;
    protected final int FIRST_TIME_START = 0;
    protected final int SCREEN_ROTATE = 1;
    protected final int ACTIVITY_DESTROY_AND_CREATE = 2;

    /**
     * Example: a first call with a null Bundle returns FIRST_TIME_START and clears the flag, and a
     * later null call on the same instance returns SCREEN_ROTATE. Any non-null Bundle returns
     * ACTIVITY_DESTROY_AND_CREATE and also clears the flag. Because the result depends on earlier
     * calls, call it once per creation.
     */
    protected int getCurrentState(Bundle savedInstanceState) {
        int state = FIRST_TIME_START;
        if (savedInstanceState != null) {
            isFirstTimeStartFlag = false;
            state = ACTIVITY_DESTROY_AND_CREATE;
        } else {
            if (!isFirstTimeStartFlag) {
                state = SCREEN_ROTATE;
            } else {
                isFirstTimeStartFlag = false;
            }
        }
        return state;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.d(this, "onCreate");
        super.onCreate(savedInstanceState);
        /**
         * 不保留Fragment实例，重新创建时会重新调用onCreate方法
         */
        setRetainInstance(false);
    }

    @Override
    public void onResume() {
        L.d(this, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        L.d(this, "onPause");
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        L.d(this, "onActivityCreated");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        L.d(this, "onViewCreated");
    }

    @Override
    public void onAttach(Activity activity) {
        L.d(this, "onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        L.d(this, "onDetach");
        super.onDetach();
    }

    /**
     * 隐藏键盘
     * 
     * @param token 编辑框的token
     */
    public void hideKeyboard(IBinder token) {
        ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(token, 0);
    }

}
