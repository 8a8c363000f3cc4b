// Stand-in for the Easemob demo's contact table: the contact list saved in a local database.
package com.easemob.chatuidemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.easemob.chatuidemo.domain.User;

import java.util.List;

public class UserDao {
	private final Context context;

	public UserDao(Context context) {
		this.context = context;
	}

	public void saveContactList(List<User> contactList) {
		SQLiteDatabase db = context.openOrCreateDatabase("em_users.db", Context.MODE_PRIVATE, null);
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS users (username TEXT PRIMARY KEY, nick TEXT, header TEXT)");
			db.delete("users", null, null);
			for (User user : contactList) {
				ContentValues values = new ContentValues();
				values.put("username", user.getUsername());
				values.put("nick", user.getNick());
				values.put("header", user.getHeader());
				db.replace("users", null, values);
			}
		} finally {
			db.close();
		}
	}
}
