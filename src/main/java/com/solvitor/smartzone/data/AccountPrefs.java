/*
 * Keeps the signed-in account, password and token in static fields that mirror the private
 * "account" preferences file. Per-key session values live in a separate "sessid" file. The fields
 * start null, so loadAccount must run after a process restart before the getters return anything.
 * login writes both files and then broadcasts ACTION_LOGIN locally. logout clears only the token
 * and broadcasts ACTION_LOGOFF. DataManager's receiver turns these broadcasts into opening and
 * closing its database.
 */
package com.solvitor.smartzone.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.solvitor.smartzone.util.BroadcastActions;

public class AccountPrefs {
	private static final String TAG = AccountPrefs.class.getSimpleName();

	/**
	 * These mirrors stay null until loadAccount or login sets them. logout nulls only the token,
	 * so the account and password survive a logout.
	 */
	private static String account;
	private static String passwd;
	private static String token;

	private static final String ACCOUNT_PREF = "account";
	private static final String SESSID_PREF = "sessid";

	private static final String ACCOUNT_KEY = "account";
	private static final String PASSWD_KEY = "passwd";
	private static final String TOKEN_KEY = "token";

	private static final String TEST_ACCOUNT = "18600000000";

	public static String getAccount() {
		return account;
	}

	public static String getPassword() {
		return passwd;
	}

	public static String getToken() {
		return token;
	}

	public static boolean loadAccount(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(ACCOUNT_PREF, Context.MODE_PRIVATE);
		account = pref.getString(ACCOUNT_KEY, null);
		passwd = pref.getString(PASSWD_KEY, null);
		token = pref.getString(TOKEN_KEY, null);
		// True only when both the account and the token read back non-empty; a stored password
		// alone does not count.
		return isLoggedIn();
	}

	public static boolean isLoggedIn() {
		return !TextUtils.isEmpty(account) && !TextUtils.isEmpty(token);
	}

	public static void login(Context ctx, String account, String password, String token) {
		AccountPrefs.account = account;
		AccountPrefs.passwd = password;
		AccountPrefs.token = token;

		ctx.getSharedPreferences(ACCOUNT_PREF, Context.MODE_PRIVATE)
				.edit()
				.putString(ACCOUNT_KEY, AccountPrefs.account)
				.putString(PASSWD_KEY, AccountPrefs.passwd)
				.putString(TOKEN_KEY, AccountPrefs.token)
				.apply();

		// The token is also saved in the session file, keyed by the account. An empty account
		// skips this write because putSession ignores empty keys.
		putSession(ctx, account, token);

		// send notification
		Intent intent = new Intent(BroadcastActions.ACTION_LOGIN);
		// Sent only after the fields are set, so a receiver that calls getAccount sees the new
		// account.
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	public static void logout(Context ctx) {
		// The account and password stay in memory and on disk, but isLoggedIn turns false because
		// the token is now null.
		token = null;
		ctx.getSharedPreferences(ACCOUNT_PREF, Context.MODE_PRIVATE)
				.edit()
				.remove(TOKEN_KEY)
				.apply();

		// send notification
		Intent intent = new Intent(BroadcastActions.ACTION_LOGOFF);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	public static void putSession(Context ctx, String key, String value) {
		// A null or empty key writes nothing; a null value is passed to putString as is.
		if (!TextUtils.isEmpty(key)) {
			ctx.getSharedPreferences(SESSID_PREF, Context.MODE_PRIVATE)
					.edit()
					.putString(key, value)
					.apply();
		}
	}

	public static void removeSession(Context ctx, String key) {
		if (!TextUtils.isEmpty(key)) {
			ctx.getSharedPreferences(SESSID_PREF, Context.MODE_PRIVATE)
					.edit()
					.remove(key)
					.apply();
		}
	}

	public static String getSession(Context ctx, String key) {
		String sessid = null;
		// An empty key returns null without touching the preferences, the same result as a missing
		// entry.
		if (!TextUtils.isEmpty(key)) {
			SharedPreferences pref = ctx.getSharedPreferences(SESSID_PREF, Context.MODE_PRIVATE);
			sessid = pref.getString(key, null);
		}
		return sessid;
	}

	public static boolean isTestAccount(String accountText) {
		// The constant is non-null, so a null argument gives false.
		return TextUtils.equals(TEST_ACCOUNT, accountText);
	}
}
