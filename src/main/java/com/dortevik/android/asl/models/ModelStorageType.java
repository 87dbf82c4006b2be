/*
 * The two storage backends a model can return from getStorageType.
 */
package com.dortevik.android.asl.models;

public enum ModelStorageType {
    SHARED_PREFERENCES,
    SQLITE_DB
}
