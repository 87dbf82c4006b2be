package com.dortevik.android.asl.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.IAccountManager;
import com.dortevik.android.asl.models.AccountModel;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class ContactUtils {

    public static final int COUNTRY_NUMBER_LENGTH = 11;
    public static final int AREA_NUMBER_LENGTH = 10;
    public static final int LOCAL_NUMBER_LENGTH = 7;
    public static final String REGEX_FOR_ONLY_NUMBERS = "^[0-9]+$";
    public static final String REGEX_FOR_FORMAT_NUMBER_WITHOUT_PLUS = "[^#*0-9]";
    public static final String REGEX_FOR_FORMAT_NUMBER = "[^+#*0-9]";

    private static final String USA_COUNTRY_CODE = "US";
    private static final String CANADA_COUNTRY_CODE = "CA";

    /**
     * This api will determine if contact information is available.
     * @param lookUpKey
     * @return true if the contact info is specified, else false
     */
    public static boolean isValidLookUpKey(final String lookUpKey) {
        // A value made only of digits is treated as a phone number, not a contact lookup key.
        return lookUpKey != null && !lookUpKey.matches(REGEX_FOR_ONLY_NUMBERS);
    }


    /**
     * Formats the number per the following rules:
     * If the number is in country format, replace with +1 (NNN) NNN-NNNN
     * If the number is in area format, replace with (NNN) NNN-NNNN
     * If the number is in local format, replace with NNN-NNNN.
     * @param number
     * @return returns a formated string
     */
    public static String formatNumber(String number) {

        String returnValue = number;
        // A leading plus is dropped so that "+14155551234" is counted as 11 digits.
        number = number.startsWith("+") ? number.substring(1) : number;
        // Keeps digits, '#', '*' and any inner '+'. That is why the 11-digit branch also checks
        // that only digits remain.
        number = number.replaceAll(REGEX_FOR_FORMAT_NUMBER, "");

        int lenNumber = number.length();

        if (lenNumber == LOCAL_NUMBER_LENGTH) {
            returnValue = number.substring(0, 3) + "-" + number.substring(3, 7);
        } else if (lenNumber == AREA_NUMBER_LENGTH) {
            returnValue = "(" + number.substring(0, 3) + ") " + number.substring(3, 6) + "-" + number.substring(6, 10);
        } else if (lenNumber == COUNTRY_NUMBER_LENGTH && number.matches(REGEX_FOR_ONLY_NUMBERS)) {
            returnValue = "+" + number.substring(0, 1) + " (" + number.substring(1, 4) + ") " + number.substring(4, 7) + "-" + number.substring(7, 11);
        }

        return returnValue;
    }

    /**
     * This is a helper API for starting edit contact activity.
     * @param context.
     * @return true for a successful result
     */

    public static boolean editContact(Context context,long id,final String LookUpKey){
        boolean result = false;

        Intent countactIntent = new Intent(android.content.Intent.ACTION_EDIT);
        Uri contactUri = ContactsContract.Contacts.getLookupUri(id, LookUpKey);
        countactIntent.setData(contactUri);
        countactIntent.putExtra("finishActivityOnSaveCompleted", true);
        result = SystemUtils.startExternalActivity(context, countactIntent);
        return result;
    }

    /**
     * Helper API to add a contact to the contact list.
     * @param context
     * @return true for a successful result
     */

    public static boolean addToContacts(Context context,String number){
        boolean result = false;

        Intent countactIntent = new Intent(android.content.Intent.ACTION_INSERT);
        countactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        countactIntent.putExtra("phone", number);
        countactIntent.putExtra("finishActivityOnSaveCompleted", true);
        result = SystemUtils.startExternalActivity(context, countactIntent);
        return result;
    }

    /**
     * Formats both phone numbers and looks for partial matching.
     * @param scannerNumber
     * @param candidateNumber
     * @return true for a match
     */
    public static boolean compareNumbers(String scannerNumber, String candidateNumber) {
        boolean result = false;
        scannerNumber = scannerNumber.replaceAll(REGEX_FOR_FORMAT_NUMBER, "");
        candidateNumber = candidateNumber.replaceAll(REGEX_FOR_FORMAT_NUMBER, "");

        String[] formatedScannerNumbers = getFormatedNumbers(scannerNumber);
        String[] formatedCandidateNumbers = getFormatedNumbers(candidateNumber);

        for (String numberVerMainNumber : formatedScannerNumbers) {
            if (!TextUtils.isEmpty(numberVerMainNumber)) {
                for (String numberVerCandidatePhone : formatedCandidateNumbers) {
                    if (numberVerMainNumber.equals(numberVerCandidatePhone)) {
                        result = true;
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns a string array which contains formated numbers.
     * @param number
     * @return A string array of specified string.
     */
    public static String[] getFormatedNumbers(String number) {
        String[] formatedPhones = new String[3];
        String oneNumberVerEleven = "";
        String oneNumberVerTen = "";
        // Only strips a plus from inputs longer than 11 characters, so "+1415..." qualifies.
        if (isCountryNumberWithPlus(number)) {
            number = number.substring(1);
        }
        // Numbers containing '#', '*' or '+' skip expansion and come back unchanged in slot 0.
        if (number.matches(REGEX_FOR_ONLY_NUMBERS)) {
            number = number.replaceAll(REGEX_FOR_FORMAT_NUMBER_WITHOUT_PLUS, "");
            int lenNumber = number.length();
            String accountAreaCode = getAreaCode();

            if (lenNumber == LOCAL_NUMBER_LENGTH) {
                // Local numbers can only be widened when an area code is known.
                if (!TextUtils.isEmpty(accountAreaCode)) {
                    oneNumberVerTen = accountAreaCode + number;
                    oneNumberVerEleven = "1" + oneNumberVerTen;
                }
            } else if (lenNumber == AREA_NUMBER_LENGTH) {
                oneNumberVerTen = number;
                oneNumberVerEleven = "1" + number;
                if (!TextUtils.isEmpty(accountAreaCode)) {
                    if (number.startsWith(accountAreaCode)) {
                        number = number.replaceFirst(accountAreaCode, "");
                    }
                }
            } else if (lenNumber == COUNTRY_NUMBER_LENGTH) {
                oneNumberVerEleven = number;
                oneNumberVerTen = number.substring(1);
                if (!TextUtils.isEmpty(accountAreaCode)) {
                    if (oneNumberVerTen.startsWith(accountAreaCode)) {
                        number = oneNumberVerTen.replaceFirst(accountAreaCode, "");
                    }
                }
            }
            formatedPhones[0] = number;
            formatedPhones[1] = oneNumberVerTen;
            formatedPhones[2] = oneNumberVerEleven;
        } else {
            formatedPhones[0] = number;
            formatedPhones[1] = oneNumberVerTen;
            formatedPhones[2] = oneNumberVerEleven;
        }
        return formatedPhones;
    }

    /**
     * This API verifies if the number starts with a + sign and is longer than 11 characters.
     */
    private static boolean isCountryNumberWithPlus(String number) {
        boolean result = false;
        if (number.length() > COUNTRY_NUMBER_LENGTH && number.startsWith("+")) {
            result = true;
        }
        return result;
    }

    /**
     * Returns a 3 character area code taken from the account name.
     * @return Returns the 3 character area code.
     */
    public static String getAreaCode() {
        AccountModel account = ((IAccountManager) ServiceManager.getInstance().getManager("account")).getCurrentAccount();
        String accountName = account != null ? account.getLogin() : null;
        String areaCode = "";
        if (!TextUtils.isEmpty(accountName)) {
            if (accountName.length() > AREA_NUMBER_LENGTH) {
                areaCode = accountName.substring(1, 4);
            } else {
                // A name shorter than 3 characters would throw here.
                areaCode = accountName.substring(0, 3);

            }
        }
        return areaCode;
    }

    /**
     * Parses a phone number and validates using US and CA country codes.
     * @param number
     * @return <true> if the number is valid for US or CA
     */
    public static boolean isValidNumber(String number) {
        boolean isValidNumber = false;
        if (!TextUtils.isEmpty(number)) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                Phonenumber.PhoneNumber usNumber = phoneUtil.parse(number, USA_COUNTRY_CODE);
                Phonenumber.PhoneNumber caNumber = phoneUtil.parse(number, CANADA_COUNTRY_CODE);
                isValidNumber = phoneUtil.isValidNumberForRegion(usNumber, USA_COUNTRY_CODE) || phoneUtil.isValidNumberForRegion(caNumber, CANADA_COUNTRY_CODE);
            } catch (NumberParseException e) {
                ASLog.e("NumberParseException was thrown: " + e);
            }
        }
        return isValidNumber;
    }
}
