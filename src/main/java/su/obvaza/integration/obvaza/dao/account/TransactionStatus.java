/*
 * Lifecycle states of a transaction; mapped assets are set to COMMITED.
 */
package su.obvaza.integration.obvaza.dao.account;

public enum TransactionStatus {
    NON_CONFIRMED, COMMITED, CANCELLED
}
