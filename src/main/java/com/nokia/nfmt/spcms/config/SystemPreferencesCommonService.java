package com.nokia.nfmt.spcms.config;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * The <code>SystemPreferencesCommonService</code> interface provides access to
 * system and user preferences.
 * 
 **/
public interface SystemPreferencesCommonService {

	/**
	 * Query system preferences key/value info from in memory map for provided key.
	 * 
	 * @param key preference key
	 * @return preference value for key
	 * @throws Exception
	 */
	public String getPropertyValue(String key) throws Exception;

	/**
	 * Query system preferences key/value info from in memory map for provided key.
	 * 
	 * @param key          preference key
	 * @param defaultValue default value
	 * @return preference value for key or default value
	 * @throws Exception
	 */
	public String getPropertyValue(String key, String defaultValue) throws Exception;

	/**
	 * Query system preferences key/value info from in memory map for provided key.
	 * 
	 * @param key preference key
	 * @return preference value for key as boolean
	 * @throws Exception
	 */
	public Boolean getPropertyValueAsBoolean(String key) throws Exception;

	/**
	 * Query system preferences key/value info from in memory map for provided key.
	 * 
	 * @param key        preference key
	 * @param defaultVal default value
	 * @return preference value for key as boolean
	 * @throws Exception
	 */
	public Boolean getPropertyValueAsBoolean(final String key, final boolean defaultVal) throws Exception;

	/**
	 * Query system preferences key/value info from in memory map for provided key.
	 * 
	 * @param key preference key
	 * @return preference value for key as Date
	 * @throws Exception
	 */
	public Date getPropertyValueAsDate(String key) throws Exception;

	/**
	 * Query system preferences key/value info from in memory map for provided key.
	 * 
	 * @param key preference key
	 * @return preference value for key as Long
	 * @throws Exception
	 */
	public Long getPropertyValueAsLong(String key) throws Exception;

	/**
	 * Get all the system preferences configured from the system
	 * 
	 * @return Map<String, String>
	 * @throws Exception
	 */
	public Map<String, String> getAllProperties() throws Exception;

	/**
	 * Get all the user preferences configured
	 * 
	 * @return Map<String, Object>
	 * @throws Exception
	 */
	public Map<String, Object> getAllUserProperties(String userId) throws Exception;

	/**
	 * Load preference identified with given prefix. Override any existing data in
	 * map for wildcard value i.e. 'prefix.*'
	 * 
	 * @param prefix preference prefix
	 * @throws Exception
	 */
	@Deprecated(since = "R25.06.0")
	public void loadAllProperties(String prefix) throws Exception;

	  /**
     *  Loads {@link SystemPreferencesCommonService} properties.
     * @param isOCP
     * @throws Exception
     */
    public void loadAllProperties(final boolean isOCP) throws Exception;
	
	/**
	 * Query system preferences key/value info from in memory map for provided key.
	 * 
	 * @param key preference key
	 * @return preference value for key as Integer
	 * @throws Exception
	 */
	public Integer getPropertyValueAsInteger(String key) throws Exception;

	/**
	 * Query system preferences key/value info from in memory map for provided key.
	 * 
	 * @param key preference key
	 * @return preference value for key as Integer
	 * @throws Exception
	 */
	public Integer getPropertyValueAsInteger(String key, int defultValue) throws Exception;

	/**
	 * Query system preferences key/value info from in memory map for provided key.
	 * 
	 * @param key preference key
	 * @return preference value for key as Long
	 * @throws Exception
	 */
	public Long getPropertyValueAsLong(String key, long defaultValue) throws Exception;

	/**
	 * Delete all user preferences for a userId
	 * 
	 * @throws Exception
	 */
	public void deleteUserPreferences(String userId) throws Exception;

	/**
	 * To add watcher for a preference-key
	 * 
	 * @param <T>              Type of property on which watch is registering
	 * 
	 * @param key              Preference key
	 * @param targetClass      target class
	 * @param valueWatcher     watcher interface for the key
	 * @param executorService  executor
	 * 
	 * @return true if already watching. Otherwise, false
	 */
	public <T> boolean watchPreferenceProperty(final String key, final Class<T> targetClass, final BiConsumer<String, T> valueWatcher,
			final Executor executorService);

	/**
	 * To remove watcher for a preference-key
	 * 
	 * @param <T>              Type of property on which watcher has been registered
	 * @param key              Preference key
	 * @param targetClass      target class
	 * @param valueWatcher     watcher function for the key
	 * 
	 * @return returns true if watch exists. Otherwise, false
	 */
	public <T> boolean unwatchPreferenceProperty(final String key, final Class<T> targetClass,
			final BiConsumer<String, T> valueWatcher);
	
	/**
	 * to add watcher object for given key
	 *
	 * @param key
	 * @param valueWatcher
	 */
	@Deprecated(since = "R22.12.0")
	public void addWatcher(String key, Function valueWatcher);
	
	/**
	 * @param key : on which watcher need to remove 
	 */
	public void removeWatcher(String key);

}
