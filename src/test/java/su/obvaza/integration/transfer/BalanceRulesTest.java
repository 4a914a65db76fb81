/*
 * Checks two balance rules against the databases: the balance snapshot only changes when the
 * balance itself changes, and RetryWrapper gives up while the calculation lock row exists. It then
 * succeeds once the lock is gone.
 */
package su.obvaza.integration.transfer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import su.obvaza.integration.StandInTest;
import su.obvaza.integration.obvaza.dao.internal.BalanceRecord;
import su.obvaza.integration.obvaza.repository.account.AccountingLockRepository;
import su.obvaza.integration.obvaza.repository.internal.BalanceSnapshotRecordRepository;

class BalanceRulesTest extends StandInTest {

    @Autowired
    private BalanceSnapshotRecordRepository snapshotRepository;
    @Autowired
    private AccountingLockRepository accountingLockRepository;

    @Test
    void snapshotUpdatesOnlyChangedBalance() {
        String card = "S-" + RUN;
        snapshotRepository.updateSnapshot(List.of(record(card, 100, "2026-01-01 00:00:00")));
        // Same balance of 100 with a later date: the stored date and update time must keep the
        // first values.
        snapshotRepository.updateSnapshot(List.of(record(card, 100, "2026-01-02 00:00:00")));
        assertThat(snapshot(card)).isEqualTo("100 2026-01-01 00:00:00 2026-01-01 00:00:00");

        // A changed balance of 250 replaces the balance, the date and the update time together.
        snapshotRepository.updateSnapshot(List.of(record(card, 250, "2026-01-03 00:00:00")));
        assertThat(snapshot(card)).isEqualTo("250 2026-01-03 00:00:00 2026-01-03 00:00:00");
    }

    @Test
    void retryWrapperGivesUpWhileCalculationLockStands() throws TaskExecutionException {
        var attempts = new AtomicInteger();
        var lockMonitoring = new LockMonitoring(accountingLockRepository);
        // Three attempts with zero delay; each attempt counts itself and then checks the
        // calculation lock.
        var retryWrapper = new RetryWrapper(() -> {
            attempts.incrementAndGet();
            lockMonitoring.monitor();
        }, 3, 0);

        // REPLACE INTO puts the lock row in place even if one is already there, so monitor fails
        // on every attempt.
        accounting.update("REPLACE INTO accountingLock (lockedBy, lockTime) VALUES ('createEreCalculationBalanceTable', NOW())");
        try {
            assertThatThrownBy(retryWrapper::monitor).isInstanceOf(TaskExecutionException.class)
                    .hasMessageContaining("not ended after 3 attempts");
            assertThat(attempts).hasValue(3);
            // The wrapper only watches the lock; giving up must leave the row where it was.
            assertThat(accountingLockRepository.findById("createEreCalculationBalanceTable")).isPresent();
        } finally {
            // The lock is removed in finally so it does not outlive this test even when an
            // assertion fails.
            accounting.update("DELETE FROM accountingLock WHERE lockedBy = 'createEreCalculationBalanceTable'");
        }

        // With the lock gone the first attempt succeeds, so the count rises by exactly one to 4.
        retryWrapper.monitor();
        assertThat(attempts).hasValue(4);
    }

    private static BalanceRecord record(String card, long balance, String time) {
        // The card serves as both of the first two fields, and one timestamp fills both time
        // fields.
        return new BalanceRecord(card, card, balance, Timestamp.valueOf(time), Timestamp.valueOf(time));
    }

    private String snapshot(String card) {
        return internal.queryForObject("SELECT CONCAT(balance, ' ', `date`, ' ', update_time) FROM balanceSnapshot "
                + "WHERE cardNumber = ?", String.class, card);
    }
}
