/*
 * Supplies HockeyApp crash reports with the current account's login as the user ID, a fixed "N/A"
 * contact, and device data.
 */
package com.dortevik.mobile.utilities;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.models.AccountModel;

import net.hockeyapp.android.CrashManagerListener;

public class CrashListener extends CrashManagerListener {

    private static final String DEFAULT_CONTACT_INFO = "N/A";

    private String mUserId;

    @Override
    public String getUserID() {
        IAccountManager accountManager = (IAccountManager) ServiceManager.getInstance().getManager("account");
        AccountModel accountModel = accountManager.getCurrentAccount();
        // With no current account the ID is "N/A"; the manager lookup itself is expected to return
        // a manager.
        return accountModel == null ? DEFAULT_CONTACT_INFO : accountModel.getLogin();
    }

    @Override
    public String getContact() {
        return DEFAULT_CONTACT_INFO;
    }

    @Override
    public boolean includeDeviceData() {
        // Returning true has HockeyApp attach device details to each report.
        return true;
    }
}
