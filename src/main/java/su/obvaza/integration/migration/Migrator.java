/*
 * Applies Liquibase database migrations from the classpath changelog as soon as the bean is
 * constructed, so the schema is current before other code touches it. Any failure is logged and
 * rethrown as IllegalStateException, which aborts bean creation.
 */
package su.obvaza.integration.migration;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.util.HashMap;

import javax.sql.DataSource;

import liquibase.Contexts;
import liquibase.Liquibase;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class Migrator {

    private final DataSource dataSource;

    @PostConstruct
    public void run() {
        // The JDBC connection is closed by try-with-resources once the update ends, whether it
        // succeeded or threw.
        try (Connection connect = dataSource.getConnection()) {
            Scope.child(new HashMap<>(), () -> {
                Database dataBase = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connect));
                Liquibase liquibase = new Liquibase("db-changelogs/db-changelog-master.yaml", new ClassLoaderResourceAccessor(), dataBase);
                liquibase.update(new Contexts());
            });
        } catch (Exception ex) {
            log.error("", ex);
            throw new IllegalStateException("Database migration failed", ex);
        }
    }
}
