/*
 * Declares the add-account operation that concrete account managers implement on top of the shared
 * manager base.
 */
package com.dortevik.android.asl.managers;

import android.content.Context;

import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.models.AccountModel;

/**
 * Base manager providing add account functionality
 * 
 */
abstract class AccountManager extends AbsManager implements IAccountManager{

	AccountManager(Context context) {
		super(context);
	}

	/**
	 * Package-private, so only code in this package can call it.
	 */
	abstract boolean addAccount(AccountModel account);

}
