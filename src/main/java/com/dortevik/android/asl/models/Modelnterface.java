package com.dortevik.android.asl.models;

public interface Modelnterface {
    public String toString();
    public ModelStorageType getStorageType();
}
