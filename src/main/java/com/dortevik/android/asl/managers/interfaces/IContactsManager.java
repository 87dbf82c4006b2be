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
     * exact keeps only contacts whose number equals a formatted form of phoneNumber; the result may
     * be null or empty when nothing matches.
     */
    ArrayList<ContactModel> getContactsByNumber(String phoneNumber, boolean exact);

    void getContactsByNumberAsync(String phoneNumber, boolean exact);

    ArrayList<ContactModel> getContacts(String filter, boolean withDuplicates, boolean withEmails);

    void getContactsAsync(String filter, boolean withDuplicates, boolean withEmails);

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
