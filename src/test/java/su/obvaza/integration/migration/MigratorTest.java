/*
 * Checks that Migrator fails with IllegalStateException when it cannot reach its database.
 */
package su.obvaza.integration.migration;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class MigratorTest {

    @Test
    void unreachableDatabaseStopsTheStart() {
        // Port 1 on the loopback address has nothing listening, so the connection fails at once.
        var migrator = new Migrator(new DriverManagerDataSource("jdbc:mysql://127.0.0.1:1/metro"));

        assertThatThrownBy(migrator::run).isInstanceOf(IllegalStateException.class);
    }
}
