/*
 * Abstract base that joins AbsManager with IVoicemailManager; its package-private constructor only
 * hands the context on to AbsManager.
 */
package com.dortevik.android.asl.managers;

import android.content.Context;

import com.dortevik.android.asl.managers.interfaces.IVoicemailManager;

/**
 * Base for flavour-specific voicemail managers.
 */
abstract class VoicemailManager extends AbsManager implements IVoicemailManager {

	VoicemailManager(Context context) {
		super(context);
	}
}
