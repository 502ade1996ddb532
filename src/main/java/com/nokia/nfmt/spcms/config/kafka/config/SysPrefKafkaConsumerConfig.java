/*
 * Builds the Kafka consumer settings for system-preference updates from injected properties and
 * exposes them as a consumer factory. A listener container factory is built on top of that
 * consumer factory. The broker address joins host and port, and the group id gets a fixed prefix
 * plus, for groups containing "sna", an instance suffix. The two store passwords arrive encrypted
 * and are decrypted with AESEncrypter before they go into the SSL settings.
 */
package com.nokia.nfmt.spcms.config.kafka.config;

import com.nokia.nfmt.sna.commonLib.AESEncrypter;

import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.annotation.EnableKafka;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;

/**
 * Kafka Consumer config for System Preference
 */

@EnableKafka
@Configuration
public class SysPrefKafkaConsumerConfig {

	@Value("${KAFKA_TRUSTSTORE}")
	private String kafkaTruststore;

	/**
	 * Both *_PASS_ENC values are encrypted text and are only decrypted when the consumer factory
	 * is built.
	 */
	@Value("${KAFKA_TRUSTSTORE_PASS_ENC}")
	private String kafkaTruststorePassEnc;

	@Value("${KAFKA_KEYSTORE}")
	private String kafkaKeystore;

	@Value("${KAFKA_KEYSTORE_PASS_ENC}")
	private String kafkaKeystorePassEnc;

	@Value("${KAFKA_SECURE_PROTOCOL}")
	private String kafkaSecureProtocol;

	@Value("${KAFKA_BROKER}")
	private String kafkaBroker;

	@Value("${NFMT_KAFKA_SECURE_PORT}")
	private String kafkaBrokerPort;

	@Value("${MNC_SYS_PREF_CONSUMER_GROUP}")
	private String mncSysPrefConsumerGroup;

	/**
	 * Any failure below stops the factory from being built, so no consumer runs with part of its
	 * settings.
	 */
	@Bean
	public ConsumerFactory<String, String> getSysPrefConsumerFactory() {
		Map<String, Object> configProps = new HashMap<>();
		try {
			// For example, broker "kafka1" and port "9093" give "kafka1:9093".
			configProps.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, getBootstrapServers());
			configProps.put(ConsumerConfig.GROUP_ID_CONFIG, getSysPrefConsumerId());
			configProps.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
			configProps.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
			//SSL
			configProps.put("ssl.truststore.location", kafkaTruststore);
			AESEncrypter aesEncrypt = new AESEncrypter();
			String passwd = aesEncrypt.decrypt(kafkaTruststorePassEnc);
			configProps.put("ssl.truststore.password", passwd);
			configProps.put("ssl.keystore.location", kafkaKeystore);
			String keypasswd = aesEncrypt.decrypt(kafkaKeystorePassEnc);
			configProps.put("ssl.keystore.password", keypasswd);
			configProps.put("security.protocol", kafkaSecureProtocol);
			// Both stores are read with the JVM's default keystore type rather than a configured
			// one.
			configProps.put("ssl.keystore.type", KeyStore.getDefaultType());
			configProps.put("ssl.truststore.type", KeyStore.getDefaultType());

		} catch (Exception e) {
			// Any failure while reading or decrypting is wrapped in an unchecked exception, so
			// bean creation fails and the cause is kept.
			throw new IllegalStateException("Exception " + e.getMessage(), e);
		}
		return new DefaultKafkaConsumerFactory<>(configProps);
	}

	@Bean
	public ConcurrentKafkaListenerContainerFactory<String, String> sysprefkafkaListenerContainerFactory() {
		ConcurrentKafkaListenerContainerFactory<String, String> factory = new ConcurrentKafkaListenerContainerFactory<>();
		// In a @Configuration class this call goes through Spring's proxy by default, so it
		// returns the container's consumer factory bean instead of building a second one.
		factory.setConsumerFactory(getSysPrefConsumerFactory());
		return factory;
	}

	public String getBootstrapServers() {
		return kafkaBroker + ":" + kafkaBrokerPort;
	}

	public String getSysPrefConsumerId() {
		// The match ignores case. For example, group "SNA1" with NAINSTANCEID "7" becomes
		// "SNA1_7", and with no NAINSTANCEID it becomes "SNA1_". The result is written back into
		// the field, so each further call on such a group adds one more suffix.
		if (mncSysPrefConsumerGroup.toLowerCase().contains("sna")) {
			mncSysPrefConsumerGroup = mncSysPrefConsumerGroup + "_"
					+ System.getenv().getOrDefault("NAINSTANCEID", "");
		}
		// For example, "SNA1_7" gives "sys_pref_consumer_group_SNA1_7".
		return "sys_pref_consumer_group_" + mncSysPrefConsumerGroup;
	}

}
