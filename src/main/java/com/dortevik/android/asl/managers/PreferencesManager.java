package com.dortevik.android.asl.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dortevik.android.asl.managers.interfaces.IPreferenceManager;

/**
 * Implementation of {@link IPreferenceManager} over the application's default shared preferences.
 * Outside batch mode every put or remove is committed at once and returns the commit result; in
 * batch mode they go to one editor that endBatchMode commits.
 */
class PreferencesManager extends AbsManager implements IPreferenceManager {

	private final SharedPreferences mPreferences;
	/**
	 * The open batch editor; null outside batch mode.
	 */
	private SharedPreferences.Editor mBatchEditor;

	PreferencesManager(Context context) {
		super(context);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public synchronized void startBatchMode() {
		if (mBatchEditor == null) {
			mBatchEditor = mPreferences.edit();
		}
	}

	/**
	 * Commits the values put since startBatchMode; false when no batch was open or the commit
	 * failed.
	 */
	@Override
	public synchronized boolean endBatchMode() {
		boolean result = false;
		if (mBatchEditor != null) {
			result = mBatchEditor.commit();
			mBatchEditor = null;
		}
		return result;
	}

	@Override
	public int getInteger(String key, int defaultValue) {
		return mPreferences.getInt(key, defaultValue);
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		return mPreferences.getBoolean(key, defaultValue);
	}

	@Override
	public String getString(String key, String defaultValue) {
		return mPreferences.getString(key, defaultValue);
	}

	@Override
	public float getFloat(String key, float defaultValue) {
		return mPreferences.getFloat(key, defaultValue);
	}

	@Override
	public long getLong(String key, long defaultValue) {
		return mPreferences.getLong(key, defaultValue);
	}

	@Override
	public synchronized boolean putBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(key, value);
		return save(editor);
	}

	@Override
	public synchronized boolean putString(String key, String value) {
		SharedPreferences.Editor editor = getEditor();
		editor.putString(key, value);
		return save(editor);
	}

	@Override
	public synchronized boolean putInteger(String key, int value) {
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(key, value);
		return save(editor);
	}

	@Override
	public synchronized boolean putFloat(String key, float value) {
		SharedPreferences.Editor editor = getEditor();
		editor.putFloat(key, value);
		return save(editor);
	}

	@Override
	public synchronized boolean putLong(String key, long value) {
		SharedPreferences.Editor editor = getEditor();
		editor.putLong(key, value);
		return save(editor);
	}

	@Override
	public synchronized boolean removeKey(String key) {
		SharedPreferences.Editor editor = getEditor();
		editor.remove(key);
		return save(editor);
	}

	/**
	 * The batch editor in batch mode, else a new one.
	 */
	private SharedPreferences.Editor getEditor() {
		return mBatchEditor != null ? mBatchEditor : mPreferences.edit();
	}

	/**
	 * Commits the editor unless it is the batch editor, whose changes wait for endBatchMode; a
	 * batched change reports true.
	 */
	private boolean save(SharedPreferences.Editor editor) {
		return editor == mBatchEditor || editor.commit();
	}
}
