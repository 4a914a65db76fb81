/*
 * Builds the primary persistence stack for the internal MySQL database: a Hikari pool, a JPA
 * entity manager factory over dao.internal, a JPA transaction manager, a JdbcTemplate and a
 * JDBC-based snapshot repository. Because these are @Primary and also registered under the names
 * entityManagerFactory and jdbcTemplate, unqualified injection and default lookups resolve to the
 * internal database, while accounting beans must be requested by qualifier. The
 * EntityManagerFactoryBuilder defined here is shared by this factory and the accounting one.
 */
package su.obvaza.integration.application.config;

import com.zaxxer.hikari.HikariDataSource;

import jakarta.persistence.EntityManagerFactory;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

import su.obvaza.integration.obvaza.repository.internal.BalanceSnapshotRecordRepository;

/**
 * Internal database configuration.
 */
@Configuration
@EnableTransactionManagement
@EnableJpaRepositories(
        basePackages = "su.obvaza.integration.obvaza.repository.internal",
        entityManagerFactoryRef = "internalEntityManagerFactory",
        transactionManagerRef = "internalTransactionManager"
)
public class InternalDataSourceConfig {

    @Bean("internalDataSource")
    @Primary
    public HikariDataSource defaultDataSource(@Value("${db.url:127.0.0.1:3306/metro}") String url,
                                              @Value("${db.username:netroot}") String user,
                                              @Value("${db.password}") String password,
                                              @Value("${db.max.pool.size:50}") Integer maxThreads) {
        HikariDataSource ds = new HikariDataSource();
        ds.setDriverClassName("com.mysql.cj.jdbc.Driver");
        ds.setUsername(user);
        ds.setPassword(password);
        ds.setPoolName("internalConnectionPool");
        ds.setMaximumPoolSize(maxThreads);
        ds.setJdbcUrl("jdbc:mysql://" + url);

        return ds;
    }

    /**
     * The second name matches the default entityManagerFactoryRef that Spring Data JPA looks up
     * when no reference is given.
     */
    @Primary
    @Bean(name = {"internalEntityManagerFactory", "entityManagerFactory"})
    public LocalContainerEntityManagerFactoryBean internalEntityManagerFactory(
            EntityManagerFactoryBuilder builder,
            @Qualifier("internalDataSource") DataSource dataSource
    ) {
        // Maps camelCase Java names to snake_case tables and columns, so a field createdAt reads
        // column created_at, and prints each SQL statement Hibernate issues to standard output.
        Map<String, String> jpaProperties = Map.of(
                "hibernate.physical_naming_strategy",
                "org.hibernate.boot.model.naming.CamelCaseToUnderscoresNamingStrategy",
                "hibernate.show_sql",
                "true"
        );

        return builder
                .dataSource(dataSource)
                .packages("su.obvaza.integration.obvaza.dao.internal")
                .persistenceUnit("internalPU")
                .properties(jpaProperties)
                .build();
    }

    @Primary
    @Bean(name = "internalTransactionManager")
    public PlatformTransactionManager internalTransactionManager(
            @Qualifier("internalEntityManagerFactory") EntityManagerFactory emf
    ) {
        return new JpaTransactionManager(emf);
    }

    /**
     * Defining this builder replaces the one Spring Boot would auto-configure; it has the
     * Hibernate adapter, no shared JPA properties and no persistence unit manager, so each factory
     * supplies its own properties.
     */
    @Primary
    @Bean
    public EntityManagerFactoryBuilder entityManagerFactoryBuilder() {
        return new EntityManagerFactoryBuilder(new HibernateJpaVendorAdapter(), new HashMap<>(), null);
    }

    @Primary
    @Bean(name = {"internalJdbcTemplate", "jdbcTemplate"})
    public JdbcTemplate internalJdbcTemplate(@Qualifier("internalDataSource") DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    @Bean
    public BalanceSnapshotRecordRepository balanceSnapshotRecordRepository(
            @Qualifier("internalJdbcTemplate") JdbcTemplate jdbcTemplate
    ) {
        return new BalanceSnapshotRecordRepository(jdbcTemplate);
    }

}
