/*
 * Listens on the "mncsyspref" topic through the container factory named in the consumer config.
 * Each message is parsed as a JSON object of property keys to values, and the map is passed to the
 * config service to update its values.
 */
package com.nokia.nfmt.spcms.config.kafka.consumer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nokia.nfmt.spcms.config.SystemPreferencesCommonsConfigService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.stereotype.Service;

@Service
public class SysPrefKafkaConsumerImpl implements SysPrefKafkaConsumer {

	private static final Logger logger = LoggerFactory.getLogger(SysPrefKafkaConsumerImpl.class);

	@Autowired
	private SystemPreferencesCommonsConfigService configService;

	@Override
	@KafkaListener(topics = "mncsyspref", containerFactory = "sysprefkafkaListenerContainerFactory")
	public void getUpdatedValues(String message) throws Exception {
		logger.info("Start : getUpdatedValues() ");
		Map<String, String> updatedMap = null;
		try {
			// A null message is skipped without logging or any update.
			if (message != null) {
				ObjectMapper mapper = new ObjectMapper();
				// Jackson fills the raw Map with whatever JSON types appear, so values are not
				// checked to be strings. A JSON literal null yields a null map.
				updatedMap = mapper.readValue(message, Map.class);
				if (updatedMap != null) {
					logger.info("*** updatedMap properties : {}", updatedMap.keySet());
				}
				// The map can be null here, when the message is the JSON literal null.
				configService.updateLatestValuesFromKafka(updatedMap);
			}
		} catch (Exception e) {
			logger.error("Exception in getUpdatedValues() : {}", e);
			// The error is rethrown after logging, so the listener container sees the failure and
			// applies its own error handling.
			throw e;
		}
	}

}
