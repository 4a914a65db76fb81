/*
 * Upserts and pages through balanceSnapshot rows over JdbcTemplate. updateSnapshot sends a whole
 * collection as one JDBC batch, and on a key conflict a stored row changes only when the incoming
 * balance differs. extract returns one page ordered by cardNumber, starting after a cursor and
 * limited to rows updated at or after a given time; the caller passes each page's last cardNumber
 * back as the next cursor.
 */
package su.obvaza.integration.obvaza.repository.internal;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

import su.obvaza.integration.obvaza.dao.internal.BalanceRecord;

/**
 * Репозиторий для работы с таблицей balanceSnapshot.
 * Реализован через JdbcTemplate.
 * Обеспечивает операции вставки и извлечения данных.
 */
@RequiredArgsConstructor
public class BalanceSnapshotRecordRepository {

    private final JdbcTemplate jdbcTemplate;

    /**
     * MySQL applies these assignments left to right, and later ones see values already updated, so
     * balance must be assigned last; otherwise date and update_time would compare the new balance
     * with itself and never change. Example: stored balance 100 and incoming 100 leaves the row as
     * is, while incoming 120 replaces all three columns.
     */
    private static final String SQL_INSERT = """
        INSERT INTO balanceSnapshot (accountNumber, cardNumber, balance, date, update_time)
        VALUES
        (?, ?, ?, ?, ?)
        ON DUPLICATE KEY UPDATE
            date = IF(VALUES(balance) != balance, VALUES(date), date),
            update_time = IF(VALUES(balance) != balance, VALUES(update_time), update_time),
            balance = IF(VALUES(balance) != balance, VALUES(balance), balance);
        """;

    /**
     * The cardNumber bound is exclusive and the update_time bound inclusive; ordering by
     * cardNumber keeps the cursor stable, and an empty page means no rows remain.
     */
    private static final String SQL_SELECT = "SELECT * FROM balanceSnapshot WHERE cardNumber > ? AND update_time >= ? ORDER BY cardNumber LIMIT ?";

    /**
     * Принимает коллекцию записей и сохраняем/обновляем их в БД.
     *
     * @param records записи
     */
    public void updateSnapshot(Collection<BalanceRecord> records) {
        // The collection is copied to a list because the setter fetches records by index, which
        // Collection does not offer.
        var arrayRecords = new ArrayList<>(records);

        jdbcTemplate.batchUpdate(SQL_INSERT, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int index) throws SQLException {
                var record = arrayRecords.get(index);
                // Parameter positions follow the column order in SQL_INSERT.
                ps.setString(1, record.accountNumber());
                ps.setString(2, record.cardNumber());
                ps.setLong(3, record.balance());
                ps.setTimestamp(4, record.date());
                ps.setTimestamp(5, record.updateTime());
            }

            @Override
            public int getBatchSize() {
                // One batch covers the whole collection; an empty collection sends no rows.
                return arrayRecords.size();
            }
        });
    }

    /**
     * Производим считывание данных по курсору.
     *
     * @param cursor    - курсор
     * @param startDate - дата, равна или после которой требуется считывание данных
     * @param pageSize  - размер считывания (размер "пачки")
     * @return список {@link BalanceRecord}
     */
    public List<BalanceRecord> extract(String cursor, LocalDateTime startDate, Integer pageSize) {
        // Timestamp.valueOf throws on a null startDate, so callers must pass a date.
        return jdbcTemplate.query(
            SQL_SELECT,
            new Object[]{cursor, Timestamp.valueOf(startDate), pageSize},
            (rs, index) -> new BalanceRecord(
                rs.getString("cardNumber"),
                rs.getString("accountNumber"),
                rs.getLong("balance"),
                rs.getTimestamp("date"),
                rs.getTimestamp("update_time")
            )
        );
    }

}
