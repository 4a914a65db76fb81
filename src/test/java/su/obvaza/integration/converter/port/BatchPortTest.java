/*
 * Checks two helpers of BatchPort: splitting a list into fixed-size partitions, and retrying a
 * failing batchInsert a fixed number of times before giving up.
 */
package su.obvaza.integration.converter.port;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class BatchPortTest {

    @Test
    void splitByPartitionCutsTheLastPartitionShort() {
        // Five items in partitions of 2 give sizes 2, 2 and 1; an empty list gives no partitions
        // at all.
        assertThat(BatchPort.splitByPartition(List.of(1, 2, 3, 4, 5), 2))
                .containsExactly(List.of(1, 2), List.of(3, 4), List.of(5));
        assertThat(BatchPort.splitByPartition(List.of(1, 2, 3, 4), 2)).containsExactly(List.of(1, 2), List.of(3, 4));
        assertThat(BatchPort.splitByPartition(List.of(), 2)).isEmpty();
    }

    @Test
    void batchInsertWithRetryGivesUpAfterThreeAttempts() {
        var attempts = new AtomicInteger();
        // Only batchInsert is overridden, so batchInsertWithRetry runs its own logic around a call
        // that always fails.
        var failing = new BatchPort<String>() {
            @Override
            public void batchInsert(Collection<String> items) {
                attempts.incrementAndGet();
                throw new IllegalStateException("database is down");
            }
        };

        // The final exception carries its own message, while the original database error stays
        // reachable as its root cause.
        assertThatThrownBy(() -> failing.batchInsertWithRetry(List.of("a")))
                .hasMessage("Failed after 3 attempts")
                .hasRootCauseMessage("database is down");
        assertThat(attempts).hasValue(3);
    }
}
