package com.dortevik.android.asl.managers.interfaces;

import com.dortevik.android.asl.models.ContactModel;

import java.util.ArrayList;

/**
 * Contacts manager interface. Provide logic with contacts fetching and creation.
 *
 * @see com.dortevik.android.asl.models.ContactModel
 */
public interface IContactsManager {

    /**
     * Name and number given to the placeholder contact used for anonymous callers.
     */
    String ANONYMOUS_NAME = "Anonymous";
    String RESTRICTED_NUMBER = "Restricted";
    String ANONYMOUS_NUMBER = "0000000000";

    ContactModel createAnonymousContactModel();

    /**
     * shouldFormat controls whether the number is formatted before matching; the result may be
     * null or empty when nothing matches.
     */
    ArrayList<ContactModel> getContactsByNumber(String phoneNumber, boolean shouldFormat);

    void getContactsByNumberAsync(String phoneNumber, boolean shouldFormat);

    ArrayList<ContactModel> getContacts(String noticeText, boolean showProgress, boolean isForce);

    void getContactsAsync(String noticeText, boolean showProgress, boolean isForce);

    ArrayList<ContactModel> getContacts();

    void getContactsAsync();

    ArrayList<ContactModel> getFavoritesList();

    void getFavoritesListAsync();

    boolean addContactToFavorites(ContactModel contact);

    void addContactToFavoritesAsync(ContactModel contact);

    boolean deleteContactFromFavorites(ContactModel contact);

    void deleteContactFromFavoritesAsync(ContactModel contact);

    /**
     * Decides the "favorite" tag sent with uploaded contacts.
     */
    boolean isFavorite(ContactModel contactModel);

    ContactModel getContact(long contactId, String contactLookUpKey);

    void getContactAsync(String requestTag, long contactId, String contactLookUpKey);

    /**
     * Decides whether a caller is shown with the anonymous placeholder contact instead of its own
     * data.
     */
    boolean isAnonymousNumber(String number);

    void uploadContactsAsync(ArrayList<ContactModel> contacts);

}
