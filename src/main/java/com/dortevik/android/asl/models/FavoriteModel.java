package com.dortevik.android.asl.models;

/**
 * A favorite contact of an account, stored in SQLite. The contact is found again in the contacts
 * database by its system id and lookup key.
 */
public class FavoriteModel implements ModelInterface {

	/**
	 * Marks a favorite that has no stored row id yet; new instances start with it.
	 */
	private static final int INVALID_FAVORITE_ID = -1;

	/* Unique row id in local storage. */
	@Mapping(id = true, name = "ID")
	private int id = INVALID_FAVORITE_ID;

	/* Login of the account the favorite belongs to. */
	@Mapping(name = "ACCOUNT_LOGIN")
	private String accountLogin;

	/* Contact id in the contacts database. */
	@Mapping(name = "SYSTEM_ID")
	private long systemId;

	/* Contact lookup key in the contacts database. */
	@Mapping(name = "LOOKUP_KEY")
	private String lookupKey;

	/* Contact display name. */
	@Mapping(name = "NAME")
	private String name;

	public FavoriteModel() {
	}

	public long getSystemId() {
		return systemId;
	}

	public void setSystemId(long systemId) {
		this.systemId = systemId;
	}

	public String getLookupKey() {
		return lookupKey;
	}

	public void setLookupKey(String lookupKey) {
		this.lookupKey = lookupKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAccountLogin(String accountLogin) {
		this.accountLogin = accountLogin;
	}

	@Override
	public ModelStorageType getStorageType() {
		return ModelStorageType.SQLITE_DB;
	}

	@Override
	public String getNamespace() {
		// Storage namespace for favorite rows; renaming it leaves earlier stored rows under the old
		// name.
		return "favorites";
	}
}
