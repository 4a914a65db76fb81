package su.obvaza.integration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.TestPropertySource;

import su.obvaza.integration.application.IntegrationApplication;

/**
 * Base of the tests that start the program's own context against the stand-ins of stubs/start.sh.
 * Every subclass shares this one context, so its schedulers run once.
 */
@SpringBootTest(classes = IntegrationApplication.class)
@TestPropertySource(locations = "file:stubs/application.properties", properties = {
        "path.to.promo.csv.dir=target/share/promo",
        "path.to.transactions.csv.dir=target/share/transactions",
        "path.to.misc.csv.dir=target/share/misc",
        "unload.balance=enabled",
        "balance.unload.scheduler.cron=*/3 * * * * *",
        "balance.calculation.lock.monitor.attempts.delay.minutes=0"
})
public abstract class StandInTest {

    /** Keeps the rows of one run apart from those that earlier runs left in the databases. */
    protected static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    // Holds account, cardAccounting, asset, assetGroup, ereBalanceOnCard and accountingLock.
    @Autowired
    @Qualifier("accountingJdbcTemplate")
    protected JdbcTemplate accounting;

    // Holds metro_promotion, asset_expired, task_execution_info and balanceSnapshot. The scheduler
    // properties above make the balance unload fire every 3 seconds, with no delay between lock
    // checks.
    @Autowired
    @Qualifier("internalJdbcTemplate")
    protected JdbcTemplate internal;
}
