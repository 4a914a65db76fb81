/*
 * Repeats another monitoring check until it passes. Between attempts it sleeps for a delay, in
 * minutes, that doubles each time. Once maxAttemptsCount attempts have all failed, it throws
 * TaskExecutionException.
 */
package su.obvaza.integration.transfer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@RequiredArgsConstructor
@Slf4j
public class RetryWrapper implements BalanceCalculationMonitoringTask {
  private final BalanceCalculationMonitoringTask realTask;
  private final Integer maxAttemptsCount;
  private final Integer attemptsDelay;

  @Override
  public void monitor() throws TaskExecutionException {
    int currentTry = 0;
    long waitingDelay = attemptsDelay;
    while (currentTry < maxAttemptsCount) {
      currentTry++;
      log.trace("Checking balance calculation status. Attempt {}", currentTry);
      try {
        realTask.monitor();
        log.info("Balance calculation completed");
        return;
      } catch (TaskExecutionException e) {
        log.info("Balance calculation in progress next retry in {} minutes", waitingDelay);
        try {
          // With attemptsDelay 5 and three attempts, it waits 5, 10 and 20 minutes before giving
          // up; the last wait also follows the final failure.
          Thread.sleep(waitingDelay * 60 * 1000);
        } catch (InterruptedException ex) {
          // Restoring the interrupt flag makes every later sleep throw at once, so the remaining
          // attempts run back to back.
          Thread.currentThread().interrupt();
        }
        waitingDelay = waitingDelay * 2;
      }
    }
    throw new TaskExecutionException("Balance calculation not ended after %s attempts. Execution will be interrupted".formatted(maxAttemptsCount));
  }
}
