/*
 * Wraps one writable database opened through SqliteHelper and runs queries on two tables. users is
 * keyed by id, and secrettable rows hold a secret, issuer, username and mobile. User methods take
 * a row id or use the static UserInfor.id, while secret methods match rows by secret or by mobile.
 * The database stays open from construction until close, which shuts both the database and the
 * helper.
 */
package com.fenlarix.duoyinsu.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenlarix.duoyinsu.entity.AppInfor;
import com.fenlarix.duoyinsu.entity.UserInfor;

import java.util.ArrayList;
import java.util.List;

public class DataHelper {

	private SQLiteDatabase db;
	private final SqliteHelper sqliteHelper;

	private static final String CREATE_SECRET_TABLE =
			"CREATE TABLE IF NOT EXISTS secrettable" +
					"(id INTEGER PRIMARY KEY,"
					+ "secret VARCHAR,"
					+ "issuer VARCHAR,"
					+ "username VARCHAR,"
					+ "mobile VARCHAR)";

	 public DataHelper(Context context){
		
		sqliteHelper = new SqliteHelper(context);
		// Opening the database here runs SqliteHelper's onCreate or onUpgrade the first time it is
		// needed.
		db = sqliteHelper.getWritableDatabase();
	}
	
	/**
	 * @Description: 添加一条用户信息
	 * @param p
	 * @return 新行的id
	 */
	
	public long insert(UserInfor p){
		ContentValues cv = new ContentValues();
		cv.put("id", p.getId());
		cv.put("mobile", p.getMobile());
		cv.put("isLogin",p.getIsLogin());
		cv.put("isOpenSign",p.getIsOpenSign());
		cv.put("gestureSign", p.getGestureSign());
		cv.put("lastLoginTime",p.getLastLoginTime());
		cv.put("cookie", p.getCookie());
		// db.insert returns -1 when the row is not added, for example when that id already exists.
		return db.insert("users", null,cv);
    }
	
	/**
	 * 
	 * 进行修改用户信息
	 * 
	 * @param p
	 * @return int
	 */
	
	public int update(UserInfor p){

		ContentValues cv = new ContentValues();
		cv.put("id", p.getId());
		cv.put("mobile", p.getMobile());
		cv.put("isLogin",p.getIsLogin());
		cv.put("isOpenSign",p.getIsOpenSign());
		cv.put("gestureSign", p.getGestureSign());
		cv.put("lastLoginTime",p.getLastLoginTime());
		cv.put("cookie", p.getCookie());

		// Writes every column, id included, onto the row with p's id and returns how many rows
		// changed, which is 0 when no row has that id.
		return db.update("users", cv,"id =?" ,new String[]{p.getId()});
	}


	public int updateSign(int  sign, int st){

		ContentValues cv = new ContentValues();
		// st picks the flag: 0 sets isLogin and 1 sets isOpenSign. Any other value puts no column
		// into cv.
		switch (st){
			case 0:
				cv.put("isLogin",sign);
				break;
			case 1:
				cv.put("isOpenSign",sign);
				break;
		}

		return db.update("users", cv,"id =?" ,new String[]{UserInfor.id});// 修改条件
		
	}


	public int update(String column, String value){

		ContentValues cv = new ContentValues();
		// column is a column of users. It is written on the row whose id is UserInfor.id.
		cv.put(column, value);

		return db.update("users", cv,"id =?" , new String[]{UserInfor.id});// 修改条件

	}

	
	/**
	 * @Description: 进行用户信息查询
	 * @param keys
	 * @param id
	 * @return String[]
	 */
	public String[] find(String[] keys,String id){
		String[] state = new String[keys.length];
		Cursor cursor = db.query("users", keys, "id=?", new String[]{id}, null, null, null);
		
		// id is the primary key, so at most one row matches. With no match, every entry of state
		// stays null.
		while (cursor!=null&&cursor.moveToNext()) {
			for(int i=0;i<keys.length;i++){
				state[i]=cursor.getString(i);
				
			}
		}
		cursor.close();
		return state;
	}

	public String find(String key,String id){
		String state = null;
		Cursor cursor = db.query("users", new String[]{key}, "id=?", new String[]{id}, null, null, null);

		while (cursor!=null&&cursor.moveToNext()) {

			state=cursor.getString(0);

		}
		cursor.close();
		return state;
	}


	public boolean tableDataIsExist(String tableName){
		Cursor cursor = db.rawQuery("select * from " + tableName, null);
		boolean result;

		// Only rows are counted, so a table that exists but is empty gives false.
		if (cursor.getCount() == 0) {
			result = false;
		} else {
			result = true;
		}
		cursor.close();
		return result;
	}


	
	public void close() {
		db.close();
		sqliteHelper.close();
	}

	/****************************************哟呼分割线********************************************************/

	
	public long insert(String issuer, String username, String secret, String tableName){
		ContentValues cv = new ContentValues();
		cv.put("issuer", issuer);
		cv.put("username", username);
		cv.put("secret", secret);

		// mobile stays null here, so findList's mobile=? filter never selects rows added this way.
		return db.insert(tableName, null,cv);
    }
	

	public String find(String key, String secret, String tableName){
		String state = null;
		// When several rows share the secret, the value from the last row read is returned. When
		// none match, the result is null.
		Cursor cursor = db.query(tableName, new String[]{key}, "secret=?", new String[]{secret}, null, null, null);

		while (cursor!=null&&cursor.moveToNext()) {

			state=cursor.getString(0);

		}
		cursor.close();
		return state;
	}


	/**
	 * Each key's value lands at the same index in state. A later matching row overwrites an
	 * earlier one, and no match leaves every entry null.
	 */
	public String[] find(String[] keys,String secret, String tableName){
		String[] state = new String[keys.length];
		Cursor cursor = db.query(tableName, keys, "secret=?", new String[]{secret}, null, null, null);

		while (cursor!=null&&cursor.moveToNext()) {
			for(int i=0;i<keys.length;i++){
				state[i]=cursor.getString(i);

			}
		}
		cursor.close();
		return state;
	}


	public int update(String column1, String value1,String column2, String value2 ,String secret,String tableName){

		ContentValues cv = new ContentValues();
		cv.put(column1, value1);
		cv.put(column2, value2);

		// Sets column1 to value1 and column2 to value2 on every row with that secret, and returns
		// how many rows changed.
		return db.update(tableName, cv,"secret =?" , new String[]{secret});// 修改条件

	}


	public int delTableData(String tableName){

		// A null where clause removes every row and returns how many rows were removed.
		return db.delete(tableName, null, null);
	}



	

	public long insert(AppInfor appInfor, String tableName, String mobile){
		ContentValues cv = new ContentValues();
		cv.put("secret", appInfor.secret);
		cv.put("issuer", appInfor.issuer);
		cv.put("username", appInfor.name);
		// mobile is stored so findList can select the row later.
		cv.put("mobile", mobile);
		return db.insert(tableName, null,cv);
	}
	
	
	public List<AppInfor> findList(String[] keys, String mobile,String tableName){
		List<AppInfor> list = new ArrayList<>();
		Cursor cursor = db.query(tableName, keys, "mobile=?", new String[]{mobile}, null, null, null);

		while (cursor!=null&&cursor.moveToNext()) {
			AppInfor appInfor = new AppInfor();
			// Values are read by position, so keys must name the secret, issuer and username
			// columns in that order.
			appInfor.secret = cursor.getString(0);
			appInfor.issuer = cursor.getString(1);
			appInfor.name = cursor.getString(2);
			list.add(appInfor);
		}
		cursor.close();
		return list;
	}


	public void delAndCreate(){
		// Every stored secret is lost, and the table comes back empty with the same columns that
		// SqliteHelper creates.
		db.execSQL("DROP TABLE secrettable");
		db.execSQL(CREATE_SECRET_TABLE);
	}
}
