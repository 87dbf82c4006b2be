/*
 * Turns a local contact into the web upload model: display name, given and family names, phone
 * numbers, e-mails and tags. Each entry in the contact's number list is routed by its type into
 * either the phone list or the e-mail list. The favorite tag is found by asking the contacts
 * manager, fetched through ServiceManager, so that manager must be registered under "contacts"
 * before conversion.
 */
package com.dortevik.android.asl.managers.converters;

import android.telephony.PhoneNumberUtils;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.IContactsManager;
import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.android.asl.models.NumberModel;
import com.dortevik.android.asl.models.webapi.HomeUploadContactModel;

import java.util.ArrayList;
import java.util.List;

public class HomeUploadContactConverter {

    /**
     * Builds a fresh model on every call. The emails, phone numbers and tags lists are always set,
     * though they may be empty.
     */
    public static HomeUploadContactModel convertToUploadModel(ContactModel contact) {
        HomeUploadContactModel result = new HomeUploadContactModel();
        HomeUploadContactModel.HomeContactToUploadModel contactToUploadModel = new HomeUploadContactModel.HomeContactToUploadModel();

        contactToUploadModel.setDisplayName(contact.getName());

        ArrayList<HomeUploadContactModel.HomeContactEmailModel> uploadEmails = new ArrayList<HomeUploadContactModel.HomeContactEmailModel>();
        ArrayList<HomeUploadContactModel.HomeContactNumberModel> uploadNumbers = new ArrayList<HomeUploadContactModel.HomeContactNumberModel>();
        ArrayList<NumberModel> numbers = contact.getNumbers();
        // One NumberModel list holds both phones and e-mails. Entries whose type is neither 0 nor
        // 1 match no case and are left out of the upload.
        for (int i = 0, numbersSize = numbers.size(); i < numbersSize; i++) {
            NumberModel number = numbers.get(i);
            switch (number.getType()) {
                // phone number
                case 0: {
                    HomeUploadContactModel.HomeContactNumberModel uploadNumber = new HomeUploadContactModel.HomeContactNumberModel();
                    // Labels are lowercased, so a label "Mobile" is sent as "mobile".
                    uploadNumber.setType(number.getLabel().toLowerCase());
                    // stripSeparators drops formatting characters, so "(555) 123-4567" is sent as
                    // "5551234567". E-mail values below are passed through unchanged.
                    uploadNumber.setValue(PhoneNumberUtils.stripSeparators(number.getNumber()));
                    uploadNumbers.add(uploadNumber);
                }
                break;
                // e-mail
                case 1: {
                    HomeUploadContactModel.HomeContactEmailModel email = new HomeUploadContactModel.HomeContactEmailModel();
                    email.setType(number.getLabel().toLowerCase());
                    email.setValue(number.getNumber());
                    uploadEmails.add(email);
                }
                break;
            }
        }
        contactToUploadModel.setEmails(uploadEmails);
        contactToUploadModel.setPhoneNumbers(uploadNumbers);

        HomeUploadContactModel.HomeContactNameModel name = new HomeUploadContactModel.HomeContactNameModel();
        name.setFamilyName(contact.getFamilyName());
        name.setGivenName(contact.getGivenName());
        contactToUploadModel.setName(name);

        IContactsManager contactsManager = (IContactsManager) ServiceManager.getInstance().getManager("contacts");
        List<Object> tags = new ArrayList<Object>();
        // The tag list holds only "favorite", and only for favorites; any other contact gets an
        // empty list, not null.
        if (contactsManager.isFavorite(contact)) {
            tags.add("favorite");
        }
        contactToUploadModel.setTags(tags);

        result.setContact(contactToUploadModel);
        return result;
    }
}
