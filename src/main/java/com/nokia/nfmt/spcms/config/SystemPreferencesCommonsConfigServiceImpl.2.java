package com.nokia.nfmt.spcms.config;

import com.nokia.nfmt.spcms.exception.DataConversionException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.sql.DataSource;

import org.apache.commons.configuration2.CombinedConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.DatabaseConfiguration;
import org.apache.commons.configuration2.builder.BasicConfigurationBuilder;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SystemPreferencesCommonsConfigServiceImpl implements SystemPreferencesCommonService, SystemPreferencesCommonsConfigService {

  private static final Logger logger = LoggerFactory.getLogger(SystemPreferencesCommonsConfigServiceImpl.class);

  /**
   * Static, so every instance shares one cache. It is also the source of getAllProperties whenever
   * it holds at least one entry.
   */
  private static Map<String, String> filteredMap = new HashMap<>();

  private boolean fullCacheEnabled = false;

  @Autowired
  private BasicConfigurationBuilder<DatabaseConfiguration> dbConfigBuilder;

  @Autowired
  private CombinedConfiguration combinedConfiguration;

  @Autowired
  @Qualifier("sysPrefDatasource")
  private DataSource dataSource;

  private final Map<String, Set<PreferencesWatcher<?>>> preferencesWatchers = new HashMap<>();

  public Map<String, Set<PreferencesWatcher<?>>> getPreferencesWatchers() {
    return preferencesWatchers;
  }

  private Map<String, Function<Map<String, String>, Object>> mapOfWatchers = new HashMap<>();
  private ExecutorService executorService;

  public SystemPreferencesCommonsConfigServiceImpl() {
    executorService = Executors.newFixedThreadPool(5);
  }

  /**
   * Method to fetch all the properties and to return
   * 
   * @return Map
   */
  @Override
  public Map<String, String> getAllProperties() throws Exception {
    Map<String, String> propertyMap = null;
    // A non-empty cache is returned as the live map itself; if it was filled only by single-key
    // reads it holds just those keys.
    if (filteredMap.size() == 0) {
      try {
        Iterator<String> strIterator = combinedConfiguration.getKeys();
        // If the configuration yields no key iterator, the result is null rather than an empty
        // map.
        if (strIterator != null) {
          propertyMap = new HashMap<>();
          while (strIterator.hasNext()) {
            String key = strIterator.next();
            propertyMap.put(key, combinedConfiguration.getString(key));
          }
        }
      }
      catch (Exception e) {
        logger.error("Exception while getting all the properties ");
        throw e;
      }
    } else {
      propertyMap = filteredMap;
    }
    return propertyMap;
  }

  /**
   * It get the value of the property based on the key passed
   * 
   * @param String
   * @return String
   */
  @Override
  public String getPropertyValue(String key) throws Exception {
    org.apache.commons.configuration2.Configuration config = null;
    String value = null;
    String cachedValue = checkIfValueIsAvailableInCache(key);
    if (cachedValue == null) {
      try {
        config = dbConfigBuilder.getConfiguration();
        value = config.getString(key);
        // The value is cached even when null; a cached null reads as a miss, so the next call
        // queries again.
        updateCacheFromDb(key, value);
      }
      catch (ConfigurationException e) {
        logger.error("Exception while getting the property value for a specific key :");
        throw e;
      }
    } else {
      value = cachedValue;
    }
    return value;
  }

  private void updateCacheFromDb(String key, String value) {
    filteredMap.put(key, value);
  }

  /**
   * It get the value of the property based on the key passed as Boolean.
   *
   * @param String
   * @return Boolean
   */
  @Override
  public Boolean getPropertyValueAsBoolean(String key) throws Exception {
    org.apache.commons.configuration2.Configuration config = null;
    String value = null;
    String cachedValue = checkIfValueIsAvailableInCache(key);
    if (cachedValue == null) {
      try {
        config = dbConfigBuilder.getConfiguration();
        value = config.getString(key);
        updateCacheFromDb(key, value);
        // Anything but "true" or "false" gives null, so the default overload falls back to its
        // default, e.g. "yes" returns the default.
        return parseValueToBoolean(value);
      }
      catch (ConfigurationException e) {
        logger.error("Exception while getting the property value for a specific key as boolean :");
        throw e;

      }
    } else {
      value = cachedValue;
      return parseValueToBoolean(value);
    }
  }

  /**
   * It get the value of the property based on the key passed as Date.
   *
   * @param String
   * @return Date
   */
  @Override
  public Date getPropertyValueAsDate(String key) throws Exception {
    org.apache.commons.configuration2.Configuration config = null;
    String value = null;
    String cachedValue = checkIfValueIsAvailableInCache(key);
    if (cachedValue == null) {
      try {
        config = dbConfigBuilder.getConfiguration();
        value = config.getString(key);
        // Missing keys are not cached here. The trimmed value is cached before parsing, so a value
        // that does not parse stays cached and keeps returning null.
        if (value == null) {
          return null;
        }
        value = value.trim();
        updateCacheFromDb(key, value);
        try {
          // Expects ISO-8601 instant text; anything else is logged and returns null instead of
          // throwing.
          Instant instant = Instant.parse(value);
          Date date = Date.from(instant);
          return date;
        }
        catch (Exception e) {
          logger.error("Exception while parsing the data");
          return null;
        }
      }
      catch (ConfigurationException e) {
        logger.error("Exception while getting the property value for a specific key as Date :");
        throw e;
      }
    } else {
      value = cachedValue;
      if (value != null) {
        value = value.trim();
        try {
          Instant instant = Instant.parse(value);
          Date date = Date.from(instant);
          return date;
        }
        catch (Exception e) {
          logger.error("Exception while parsing the data");
          return null;
        }
      } else {
        return null;
      }
    }
  }

  /**
   * It get the value of the property based on the key passed as Long.
   *
   * @param String
   * @return Long
   */
  @Override
  public Long getPropertyValueAsLong(String key) throws Exception {
    org.apache.commons.configuration2.Configuration config = null;
    String value = null;
    String cachedValue = checkIfValueIsAvailableInCache(key);
    if (cachedValue == null) {
      try {
        config = dbConfigBuilder.getConfiguration();
        value = config.getString(key);
        if (value == null) {
          return null;
        }
        value = value.trim();
        updateCacheFromDb(key, value);
        try {
          // A parse failure, including overflow past Long.MAX_VALUE, returns null, so the default
          // overload returns its default.
          Long longValue = Long.parseLong(value);
          return longValue;
        }
        catch (Exception e) {
          logger.error("Exception while parsing the data");
          return null;
        }
      }
      catch (ConfigurationException e) {
        logger.error("Exception while getting the property value for a specific key as long :");
        throw e;
      }
    } else {
      value = cachedValue;
      if (value != null) {
        value = value.trim();
        try {
          Long longValue = Long.parseLong(value);
          return longValue;
        }
        catch (Exception e) {
          logger.error("Exception while parsing the data");
          return null;
        }
      } else {
        return null;
      }
    }
  }

  public Float getPropertyValueAsFloat(String key) throws ConfigurationException {

    org.apache.commons.configuration2.Configuration config = null;

    String value = null;
    String cachedValue = checkIfValueIsAvailableInCache(key);
    if (cachedValue == null) {
      try {
        config = dbConfigBuilder.getConfiguration();
        value = config.getString(key);
        if (value == null) {
          return null;
        }
        value = value.trim();
        updateCacheFromDb(key, value);
        try {
          return Float.parseFloat(value);
        }
        catch (Exception e) {
          logger.error("Exception while parsing the data");
          return null;
        }
      }
      catch (ConfigurationException e) {
        logger.error("Exception while getting the property value for a specific key as long :");
        throw e;
      }
    } else {
      // A non-null cached value is trimmed again here before parsing.
      value = cachedValue.trim();
      try {
        return Float.parseFloat(value);
      }
      catch (Exception e) {
        logger.error("Exception while parsing the data");
        return null;
      }
    }
  }

  /**
   * Returns defaultValue when the key is missing or the value does not parse as a float.
   */
  public Float getPropertyValueAsFloat(String key, float defaultValue) throws Exception {
    Float value = null;
    try {
      value = getPropertyValueAsFloat(key);

      if (value != null) {
        return value;
      }
      return defaultValue;
    }
    catch (Exception e) {
      logger.error("Exception while getting the property value for a specific key");
      throw e;
    }
  }

  /**
   * It calls the getPropertyValueAsBoolean Method.If the function returns null it returns the defaultValue.
   *
   * @param String
   * @param boolean
   * @return Boolean
   */
  @Override
  public Boolean getPropertyValueAsBoolean(String key, boolean defaultValue) throws Exception {
    Boolean value = null;
    try {
      value = getPropertyValueAsBoolean(key);
      if (value != null) {
        return value;
      }
      return defaultValue;
    }
    catch (Exception e) {
      logger.error("Exception while getting the property value for a specific key");
      throw e;
    }
  }

  /**
   * It calls the getAllProperties method to fetch all the properties
   *
   * @param String
   */
  @Override
  @Deprecated
  public void loadAllProperties(String compName) throws Exception {
    Map<String, String> propMap = getAllProperties();
    // Swaps the shared cache for the loaded map and marks it full, so later updates cache every
    // key.
    filteredMap = propMap;
    fullCacheEnabled = true;
  }

  /*
   * Get the property value as Integer
   */
  @Override
  public Integer getPropertyValueAsInteger(String key) throws Exception {
    org.apache.commons.configuration2.Configuration config = null;
    String value = null;
    String cachedValue = checkIfValueIsAvailableInCache(key);
    if (cachedValue == null) {
      try {
        config = dbConfigBuilder.getConfiguration();
        value = config.getString(key);
        if (value == null) {
          return null;
        }
        value = value.trim();
        updateCacheFromDb(key, value);
        // Unlike the Long and Float getters, NumberFormatException is not caught here; it leaves
        // this method and the default overload rethrows it.
        return Integer.parseInt(value);
      }
      catch (ConfigurationException e) {
        logger.error("Exception while getting the property value for a specific key :");
        throw e;
      }
    } else {
      value = cachedValue;
      if (value != null) {
        value = value.trim();
        return Integer.parseInt(value);
      } else {
        return null;
      }
    }
  }

  /**
   * This method is to update the changes from kafka.
   *
   */
  @Override
  public void updateLatestValuesFromKafka(Map<String, String> map) throws Exception {
    logger.info("SystemPreferencesCommonsConfigServiceImplWatcher update latest Values from Kafka");
    // Both kinds of watcher are dispatched before the cache below is updated, so a callback that
    // reads back through this service can still see the previous value.
    notifyWatchers(map);
    notifyPreferenceWatchers(map);

    if (filteredMap == null) {
      filteredMap = new HashMap<>();
    }

    // With the full cache on, every incoming key is stored; otherwise only keys already cached or
    // watched through watchPreferenceProperty are, and keys watched only through addWatcher are
    // not.
    if (fullCacheEnabled) {
      filteredMap.putAll(map);
    } else {
      for (Map.Entry<String, String> entrySet : map.entrySet()) {
        if (filteredMap.containsKey(entrySet.getKey()) || preferencesWatchers.containsKey(entrySet.getKey())) {
          filteredMap.put(entrySet.getKey(), entrySet.getValue());
        }
      }
    }

  }

    private void notifyWatchers(Map<String, String> diff) {
		if(diff != null) {
			logger.info("SystemPreferencesCommonsConfigServiceImplWatcher:notifyWatchers {}",diff.keySet());
		}
		Set<String> setOfWatchers = mapOfWatchers.keySet();
		// Each registered function gets the whole diff and runs on the five-thread pool, so the
		// caller never waits and at most five run at once.
		for (String watcherID : setOfWatchers) {
			Thread th = new Thread(() -> {
				mapOfWatchers.get(watcherID).apply(diff);
			});
			th.setName(watcherID);
			th.setDaemon(true);
			executorService.execute(th);
		}
	}  

	/**
	 * This method is to add the watchers. This means that all the watchers added using this
	 * method will be called whenever there is a change in preference table for the property configuration file.
	 * 
	 * @param function
	 */
	@Deprecated(since="R22.12.0", forRemoval=false)
	@Override
	public void addWatcher(String watcherID, Function function) {
		mapOfWatchers.put(watcherID, function);
	}


	/**
	 * This method is to remove the watchers
	 * 
	 * @param watcherID
	 */
	@Override
	public void removeWatcher(String watcherID){
		mapOfWatchers.remove(watcherID);
	}
  
  private String checkIfValueIsAvailableInCache(String key) {
    String value = null;
    // A null key always reads as a miss.
    if ((key != null) && (filteredMap != null)) {
      value = filteredMap.get(key);
    }
    return value;
  }

  /**
   * Parses the value as Boolean when it is "true" or "false" (case-insensitive), otherwise returns null.
   *
   * @param String
   * @return Boolean
   */
  private static Boolean parseValueToBoolean(String value) {
    if (value != null) {
      value = value.trim();
      // Matching is on the trimmed text and ignores case, so " TRUE " gives Boolean.TRUE.
      if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
        return Boolean.parseBoolean(value);
      }
    }
    return null;
  }
  
  /**
   * It calls the getPropertyValue Method.If the function returns null it returns the defaultValue.
   *
   * @param String
   * @return String
   */
  @Override
  public String getPropertyValue(String key, String defaultValue) throws Exception {
    String value = null;
    try {
      value = getPropertyValue(key);
      if (value == null) {
        return defaultValue;
      }
      return value;
    }
    catch (Exception e) {
      logger.error("Exception while getting the property value for a specific key");
      throw e;
    }
  }

  /**
   * It calls the getPropertyValueAsLong Method.If the function returns null it returns the defaultValue.
   *
   * @param String
   * @return Long
   */
  @Override
  public Long getPropertyValueAsLong(String key, long defaultValue) throws Exception {
    Long value = null;
    try {
      value = getPropertyValueAsLong(key);
      if (value != null) {
        return value;
      }
      return defaultValue;
    }
    catch (Exception e) {
      logger.error("Exception while getting the property value for a specific key");
      throw e;
    }
  }

  /**
   * It calls the getPropertyValueAsInteger Method.If the function returns null it returns the defaultValue.
   *
   * @param String
   * @return Integer
   */
  @Override
  public Integer getPropertyValueAsInteger(String key, int defaultValue) throws Exception {
    Integer value = null;
    try {
      value = getPropertyValueAsInteger(key);
      if (value != null) {
        return value;
      }
      return defaultValue;
    }
    catch (Exception e) {
      logger.error("Exception while getting the property value for a specific key");
      throw e;
    }
  }

  @Override
  public void loadAllProperties(boolean reload) throws Exception {
    Map<String, String> propertyMap = new HashMap<>();
    // With reload false nothing is read and the cache is left as it is.
    if (reload) {
      String sql = "SELECT * FROM SYS_PREF_PROPERTIES";
      try (Connection conn = dataSource.getConnection();
          Statement ps = conn.createStatement();) {

        ResultSet rs = ps.executeQuery(sql);
        while (rs.next()) {
          // Reads the table directly rather than through the configuration objects; a later row
          // with a repeated key overwrites an earlier one.
          propertyMap.put(rs.getString("PROP_KEY"), rs.getString("PROP_VALUE"));
        }
        rs.close();
      }
      catch (SQLException e) {
        logger.error("Exception while getting the property value for a specific key");
        throw e;
      }
      // Replaced only after all rows are read, so a SQLException leaves the old cache and flag as
      // they were.
      filteredMap = propertyMap;
      fullCacheEnabled = true;
    }
  }

  @Override
  public Map<String, Object> getAllUserProperties(String remoteuser) throws Exception {
    // Rows with a null USER_NAME are the defaults; putAll lets the user's rows win, e.g. default
    // theme=dark with user theme=light gives light.
    Map<String, Object> defaultPropertyMap = getUserProperties(null);
    logger.info("getAllUserProperties defaultPropertyMap :{}", defaultPropertyMap);
    Map<String, Object> remoteUserPropertyMap = getUserProperties(remoteuser);
    logger.info("getAllUserProperties remoteUserPropertyMap :{}", remoteUserPropertyMap);
    defaultPropertyMap.putAll(remoteUserPropertyMap);
    return defaultPropertyMap;
  }

  private Map<String, Object> getUserProperties(String remoteuser) throws Exception {
    Map<String, Object> propertyMap = new HashMap<>();
    String sql = "SELECT * FROM USER_PREF_PROPERTIES WHERE USER_NAME";
    if (remoteuser == null) {
      // SQL needs IS NULL here because "= NULL" never matches; the placeholder is added only when
      // there is a value to bind.
      sql = sql + " is null";
    } else {
      sql = sql + " = ?";
    }
    logger.info("getUserProperties sql :{}", sql);
    try (Connection conn = dataSource.getConnection();
        PreparedStatement ps = conn.prepareStatement(sql);) {
      if (remoteuser != null) {
        ps.setString(1, remoteuser);
      }

      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        // "true" or "false" in any case becomes a Boolean; every other value comes back trimmed as
        // a String.
        propertyMap.put(rs.getString("PROP_KEY"), parseIfBoolean(rs.getString("PROP_VALUE")));
      }
      rs.close();
    }
    catch (SQLException e) {
      logger.error("Exception while getting the property value for a specific key");
      throw e;
    }
    return propertyMap;
  }

  private Object parseIfBoolean(String value) {
    if (value != null) {
      value = value.trim();
      if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
        return Boolean.parseBoolean(value);
      }
    }
    return value;
  }

  @Override
  public void deleteUserPreferences(String userName) throws Exception {
    // A null or empty name deletes nothing, so the default rows with a null USER_NAME are never
    // removed here.
    if ((userName != null) && (userName.isEmpty() == false)) {
      String sql = "DELETE FROM USER_PREF_PROPERTIES WHERE USER_NAME = ?";
      try (Connection conn = dataSource.getConnection();
          PreparedStatement ps = conn.prepareStatement(sql);) {
        ps.setString(1, userName);
        ps.executeUpdate();
      }
      catch (SQLException e) {
        logger.error("Exception while getting the property value for a specific key");
        throw e;
      }
    }
  }

  @Override
  public <T> boolean watchPreferenceProperty(String property, Class<T> type, BiConsumer<String, T> watcher,
      Executor executor) {
    // The set for a property is created on first use and shared by all later watchers of it.
    Set<PreferencesWatcher<?>> myWatchers = preferencesWatchers.computeIfAbsent(property, k -> new HashSet<>());
    PreferencesWatcher<T> preferenceWatcher = new PreferencesWatcher<>(watcher, type, executor);
    if (!myWatchers.contains(preferenceWatcher)) {
      myWatchers.add(preferenceWatcher);
      return true;
    }
    logger.error("Watcher already added for property: {}", property);
    return false;
  }

  @Override
  public <T> boolean unwatchPreferenceProperty(String property, Class<T> type, BiConsumer<String, T> watcher) {
    if (preferencesWatchers.containsKey(property)) {
      Set<PreferencesWatcher<?>> propertyWatchers = preferencesWatchers.get(property);
      // This probe is never run; its null executor is fine because equality ignores it.
      boolean remove = propertyWatchers.remove(new PreferencesWatcher<>(watcher, type, null));
      // Dropping the empty set means the property no longer counts as watched, so later updates
      // for it are no longer cached unless the key is already in the cache.
      if (propertyWatchers.isEmpty()) {
        preferencesWatchers.remove(property);
      }
      return remove;
    }
    return false;
  }

  private void notifyPreferenceWatchers(Map<String, String> diff) {
    // A null diff throws NullPointerException here, so updates must pass a non-null map.
    for (Map.Entry<String, String> entry : diff.entrySet()) {
      preferencesWatchers.getOrDefault(entry.getKey(), Collections.emptySet())
          .forEach(c -> c.accept(entry.getKey(), entry.getValue()));
    }
  }

  /**
   * Watcher for one property, converting each raw value to T before calling the consumer. Equality
   * covers only the type and the consumer, not the executor, so one consumer with one type counts
   * once per property whatever executor it came with.
   */
  private static class PreferencesWatcher<T> {
    private final Class<T> type;
    private final BiConsumer<String, T> actualWatcher;
    private final Executor executor;

    public PreferencesWatcher(BiConsumer<String, T> actualWatcher, Class<T> type, Executor executor) {
      // Only the types in typeConverters (String, Boolean, Date, Integer, Long) are accepted; any
      // other Class throws IllegalArgumentException from watchPreferenceProperty.
      if (!typeConverters.containsKey(type)) {
        throw new IllegalArgumentException("Unsupported param type");
      }
      this.type = type;
      this.actualWatcher = actualWatcher;
      this.executor = executor;
    }

    @SuppressWarnings("unchecked")
    public void accept(String key, String value) {
      // Conversion and the callback both run on the caller-supplied executor, so notifying never
      // blocks; conversion failures and callback exceptions are logged there and never reach
      // updateLatestValuesFromKafka.
      executor.execute(() -> {
        try {
          actualWatcher.accept(key, getTypeConvertedValue(key, value));
        }
        catch (DataConversionException de) {
          logger.error("", de);
        }
        catch (Exception e) {
          logger.error("Exception caught from Watcher.{}", key, e);
        }
      });
    }

    @SuppressWarnings("unchecked")
    private T getTypeConvertedValue(String key, String value) {
      try {
        // The converter's exception is wrapped with the key, raw value and target type, e.g. "abc"
        // for an Integer watcher gives a DataConversionException naming Integer.
        return (T) typeConverters.get(type).apply(value);
      }
      catch (Exception e) {
        String msg = "Failed to convert value '%s' for preference property %s to type %s".formatted(value, key,
            type.getSimpleName());
        throw new DataConversionException(msg, e);
      }
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof PreferencesWatcher<?>)) {
        return false;
      }
      PreferencesWatcher<?> that = (PreferencesWatcher<?>) o;
      // The executor is left out on purpose so unwatchPreferenceProperty can find a watcher with a
      // probe built with a null executor.
      return Objects.equals(type, that.type) && Objects.equals(actualWatcher, that.actualWatcher);
    }

    @Override
    public int hashCode() {
      return Objects.hash(type, actualWatcher);
    }
  }

  private static final Map<Class<?>, Function<String, Object>> typeConverters = new HashMap<>();
  
  static {
    typeConverters.put(String.class, s -> s);
    // For text other than true or false this gives null rather than throwing, so Boolean watchers
    // can receive null.
    typeConverters.put(Boolean.class, (Function<String, Object>) SystemPreferencesCommonsConfigServiceImpl::parseValueToBoolean);
    // Date watchers need ISO-8601 instant text; anything else ends in a DataConversionException.
    typeConverters.put(Date.class, s -> Date.from(Instant.parse(s)));
    typeConverters.put(Integer.class, Integer::valueOf);
    typeConverters.put(Long.class, Long::valueOf);
  }

}
