/*
 * Resolves system preference values by key, with a static string cache in front of the
 * database-backed commons configuration, and reads or deletes per-user preferences directly over
 * JDBC. Each typed getter checks the cache, falls back to the configuration builder on a miss,
 * stores what it read, and then parses the text. The default-value variants wrap these. The two
 * loadAllProperties methods replace the whole cache and switch to full-cache mode. Kafka updates
 * write into the cache and notify two kinds of watchers: id-keyed functions run on a fixed pool,
 * and per-property typed callbacks run on executors the callers supply.
 */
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.sql.DataSource;

import jakarta.annotation.PreDestroy;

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

/*
 * This class provides helper methods for accessing properties provided by all SPCMS components
 */
@Service
public class SystemPreferencesCommonsConfigServiceImpl implements SystemPreferencesCommonService, SystemPreferencesCommonsConfigService {

    /**
     * Static so that the nested watcher class can log through it as well.
     */
    private static final Logger logger = LoggerFactory.getLogger(SystemPreferencesCommonsConfigServiceImpl.class);

    /**
     * The static cache is shared by every instance of this class and its threads, so it is always a
     * synchronized map. A null value under a key counts as a miss on lookup.
     */
    private static Map<String, String> filteredMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Set per instance, while the cache is static. Only the two loadAllProperties methods set it
     * true. Once true, getAllProperties serves the cache and Kafka updates write every incoming
     * key rather than only known ones.
     */
    private boolean fullCacheEnabled = false;

    /**
     * Used on every single-key cache miss. getConfiguration is called again for each miss rather
     * than being held in a field.
     */
    @Autowired
    private BasicConfigurationBuilder<DatabaseConfiguration> dbConfigBuilder;

    /**
     * Read only by getAllProperties, which walks its keys when full-cache mode is off.
     */
    @Autowired
    private CombinedConfiguration combinedConfiguration;

    /**
     * JDBC source for the direct SYS_PREF_PROPERTIES and USER_PREF_PROPERTIES queries, which
     * bypass the commons configuration layer.
     */
    @Autowired
    @Qualifier("sysPrefDatasource")
    private DataSource dataSource;

    /**
     * Returns all system preference properties, from the cache once it holds all of them,
     * otherwise from the combined configuration
     */
    @Override
    public Map<String, String> getAllProperties() throws Exception {

        Iterator<String> strIterator = null;
        String key = null;
        Map<String, String> propertyMap = null;

        // Once full caching is on, the cache map itself is returned rather than a new one.
        if (!fullCacheEnabled) {

            try {
                // If getKeys yields null, propertyMap stays null and the method returns null
                // rather than an empty map.
                strIterator = combinedConfiguration.getKeys();

                if (strIterator != null) {
                    propertyMap = Collections.synchronizedMap(new HashMap<>());

                    while (strIterator.hasNext()) {
                        key = strIterator.next();

                        propertyMap.put(key, combinedConfiguration.getString(key));

                    }

                }
            } catch (Exception e) {
                // Logged without the exception object, then rethrown unchanged to the caller.
                logger.error("Exception while getting all the properties ");
                throw e;
            }

        } else {
            propertyMap = filteredMap;
        }

        return propertyMap;
    }

    /**
     * Returns a system preference property for the given key from
     * Sys_Pref_Properties
     *
     */
    @Override
    public String getPropertyValue(String key) throws Exception {

        Configuration config = null;
        String value = null;

        // A missing key and a key stored with a null value both come back as null here and so take
        // the database path.
        String cachedValue = checkIfValueIsAvailableInCache(key);

        if (cachedValue == null) {
            try {
                config = dbConfigBuilder.getConfiguration();
                value = config.getString(key);
                // Stores even a null value, which keeps the key present in the map. Later reads
                // still miss, but Kafka updates for that key will then be written, because they
                // test containsKey.
                updateCacheFromDb(key, value);
            } catch (ConfigurationException e) {
                logger.error("Exception while getting the property value for a specific key :");
                throw e;
            }
        } else {
            value = cachedValue;
        }

        return value;
    }

    /**
     * Helper method to store the value read from the DB in the cache.
     *
     * @param value
     * @param key
     */
    private void updateCacheFromDb(String key, String value) {

        // Writes to the static map, so the value becomes visible to every instance. The underlying
        // HashMap accepts null values.
        filteredMap.put(key, value);
    }

    /**
     * Returns a system preference property for the given key, convert it to
     * boolean if possible and return otherwise null
     *
     */
    @Override
    public Boolean getPropertyValueAsBoolean(String key) throws Exception {

        Configuration config = null;
        String value = null;

        // The raw, untrimmed text is cached, and parseValueToBoolean does the trimming. For
        // example, " TRUE " gives true. "yes" gives null, and it stays cached, so later calls
        // return null without a database read.
        String cachedValue = checkIfValueIsAvailableInCache(key);

        if (cachedValue == null) {
            try {
                config = dbConfigBuilder.getConfiguration();
                value = config.getString(key);
                updateCacheFromDb(key, value);
                return parseValueToBoolean(value);
            } catch (ConfigurationException e) {
                logger.error("Exception while getting the property value for a specific key as boolean :");
                throw e;
            }

        } else {
            value = cachedValue;
        }

        return parseValueToBoolean(value);

    }

    /**
     * Returns a system preference property for the given key, convert it to
     * date if possible and return otherwise null
     *
     */
    @Override
    public Date getPropertyValueAsDate(String key) throws Exception {

        Configuration config = null;
        String value = null;

        String cachedValue = checkIfValueIsAvailableInCache(key);

        if (cachedValue == null) {
            try {
                config = dbConfigBuilder.getConfiguration();
                value = config.getString(key);

                // A missing key returns null before anything is cached, so every call for that key
                // reads the database again.
                if (value != null) {
                    value = value.trim();
                } else {

                    return null;
                }

                // The trimmed text is cached before parsing, so text that fails to parse is served
                // from the cache on later calls and fails the same way.
                updateCacheFromDb(key, value);

                try {
                    // Instant.parse accepts only ISO-8601 instant text in UTC with a trailing Z.
                    // Anything else throws DateTimeParseException, which is logged and turned into
                    // null.
                    return Date.from(Instant.parse(value));
                } catch (Exception e) {
                    logger.error("Exception while parsing the data");
                    return null;
                }
            } catch (ConfigurationException e) {
                logger.error("Exception while getting the property value for a specific key as Date :");
                throw e;
            }
        } else {
            value = cachedValue;

            if (value != null) {
                // Cached text is trimmed again before parsing, because values stored by other
                // paths, such as Kafka updates or a full load, may carry whitespace.
                value = value.trim();

                try {
                    return Date.from(Instant.parse(value));
                } catch (Exception e) {
                    logger.error("Exception while parsing the data");
                    return null;
                }

            } else {
                return null;
            }

        }

    }

    /**
     * Returns a system preference property for the given key, convert it to
     * long if possible and return otherwise null
     *
     */
    @Override
    public Long getPropertyValueAsLong(String key) throws Exception {
        Configuration config = null;
        String value = null;

        String cachedValue = checkIfValueIsAvailableInCache(key);

        if (cachedValue == null) {
            try {
                config = dbConfigBuilder.getConfiguration();

                value = config.getString(key);

                if (value != null) {
                    value = value.trim();
                } else {

                    return null;
                }

                // As with dates, the trimmed text is cached before parsing, so a bad value keeps
                // yielding null from the cache.
                updateCacheFromDb(key, value);

                try {
                    // For example, " 42 " is trimmed to 42. "4.2" throws NumberFormatException,
                    // which is logged and returned as null rather than propagated.
                    return Long.parseLong(value);
                } catch (Exception e) {
                    logger.error("Exception while parsing the data");
                    return null;
                }

            } catch (ConfigurationException e) {
                logger.error("Exception while getting the property value for a specific key as long :");
                throw e;
            }

        } else {
            value = cachedValue;

            if (value != null) {
                value = value.trim();
            } else {
                return null;
            }

            try {
                return Long.parseLong(value);
            } catch (Exception e) {
                logger.error("Exception while parsing the data");
                return null;
            }
        }

    }

    /**
     * Returns a system preference property for the given key, convert it to
     * float if possible and return otherwise null
     *
     * @throws ConfigurationException
     */
    public Float getPropertyValueAsFloat(String key) throws ConfigurationException {
        Configuration config = null;
        String value = null;

        String cachedValue = checkIfValueIsAvailableInCache(key);

        if (cachedValue == null) {
            try {
                config = dbConfigBuilder.getConfiguration();

                value = config.getString(key);

                if (value != null) {
                    value = value.trim();
                } else {

                    return null;
                }

                updateCacheFromDb(key, value);

                try {
                    // For example, "1.5" gives 1.5f. Unparseable text is logged and gives null.
                    return Float.parseFloat(value);
                } catch (Exception e) {
                    logger.error("Exception while parsing the data");
                    return null;
                }

            } catch (ConfigurationException e) {
                logger.error("Exception while getting the property value for a specific key as long :");
                throw e;
            }

        } else {
            // This branch is only reached with a non-null cached value, so trimming it directly
            // cannot fail.
            value = cachedValue.trim();

            try {
                return Float.parseFloat(value);
            } catch (Exception e) {
                logger.error("Exception while parsing the data");
                return null;
            }
        }

    }

    /**
     * Returns a system preference property for the given key, convert it to
     * float if possible and return otherwise default value passed
     *
     */
    public Float getPropertyValueAsFloat(String key, float defaultValue) throws Exception {
        Float value = null;

        try {
            // A missing key and unparseable text both give null, so both fall back to the default.
            // For example, a missing key with a default of 0.5f returns 0.5. Configuration
            // failures are still rethrown.
            value = getPropertyValueAsFloat(key);
            if (value != null) {
                return value;
            }
            return defaultValue;
        } catch (Exception e) {
            logger.error("Exception while getting the property value for a specific key");
            throw e;
        }
    }

    /**
     * Returns a system preference property for the given key, convert it to
     * boolean if possible and return otherwise default value passed
     *
     */
    @Override
    public Boolean getPropertyValueAsBoolean(String key, boolean defaultValue) throws Exception {
        Boolean value = null;

        try {
            // Any text other than true or false, ignoring case, gives null from the
            // single-argument overload and therefore yields defaultValue.
            value = getPropertyValueAsBoolean(key);
            if (value != null) {
                return value;
            }
            return defaultValue;
        } catch (Exception e) {
            logger.error("Exception while getting the property value for a specific key");
            throw e;
        }
    }

    /**
     * Stores all properties as string key value pairs into a map for
     * faster retrievals
     */
    @Override
    @Deprecated
    public void loadAllProperties(String compName) throws Exception {

        // If full-cache mode is already on, this returns the cache map itself and the assignment
        // changes nothing. Otherwise it builds a fresh map from the combined configuration, which
        // can be null.
        Map<String, String> propMap = getAllProperties();
        filteredMap = propMap;

        // Set only after the new map is in place, so lookups in full-cache mode go to the newly
        // loaded map.
        fullCacheEnabled = true;

    }

    /**
     * Returns a system preference property for the given key converted to
     * integer, or null if the property is missing
     *
     */
    @Override
    public Integer getPropertyValueAsInteger(String key) throws Exception {
        Configuration config = null;
        String value = null;

        String cachedValue = checkIfValueIsAvailableInCache(key);

        if (cachedValue == null) {
            try {
                config = dbConfigBuilder.getConfiguration();

                value = config.getString(key);

                if (value != null) {
                    value = value.trim();
                } else {

                    return null;
                }

                updateCacheFromDb(key, value);

                // Only ConfigurationException is caught here, so NumberFormatException from
                // parseInt reaches the caller. For example, "12" gives 12, but "1.2" throws
                // instead of returning null as the long and float getters do.
                return Integer.parseInt(value);

            } catch (ConfigurationException e) {
                logger.error("Exception while getting the property value for a specific key :");
                throw e;
            }

        } else {
            value = cachedValue;

            if (value != null) {
                value = value.trim();
            } else {
                return null;
            }

            // The same parse applies on a cache hit, so a bad cached value throws on every call.
            return Integer.parseInt(value);
        }

    }

    /**
     * Watchers are notified before the cache is written. Callbacks run asynchronously, so a
     * watcher that reads a value back through a getter may still see the old value.
     */
    @Override
    public void updateLatestValuesFromKafka(Map<String, String> map) throws Exception {
        logger.info("SystemPreferencesCommonsConfigServiceImplWatcher update latest Values from Kafka");
        notifyWatchers(map);
        notifyPreferenceWatchers(map);
        // Recreates the cache if a full load left it null, so the writes below have a map to go
        // into.
        if (filteredMap == null) {
            filteredMap = Collections.synchronizedMap(new HashMap<>());
        }

        if (fullCacheEnabled) {
            // In full-cache mode every incoming key is written, including keys never seen before.
            filteredMap.putAll(map);
        } else {

            Set<Map.Entry<String, String>> entrySet = map.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                // Outside full-cache mode, only keys that are already present, even with null
                // values, or that have typed watchers are written. Other keys are skipped, so
                // their next lookup reads the database.
                if (filteredMap.containsKey(entry.getKey()) || preferencesWatchers.containsKey(entry.getKey())) {
                    filteredMap.put(entry.getKey(), entry.getValue());
                }
            }

        }

    }

    /**
     * Every registered function receives the whole diff map, not only its own keys, and its return
     * value is ignored.
     */
    private void notifyWatchers(Map<String, String> diff) {
        if (diff!=null)
        { logger.info("SystemPreferencesCommonsConfigServiceImplWatcher:notifyWatchers {}", diff.keySet());}
        // Each task holds the watcher it was queued with, so removing it later does not break
        // the queued task.
        Set<Map.Entry<String, Function<Map<String, String>, Object>>> setOfWatchers = mapOfWatchers.entrySet();
        for (Map.Entry<String, Function<Map<String, String>, Object>> watcher : setOfWatchers) {
            // The Thread is only used as a Runnable. The pool runs its run method on one of its
            // own threads.
            Thread th = new Thread(() -> {
                watcher.getValue().apply(diff);
            }
            );
            th.setName(watcher.getKey());
            th.setDaemon(true);
            // Once the pool has been shut down, execute throws RejectedExecutionException. That
            // exception leaves updateLatestValuesFromKafka before the cache is updated.
            executorService.execute(th);
        }
    }

    /**
     * Maps a property name to its typed watchers. It is changed by watchPreferenceProperty and
     * unwatchPreferenceProperty, and read during Kafka updates both for dispatch and to decide
     * which keys to cache.
     */
    private final Map<String, Set<PreferencesWatcher<?>>> preferencesWatchers = new HashMap<>();

    /**
     * Returns the live map, so callers see and can change the registrations themselves.
     */
    public Map<String, Set<PreferencesWatcher<?>>> getPreferencesWatchers() {
		return preferencesWatchers;
	}

	/**
	 * Keyed by watcher id, so adding again under the same id replaces the earlier function.
	 */
	private Map<String, Function<Map<String, String>, Object>> mapOfWatchers = new ConcurrentHashMap<>();

    /**
     * Holds five threads. When more functions are registered, their tasks wait in the pool's
     * queue.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(5);

    @PreDestroy
    public void shutdownWatcherPool() {
        // shutdown lets tasks already queued finish, but rejects any new ones.
        executorService.shutdown();
    }

    @Override
    @Deprecated(since = "R22.12.0", forRemoval = false)
    public void addWatcher(String watcherID, Function watcher) {
        // The raw Function is stored as is and will later be applied to a Map of String to String.
        mapOfWatchers.put(watcherID, watcher);
    }

    @Override
    public void removeWatcher(String watcherID) {
        // Removing an id that was never added does nothing.
        mapOfWatchers.remove(watcherID);
    }

    /**
     * A null key or a null cache gives null, which every caller treats as a miss.
     */
    private String checkIfValueIsAvailableInCache(String key) {
        String value = null;

        if (key != null && filteredMap != null) {
            value = filteredMap.get(key);
        }

        return value;
    }

    /**
     * Helper method to pase String type system preference value to a boolean
     * value.
     *
     * @param value
     * @return
     */
    private static Boolean parseValueToBoolean(String value) {
        if (value != null) {
            value = value.trim();
            // For example, " False " is trimmed and gives false. "1", "yes" and blank text give
            // null, not false.
            if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                return Boolean.parseBoolean(value);
            }
        }

        return null;
    }

    @Override
    public String getPropertyValue(String key, String defaultValue) throws Exception {

        String value = null;

        try {
            value = getPropertyValue(key);
            if (value != null) {
                return value;
            }
            return defaultValue;
        } catch (Exception e) {
            logger.error("Exception while getting the property value for a specific key");
            throw e;
        }

    }

    @Override
    public Long getPropertyValueAsLong(String key, long defaultValue) throws Exception {
        Long value = null;

        try {
            value = getPropertyValueAsLong(key);
            if (value != null) {
                return value;
            }
            return defaultValue;
        } catch (Exception e) {
            logger.error("Exception while getting the property value for a specific key");
            throw e;
        }

    }

    @Override
    public Integer getPropertyValueAsInteger(String key, int defaultValue) throws Exception {
        Integer value = null;

        try {
            value = getPropertyValueAsInteger(key);
            if (value != null) {
                return value;
            }
            return defaultValue;
        } catch (Exception e) {
            logger.error("Exception while getting the property value for a specific key");
            throw e;
        }

    }

    /**
     * Loads all properties of SYS_PREF_PROPERTIES as string key value pairs into
     * the cache when reload is set
     */
    @Override
    public void loadAllProperties(boolean reload) throws Exception {

        // The replacement map is filled completely before it is swapped in, so readers never see a
        // half-loaded cache.
        Map<String, String> propertyMap = Collections.synchronizedMap(new HashMap<>());

        // With reload false, nothing is read and both the cache and the flag stay as they were.
        if (reload) {

            String sql = "SELECT * FROM " + "SYS_PREF_PROPERTIES";

            try (Connection conn = dataSource.getConnection();
                 Statement ps = conn.createStatement();) {
                ResultSet rs = ps.executeQuery(sql);
                while (rs.next()) {
                    // If several rows share a PROP_KEY, the last row read wins.
                    propertyMap.put(rs.getString("PROP_KEY"), rs.getString("PROP_VALUE"));
                }
                rs.close();
            } catch (SQLException e) {
                logger.error("Exception while getting the property value for a specific key");
                throw (e);
            }

            // Reached only after a successful read. A SQLException is rethrown above, leaving the
            // old cache and flag in place.
            filteredMap = propertyMap;
            fullCacheEnabled = true;

        }
    }

    /**
     * Returns the default user preferences merged with those of the given user
     *
     */
    @Override
    public Map<String, Object> getAllUserProperties(String remoteuser) throws Exception {

        // Defaults are loaded first and the user's rows are laid over them. For example, if the
        // defaults hold theme=light and the user holds theme=dark, the result holds dark.
        Map<String, Object> defaultPropertyMap = getUserProperties(null);

        logger.info("getAllUserProperties defaultPropertyMap :{}", defaultPropertyMap);

        Map<String, Object> remoteUserPropertyMap = getUserProperties(remoteuser);

        logger.info("getAllUserProperties remoteUserPropertyMap :{}", remoteUserPropertyMap);

        // This changes the defaults map in place, which is a fresh map from getUserProperties, and
        // returns it.
        defaultPropertyMap.putAll(remoteUserPropertyMap);

        // return the merged properties of default and remoteuser's
        return defaultPropertyMap;
    }

    private Map<String, Object> getUserProperties(String remoteuser) throws Exception {

        Map<String, Object> propertyMap = new HashMap<>();

        // For a null user the query becomes "SELECT * FROM USER_PREF_PROPERTIES WHERE USER_NAME is
        // null". Otherwise it ends in "= ?", with the name bound as a parameter.
        String sql = "SELECT * FROM " + "USER_PREF_PROPERTIES" + " WHERE " + "USER_NAME";

        // remoteuser will be 'null' for default system preferene properties loading
        if (remoteuser == null) {
            sql += " is null";
        } else {
            sql += " = ?";
        }

        logger.info("getUserProperties sql :{}", sql);

        try {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql);) {
                if (remoteuser != null) {
                    // A parameter is bound only when the query has a placeholder, which matches
                    // the SQL built above.
                    ps.setString(1, remoteuser);
                }
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    // True and false text, ignoring case, becomes a Boolean. All other text is
                    // kept as a trimmed string, and SQL NULL stays null.
                    propertyMap.put(rs.getString("PROP_KEY"), parseIfBoolean(rs.getString("PROP_VALUE")));
                }
                rs.close();
            }

            return propertyMap;
        } catch (SQLException e) {
            logger.error("Exception while getting the property value for a specific key");
            throw (e);

        }

    }

    /**
     * Helper method to pase String type preference value to a boolean value.
     *
     * @param value
     * @return
     */
    private Object parseIfBoolean(String value) {

        // Unlike parseValueToBoolean, text that is not a boolean comes back as the trimmed string
        // instead of null.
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

        // A null or empty name runs no statement at all.
        if (userName != null && !userName.isEmpty()) {
            String sql = "DELETE FROM " + "USER_PREF_PROPERTIES" + " WHERE " + "USER_NAME" + " = ?";

            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql);) {
                ps.setString(1, userName);
                // The affected row count is ignored, so a user with no rows is not treated as an
                // error.
                ps.executeUpdate();
            } catch (SQLException e) {
                logger.error("Exception while getting the property value for a specific key");
                throw (e);
            }

        }

    }

    @Override
    public <T> boolean watchPreferenceProperty(String property, Class<T> type, BiConsumer<String, T> watcher, Executor executor) {
        // The PreferencesWatcher constructor checks the type before the set is created, so an
        // unsupported type leaves no entry under the property.
        PreferencesWatcher<T> preferenceWatcher = new PreferencesWatcher<>(watcher, type, executor);
        Set<PreferencesWatcher<?>> myWatchers = preferencesWatchers.computeIfAbsent(property, k -> new HashSet<>());
        // Equality ignores the executor, so registering the same callback and type again with a
        // different executor is refused and returns false.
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
            // Building the probe with a null executor works because equals and hashCode ignore the
            // executor. An unsupported type throws IllegalArgumentException from the constructor
            // here too.
            boolean remove = propertyWatchers.remove(new PreferencesWatcher<>(watcher, type, null));
            // Dropping the empty set matters outside full-cache mode: afterwards Kafka updates
            // stop caching that property unless it is already cached.
            if (propertyWatchers.isEmpty()) {
                preferencesWatchers.remove(property);
            }
            return remove;
        }

        // No watchers registered for the property, return false
        return false;
    }

    /**
     * Each changed key goes to every typed watcher registered for it, with the raw string value.
     * Each watcher converts the value for itself.
     */
    private void notifyPreferenceWatchers(Map<String, String> diff) {
        for (Map.Entry<String, String> entry : diff.entrySet()) {
            preferencesWatchers.getOrDefault(entry.getKey(), Collections.emptySet()).forEach(c -> c.accept(entry.getKey(), entry.getValue()));
        }
    }

    /**
     * Pairs a callback with a target type and the executor it runs on. It is identified only by
     * type and callback.
     */
    private static class PreferencesWatcher<T> {
        private final Class<T> type;
        private final BiConsumer<String, T> actualWatcher;
        private final Executor executor;

        public PreferencesWatcher(BiConsumer<String, T> actualWatcher, Class<T> type, Executor executor) {
            // Only the types present in typeConverters are accepted. For example, Float.class
            // throws IllegalArgumentException.
            if (!typeConverters.containsKey(type))
                throw new IllegalArgumentException("Unsupported param type");
            this.type = type;
            this.actualWatcher = actualWatcher;
            this.executor = executor;
        }

        public void accept(String key, String value) {
            // Conversion happens inside the task, so conversion failures and callback exceptions
            // are logged on the executor rather than thrown to the Kafka caller.
            executor.execute(() -> {
                try {
                    actualWatcher.accept(key, getTypeConvertedValue(key, value));
                } catch (DataConversionException de) {
                    logger.error("", de);
                } catch (Exception e) {
                    logger.error("Exception caught from Watcher.{}", key, e);
                }
            });
        }

        @SuppressWarnings("unchecked")
        private T getTypeConvertedValue(String key, String value) {
            try {
                return (T) typeConverters.get(type).apply(value);
            } catch (Exception e) {
                String msg = "Failed to convert value '%s' for preference property %s to type %s".formatted(value, key, type.getSimpleName());
                // Wraps any converter failure so that accept can log it apart from exceptions
                // thrown by the callback itself.
                throw new DataConversionException(msg, e);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PreferencesWatcher)) return false;
            PreferencesWatcher<?> that = (PreferencesWatcher<?>) o;
            // The executor is left out here and in hashCode, which keeps the two consistent for
            // HashSet lookups.
            return Objects.equals(type, that.type) && Objects.equals(actualWatcher, that.actualWatcher);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, actualWatcher);
        }
    }

    /**
     * Five types are supported. Boolean yields null for non-boolean text instead of failing. Date
     * text is not trimmed here. Integer and Long throw NumberFormatException on bad text, which
     * becomes a DataConversionException.
     */
    private static final Map<Class<?>, Function<String, Object>> typeConverters = new HashMap<>();

    static {
        // The static block runs when the class is initialised, before any instance can construct a
        // PreferencesWatcher.
        typeConverters.put(String.class, s -> s);
        typeConverters.put(Boolean.class, SystemPreferencesCommonsConfigServiceImpl::parseValueToBoolean);
        typeConverters.put(Date.class, s -> Date.from(Instant.parse(s)));
        typeConverters.put(Integer.class, Integer::valueOf);
        typeConverters.put(Long.class, Long::valueOf);
    }

}
