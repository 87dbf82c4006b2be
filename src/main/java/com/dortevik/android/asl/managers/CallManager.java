/*
 * Abstract base that ties ICallManager to the AbsManager lifecycle. It adds no fields or behaviour
 * and only passes the context on.
 */
package com.dortevik.android.asl.managers;

import android.content.Context;

import com.dortevik.android.asl.managers.interfaces.ICallManager;

abstract class CallManager extends AbsManager implements ICallManager {
    // --------------------------------------------------------------------------------
    // CallManager 'structors.
    // --------------------------------------------------------------------------------

    public CallManager(Context context) {
        super(context);
    }
}
