package com.dortevik.mobile.models;

/**
 * One entry of a test contact: a phone number or an e-mail address, told apart by its type
 * (0 = phone, 1 = e-mail), with a label such as "Home".
 */
public class Number {

    private final int mType;
    private String mNumber;
    private String mPhoneType;

    public Number(int type) {
        mType = type;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public void setPhoneType(String phoneType) {
        mPhoneType = phoneType;
    }
}
