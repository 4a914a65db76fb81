/*
 * Immutable carrier for one card and account balance with its timestamps.
 */
package su.obvaza.integration.obvaza.dao.internal;

import java.sql.Timestamp;

public record BalanceRecord(String cardNumber, String accountNumber, Long balance,
                            Timestamp date, Timestamp updateTime) {

}
