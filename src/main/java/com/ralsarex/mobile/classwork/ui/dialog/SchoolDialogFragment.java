/*
 * Base DialogFragment that gives subclasses the app singleton and its TaskManager. Both are read
 * in field initializers when the fragment is constructed. getInflater uses the host activity, so
 * it needs the fragment to be attached.
 */
package com.ralsarex.mobile.classwork.ui.dialog;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;

import com.ralsarex.mobile.classwork.app.SchoolApp;
import com.ralsarex.mobile.classwork.support.task.TaskManager;

public class SchoolDialogFragment extends DialogFragment
{

    protected SchoolApp mSchoolApp = SchoolApp.getInstance();

    protected TaskManager mTaskManager = mSchoolApp.getTaskManager();

    protected LayoutInflater getInflater()
    {
        return LayoutInflater.from(getBaseActivity());
    }

    protected FragmentActivity getBaseActivity()
    {
        return getActivity();
    }

}
