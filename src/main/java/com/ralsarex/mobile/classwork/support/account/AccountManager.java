/*
 * Keeps the current account, read from the data source's default account and cached in a field,
 * and tells registered listeners when that account's name changes. getAccount loads the cache
 * lazily; setDefaultAccount, sync and notifyAccountChanged reload it from the data source, while
 * setAccount replaces it directly. Registration and notification share one lock on the listener
 * list.
 */
package com.ralsarex.mobile.classwork.support.account;

import android.util.Log;

import com.ralsarex.mobile.classwork.app.SchoolApp;
import com.ralsarex.mobile.classwork.data.bean.Account;
import com.ralsarex.mobile.classwork.data.database.DataSource;

import java.util.LinkedList;
import java.util.List;

public class AccountManager {

    public interface OnAccountChangedListener {
        /**
         * 用户账号改变监听事件
         *
         * @param oldAccount 旧的用户账号
         * @param newAccount 新的用户帐号
         */
        void onAccountChanged(Account oldAccount, Account newAccount);
    }

    public interface OnAccountLogoutListener {
        /**
         * 用户账号登出监听事件
         */
        void onAccountLogout();
    }

    /**
     * Resolved when the manager is constructed, so the app singleton must already exist; the data
     * source field depends on this one.
     */
    private SchoolApp mSchoolApp = SchoolApp.getInstance();
    private DataSource mDataSource = mSchoolApp.getDataSource();

    private List<OnAccountChangedListener> mAccountChangedListeners = new LinkedList<OnAccountChangedListener>();
    /**
     * Null until first loaded; getAccount retries the load while it stays null.
     */
    private Account mCurAccount;

    private void init() {
        mCurAccount = mDataSource.getDefaultAccount();
    }

    /** 设置默认账号 */
    public void setDefaultAccount(String accountName, boolean isDefault) {
        int ret = mDataSource.setDefaultAccount(accountName, isDefault);
        Log.e("", "setDefaultAccount=" + ret);
        init();
    }

    public Account getAccount() {
        if (mCurAccount == null) {
            mCurAccount = mDataSource.getDefaultAccount();
        }
        return mCurAccount;
    }

    /**
     * 退出登录
     */
    public void logout() {
        // With no cached account nothing is cleared and no listener is told.
        if (mCurAccount != null) {
            mDataSource.setDefaultAccount(mCurAccount.getAccountName(), false);
            notifyAccountChanged();
        }
    }

    public void notifyAccountChanged() {
        synchronized (mAccountChangedListeners) {

            // Listeners fire only when the name changes, with a null account counting as an empty
            // name: going from account "a" to no account compares "a" with "", so they are called
            // with a null new account, while reloading an account with the same name calls no one.
            Account oldAccount = mCurAccount;
            init();
            String oldAccountName = "";
            String accountName = "";
            if (oldAccount != null) {
                oldAccountName = oldAccount.getAccountName();
            }
            if (mCurAccount != null) {
                accountName = mCurAccount.getAccountName();
            }
            if (!accountName.equals(oldAccountName)) {
                for (OnAccountChangedListener l : mAccountChangedListeners) {
                    l.onAccountChanged(oldAccount, mCurAccount);
                }
            }
        }
    }

    public void registerAccountChangedListener(OnAccountChangedListener listener) {
        synchronized (mAccountChangedListeners) {
            mAccountChangedListeners.add(listener);
        }
    }

    public void unregisterAccountChangedListener(OnAccountChangedListener listener) {
        synchronized (mAccountChangedListeners) {
            mAccountChangedListeners.remove(listener);
        }
    }

    public void sync(boolean asyn) {
        // This branch returns before the reload finishes, so an immediate getAccount may still
        // return the old account.
        if (asyn) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    init();
                }
            }).start();
        } else {
            init();
        }
    }

    public void setAccount(final Account account, boolean syncToPreference) {
        // The cache changes at once and listeners are not notified; when requested, storage is
        // rewritten on a background thread by clearing the default account before adding this one.
        mCurAccount = account;

        if (syncToPreference) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mDataSource.clearDefaultAccount();
                    mDataSource.addAccount(account);
                }
            }).start();
        }
    }

}
