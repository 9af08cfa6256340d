/*
 * Wraps a single AlertDialog. Plain setters forward to it. The list and progress setters each
 * build a view and install it with setView, so only the last one called is shown. The only state
 * of its own is mSingleChoicePosition, set from checkedItem and updated on each list click.
 */
package com.ralsarex.mobile.classwork.support.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 应用的对话框。构造时就建好内部的 AlertDialog，各 set 方法返回自身以便链式调用，show() 显示。
 * 按钮的监听收到的是内部对话框和 which；任何按钮点击后对话框都会关闭。
 */
public class CustomDialog {

    private Context mContext;
    private AlertDialog mDialog;
    // 单选列表当前选中的位置
    private int mSingleChoicePosition;

    public CustomDialog(Context context) {
        mContext = context;
        // Created at once, so the setters and getDialog work on the same instance before show.
        mDialog = new AlertDialog.Builder(context).create();
    }

    /**
     * 内部的 Dialog，供 DialogFragment.onCreateDialog 返回
     */
    public Dialog getDialog() {
        return mDialog;
    }

    public CustomDialog setTitle(int resId) {
        mDialog.setTitle(resId);
        return this;
    }

    public CustomDialog setTitle(String title) {
        mDialog.setTitle(title);
        return this;
    }

    public CustomDialog setMessage(int resId) {
        // getText keeps any styling in the resource, unlike getString.
        mDialog.setMessage(mContext.getText(resId));
        return this;
    }

    public CustomDialog setMessage(String message) {
        mDialog.setMessage(message);
        return this;
    }

    public CustomDialog setCancelable(boolean flag) {
        mDialog.setCancelable(flag);
        return this;
    }

    public CustomDialog setCanceledOnTouchOutside(boolean cancel) {
        mDialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public CustomDialog setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mDialog.setOnCancelListener(listener);
        return this;
    }

    public CustomDialog setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        // Resolves the text and delegates, so both overloads install the button the same way.
        return setPositiveButton(mContext.getString(textId), listener);
    }

    public CustomDialog setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
        return this;
    }

    public CustomDialog setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        return setNegativeButton(mContext.getString(textId), listener);
    }

    public CustomDialog setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
        return this;
    }

    /**
     * 单选列表，条目来自 arrayRes，checkedItem 为初始选中项。点击条目只改变选中项（并通知 listener），
     * 不关闭对话框；选中位置用 getSingleChoicePosition() 读取。
     */
    public CustomDialog setSingleChoiceItems(int arrayRes, int checkedItem,
            final DialogInterface.OnClickListener listener) {
        // 条目放在对话框深色的正文里，用深色对话框的主题，文字是浅色
        Context context = new ContextThemeWrapper(mContext, android.R.style.Theme_Dialog);
        // The list and its adapter both use the themed context, so the rows inflate with the
        // dialog theme.
        ListView listView = new ListView(context);
        listView.setAdapter(ArrayAdapter.createFromResource(context, arrayRes,
                android.R.layout.simple_list_item_single_choice));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The check mark and the stored position both start from checkedItem, so
        // getSingleChoicePosition returns it if the user never taps.
        listView.setItemChecked(checkedItem, true);
        mSingleChoicePosition = checkedItem;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is stored before the listener runs, so the listener can already
                // read it. The listener gets the inner dialog as its DialogInterface.
                mSingleChoicePosition = position;
                if (listener != null) {
                    listener.onClick(mDialog, position);
                }
            }
        });
        // Replaces any view set earlier, such as the progress layout.
        mDialog.setView(listView);
        return this;
    }

    public int getSingleChoicePosition() {
        return mSingleChoicePosition;
    }

    /**
     * 显示一个转圈的进度条和文字
     */
    public CustomDialog setProgressMessage(String message) {
        LinearLayout layout = new LinearLayout(mContext);
        // Converts 16 dp to pixels: density 2.0 gives 32 px, and the cast drops any fraction.
        int padding = (int) (16 * mContext.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(new ProgressBar(mContext));
        TextView text = new TextView(mContext);
        // Left padding only, to separate the text from the spinner; the outer layout already pads
        // the other sides.
        text.setPadding(padding, 0, 0, 0);
        text.setText(message);
        layout.addView(text);
        mDialog.setView(layout);
        return this;
    }

    public void show() {
        // Displays the dialog with whatever title, message, buttons and view were set before this
        // call.
        mDialog.show();
    }
}
