/*
 * Declares reading, updating and resetting the application configuration model; resetting hands
 * back a model.
 */
package com.dortevik.android.asl.managers.interfaces;

import com.dortevik.android.asl.models.ConfigurationModel;

/**
 * Manages application configuration
 *
 * @see ConfigurationModel
 */
public interface IConfigurationManager {

    ConfigurationModel getConfiguration();

    boolean updateConfiguration(ConfigurationModel configuration);

    ConfigurationModel resetConfiguration();
}
