/*
 * Abstract base joining AbsManager with ILoginManager; subclasses such as HomeLoginManager supply
 * the actual login operations.
 */
package com.dortevik.android.asl.managers;

import android.content.Context;

import com.dortevik.android.asl.managers.interfaces.ILoginManager;

abstract class LoginManager extends AbsManager implements ILoginManager
{
	public LoginManager(Context context)
	{
		super(context);
	}
}
