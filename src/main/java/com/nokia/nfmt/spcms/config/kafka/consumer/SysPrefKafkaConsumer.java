package com.nokia.nfmt.spcms.config.kafka.consumer;

/**
 * Takes one raw update message and applies it, and may throw on failure.
 */
public interface SysPrefKafkaConsumer {

	public void getUpdatedValues(String message) throws Exception;
}
