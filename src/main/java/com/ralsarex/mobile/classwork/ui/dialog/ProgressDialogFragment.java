/*
 * Builds a progress dialog from CustomDialog that is never dismissed by touching outside it.
 * Subclasses supply an optional title and message by overriding getTitle and getMessage. To stop
 * their work when the user cancels, they override the no-argument onCancel hook.
 */
package com.ralsarex.mobile.classwork.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ralsarex.mobile.classwork.support.widget.CustomDialog;

public class ProgressDialogFragment extends SchoolDialogFragment
{

    /**
     * A null title or message leaves that part of CustomDialog unset, so only the non-null values
     * are applied.
     */
    protected String getTitle()
    {
        return null;
    }

    protected String getMessage()
    {
        return null;
    }

    protected void onCancel()
    {
        // for sub class to cancel the service
    }

    /**
     * DialogFragment makes itself the dialog's cancel listener after onCreateDialog, so the
     * listener set there is replaced and the hook is called from here.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        onCancel();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        CustomDialog dialog = new CustomDialog(getBaseActivity());
        final Dialog realDialog = dialog.getDialog();
        // Taps outside never dismiss the dialog; whether the back key can still cancel it depends
        // on isCancelable.
        realDialog.setCanceledOnTouchOutside(false);
        if (isCancelable())
        {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    ProgressDialogFragment.this.onCancel();
                }
            });
        }

        String title = getTitle();
        String message = getMessage();
        if (title != null)
        {
            dialog.setTitle(title);
        }
        if (message != null)
        {
            dialog.setProgressMessage(message);
        }
        // The framework receives the wrapped platform Dialog, not the CustomDialog helper.
        return realDialog;
    }

}
