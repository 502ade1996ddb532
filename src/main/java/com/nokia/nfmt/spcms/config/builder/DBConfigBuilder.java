/*
 * Builds the system-preference configuration from database rows. The first bean points a
 * commons-configuration builder at the "sysPrefDatasource" data source, reading keys from PROP_KEY
 * and values from PROP_VALUE in SYS_PREF_PROPERTIES. Spring passes that builder into the second
 * bean, which asks it for the configuration and wraps it in a combined configuration.
 */
package com.nokia.nfmt.spcms.config.builder;

import javax.sql.DataSource;

import org.apache.commons.configuration2.CombinedConfiguration;
import org.apache.commons.configuration2.DatabaseConfiguration;
import org.apache.commons.configuration2.builder.BasicConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DBConfigBuilder {

	private static final Logger logger = LoggerFactory.getLogger(DBConfigBuilder.class);

	@Bean
	public BasicConfigurationBuilder<DatabaseConfiguration> getDBConfigBuilder(
	    @Qualifier("sysPrefDatasource") DataSource dataSource) {
		BasicConfigurationBuilder<DatabaseConfiguration> dbConfigBuilder = new BasicConfigurationBuilder<>(
		    DatabaseConfiguration.class);
		dbConfigBuilder.configure(
		    new Parameters().database().setDataSource(dataSource).setTable("SYS_PREF_PROPERTIES").setKeyColumn("PROP_KEY")
		        .setValueColumn("PROP_VALUE"));

		return dbConfigBuilder;
	}

	@Bean
	public CombinedConfiguration combinedConfiguration(
	    BasicConfigurationBuilder<DatabaseConfiguration> builder) {
		final CombinedConfiguration combinedConfiguration = new CombinedConfiguration();
		try {
			// If the builder cannot produce a configuration, the error is only logged and an empty
			// combined configuration is still returned, so startup goes on without any database
			// properties.
			combinedConfiguration.addConfiguration(builder.getConfiguration());
		} catch (ConfigurationException e) {
			logger.error("Exception while creating CombinedConfiguration bean :  {}", e);
		}
		return combinedConfiguration;
	}
}
