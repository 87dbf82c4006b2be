/*
 * Persists model objects as JSON strings in a storage backend chosen from each model's storage
 * type, either SQLite or shared preferences. Fields carrying the Mapping annotation are written by
 * reflection into a JSON object under the annotation's name. They are read back the same way into
 * a new instance of the reference object's class. The field whose Mapping has id() set supplies
 * the key used to fetch, update and delete entries. Every storage call also passes the model's
 * fully qualified class name. Public methods give false, null or an empty list when no backend
 * matches or serialization fails.
 */
package com.dortevik.android.asl.managers;

import android.content.Context;

import com.dortevik.android.asl.managers.interfaces.IModelStorageInterface;
import com.dortevik.android.asl.managers.storage.ModelStorageSQLite;
import com.dortevik.android.asl.managers.storage.ModelStorageSharedPrefs;
import com.dortevik.android.asl.models.Mapping;
import com.dortevik.android.asl.models.ModelInterface;
import com.dortevik.android.asl.models.ModelStorageType;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ModelStorageManager extends AbsManager {

	/**
	 * Extra JSON key under which toJSON writes the id field's value a second time, besides the
	 * field's own mapped name.
	 */
	private String ID_KEY = "__ID" ;
	/**
	 * Kept so that getModelStorage can obtain the backend instances.
	 */
	private Context mContext;

	public ModelStorageManager(Context context) {
		super(context);
		this.mContext = context;
	}

	/**
	 * save active model. This method will either insert the model if it is not stored yet
	 * or update the stored information if a model with the same id is already stored
	 * @param activeModel
	 *        model to save
	 */
	public boolean storeData(ModelInterface activeModel) {
		boolean result = false;

		if (activeModel != null) {
			String data = toJSON(activeModel);
			if (data != null){
				// Insert or update is decided by this lookup: a null result (no backend, no id
				// value, or nothing stored under that id) leads to insertData, and anything else
				// leads to updateData keyed by the id.
				ModelInterface modelLoadedFromStorage = loadModelFromStorage(activeModel);
				IModelStorageInterface storage = getModelStorage(activeModel);
				if (storage != null){
					if (modelLoadedFromStorage == null){
						result = storage.insertData(data, activeModel.getClass().getName());
					}else{
						Integer id = getIdValue(activeModel);
						result = storage.updateData(id, data, activeModel.getClass().getName());
					}
				}
			}
		}
		return result;
	}

	/**
	 * save active model. Stored entries matching the given conditions are deleted
	 * before the model is inserted
	 * @param activeModel
	 *        model to save
	 * @param mapWhereColumnValue
	 *        conditions selecting the entries to replace
	 */
	public boolean storeData(ModelInterface activeModel, Map<String, String> mapWhereColumnValue) {
		// The list built here is never null, so the branch below always runs and deleteData
		// receives the filtered ids, even an empty list. The filter query therefore runs twice,
		// once here and once in getFilteredIDs.
		ArrayList<ModelInterface> storedModels = getCollectionFiltered(activeModel, mapWhereColumnValue);
		String data = toJSON(activeModel);
		if (data != null){
			IModelStorageInterface storage = getModelStorage(activeModel);
			if (storage != null){
				if (storedModels != null){
					ArrayList<Integer> idList = getFilteredIDs(activeModel, mapWhereColumnValue);
					storage.deleteData(idList, activeModel.getClass().getName());
				}
				return storage.insertData(data, activeModel.getClass().getName());
			}
		}
		return false;
	}

	/**
	 * insert list of models.
	 * @param activeModels
	 *        list of models to save
	 */
	public <T extends ModelInterface> boolean insertData(ArrayList<T> activeModels) {
		boolean result = false;

		// Models whose toJSON returns null are dropped. The rest are inserted in one call.
		if (activeModels != null && !activeModels.isEmpty()) {
			ArrayList<String> dataToJson = new ArrayList<String>();

			final int size = activeModels.size();
			for (int i = 0; i < size; i++){
				String data = toJSON(activeModels.get(i));
				if (data != null){
					dataToJson.add(data);
				}
			}
			if (!dataToJson.isEmpty()){
				// The backend and class name come only from the first element, so every element is
				// stored as that class.
				ModelInterface activeModel = activeModels.get(0);
				IModelStorageInterface storage = getModelStorage(activeModel);
				if (storage != null){
					result = storage.insertData(dataToJson, activeModel.getClass().getName());
				}
			}
		}
		return result;
	}

	/**
	 * update list of models.
	 * @param activeModels
	 *        list of models to save
	 *@param modelType
	 * 		  need this modelType for deleting data from db. Int our system these models have the same type.
	 */
	public <T extends ModelInterface> boolean updateData(ArrayList<T> activeModels, ModelInterface modelType) {
		// The backend and class name come from modelType, not from the list elements. All JSON
		// strings go to updateAllData in one call.
		boolean result = false;

		if (activeModels != null && !activeModels.isEmpty()) {
			ArrayList<String> dataToJson = new ArrayList<String>();

			final int size = activeModels.size();
			for (int i = 0; i < size; i++){
				String data = toJSON(activeModels.get(i));
				if (data != null){
					dataToJson.add(data);
				}
			}
			if (!dataToJson.isEmpty()){
				IModelStorageInterface storage = getModelStorage(modelType);
				if (storage != null){
					result = storage.updateAllData(dataToJson, modelType.getClass().getName());
				}
			}
		}
		return result;
	}

	/**
	 * The SQLite instance is requested per model class name, while the shared-preferences instance
	 * takes only the context. Any other storage type gives null, and every caller treats that as
	 * nothing to do.
	 */
	private IModelStorageInterface getModelStorage(ModelInterface activeModel) {
		if (activeModel.getStorageType() == ModelStorageType.SQLITE_DB){
			return ModelStorageSQLite.getInstance(mContext, activeModel.getClass().getName());
		}else if (activeModel.getStorageType() == ModelStorageType.SHARED_PREFERENCES){
			return ModelStorageSharedPrefs.getInstance(mContext);
		}
		return null;
	}

	/**
	 * Only fields declared on the concrete class are scanned, not inherited ones. The first
	 * Mapping field with id() set is read, and its value is cast to Integer. An int field is boxed
	 * by Field.get, but a field of another type throws ClassCastException. The method returns null
	 * when no such field exists. Accessibility is put back after the read.
	 */
	private Integer getIdValue(ModelInterface activeModel) {
		try {
			final Field[] fields = activeModel.getClass().getDeclaredFields();
			for (Field field : fields) {
				Annotation[] fieldAnnotations = field.getDeclaredAnnotations();
				for (int i = 0; i < fieldAnnotations.length; i++) {
					if (fieldAnnotations[i] instanceof Mapping) {
						Mapping item = (Mapping) fieldAnnotations[i];
						if (item.id()){
							boolean isAccessible = field.isAccessible();

							if (isAccessible == false){
								field.setAccessible(true);
							}
							Integer value = (Integer) field.get(activeModel);
							if (isAccessible == false){
								field.setAccessible(false);
							}
							return value;
						}
					}
				}
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null when there is no backend, the model has no id value, or the backend has no data
	 * for that id.
	 */
	private ModelInterface loadModelFromStorage(ModelInterface activeModel) {
		ModelInterface modelFromStorage = null;

		IModelStorageInterface modelStorage = getModelStorage(activeModel);
		if (modelStorage != null){
			Integer storedModelID = getIdValue(activeModel);
			if (storedModelID != null){
				String data = modelStorage.getData(storedModelID, activeModel.getClass().getName());	
				if (data != null){
					modelFromStorage = restoreModelFromJSON(data, storedModelID, activeModel);
				}
			}
		}
		return modelFromStorage;
	}

	/**
	 * Needs a no-argument constructor that newInstance can call. The id field takes the passed id
	 * rather than the stored JSON value, and only when the JSON has a key for that field's name.
	 * The instance is created before parsing, so a JSONException returns an instance holding only
	 * default values. A failed instantiation returns null.
	 */
	private ModelInterface restoreModelFromJSON(String data, Integer id, ModelInterface reference) {
		ModelInterface modelFromStorage = null;

		try {
			modelFromStorage = reference.getClass().newInstance();
			JSONObject jsonObject = new JSONObject(data);
			final Field[] fields = reference.getClass().getDeclaredFields();
			for (Field field : fields) {
				Annotation[] fieldAnnotations = field.getDeclaredAnnotations();
				for (int i = 0; i < fieldAnnotations.length; i++) {
					if (fieldAnnotations[i] instanceof Mapping) {
						Mapping item = (Mapping) fieldAnnotations[i];
						boolean isAccessible = field.isAccessible();
						if (isAccessible == false){
							field.setAccessible(true);
						}
						if (jsonObject.has(item.name())){
							if (item.id()){
								field.set(modelFromStorage, id);
							}else{
								Object object = jsonObject.get(item.name());
								if (object instanceof JSONArray){
									JSONArray array = (JSONArray)object;
									// A JSON array is rebuilt as an array of the field's component
									// type. For example, [1,2] stored for a long[] field comes
									// back as Integer elements, toFieldNumberType turns each one
									// into a Long, and Array.set unboxes it into the long[]. An
									// int[] field takes the Integers unchanged.
									Object resultArray = Array.newInstance(field.getType().getComponentType(), array.length());
									for (int j = 0; j < array.length(); j++){
										Array.set(resultArray, j, toFieldNumberType(array.get(j), field.getType().getComponentType()));
									}
									field.set(modelFromStorage, resultArray);
								}else{
									// The JSON value is assigned directly, a number first taking
									// the field's own number type.
									field.set(modelFromStorage, toFieldNumberType(jsonObject.get(item.name()), field.getType()));
								}
							}
						}
						if (isAccessible == false){
							field.setAccessible(false);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		return modelFromStorage;
	}

	/**
	 * JSONObject gives a stored number back as Integer, Long or Double whatever the field's type,
	 * e.g. 1.5 as Double for a float field, so it is converted to a long, float or double field's
	 * type. Any other value is returned as it is.
	 */
	private Object toFieldNumberType(Object value, Class<?> type) {
		if (value instanceof Number) {
			Number number = (Number) value;
			if (type == long.class || type == Long.class) {
				return number.longValue();
			} else if (type == float.class || type == Float.class) {
				return number.floatValue();
			} else if (type == double.class || type == Double.class) {
				return number.doubleValue();
			}
		}
		// Non-numbers and numbers for int or other field types pass through unchanged, so an
		// Integer can be set into an int field directly.
		return value;
	}

	/**
	 * Fields whose value is null are left out of the JSON. Array fields become a JSONArray element
	 * by element. Accessibility is switched per field, outside the annotation loop. The method
	 * returns null on failure, and callers read that as nothing to store.
	 */
	private String toJSON(ModelInterface reference) {
		try {
			JSONObject resultObject = new JSONObject();
			final Field[] fields = reference.getClass().getDeclaredFields();
			for (Field field : fields) {
				boolean isAccessible = field.isAccessible();
				if (isAccessible == false){
					field.setAccessible(true);
				}
				Annotation[] fieldAnnotations = field.getDeclaredAnnotations();
				for (int i = 0; i < fieldAnnotations.length; i++) {
					if (fieldAnnotations[i] instanceof Mapping) {
						Mapping item = (Mapping) fieldAnnotations[i];
						if (field.get(reference) != null){
							if (field.get(reference).getClass().isArray()){
								Object array = field.get(reference);
								int length = Array.getLength(array);
								JSONArray jsonArray = new JSONArray();
								for (int j = 0; j < length; j++){
									jsonArray.put(Array.get(array, j));
								}
								resultObject.put(item.name(), jsonArray);
							}else{
								resultObject.put(item.name(), field.get(reference));
							}
							if (item.id()){
								resultObject.put(ID_KEY, field.get(reference));
							}
						}
					}
				}
				if (isAccessible == false){
					field.setAccessible(false);
				}
			}
			return resultObject.toString();
		} catch (IllegalAccessException e) {
			e.printStackTrace();			
		} catch (JSONException e) {
			e.printStackTrace();			
		}
		return null;
	}

	public ArrayList<ModelInterface> getCollection(ModelInterface type) {
		ArrayList<ModelInterface> list = new ArrayList<ModelInterface>();
		IModelStorageInterface storage = getModelStorage(type);
		if (storage != null){
			// One model is restored per stored entry, with the map key used as its id. The list
			// follows HashMap iteration order, which is unspecified. Entries that restore to null
			// are skipped.
			HashMap<Integer,String> modelDatas = storage.getAllData(type.getClass().getName());
			for (Map.Entry<Integer, String> pairs : modelDatas.entrySet()){
				ModelInterface model = restoreModelFromJSON(pairs.getValue(), pairs.getKey(), type);
				if (model != null){
					list.add(model);
				}
			}
		}
		return list;
	}

	public ArrayList<ModelInterface> getCollectionFiltered(ModelInterface type, Map<String, String> mapWhereColumnValue) {
		ArrayList<ModelInterface> list = new ArrayList<ModelInterface>();
		IModelStorageInterface storage = getModelStorage(type);
		if (storage != null){
			// Matches the unfiltered method except that the backend selects the entries from the
			// column/value conditions.
			Map<Integer,String> modelDatas = storage.getAllDataFiltered(type.getClass().getName(), mapWhereColumnValue);
			for (Map.Entry<Integer, String> pairs : modelDatas.entrySet()){
				ModelInterface model = restoreModelFromJSON(pairs.getValue(), pairs.getKey(), type);
				if (model != null){
					list.add(model);
				}
			}
		}
		return list;
	}

	public void clearAll(ModelInterface type) {
		IModelStorageInterface storage = getModelStorage(type);
		if (storage != null){
			storage.deleteAllData(type.getClass().getName());
		}
	}

	public boolean deleteData(ModelInterface activeModel) {
		if (activeModel != null) {
			IModelStorageInterface storage = getModelStorage(activeModel);
			if (storage != null){
				// The id is null when the model has no Mapping id field, and it is passed on to
				// the backend unchanged.
				Integer id = getIdValue(activeModel);
				return storage.deleteData(id, activeModel.getClass().getName());
			}
		}
		return false;
	}

	public void deleteByID(ModelInterface type, int id) {
		IModelStorageInterface storage = getModelStorage(type);
		if (storage != null){
			storage.deleteData(Integer.valueOf(id), type.getClass().getName());
		}
	}

	public ArrayList<Integer> getFilteredIDs(ModelInterface type,Map<String, String> mapWhereColumnValue) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		IModelStorageInterface storage = getModelStorage(type);
		if (storage != null){
			// Only the keys of the filtered entries are kept. The list is empty when no backend
			// matches.
			Map<Integer,String> modelDatas = storage.getAllDataFiltered(type.getClass().getName(), mapWhereColumnValue);
			for (Map.Entry<Integer, String> pairs : modelDatas.entrySet()){
				list.add(pairs.getKey());
			}
		}
		return list;
	}

	public void deleteByIDs(ModelInterface type, ArrayList<Integer> idList) {
		IModelStorageInterface storage = getModelStorage(type);
		if (storage != null){
			storage.deleteData(idList, type.getClass().getName());
		}
	}

	public void resetStorages() {
		ModelStorageSQLite.clearInstance();
		ModelStorageSharedPrefs.clearInstance();
	}
}
