/*
 * A checked exception that monitoring tasks throw when a calculation is unfinished or has failed.
 */
package su.obvaza.integration.transfer;

public class TaskExecutionException extends Exception {
  public TaskExecutionException() { }

  public TaskExecutionException(String message) {
    super(message);
  }
}
