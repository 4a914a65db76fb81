/*
 * Builds the second, non-primary persistence stack for the accounting MySQL database: a Hikari
 * pool, a JPA entity manager factory over the dao.account package, a JPA transaction manager and a
 * JdbcTemplate. The @EnableJpaRepositories block binds repositories under repository.account to
 * this factory and manager rather than to the internal ones. Each bean here is wired by qualifier
 * name, because InternalDataSourceConfig marks its DataSource, factory, transaction manager and
 * JdbcTemplate @Primary, and those would otherwise win unqualified injection.
 */
package su.obvaza.integration.application.config;

import com.zaxxer.hikari.HikariDataSource;

import jakarta.persistence.EntityManagerFactory;

import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

import su.obvaza.integration.obvaza.repository.account.EreBalanceRepository;

/**
 * Accounting database configuration.
 */
@Configuration
@EnableTransactionManagement
@EnableJpaRepositories(
        basePackages = "su.obvaza.integration.obvaza.repository.account",
        entityManagerFactoryRef = "accountingEntityManagerFactory",
        transactionManagerRef = "accountingTransactionManager"
)
public class AccountingDataSourceConfig {

    /**
     * db.account.password has no default, so the context fails to start if it is unset; the other
     * three settings fall back to defaults, with a pool of 50 connections.
     */
    @Bean("accountingDataSource")
    public HikariDataSource accountingDataSource(@Value("${db.account.url:127.0.0.1:3306/artixcsAll}") String url,
                                                 @Value("${db.account.username:netroot}") String user,
                                                 @Value("${db.account.password}") String password,
                                                 @Value("${db.account.max.pool.size:50}") Integer maxThreads) {
        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setDriverClassName("com.mysql.cj.jdbc.Driver");
        dataSource.setUsername(user);
        dataSource.setPassword(password);
        dataSource.setPoolName("accountingConnectionPool");
        dataSource.setMaximumPoolSize(maxThreads);
        dataSource.setJdbcUrl("jdbc:mysql://" + url);

        return dataSource;
    }

    @Bean(name = "accountingEntityManagerFactory")
    public LocalContainerEntityManagerFactoryBean accountingEntityManagerFactory(
            EntityManagerFactoryBuilder builder,
            @Qualifier("accountingDataSource") DataSource dataSource
    ) {
        // No extra JPA properties are passed, so unlike the internal factory the Hibernate default
        // naming strategy applies and SQL is not printed.
        Map<String, Object> jpaProperties = Map.of();

        return builder
                .dataSource(dataSource)
                .packages("su.obvaza.integration.obvaza.dao.account")
                .persistenceUnit("accountingPU")
                .properties(jpaProperties)
                .build();
    }

    @Bean(name = "accountingTransactionManager")
    public PlatformTransactionManager accountingTransactionManager(
            @Qualifier("accountingEntityManagerFactory") EntityManagerFactory emf
    ) {
        return new JpaTransactionManager(emf);
    }

    @Bean(name = "accountingJdbcTemplate")
    public JdbcTemplate accountingJdbcTemplate(
            @Qualifier("accountingDataSource") DataSource accountingDataSource
    ) {
        return new JdbcTemplate(accountingDataSource);
    }

    /**
     * Built by hand on the accounting JdbcTemplate; the qualifier keeps the primary internal
     * template from being injected instead.
     */
    @Bean
    public EreBalanceRepository ereBalanceRepository(@Qualifier("accountingJdbcTemplate") JdbcTemplate jdbcTemplate) {
        return new EreBalanceRepository(jdbcTemplate);
    }

}
