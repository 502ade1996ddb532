/*
 * Spring Boot integration tests for the preference service, run against the configured DataSource
 * and an embedded KRaft Kafka broker that has one topic, "mncsyspref". Each test seeds rows
 * through JdbcTemplate under keys starting with "test.", calls the service, and asserts on
 * returned values, cache behaviour or watcher callbacks. The before hook empties the static cache,
 * clears the full-cache flag and invalidates the combined configuration, and the after hook
 * deletes the seeded rows, so tests do not see each other's state. Kafka changes arrive either
 * through direct calls to updateLatestValuesFromKafka or as a JSON message consumed by the
 * listener container.
 */
package com.nokia.nfmt.spcms;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nokia.nfmt.spcms.config.SystemPreferencesCommonsConfigServiceImpl;
import com.nokia.nfmt.spcms.config.kafka.config.SysPrefKafkaConsumerConfig;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.apache.commons.configuration2.CombinedConfiguration;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.listener.MessageListenerContainer;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.ContainerTestUtils;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest(properties = { "KAFKA_BROKER=127.0.0.1", "KAFKA_KEYSTORE_PASS_ENC=CeAZckDtzBoWCr7849KyyQ==",
    "logging.level.com.nokia.nfmt.spcms.config.SystemPreferencesCommonsConfigServiceImpl=WARN" })
@EmbeddedKafka(kraft = true, topics = "mncsyspref", partitions = 1)
class SystemPreferencesServiceTest {

	/** Read when the consumer factory is built, after the embedded broker has started. */
	@DynamicPropertySource
	static void kafkaPort(DynamicPropertyRegistry registry) {
		registry.add("NFMT_KAFKA_SECURE_PORT",
		    () -> System.getProperty(EmbeddedKafkaBroker.SPRING_EMBEDDED_KAFKA_BROKERS).split(":")[1]);
	}

	@Autowired
	private SystemPreferencesCommonsConfigServiceImpl service;

	@Autowired
	private JdbcTemplate jdbc;

	@Autowired
	private CombinedConfiguration combinedConfiguration;

	/** The cache is static and the full-cache flag lives on the bean, so each test starts from none. */
	@BeforeEach
	void resetCache() {
		// filteredMap is static, so it is set on the class rather than on the bean, and it is
		// replaced with a synchronized map because the concurrency test writes to it from two
		// threads.
		ReflectionTestUtils.setField(SystemPreferencesCommonsConfigServiceImpl.class, "filteredMap", Collections.synchronizedMap(new HashMap<>()));
		ReflectionTestUtils.setField(service, "fullCacheEnabled", false);
		// CombinedConfiguration rebuilds its combined view on the next access after invalidate, so
		// values read by an earlier test are not served again.
		combinedConfiguration.invalidate();
	}

	@AfterEach
	void deleteTestRows() {
		// Only keys matching "test.%" are removed, so any other rows in the shared tables survive
		// every test.
		jdbc.update("DELETE FROM SYS_PREF_PROPERTIES WHERE PROP_KEY LIKE ?", "test.%");
		jdbc.update("DELETE FROM USER_PREF_PROPERTIES WHERE PROP_KEY LIKE ?", "test.%");
	}

	private void sysPref(String key, String value) {
		jdbc.update("INSERT INTO SYS_PREF_PROPERTIES (PROP_KEY, PROP_VALUE) VALUES (?, ?)", key, value);
	}

	private void userPref(String user, String key, String value) {
		jdbc.update("INSERT INTO USER_PREF_PROPERTIES (USER_NAME, PROP_KEY, PROP_VALUE) VALUES (?, ?, ?)", user, key, value);
	}

	@Test
	void startCreatesSchemaAndKafkaListener(@Autowired KafkaListenerEndpointRegistry registry) {
		// A count of zero shows both that the table exists (otherwise the query would fail) and
		// that the previous test's rows were deleted.
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM SYS_PREF_PROPERTIES WHERE PROP_KEY LIKE ?", Integer.class, "test.%"));
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM USER_PREF_PROPERTIES WHERE PROP_KEY LIKE ?", Integer.class, "test.%"));
		MessageListenerContainer container = registry.getListenerContainers().iterator().next();
		assertTrue(container.isRunning());
		assertArrayEquals(new String[] { "mncsyspref" }, container.getContainerProperties().getTopics());
	}

	@Test
	void getPropertyValueReadsTableThenServesCache() throws Exception {
		sysPref("test.theme", "dark");
		assertEquals("dark", service.getPropertyValue("test.theme"));
		// A key with no row returns the supplied default instead of null.
		assertEquals("light", service.getPropertyValue("test.missing", "light"));
		jdbc.update("UPDATE SYS_PREF_PROPERTIES SET PROP_VALUE = ? WHERE PROP_KEY = ?", "light", "test.theme");
		// Still "dark" after the row changed to "light", so the second read comes from the cache
		// and not from the table.
		assertEquals("dark", service.getPropertyValue("test.theme"));
	}

	@Test
	void typedGettersConvertValues() throws Exception {
		// The padding and upper case show that the boolean and integer getters trim and ignore
		// case, and the date must be a full ISO-8601 instant.
		sysPref("test.bool", " TRUE ");
		sysPref("test.date", "2024-05-01T10:15:30Z");
		// 9000000000 exceeds the int maximum of 2147483647, so it is only readable through the
		// long getter.
		sysPref("test.long", "9000000000");
		sysPref("test.int", " 42 ");
		sysPref("test.float", "2.5");
		assertEquals(Boolean.TRUE, service.getPropertyValueAsBoolean("test.bool"));
		assertEquals(Date.from(Instant.parse("2024-05-01T10:15:30Z")), service.getPropertyValueAsDate("test.date"));
		assertEquals(9000000000L, service.getPropertyValueAsLong("test.long"));
		assertEquals(42, service.getPropertyValueAsInteger("test.int"));
		assertEquals(2.5f, service.getPropertyValueAsFloat("test.float"));
		assertFalse(service.getPropertyValueAsBoolean("test.none", false));
		assertEquals(7L, service.getPropertyValueAsLong("test.none", 7));
		assertEquals(3, service.getPropertyValueAsInteger("test.none", 3));
		assertEquals(1.5f, service.getPropertyValueAsFloat("test.none", 1.5f));
	}

	@Test
	void badValuesGiveNullOrDefaultButBadIntegerThrows() throws Exception {
		// Each value is malformed for its type: "yes" is not a boolean literal, the date lacks a
		// time, "12.5" has a fraction and "abc" is not a number.
		sysPref("test.bool", "yes");
		sysPref("test.date", "2024-05-01");
		sysPref("test.long", "12.5");
		sysPref("test.float", "abc");
		sysPref("test.int", "abc");
		assertNull(service.getPropertyValueAsBoolean("test.bool"));
		assertTrue(service.getPropertyValueAsBoolean("test.bool", true));
		assertNull(service.getPropertyValueAsDate("test.date"));
		assertNull(service.getPropertyValueAsLong("test.long"));
		assertEquals(4L, service.getPropertyValueAsLong("test.long", 4));
		assertEquals(1.5f, service.getPropertyValueAsFloat("test.float", 1.5f));
		// Unlike the other typed getters, the integer getter with a default lets
		// NumberFormatException escape, so callers must catch it.
		assertThrows(NumberFormatException.class, () -> service.getPropertyValueAsInteger("test.int", 1));
	}

	@Test
	void getAllPropertiesReadsConfigurationUntilFullCache() throws Exception {
		sysPref("test.a", "1");
		sysPref("test.b", "2");
		// Reading one key does not switch on the full cache, so getAllProperties still finds
		// test.b, which was never read individually.
		service.getPropertyValue("test.a");
		assertEquals("2", service.getAllProperties().get("test.b"));
		service.loadAllProperties("component");
		jdbc.update("UPDATE SYS_PREF_PROPERTIES SET PROP_VALUE = ? WHERE PROP_KEY = ?", "3", "test.b");
		// The table now holds "3" but "2" is returned, because after loadAllProperties the full
		// cache serves reads.
		assertEquals("2", service.getPropertyValue("test.b"));
		// With the full cache on, a key that only ever arrived from Kafka is still stored and
		// listed.
		service.updateLatestValuesFromKafka(Map.of("test.c", "4"));
		assertEquals("4", service.getAllProperties().get("test.c"));
	}

	@Test
	void concurrentKafkaUpdatesLoseNoCacheEntry() throws Exception {
		// The full cache is switched on so that every Kafka key is stored, which makes the
		// expected count exact.
		service.loadAllProperties(true);
		List<CompletableFuture<Void>> updates = new ArrayList<>();
		for (int t = 0; t < 2; t++) {
			String prefix = "test." + t + ".";
			updates.add(CompletableFuture.runAsync(() -> {
				// Two threads each write 200000 distinct keys, so 2 × 200000 = 400000 keys must
				// remain; any update lost to an unsynchronized write leaves the count lower, and
				// the 60-second timeout on get turns a hang into a failure.
				for (int i = 0; i < 200000; i++) {
					try {
						service.updateLatestValuesFromKafka(Map.of(prefix + i, "v"));
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
			}));
		}
		CompletableFuture.allOf(updates.toArray(CompletableFuture[]::new)).get(60, SECONDS);
		assertEquals(400000, service.getAllProperties().keySet().stream().filter(key -> key.startsWith("test.")).count());
	}

	@Test
	void loadAllPropertiesReplacesCacheAndCachesEveryKafkaKey() throws Exception {
		sysPref("test.theme", "dark");
		service.getPropertyValue("test.theme");
		jdbc.update("UPDATE SYS_PREF_PROPERTIES SET PROP_VALUE = ? WHERE PROP_KEY = ?", "light", "test.theme");
		// With false, the cached "dark" is kept despite the table update; the later call with true
		// reloads the table and returns "light".
		service.loadAllProperties(false);
		assertEquals("dark", service.getPropertyValue("test.theme"));
		service.loadAllProperties(true);
		assertEquals("light", service.getPropertyValue("test.theme"));
		service.updateLatestValuesFromKafka(Map.of("test.new", "1"));
		assertEquals("1", service.getPropertyValue("test.new"));

		// The cache and flag are reset in the middle of the test so that the String overload of
		// loadAllProperties is checked from an empty state.
		resetCache();
		service.loadAllProperties("component");
		jdbc.update("UPDATE SYS_PREF_PROPERTIES SET PROP_VALUE = ? WHERE PROP_KEY = ?", "blue", "test.theme");
		assertEquals("light", service.getPropertyValue("test.theme"));
		service.updateLatestValuesFromKafka(Map.of("test.new", "2"));
		assertEquals("2", service.getPropertyValue("test.new"));
	}

	@Test
	void kafkaUpdateWithoutFullCacheStoresOnlyCachedOrWatchedKeys() throws Exception {
		sysPref("test.cached", "a");
		service.getPropertyValue("test.cached");
		// The watcher does nothing; only its registration matters, because watching a key makes
		// Kafka updates to it be stored.
		BiConsumer<String, String> watcher = (key, value) -> {
		};
		service.watchPreferenceProperty("test.watched", String.class, watcher, Runnable::run);
		service.updateLatestValuesFromKafka(Map.of("test.cached", "b", "test.watched", "c", "test.other", "d"));
		service.unwatchPreferenceProperty("test.watched", String.class, watcher);
		assertEquals("b", service.getPropertyValue("test.cached"));
		assertEquals("c", service.getPropertyValue("test.watched"));
		// test.other was neither cached nor watched and the full cache is off, so its update is
		// dropped and it reads as null.
		assertNull(service.getPropertyValue("test.other"));
	}

	@Test
	void userPropertiesMergeOverDefaults() throws Exception {
		// A null user name marks default rows; the user's own row for test.theme overrides the
		// default, and " TRUE " comes back as Boolean.TRUE, so values are converted rather than
		// returned as raw strings.
		userPref(null, "test.theme", "dark");
		userPref(null, "test.compact", " TRUE ");
		userPref("test-user", "test.theme", "light");
		Map<String, Object> props = service.getAllUserProperties("test-user");
		assertEquals("light", props.get("test.theme"));
		assertEquals(Boolean.TRUE, props.get("test.compact"));
	}

	@Test
	void deleteUserPreferencesKeepsDefaults() throws Exception {
		userPref(null, "test.theme", "dark");
		userPref("test-user", "test.theme", "light");
		// Only the user's own rows are removed, so afterwards the default "dark" shows through.
		service.deleteUserPreferences("test-user");
		assertEquals("dark", service.getAllUserProperties("test-user").get("test.theme"));
	}

	@Test
	void watchAndUnwatchPreferenceProperty() {
		BiConsumer<String, Integer> watcher = (key, value) -> {
		};
		assertTrue(service.watchPreferenceProperty("test.count", Integer.class, watcher, Runnable::run));
		// Registering the same key, type and watcher again returns false, and unwatching returns
		// true only the first time.
		assertFalse(service.watchPreferenceProperty("test.count", Integer.class, watcher, Runnable::run));
		assertTrue(service.unwatchPreferenceProperty("test.count", Integer.class, watcher));
		assertFalse(service.unwatchPreferenceProperty("test.count", Integer.class, watcher));
	}

	@Test
	void typedWatcherGetsOnlyItsKeyOnItsExecutor() throws Exception {
		List<String> calls = new ArrayList<>();
		List<Runnable> tasks = new ArrayList<>();
		// The executor records each task and then runs it inline, so the test can count dispatches
		// and check the calls without waiting.
		Executor executor = task -> {
			tasks.add(task);
			task.run();
		};
		BiConsumer<String, Integer> watcher = (key, value) -> calls.add(key + "=" + value);
		service.watchPreferenceProperty("test.count", Integer.class, watcher, executor);
		service.updateLatestValuesFromKafka(Map.of("test.count", "5", "test.other", "6"));
		service.unwatchPreferenceProperty("test.count", Integer.class, watcher);
		// Only the watched key is delivered, and "5" arrives converted to Integer; the single
		// recorded task shows one dispatch through the given executor.
		assertEquals(List.of("test.count=5"), calls);
		assertEquals(1, tasks.size());

		// A primitive type such as int.class is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
		    () -> service.watchPreferenceProperty("test.unsupported", int.class, (key, value) -> {
		    }, Runnable::run));
	}

	@Test
	void addedWatcherGetsWholeChangeSetUntilRemoved() throws Exception {
		List<Object> removedCalls = new ArrayList<>();
		CompletableFuture<Object> received = new CompletableFuture<>();
		// The cast selects the Function overload of addWatcher; this watcher is removed before the
		// update, so removedCalls must stay empty.
		service.addWatcher("test-removed", (Function<Map<String, String>, Object>) removedCalls::add);
		service.removeWatcher("test-removed");
		service.addWatcher("test-watcher", (Function<Map<String, String>, Object>) received::complete);
		Map<String, String> changes = Map.of("test.a", "1", "test.b", "2");
		service.updateLatestValuesFromKafka(changes);
		// The whole change map is delivered as a single argument, and the timeout allows for
		// delivery on another thread.
		assertEquals(changes, received.get(10, SECONDS));
		service.removeWatcher("test-watcher");
		assertTrue(removedCalls.isEmpty());
	}

	@Test
	void kafkaMessageReachesWatcher(@Autowired KafkaListenerEndpointRegistry registry, @Autowired EmbeddedKafkaBroker broker)
	    throws Exception {
		// The test waits until each container has its one partition assigned, so the listener is
		// consuming before the message is sent.
		registry.getListenerContainers().forEach(container -> ContainerTestUtils.waitForAssignment(container, 1));
		CompletableFuture<String> received = new CompletableFuture<>();
		BiConsumer<String, String> watcher = (key, value) -> received.complete(value);
		service.watchPreferenceProperty("test.theme", String.class, watcher, Runnable::run);
		// Closing the producer at the end of the try block waits for the pending send to complete.
		try (Producer<String, String> producer = new DefaultKafkaProducerFactory<>(KafkaTestUtils.producerProps(broker),
		    new StringSerializer(), new StringSerializer()).createProducer()) {
			// The record has no key; its value is a JSON object that maps each preference key to
			// its new value.
			producer.send(new ProducerRecord<>("mncsyspref", "{\"test.theme\":\"dark\"}"));
		}
		assertEquals("dark", received.get(30, SECONDS));
		service.unwatchPreferenceProperty("test.theme", String.class, watcher);
	}

	@Test
	void consumerFactoryHoldsComputedSettings(@Autowired ConsumerFactory<String, String> factory,
	    @Autowired EmbeddedKafkaBroker broker) {
		Map<String, Object> props = factory.getConfigurationProperties();
		// The bootstrap server joins the KAFKA_BROKER host with the port supplied by the dynamic
		// property.
		assertEquals("127.0.0.1:" + broker.getBrokersAsString().split(":")[1], props.get(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG));
		assertEquals("sys_pref_consumer_group_spcms", props.get(ConsumerConfig.GROUP_ID_CONFIG));
		assertEquals("changeit", props.get("ssl.truststore.password"));
		assertEquals("keypass", props.get("ssl.keystore.password"));
		assertEquals("PLAINTEXT", props.get("security.protocol"));
	}

	@Test
	void undecryptablePasswordStopsConsumerFactory() {
		// Built with new rather than taken from the context, so its injected fields are empty and
		// are set by reflection.
		SysPrefKafkaConsumerConfig config = new SysPrefKafkaConsumerConfig();
		ReflectionTestUtils.setField(config, "mncSysPrefConsumerGroup", "spcms");
		ReflectionTestUtils.setField(config, "kafkaTruststorePassEnc", "b4PqZ8rIGsfRwOFPQcreHA==");
		ReflectionTestUtils.setField(config, "kafkaKeystorePassEnc", "notvalid");
		// A keystore value that cannot be decrypted must make factory creation fail with
		// IllegalStateException.
		assertThrows(IllegalStateException.class, config::getSysPrefConsumerFactory);
	}

	@Test
	void groupContainingSnaGetsInstanceIdAppended() {
		SysPrefKafkaConsumerConfig config = new SysPrefKafkaConsumerConfig();
		ReflectionTestUtils.setField(config, "mncSysPrefConsumerGroup", "SNA_x");
		// A group containing "SNA" gets NAINSTANCEID appended after an underscore, with an empty
		// string when the variable is unset, so the expectation holds in any environment.
		assertEquals("sys_pref_consumer_group_SNA_x_" + System.getenv().getOrDefault("NAINSTANCEID", ""),
		    config.getSysPrefConsumerId());
	}
}
