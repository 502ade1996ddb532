package com.nokia.nfmt.spcms;

import javax.sql.DataSource;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.context.annotation.Bean;

/**
 * Starts the system preferences service.
 */
@SpringBootApplication
public class SystemPreferencesApplication {

	public static void main(String[] args) {
		SpringApplication.run(SystemPreferencesApplication.class, args);
	}

	/**
	 * The DataSource that DBConfigBuilder and the service inject, built from the spring.datasource
	 * settings.
	 */
	@Bean
	public DataSource sysPrefDatasource(DataSourceProperties properties) {
		return properties.initializeDataSourceBuilder().build();
	}
}
