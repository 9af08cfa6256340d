/*
 * Holds the database name and version and, for each table, the column names and the SQL that
 * SchoolDB runs to create and drop the sms_contact_group, sms_contact, schoolnews and account
 * tables. Every table has its own autoincrement _id key from BaseColumns and an account_name
 * column, so several accounts share one database and every query filters by account. Two triggers
 * carry rules that the Java code relies on. Deleting a contact group deletes that group's contacts
 * for the same account. Inserting a default account first clears the default flag on every other
 * account.
 */
package com.ralsarex.mobile.classwork.data.database;

import android.provider.BaseColumns;

/**
 * @ClassName: DataSchema
 * @Description: 数据库表schema
 */
public interface DataSchema {

    public static final int DATABASE_VERSION_1 = 1;
    /**
     * Raising this value makes SQLiteOpenHelper call SchoolDB.onUpgrade, which drops and recreates
     * every table, the account table included.
     */
    public static final int DATABASE_VERSION = DATABASE_VERSION_1;
    String DATABASE_NAME = "school.db ";
    /**
     * Only a prefix: its trailing space lets each DROP_TABLE_SQL append a table name directly.
     */
    String DROP_TABLE = "drop table if exists ";

    /**
     * 联系人组表
     */
    interface ContactGroupTable extends BaseColumns {
        //表名
        String TABLE_NAME = "sms_contact_group";

        //列名
        String ACCOUNT_NAME = "account_name";//账号
        /**
         * Stores the group id that the caller supplies in ContactGroup.group_id, apart from the
         * _id row key; sms_contact.group_id and the delete trigger match against this column, not
         * against _id.
         */
        String ID = "id";
        String NAME = "name";
        String MEMBER_COUNT = "member_count";

        /**
         * The group_delete trigger below removes the contacts whose group_id and account_name
         * equal the deleted group's id and account_name, so clearing the groups also clears their
         * contacts.
         */
        String CREATE_TABLE_SQL = "create table " + TABLE_NAME + "(_id integer primary key autoincrement," +
                ACCOUNT_NAME + " TEXT NOT NULL," +
                ID + " INTEGER," +
                NAME + " TEXT," +
                MEMBER_COUNT + " INTEGER);";

        /**
         * 创建trigger，当删除联系人组时，自动删除该联系人组中的联系人
         */
        String CREATE_TRIGGER_GROUP_DELETE = "create trigger group_delete " +
                "after delete " +
                "on " + ContactGroupTable.TABLE_NAME + " " +
                "begin " +
                " delete from " + ContactTable.TABLE_NAME + " where " + ContactTable.GROUP_ID + "=old." + ID +
                " and " + ContactTable.ACCOUNT_NAME + "=old." + ACCOUNT_NAME + "; " +
                "end;";

        String DROP_TABLE_SQL = DROP_TABLE + TABLE_NAME;

        /**
         * 联系人组类型
         */
        public static final int TYPE_HOME = 1;
        public static final int TYPE_JOB = 2;

    }

    /**
     * 联系人表
     */
    interface ContactTable extends BaseColumns {
        //表名
        String TABLE_NAME = "sms_contact";

        //列名
        String ACCOUNT_NAME = "account_name";
        String GROUP_ID = "group_id";//联系人组id
        String ID = "id";
        String NAME = "name";
        String TYPE = "type";


        String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                ACCOUNT_NAME + " TEXT," +
                GROUP_ID + " INTEGER," +
                ID + " INTEGER," +
                NAME + " TEXT," +
                TYPE + " INTEGER" +
                ");";

        String DROP_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    /**
     * 作业表
     */
    interface HomeWorkTable extends BaseColumns {
        //表名
        String TABLE_NAME = "schoolnews";
        String ACCOUNT_NAME = "account_name";//账号
        //列名
        String HOMEWORK = "homework";

        /**
         * The homework column holds each HomeWork object as a serialized byte array, written by
         * SchoolDB.insertHomeWork.
         */
        String CREATE_TABLE_SQL = "create table " + TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                ACCOUNT_NAME + " TEXT," +
                HOMEWORK + " BLOB);";

        String DROP_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }


    /**
     * 账号表
     */
    interface AccountTable extends BaseColumns {
        //表名
        String TABLE_NAME = "account";

        //列名
        String ACCOUNT_NAME = "account_name";//账号
        String ACCOUNT_PASSWORD = "account_password";//密码
        String REMEMBER = "remember";//是否记住密码
        String ACCESS_TOKEN = "sq_access_token";
        String USER = "sq_user";
        //是否为默认账号
        static final int FLAG_NOT_DEFAULT_ACCOUNT = 0;//不是默认账号
        /**
         * The trigger and getDefaultAccount compare only against these two values.
         */
        static final int FLAG_IS_DEFAULT_ACCOUNT = 1;//是默认账号
        String IS_DEFAULT = "flag_is_default";//是否是默认账号

        /**
         * The unique constraint on account_name allows at most one row per account, so updates and
         * deletes by name touch zero or one row. The trigger fires only on an INSERT whose flag is
         * 1, not on an UPDATE, so setting the flag through an update leaves other defaults in
         * place.
         */
        String CREATE_ACCOUNT_TABLE_SQL = "create table account(" +
                "_id integer primary key autoincrement," +//主关键字
                ACCOUNT_NAME + " text not null," +//账号
                ACCOUNT_PASSWORD + " text," +//密码
                REMEMBER + " integer," +//是否记住密码（1记住密码，0不记住密码）
                ACCESS_TOKEN + " text," +//登录之后返回的密钥
                USER + " BLOB," +//序列化的用户信息
                IS_DEFAULT + " integer," +//是否为默认账号（1是，0否)
                "unique (" + ACCOUNT_NAME + "));";//账号唯一

        /**
         * 创建trigger，当插入新默认账号时，把所有现有账号全部设置为非默认账号
         */
        String CREATE_TRIGGER_ACCOUNT_INSERT = "create trigger account_insert before insert on account when new." + IS_DEFAULT + " = " +
                FLAG_IS_DEFAULT_ACCOUNT + " begin update account set " + IS_DEFAULT + " = " +
                FLAG_NOT_DEFAULT_ACCOUNT + " where " + IS_DEFAULT + " = " +
                FLAG_IS_DEFAULT_ACCOUNT + "; end;";

        /**
         * SQLite drops a table's triggers together with the table, so this also removes
         * account_insert.
         */
        String DROP_ACCOUNT_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }
}
