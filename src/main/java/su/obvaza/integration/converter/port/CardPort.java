/*
 * Registers card numbers as both account and card records. The input is reduced to distinct
 * numbers and split into chunks of 1000 that are processed in parallel. For each chunk, the
 * account batch is sent before the matching cardAccounting batch. Both statements use INSERT
 * IGNORE, so numbers already stored are skipped rather than failing the batch.
 */
package su.obvaza.integration.converter.port;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

@RequiredArgsConstructor
public class CardPort extends BatchPort<String> {
    private final JdbcTemplate jdbcTemplate;

    @Override
    public void batchInsert(Collection<String> cardNumbers) {
        // The HashSet drops repeated numbers; for example, three copies of one number produce one
        // account row and one card row.
        final HashSet<String> numberSet = new HashSet<>(cardNumbers);
        final ArrayList<String> numbers = new ArrayList<>(numberSet);

        // The card number fills both accountId and number.
        final String sqlAccount = "INSERT IGNORE INTO account (accountId, number) VALUES (?, ?)";
        splitByPartition(numbers, 1000).parallelStream().forEach(
                part -> {
                    jdbcTemplate.batchUpdate(sqlAccount, new BatchPreparedStatementSetter() {
                        @Override
                        public void setValues(PreparedStatement ps, int i) throws SQLException {
                            String number = part.get(i);
                            ps.setString(1, number);
                            ps.setString(2, number);
                        }

                        @Override
                        public int getBatchSize() {
                            return part.size();
                        }
                    });

                    // Each card row uses the number as its idcard, number and accountNumber, which
                    // links it to the account row sent just before in the same chunk. Its status
                    // is the fixed value EARN_PAY.
                    String sqlCard = "INSERT IGNORE INTO cardAccounting (idcard, number, accountNumber, status) VALUES (?, ?, ?, ?)";
                    jdbcTemplate.batchUpdate(sqlCard, new BatchPreparedStatementSetter() {
                        @Override
                        public void setValues(PreparedStatement ps, int i) throws SQLException {
                            String number = part.get(i);

                            ps.setString(1, number);
                            ps.setString(2, number);
                            ps.setString(3, number);
                            ps.setString(4, "EARN_PAY");
                        }

                        @Override
                        public int getBatchSize() {
                            return part.size();
                        }
                    });
                }
        );
    }
}
