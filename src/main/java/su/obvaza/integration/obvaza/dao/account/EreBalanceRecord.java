/*
 * Immutable snapshot of an account's balance, inactive balance and card number, with record and
 * update timestamps.
 */
package su.obvaza.integration.obvaza.dao.account;

import java.sql.Timestamp;

public record EreBalanceRecord(
        String accountNumber,
        Long balance,
        Long balanceInActive,
        Timestamp date,
        String cardNumber,
        Timestamp updateTime
) {}
