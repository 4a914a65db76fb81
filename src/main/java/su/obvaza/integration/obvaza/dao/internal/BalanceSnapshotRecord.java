/*
 * Empty class with no fields or behaviour of its own.
 */
package su.obvaza.integration.obvaza.dao.internal;

public class BalanceSnapshotRecord {

}
