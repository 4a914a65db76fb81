/*
 * Supplies the Migrator with the internal database pool, selected by qualifier so the accounting
 * pool is never passed in.
 */
package su.obvaza.integration.application.config;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import su.obvaza.integration.migration.Migrator;

/**
 * Migrator configuration.
 */
@Configuration
public class MigrationConfig {

    @Bean
    public Migrator migrator(@Qualifier("internalDataSource") DataSource dataSource) {
        return new Migrator(dataSource);
    }
}
