/*
 * The contract for storable models: each names its storage backend and a namespace string for its
 * data.
 */
package com.dortevik.android.asl.models;

public interface ModelInterface {
    public String toString();

    public ModelStorageType getStorageType();

    public String getNamespace();
}
