package com.dortevik.android.asl.managers.interfaces;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Database manager interface. Describe all base function with database items operations.
 */
public interface IModelStorageInterface {

    /**
     * Rows are stored as strings per table; the boolean reports success.
     */
    boolean insertData(String data, String tableName);

    boolean insertData(ArrayList<String> dataList, String tableName);

    /**
     * Replaces the string stored under id in the named table.
     */
    boolean updateData(Integer id, String data, String tableName);

    /**
     * Writes the whole list into the table in place of its current content.
     */
    boolean updateAllData(ArrayList<String> dataList, String tableName);

    boolean deleteData(Integer id, String tableName);

    boolean deleteAllData(String tableName);

    boolean deleteData(ArrayList<Integer> idList, String tableName);

    /**
     * Keys are row ids, values are the stored strings.
     */
    HashMap<Integer, String> getAllData(String tableName);

    String getData(int id, String tableName);

    /**
     * Filters the table's rows by key and value pairs of the stored data.
     */
    Map<Integer, String> getAllDataFiltered(String tableName, Map<String, String> conditions);

}
