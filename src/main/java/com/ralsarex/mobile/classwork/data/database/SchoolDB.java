/*
 * Owns the SQLite database defined by DataSchema and carries out every read and write that
 * DataSource forwards. Single-row updates and deletes each run in their own transaction through
 * the update and delete helpers. The bulk loaders insertContacts and insertHomeWork wrap a delete
 * and many precompiled inserts in one transaction, so the data is replaced all at once or not at
 * all. Reads open cursors on the readable database, walk them by row count and close them before
 * returning arrays, lists or beans. Each query and delete is scoped to one account by an equality
 * test on account_name.
 */
package com.ralsarex.mobile.classwork.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.ralsarex.mobile.classwork.data.bean.Account;
import com.ralsarex.mobile.classwork.data.bean.Contact;
import com.ralsarex.mobile.classwork.data.bean.ContactGroup;
import com.ralsarex.mobile.classwork.data.bean.HomeWork;
import com.ralsarex.mobile.classwork.support.utils.CursorHelper;
import com.ralsarex.mobile.classwork.support.utils.SerializableUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: SchoolDB
 * @Description: 用户数据库
 */
public class SchoolDB extends SQLiteOpenHelper implements DataSchema {

    /**
     * No cursor factory is passed; the database file is opened on the first getWritableDatabase or
     * getReadableDatabase call, and that is when onCreate or onUpgrade runs.
     */
    public SchoolDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The order matters: each trigger is created after the table it is defined on, and
        // group_delete is created after sms_contact, whose rows it deletes.
        db.execSQL(AccountTable.CREATE_ACCOUNT_TABLE_SQL);
        db.execSQL(AccountTable.CREATE_TRIGGER_ACCOUNT_INSERT);
        db.execSQL(ContactGroupTable.CREATE_TABLE_SQL);
        db.execSQL(ContactTable.CREATE_TABLE_SQL);
        db.execSQL(ContactGroupTable.CREATE_TRIGGER_GROUP_DELETE);
        db.execSQL(HomeWorkTable.CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table, account included, is dropped and rebuilt, so any version change discards
        // the stored accounts, contacts and homework. Dropping the tables also drops their
        // triggers, which lets onCreate create them again without a name clash.
        deleteAllTable(db);
        onCreate(db);
    }

    /**
     * 删除除account外所有的表
     *
     * @param db 数据库
     */
    private void deleteAllTableExceptAccount(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + ContactGroupTable.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ContactTable.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + HomeWorkTable.TABLE_NAME);
    }

    /**
     * 删除所有的表
     *
     * @param db 数据库
     */
    private void deleteAllTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + AccountTable.TABLE_NAME);
        deleteAllTableExceptAccount(db);
    }

    /**
     * 事务开始
     */
    public void beginTransaction() {
        // Android nests these transactions: if an inner endTransaction runs without
        // setTransactionSuccessful, the whole outer transaction rolls back when it ends.
        getWritableDatabase().beginTransaction();
    }

    /**
     * 事务结束
     */
    public void endTransaction() {
        getWritableDatabase().endTransaction();
    }

    /**
     * 事务标记成功
     */
    public void setTransactionSuccessful() {
        getWritableDatabase().setTransactionSuccessful();
    }

    /**
     * Any exception is printed and swallowed, so the caller gets 0 both when no row matched and
     * when the update threw.
     */
    protected int update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        int updateNum = 0;
        try {
            beginTransaction();
            updateNum = getWritableDatabase().update(tableName, values, whereClause, whereArgs);
            setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransaction();
        }
        return updateNum;
    }

    /**
     * Starts at 0, so an exception thrown inside yields 0, while SQLiteDatabase.insert itself
     * reports an error by returning -1.
     */
    protected long insert(String tableName, ContentValues values) {
        long insertNum = 0;
        try {
            beginTransaction();
            insertNum = getWritableDatabase().insert(tableName, null, values);
            setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransaction();
        }
        return insertNum;
    }

    /**
     * Returns an open cursor, which the caller must close.
     */
    protected Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                           String groupBy, String having, String orderBy, String limit) {
        return getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    protected int delete(String tableName, String whereClause, String[] whereArgs) {
        int deleteNum = 0;
        try {
            beginTransaction();
            deleteNum = getWritableDatabase().delete(tableName, whereClause, whereArgs);
            setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransaction();
        }
        return deleteNum;
    }


    /**
     * 插入或者替换账号信息
     *
     * @param cv 账号信息
     * @return 返回新插入账号的ID 如果-1表示插入失败
     */
    public long replaceAccount(ContentValues cv) {
        // The insert-or-replace logic is in DBUtils.replaceValues; this method only supplies the
        // database and the table.
        return DBUtils.replaceValues(getWritableDatabase(), AccountTable.TABLE_NAME, cv);
    }

    /**
     * 插入或者替换账号信息
     *
     * @param account 账号信息
     * @return 返回新插入账号的ID 如果-1表示插入失败
     */
    public long replaceAccount(Account account) {
        // Copies the account's fields into column values. The user object is serialized by
        // SerializableUtils into the sq_user BLOB, and the column is left out entirely when the
        // user is null.
        ContentValues cv = new ContentValues();
        cv.put(AccountTable.ACCOUNT_NAME, account.getAccountName());
        cv.put(AccountTable.ACCOUNT_PASSWORD, account.getAccountPassword());
        cv.put(AccountTable.REMEMBER, account.getRemember());
        cv.put(AccountTable.ACCESS_TOKEN, account.getAccessToken());
        if (null != account.getUser()) {
            cv.put(AccountTable.USER, SerializableUtils.toByteArray(account.getUser()));
        }
        //默认账号
        cv.put(AccountTable.IS_DEFAULT, AccountTable.FLAG_IS_DEFAULT_ACCOUNT);
        // The default flag is always set, so every stored account becomes the default; whether the
        // other rows lose their flag depends on the account_insert trigger firing for the
        // statement that DBUtils runs.
        return replaceAccount(cv);
    }

    /**
     * 设置默认账号
     *
     * @param accountName 账号名
     * @param isDefault   是否是默认账号
     * @return 更新的账号数量，0表示无匹配的账号
     */
    public int setDefaultAccount(String accountName, boolean isDefault) {
        // true maps to 1 and false to 0. Because account_name is unique, the update touches at
        // most one row, and an update does not fire account_insert, so other defaults stay set.
        int flag = isDefault ? AccountTable.FLAG_IS_DEFAULT_ACCOUNT : AccountTable.FLAG_NOT_DEFAULT_ACCOUNT;
        ContentValues values = new ContentValues();
        values.put(AccountTable.IS_DEFAULT, flag);
        return update(AccountTable.TABLE_NAME, values, AccountTable.ACCOUNT_NAME + "=?",
                new String[]{accountName});
    }

    /**
     * 将所有的账号设置为非默认账号
     *
     * @return 更新的账号数量
     */
    public int clearDefaultAccount() {
        ContentValues values = new ContentValues();
        values.put(AccountTable.IS_DEFAULT, AccountTable.FLAG_NOT_DEFAULT_ACCOUNT);
        // A null where clause matches every row, so the return value is the total number of
        // accounts.
        return update(AccountTable.TABLE_NAME, values, null, null);
    }

    /**
     * 删除账号信息
     *
     * @param accountName 账号名
     * @return 删除账号的数量
     */
    public int deleteAccount(String accountName) {
        return delete(AccountTable.TABLE_NAME, AccountTable.ACCOUNT_NAME + "=?",
                new String[]{accountName});
    }

    /**
     * 获取所有账号
     */
    public Account[] getAccounts() {
        // Only the name, password and remember columns are read; the token, user and default flag
        // stay unset on the returned Account objects. With no rows, the loop never runs and an
        // empty array is returned.
        Cursor cursor = getReadableDatabase().query(AccountTable.TABLE_NAME,
                new String[]{AccountTable.ACCOUNT_NAME,
                        AccountTable.ACCOUNT_PASSWORD, AccountTable.REMEMBER}, null, null,
                null, null, null);
        int numRows = cursor.getCount();
        cursor.moveToFirst();
        Account[] accounts = new Account[numRows];
        for (int i = 0; i < numRows; ++i) {
            accounts[i] = new Account();
            accounts[i].setAccountName(cursor.getString(0));
            accounts[i].setAccountPassword(cursor.getString(1));
            accounts[i].setRemember(cursor.getInt(2));
            cursor.moveToNext();
        }
        cursor.close();
        return accounts;
    }

    /**
     * 获取默认账号
     *
     * @return 默认账号对应的Account 如果没有默认账号则为null
     */
    public Account getDefaultAccount() {
        // Exactly one matching row is required: with no flagged row or with more than one, null is
        // returned.
        Cursor cursor = getReadableDatabase().query(AccountTable.TABLE_NAME, null,
                AccountTable.IS_DEFAULT + " = ?", new String[]{String.valueOf(AccountTable.FLAG_IS_DEFAULT_ACCOUNT)},
                null, null, null);
        int count = cursor.getCount();
        // Moves to the single row that Account.fromCursor reads; on an empty cursor this only
        // returns false, and the row is never read.
        cursor.moveToFirst();
        Account account = null;
        if (count == 1) {
            account = Account.fromCursor(cursor);
            cursor.close();
        } else {
            cursor.close();
        }
        return account;
    }

    /**
     * 批量导入联系人
     */
    public synchronized boolean insertContacts(String accountName, List<ContactGroup> groupList) {
        //先插入组
        String sql1 = "insert into " + ContactGroupTable.TABLE_NAME + "(" + ContactGroupTable.ACCOUNT_NAME + "," +
                ContactGroupTable.ID + "," + ContactGroupTable.NAME + "," + ContactGroupTable.MEMBER_COUNT +
                ") values (?,?,?,?)";
        // Each contact takes group_id from its enclosing group, not from the Contact, so it is
        // stored under the group it was listed in.
        String sql2 = "insert into " + ContactTable.TABLE_NAME + "(" + ContactTable.ACCOUNT_NAME + "," +
                ContactTable.GROUP_ID + "," + ContactTable.ID + "," + ContactTable.NAME + "," + ContactTable.TYPE +
                ") values (?,?,?,?,?)";

        try {
            // Deleting the account's groups also removes their contacts through the group_delete
            // trigger, so the old data is fully replaced. The delete and all the inserts share
            // this transaction and roll back together.
            beginTransaction();
            //清除该账号下的所有组信息
            getWritableDatabase().delete(ContactGroupTable.TABLE_NAME, ContactGroupTable.ACCOUNT_NAME
                    + "=?", new String[]{accountName});
            // Both statements are compiled once and rebound for every row; binding a position
            // again overwrites its earlier value.
            SQLiteStatement state1 = getWritableDatabase().compileStatement(sql1);
            SQLiteStatement state2 = getWritableDatabase().compileStatement(sql2);
            int groupNum = groupList.size();
            // Example: two groups with 3 and 0 members give two group rows and three contact rows.
            // group_members must be non-null, and the group and contact names must not be null:
            // bindString rejects null with an IllegalArgumentException that is not caught here, so
            // the transaction rolls back and the exception reaches the caller.
            for (int i = 0; i < groupNum; i++) {
                ContactGroup groupItem = groupList.get(i);
                //绑定参数
                int place = 1;
                state1.bindString(place++, accountName);
                state1.bindLong(place++, groupItem.group_id);
                state1.bindString(place++, groupItem.group_name);
                state1.bindLong(place++, groupItem.group_members_count);
                state1.execute();
                //插入组中的联系人
                List<Contact> contactList = groupItem.group_members;
                int contactNum = contactList.size();
                for (int j = 0; j < contactNum; j++) {
                    //绑定参数
                    Contact contactItem = contactList.get(j);
                    place = 1;
                    state2.bindString(place++, accountName);
                    state2.bindLong(place++, groupItem.group_id);
                    state2.bindLong(place++, contactItem.id);
                    state2.bindString(place++, contactItem.name);
                    state2.bindLong(place++, contactItem.type);
                    state2.execute();
                }
            }
            state1.close();
            state2.close();
            // Reached only when every insert succeeded; an SQLException jumps to the catch, so
            // endTransaction rolls everything back and false is returned.
            setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            endTransaction();
        }
    }

    /**
     * 获取指定账号的所有联系人组信息
     * 注：onlyGroup为true时只包含组信息，不包含组中的联系人
     *
     * @return 联系人组列表
     */
    public List<ContactGroup> getContactGroups(String accountName, boolean onlyGroup) {
        // No ORDER BY is given, so the groups come back in whatever order SQLite returns them.
        Cursor cursor = query(ContactGroupTable.TABLE_NAME, null,
                ContactGroupTable.ACCOUNT_NAME + "=?", new String[]{accountName},
                null, null, null, null);
        int rowNums = cursor.getCount();
        cursor.moveToFirst();
        List<ContactGroup> groups = new ArrayList<>(rowNums);
        ContactGroup group;
        for (int i = 0; i < rowNums; i++) {
            // Reads the cursor's current row through a CursorHelper wrapper; with onlyGroup false,
            // each group costs one more query to load its members.
            group = ContactGroup.fromCursorHelper(new CursorHelper(cursor));
            if (!onlyGroup)
                group.group_members = getContactsByGroup(accountName, group.group_id);
            groups.add(group);
            cursor.moveToNext();
        }
        cursor.close();
        return groups;
    }

    /**
     * 获取指定联系人组中所有联系人
     *
     * @param accountName 用户账号
     * @param groupId     组ID
     * @return 联系人列表
     */
    public List<Contact> getContactsByGroup(String accountName, long groupId) {
        // groupId is passed as text; SQLite converts it to a number when comparing it with the
        // INTEGER group_id column, so the match still works.
        Cursor cursor = query(ContactTable.TABLE_NAME, null,
                ContactTable.ACCOUNT_NAME + "=? and " + ContactTable.GROUP_ID + "=?",
                new String[]{accountName, String.valueOf(groupId)},
                null, null, null, null);
        int rowNums = cursor.getCount();
        cursor.moveToFirst();
        List<Contact> contacts = new ArrayList<>(rowNums);
        Contact user;
        for (int i = 0; i < rowNums; i++) {
            user = Contact.fromCursorHelper(new CursorHelper(cursor));
            contacts.add(user);
            cursor.moveToNext();
        }
        cursor.close();
        return contacts;
    }

    /**
     * 根据ID获取组的简要信息
     *
     * @param accountName 账号名
     * @param id          组ID
     * @param onlyGroup   如果true则只获取组的简要信息
     * @return 联系人组，查询失败时为null
     */
    public synchronized ContactGroup getContactGroupById(String accountName, long id, Boolean onlyGroup) {
        Cursor cursor = null;
        ContactGroup group = null;
        try {
            // Matches on the caller-supplied group id column scoped to the account, not on _id.
            cursor = query(ContactGroupTable.TABLE_NAME, null,
                    ContactGroupTable.ACCOUNT_NAME + "=? and " + ContactGroupTable.ID + "=?",
                    new String[]{accountName, String.valueOf(id)},
                    null, null, null, null);
            cursor.moveToFirst();
            // Any exception while the row is read is printed, and the method then returns group as
            // it stands, which is null if it was never built.
            group = ContactGroup.fromCursorHelper(new CursorHelper(cursor));
            // onlyGroup is a Boolean and is unboxed here; DataSource always passes true.
            if (!onlyGroup)
                group.group_members = getContactsByGroup(accountName, group.group_id);
            if (null != cursor) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (null != cursor) {
                cursor.close();
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return group;
    }

    /**
     * 根据ID获取联系人
     *
     * @param accountName 账号名
     * @param id          联系人ID
     * @return 联系人，查询失败时为null
     */
    public synchronized Contact getContactById(String accountName, long id) {
        Cursor cursor = null;
        Contact contact = null;
        try {
            cursor = query(ContactTable.TABLE_NAME, null,
                    ContactTable.ACCOUNT_NAME + "=? and " + ContactTable.ID + "=?",
                    new String[]{accountName, String.valueOf(id)},
                    null, null, null, null);
            cursor.moveToFirst();
            // Matches the contact's id column within the account; if reading fails, the exception
            // is printed and null is returned when the contact was not built.
            contact = Contact.fromCursorHelper(new CursorHelper(cursor));
            if (null != cursor) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (null != cursor) {
                cursor.close();
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return contact;
    }

    /**
     * 删除联系人组信息
     *
     * @param accountName 账号
     * @return 删除的联系人组数量
     */
    public int deleteContactGroup(String accountName) {
        // Removing the groups also fires group_delete, which deletes those groups' contacts for
        // the same account.
        return delete(ContactGroupTable.TABLE_NAME, ContactGroupTable.ACCOUNT_NAME + "=?",
                new String[]{accountName});
    }

    /**
     * 删除联系人
     *
     * @param accountName 账号
     * @return 删除的联系人数量
     */
    public int deleteContact(String accountName) {
        // Removes every contact of the account whatever its group; the group rows are kept.
        return delete(ContactTable.TABLE_NAME, ContactTable.ACCOUNT_NAME + "=?",
                new String[]{accountName});
    }


    /**
     * 批量导入作业
     */
    public boolean insertHomeWork(String accountName, List<HomeWork> homeworks, boolean append) {
        try {
            beginTransaction();
            // With append false, the old rows are deleted inside the same transaction, so a failed
            // insert brings them back on rollback.
            if (!append) {
                //清除该账号下的所有作业信息
                getWritableDatabase().delete(HomeWorkTable.TABLE_NAME, HomeWorkTable.ACCOUNT_NAME
                        + "=?", new String[]{accountName});
            }
            String sql = "insert into " + HomeWorkTable.TABLE_NAME + "(" + HomeWorkTable.ACCOUNT_NAME + ","
                    + HomeWorkTable.HOMEWORK + ") values (?,?)";
            SQLiteStatement insert = getWritableDatabase().compileStatement(sql);
            int length = homeworks.size();
            for (int i = 0; i < length; i++) {
                //绑定参数
                int place = 1;
                insert.bindString(place++, accountName);
                // Each HomeWork is stored whole as a serialized byte array; reading it back relies
                // on HomeWork.fromCursor.
                insert.bindBlob(place++, SerializableUtils.toByteArray(homeworks.get(i)));
                insert.execute();
            }
            insert.close();
            setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            endTransaction();
        }
    }

    /**
     * 获取指定账号的作业
     *
     * @return 作业列表
     */
    public List<HomeWork> getHomeWork(String accountName) {
        // No ORDER BY is given, so the list follows the row order that SQLite returns.
        Cursor cursor = getReadableDatabase().query(HomeWorkTable.TABLE_NAME,
                null, HomeWorkTable.ACCOUNT_NAME + "=?",
                new String[]{accountName}, null, null, null);
        int rowNums = cursor.getCount();
        cursor.moveToFirst();
        List<HomeWork> homeWorks = new ArrayList<>(rowNums);
        for (int i = 0; i < rowNums; i++) {
            homeWorks.add(HomeWork.fromCursor(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return homeWorks;
    }

    /**
     * 删除指定账号的所有作业
     *
     * @param accountName 账号名
     * @return 删除的数量
     */
    public int deleteHomeWork(String accountName) {
        // Runs in its own transaction through delete, and returns 0 when the account has no
        // homework or when the delete throws.
        return delete(HomeWorkTable.TABLE_NAME, HomeWorkTable.ACCOUNT_NAME + "=?", new String[]{accountName});
    }
}
