package com.dortevik.android.asl.managers.interfaces;

/**
 * Base marker interface for manager entities in application.
 */
public interface IManager {
}
