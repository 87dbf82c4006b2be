/*
 * Plain holder for a mock contact's id, lookup key, name, organization, sort key and list of
 * Number entries; only the name and organization can be read back.
 */
package com.dortevik.mobile.models;

import java.util.ArrayList;

/**
 * Test contact built by MockUtils: id, lookup key, name, organization, sort key and its numbers.
 */
public class Contact {

    private int mId;
    private String mLookUpKey;
    private String mName;
    private String mOrganization;
    private String mSortKey;
    /**
     * The setter stores the caller's list itself, so later changes to that list show here.
     */
    private ArrayList<Number> mNumbers;

    public void setId(int id) {
        mId = id;
    }

    public void setLookUpKey(String lookUpKey) {
        mLookUpKey = lookUpKey;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getOrganization() {
        return mOrganization;
    }

    public void setOrganization(String organization) {
        mOrganization = organization;
    }

    public void setNumbers(ArrayList<Number> numbers) {
        mNumbers = numbers;
    }

    public void setSortKey(String sortKey) {
        mSortKey = sortKey;
    }
}
