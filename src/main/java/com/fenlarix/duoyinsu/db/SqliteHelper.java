/*
 * Opens the local database and defines its two tables: users for the account and secrettable for
 * stored secrets. A new install builds both tables in onCreate. A database from an older version
 * runs onUpgrade instead, which rebuilds secrettable with a mobile column and keeps its rows.
 */
package com.fenlarix.duoyinsu.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqliteHelper extends SQLiteOpenHelper {

    /**版本号*/
    private static final int DATABASE_VERSION = 2;
    /**数据库名*/
    private static final String DATABASE_NAME = "fenlarix";

    /**
     * This value is written into the mobile column of the rows copied during onUpgrade.
     */
    private  String mobile ="110";

    private static final String CREATE_USER_TABLE = "CREATE TABLE IF NOT EXISTS users"
            +"(id INTEGER PRIMARY KEY,"
            +"mobile VARCHAR,"
            +"isLogin INT,"
            +"isOpenSign INT,"
            +"gestureSign VARCHAR,"
            +"lastLoginTime VARCHAR,"
            +"cookie VARCHAR)";


    private static final String CREATE_SECRET_TABLE =
            "CREATE TABLE IF NOT EXISTS secrettable" +
                    "(id INTEGER PRIMARY KEY,"
                    + "secret VARCHAR,"
                    + "issuer VARCHAR,"
                    + "username VARCHAR,"
                    + "mobile VARCHAR)";

    public SqliteHelper(Context context){
        // Raising DATABASE_VERSION is what makes an existing database run onUpgrade when it is
        // next opened.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_USER_TABLE);
        db.execSQL(CREATE_SECRET_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        //重建秘钥表以加入mobile字段
        //先把原表改名为临时表,再创建新表,把临时表的数据复制到新表,最后删除临时表
        if(newVersion > oldVersion){
            // The users table is left as it is, and only secrettable is rebuilt.
            String tmptablename = "t_region_temp";
            // 1.把原表改名为临时表
            String renameTable = "ALTER TABLE secrettable RENAME TO "+tmptablename;   //改表名
            // Renaming first keeps the old rows while the new table takes the name secrettable.
            db.execSQL(renameTable);

            // 2.创建新的表 修改字段后的表(修改字段)
            db.execSQL(CREATE_SECRET_TABLE);

            // 3.从临时表中取出数据(复制数据)
            String sqlsub = "insert into secrettable(id, secret, issuer, username,mobile) select id, secret, issuer,username, \""+ mobile +"\" " +
                    "from " + tmptablename;   //快速复制数据
            // Keeps each row's id, and gives all of them the same mobile.
            db.execSQL(sqlsub);

            //删除临时表
            String delTmpTable = "DROP TABLE " + tmptablename;
            // The copy has already moved every row, so the temporary table can be dropped.
            db.execSQL(delTmpTable);
        }
    }

}
