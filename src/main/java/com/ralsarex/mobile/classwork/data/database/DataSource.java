/*
 * Gives the rest of the app a single entry point to the local database: every public method
 * forwards straight to one SchoolDB helper and adds no caching or checks of its own. The
 * constructor creates the helper, and every later call reuses it, so all reads and writes share
 * the same SQLiteOpenHelper and its transaction methods.
 */
package com.ralsarex.mobile.classwork.data.database;

import android.content.ContentValues;
import android.content.Context;

import com.ralsarex.mobile.classwork.data.bean.Account;
import com.ralsarex.mobile.classwork.data.bean.Contact;
import com.ralsarex.mobile.classwork.data.bean.ContactGroup;
import com.ralsarex.mobile.classwork.data.bean.HomeWork;

import java.util.List;

/**
 * @ClassName: DataSource
 * @Description: 数据源
 */
public class DataSource {
    /**
     * Kept for the helper's whole lifetime, because SchoolDB is built from it.
     */
    private Context mAppContext;
    private SchoolDB mSchoolDb;

    public DataSource(Context app) {
        this.mAppContext = app;
        getDb();
    }

    /**
     * Creates the helper lazily; since the constructor calls this once, mSchoolDb is already set
     * on every later call.
     */
    private SchoolDB getDb() {
        if (mSchoolDb == null) {
            mSchoolDb = new SchoolDB(mAppContext);
        }
        return mSchoolDb;
    }

    /**
     * 添加新账号
     *
     * @param cv 账号信息
     * @return 返回新插入账号的ID 如果-1表示插入失败
     */
    public long addAccount(ContentValues cv) {
        return getDb().replaceAccount(cv);
    }

    /**
     * 添加新账号
     *
     * @param account 账号信息
     * @return 返回新插入账号的ID 如果-1表示插入失败
     */
    public long addAccount(Account account) {
        // SchoolDB.replaceAccount always writes the account with the default flag set, so storing
        // an account also marks it as the default.
        return getDb().replaceAccount(account);
    }

    /**
     * 获取默认账号
     *
     * @return 默认账号对应的Account 如果没有默认账号则为null
     */
    public Account getDefaultAccount() {
        return getDb().getDefaultAccount();
    }

    public Account[] getAccounts() {
        return getDb().getAccounts();
    }

    /**
     * 设置默认账号
     *
     * @param accountName 账号名
     * @param isDefault   是否是默认账号
     * @return 更新的账号数量，0表示无匹配的账号
     */
    public int setDefaultAccount(String accountName, boolean isDefault) {
        // Only this account's flag changes; passing true does not clear other defaults, so
        // clearDefaultAccount has to run first to keep a single default.
        return getDb().setDefaultAccount(accountName, isDefault);
    }

    /**
     * 将所有的账号设置为非默认账号
     *
     * @return 更新的账号数量
     */
    public int clearDefaultAccount() {
        return getDb().clearDefaultAccount();
    }

    /**
     * 删除账号
     *
     * @param accountName 账号名
     * @return 删除的账号数量
     */
    public int deleteAccount(String accountName) {
        return getDb().deleteAccount(accountName);
    }

    /**
     * 插入联系人
     *
     * @param accountName 需要插入联系人的账号名
     * @return 是否插入成功
     */
    public boolean insertContact(String accountName, List<ContactGroup> groupList) {
        // Replaces all groups and contacts of the account with groupList in one transaction; on an
        // SQLException it returns false and the old data is kept.
        return getDb().insertContacts(accountName, groupList);
    }

    /**
     * 获取联系人组及组中的具体联系人
     *
     * @param accountName 查询的账号名
     * @param onlyGroup   是否只获取组信息
     * @return 联系人组列表
     */
    public List<ContactGroup> getContactGroups(String accountName, boolean onlyGroup) {
        return getDb().getContactGroups(accountName, onlyGroup);
    }

    /**
     * 根据联系人id获取联系人信息
     *
     * @param accountName 查询的账号名
     * @param id          联系人id
     * @return 联系人，查询失败时为null
     */
    public Contact getContactById(String accountName, long id) {
        return getDb().getContactById(accountName, id);
    }

    /**
     * 根据组Id索引组简要信息
     *
     * @param accountName 查询的账号名
     * @param id          组id
     * @return 联系人组，查询失败时为null
     */
    public ContactGroup getContactGroupById(String accountName, long id) {
        // Passes true, so the returned group carries no member list.
        return getDb().getContactGroupById(accountName, id, true);
    }

    /**
     * 插入作业
     */
    public boolean insertHomeWork(String accountName, List<HomeWork> homeworks, boolean append) {
        // With append false, the account's stored homework is deleted first; with true, the new
        // items are added after the existing rows.
        return getDb().insertHomeWork(accountName, homeworks, append);
    }

    /**
     * 获取作业
     */
    public List<HomeWork> getHomeWork(String accountName) {
        return getDb().getHomeWork(accountName);
    }

    /**
     * 根据账号删除所有相关的数据
     *
     * @param accountName 账号名
     */
    public void deleteDataByAccountName(String accountName) {
        // Each delete runs in its own transaction, so a failure partway through leaves the earlier
        // deletions done, and the account row itself is kept. The order here is not required,
        // because deleting the groups also removes their contacts through the group trigger.
        getDb().deleteContact(accountName);
        getDb().deleteContactGroup(accountName);
        getDb().deleteHomeWork(accountName);
    }
}
