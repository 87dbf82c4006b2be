/*
 * Maps web API voicemail messages and folders into local models, stamping each with the current
 * account's login. A message also gets its remote number and name, with anonymous callers swapped
 * for the placeholder contact. It gets a UTC date from the web date string and a sender name,
 * lookup key and phone label taken from the first local contact matching its number. Managers are
 * fetched from ServiceManager per item, so "contacts" and "account" must be registered before
 * conversion.
 */
package com.dortevik.android.asl.managers.converters;

import android.text.TextUtils;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.managers.interfaces.IContactsManager;
import com.dortevik.android.asl.models.AccountModel;
import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.android.asl.models.NumberModel;
import com.dortevik.android.asl.models.voicemails.FolderModel;
import com.dortevik.android.asl.models.voicemails.VoicemailModel;
import com.dortevik.android.asl.models.webapi.HomeVoicemailFoldersModel;
import com.dortevik.android.asl.models.webapi.HomeVoicemailMessagesModel;
import com.dortevik.android.asl.utils.ASLog;
import com.dortevik.android.asl.utils.SystemUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class HomeVoicemailConverter {

    /**
     * Shared by every call of this class; the pattern has no zone offset, so the zone is set just
     * before each parse.
     */
    private static final SimpleDateFormat sVoicemailDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Items come back null only when there is no current account, and those are skipped. With
     * nobody logged in the result is an empty list, not null.
     */
    public static ArrayList<VoicemailModel> convertVoicemailWebToAslModel(String folderName,
            HomeVoicemailMessagesModel voicemailMessagesModel) {
        ArrayList<VoicemailModel> voicemailList = new ArrayList<VoicemailModel>();
        List<HomeVoicemailMessagesModel.HomeVoicemailMessage> webVoicemailList = voicemailMessagesModel.getMessages();
        for (HomeVoicemailMessagesModel.HomeVoicemailMessage webVoicemailModel : webVoicemailList) {
            VoicemailModel voicemailItem = getVoicemailItemFromWebModel(folderName, webVoicemailModel);
            if (voicemailItem != null) {
                voicemailList.add(voicemailItem);
            }
        }
        return voicemailList;
    }

    private static VoicemailModel getVoicemailItemFromWebModel(String folderName,
            HomeVoicemailMessagesModel.HomeVoicemailMessage webVoicemailModel) {
        IContactsManager contactsManager = (IContactsManager) ServiceManager.getInstance().getManager("contacts");
        IAccountManager accountManager =
                (IAccountManager) ServiceManager.getInstance().getManager("account");
        AccountModel currentAccount = accountManager.getCurrentAccount();
        VoicemailModel aslVoicemailModel = new VoicemailModel();
        // Without a current account no login can be stamped, so the whole item is dropped by
        // returning null.
        if (currentAccount == null) {
            aslVoicemailModel = null;
        } else {
            String login = currentAccount.getLogin();
            aslVoicemailModel.setWebId(webVoicemailModel.getId());
            aslVoicemailModel.setIsNew(webVoicemailModel.getIsNew());
            String number = webVoicemailModel.getRemoteNumber();
            boolean isAnonymous = contactsManager.isAnonymousNumber(number);
            // An anonymous sender is shown with the placeholder contact's first number and name
            // instead of the raw web values.
            if (isAnonymous) {
                ContactModel contact = contactsManager.createAnonymousContactModel();
                aslVoicemailModel.setRemoteNumber(contact.getNumbers().get(0).getNumber());
                aslVoicemailModel.setRemoteName(contact.getName());
            } else {
                aslVoicemailModel.setRemoteNumber(number);
                aslVoicemailModel.setRemoteName(webVoicemailModel.getRemoteName());
            }
            aslVoicemailModel.setUrl(webVoicemailModel.getUrl());
            aslVoicemailModel.setFolderName(folderName);
            aslVoicemailModel.setDuration(webVoicemailModel.getDuration());
            try {
                // Without this the string would be read in the device zone. In UTC, a string one
                // hour after the epoch parses to 3600000 ms.
                sVoicemailDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                long date = sVoicemailDateFormat.parse(webVoicemailModel.getDate()).getTime();
                aslVoicemailModel.setDate(date);
            } catch (ParseException e) {
                ASLog.e("Error occurred during voicemail conversion: failed to parse date", e);
            }
            ArrayList<ContactModel> foundedContacts =
                    contactsManager.getContactsByNumber(aslVoicemailModel.getRemoteNumber(), true);
            String visibleContactName = "";
            String contactLookup = "";
            String phoneType = "";

            if (foundedContacts != null && !foundedContacts.isEmpty()) {
                // Only the first matching contact supplies the name, lookup key and phone label.
                ContactModel contactModel = foundedContacts.get(0);
                visibleContactName = contactModel.getName();
                contactLookup = contactModel.getLookupKey();
                ArrayList<NumberModel> numbers = contactModel.getNumbers();
                if (numbers != null && !numbers.isEmpty()) {
                    for (NumberModel numberModel : numbers) {
                        // Only the first formatted form of each stored number is compared, and
                        // against the raw web number. The label comes from the first equal entry
                        // and stays empty if none matches.
                        String formattedNumber = SystemUtils.getFormattedNumbers(numberModel.getNumber())[0];
                        if (!TextUtils.isEmpty(formattedNumber) && formattedNumber.equals(number)) {
                            phoneType = numberModel.getLabel();
                            break;
                        }
                    }
                }
            }
            // Sender name falls back in order: contact name, then the web remote name, then the
            // remote number. For example, no match and an empty remote name shows the number.
            if (!TextUtils.isEmpty(visibleContactName)) {
                aslVoicemailModel.setVisibleSenderName(visibleContactName);
            } else {
                String remoteName = aslVoicemailModel.getRemoteName();
                if (TextUtils.isEmpty(remoteName)) {
                    remoteName = aslVoicemailModel.getRemoteNumber();
                }
                aslVoicemailModel.setVisibleSenderName(remoteName);
            }
            // These stay empty strings when no contact or number matched.
            aslVoicemailModel.setSenderContactType(phoneType);
            aslVoicemailModel.setSenderLookupKey(contactLookup);
            aslVoicemailModel.setAccountLogin(login);
        }
        return aslVoicemailModel;
    }

    /**
     * As with messages, folders convert to null and are skipped when no account is current.
     */
    public static ArrayList<FolderModel> convertFolderWebToAslModel(HomeVoicemailFoldersModel foldersModel) {
        ArrayList<FolderModel> folderList = new ArrayList<FolderModel>();
        List<HomeVoicemailFoldersModel.Folder> webFolderList = foldersModel.getFolders();
        for (HomeVoicemailFoldersModel.Folder webFolderModel : webFolderList) {
            FolderModel folderItem = getFolderItemFromWebModel(webFolderModel);
            if (folderItem != null) {
                folderList.add(folderItem);
            }
        }
        return folderList;
    }

    private static FolderModel getFolderItemFromWebModel(HomeVoicemailFoldersModel.Folder webFolderModel) {
        IAccountManager accountManager =
                (IAccountManager) ServiceManager.getInstance().getManager("account");
        AccountModel currentAccount = accountManager.getCurrentAccount();
        FolderModel aslFolderModel;
        if (currentAccount == null) {
            aslFolderModel = null;
        } else {
            String login = currentAccount.getLogin();
            aslFolderModel = new FolderModel();
            aslFolderModel.setMessages(webFolderModel.getMessages());
            aslFolderModel.setNewMessages(webFolderModel.getNewMessages());
            aslFolderModel.setName(webFolderModel.getName());
            aslFolderModel.setAccountLogin(login);
        }
        return aslFolderModel;
    }
}
