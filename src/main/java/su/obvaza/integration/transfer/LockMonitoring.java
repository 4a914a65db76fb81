/*
 * Makes a single check that throws TaskExecutionException while the repository reports an ERE
 * calculation lock, and returns normally once no lock exists.
 */
package su.obvaza.integration.transfer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import su.obvaza.integration.obvaza.repository.account.AccountingLockRepository;

@RequiredArgsConstructor
@Slf4j
public class LockMonitoring implements BalanceCalculationMonitoringTask {
  private final AccountingLockRepository accountingLockRepository;

  @Override
  public void monitor() throws TaskExecutionException {
    if(accountingLockRepository.existsEreCalculationLock()) {
      throw new TaskExecutionException();
    }
  }
}
