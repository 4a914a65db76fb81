package su.obvaza.integration.obvaza.repository.account;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;

import su.obvaza.integration.obvaza.dao.account.EreBalanceRecord;

/**
 * Репозиторий для работы с таблицей ereBalanceOnCard.
 * Реализовано через JdbcTemplate, данные считываются по курсору.
 */
@RequiredArgsConstructor
public class EreBalanceRepository {

    private final JdbcTemplate jdbcTemplate;

    /**
     * Keyset paging: pass the last accountNumber of the previous page. The strict > avoids
     * repeating it. A page shorter than the limit means the end. Ordering is string ordering by
     * the column's collation.
     */
    private static final String SQL_SELECT =
        "SELECT * FROM ereBalanceOnCard WHERE accountNumber > ? ORDER BY accountNumber LIMIT ?";

    /**
     * Anti-join that returns only cards with no ereBalanceOnCard row. Unlike SQL_SELECT, the
     * cursor here is the card number, not the account number.
     */
    private static final String SQL_SELECT_ACCOUNTS =
    """
    SELECT  ca.`number` as number, ca.accountNumber as accountNumber
     FROM cardAccounting ca
       LEFT JOIN ereBalanceOnCard eboc ON ca.accountNumber = eboc.accountNumber
     WHERE ca.`number` > ? AND eboc.accountNumber IS NULL
    ORDER BY ca.`number`
    LIMIT ?;
    """;

    /**
     * Counts the whole table, independent of any cursor.
     */
    private static final String SQL_COUNT = "SELECT COUNT(*) FROM ereBalanceOnCard;";

    /**
     * Выгружает кол-во записей по таблице ereBalanceOnCard.
     *
     * @return кол-во записей
     */
    public Long count() {
        return jdbcTemplate.queryForObject(SQL_COUNT, Long.class);
    }

    /**
     * Производим считывание данных по курсору.
     *
     * @param accountPointer - курсор (наш последний считанный accountNumber)
     * @param pageSize       - размер считывания (размер "пачки")
     * @return коллекцию считанных данных в формате {@link EreBalanceRecord}
     */
    public List<EreBalanceRecord> extract(String accountPointer, Integer pageSize) {
        // Rows come back sorted by accountNumber, so the last element's accountNumber is the
        // cursor for the next call.
        return jdbcTemplate.query(SQL_SELECT, (rs, rowNum) ->
            new EreBalanceRecord(
                rs.getString("accountNumber"),
                rs.getLong("balance"),
                rs.getLong("balanceInActive"),
                rs.getTimestamp("date"),
                rs.getString("cardNumber"),
                rs.getTimestamp("update_time")
            ),
            accountPointer,
            pageSize
        );
    }

    /**
     * Получает список карт (номер и аккаунт) без активов в таблице ereBalanceOnCard.
     * Использует курсор для постраничной выборки данных.
     *
     * @param cardPointer Курсор на текущую позицию в таблице.
     * @param pageSize Размер страницы для постраничной выборки.
     * @return Список объектов {@link Card}.
     */
    public List<Card> cardsWithoutAssets(String cardPointer, Integer pageSize) {
        // The cursor is the number of the last card returned. Rows that gain an ereBalanceOnCard
        // entry between calls drop out of later pages.
        return jdbcTemplate.query(SQL_SELECT_ACCOUNTS, (rs, rowNum) ->
            new Card(
                rs.getString("accountNumber"),
                rs.getString("number")
            ),
            cardPointer,
            pageSize
        );
    }

    /**
     * Сущность для отображения данных из таблицы cardAccounting без записи в ereBalanceOnCard.
     * Используется для сопоставления номера карты с соответствующим аккаунтом.
     *
     * @param accountNumber Номер аккаунта.
     * @param number Номер карты.
     */
    public record Card(
        String accountNumber,
        String number
    ) {}

}
