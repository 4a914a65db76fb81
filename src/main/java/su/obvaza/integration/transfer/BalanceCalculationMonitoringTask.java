/*
 * A balance-calculation status check; throwing TaskExecutionException signals unfinished or failed
 * work.
 */
package su.obvaza.integration.transfer;

public interface BalanceCalculationMonitoringTask {
  void monitor() throws TaskExecutionException;
}
