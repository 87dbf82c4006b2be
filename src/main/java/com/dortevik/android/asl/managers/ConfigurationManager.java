/*
 * Keeps a single stored ConfigurationModel. Reads go through the model storage manager captured at
 * construction, and when no stored model exists, a new default one is stored and returned.
 */
package com.dortevik.android.asl.managers;

import android.content.Context;

import com.dortevik.android.asl.managers.interfaces.IConfigurationManager;
import com.dortevik.android.asl.models.ConfigurationModel;
import com.dortevik.android.asl.models.ModelInterface;

import java.util.ArrayList;

class ConfigurationManager extends AbsManager implements IConfigurationManager {
    private ModelStorageManager mStorageManager;

    // ------------------------------------------------------------------------
    // ConfigurationManager 'structors.
    // ------------------------------------------------------------------------

    ConfigurationManager(Context context) {
        super(context);
        // Fetched once here, so ServiceManager must already provide model_storage when this
        // manager is built.
        mStorageManager =
                (ModelStorageManager) ServiceManager.getInstance().getManager("model_storage");
    }

    // ------------------------------------------------------------------------
    // ConfigurationManager public methods.
    // ------------------------------------------------------------------------

    @Override
    public ConfigurationModel getConfiguration() {
        // Only the first stored configuration is used. An empty collection or a null first entry
        // both lead to a new default being stored and returned.
        ArrayList<ModelInterface> tmpCollection = mStorageManager.getCollection(new ConfigurationModel());
        ConfigurationModel tmpModel;

        if(tmpCollection.size() == 0) {
            tmpModel = resetConfiguration();
        } else {
            tmpModel = (ConfigurationModel) tmpCollection.get(0);
            if(tmpModel == null) {
                tmpModel = resetConfiguration();
            }
        }

        return tmpModel;
    }

    @Override
    public ConfigurationModel resetConfiguration() {
        ConfigurationModel tmpModel = new ConfigurationModel();
        // The new model is returned even if storing it fails, because the boolean from
        // updateConfiguration is not checked.
        updateConfiguration(tmpModel);

        return tmpModel;
    }

    @Override
    public boolean updateConfiguration(ConfigurationModel confg) {
        return mStorageManager.storeData(confg);
    }
}
