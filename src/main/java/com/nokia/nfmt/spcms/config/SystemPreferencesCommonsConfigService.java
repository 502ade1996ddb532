/*
 * Declares one operation that takes a map of string keys to string values and may throw any
 * exception.
 */
package com.nokia.nfmt.spcms.config;

import java.util.Map;

public interface SystemPreferencesCommonsConfigService {

	void updateLatestValuesFromKafka(Map<String, String> props) throws Exception;
}
