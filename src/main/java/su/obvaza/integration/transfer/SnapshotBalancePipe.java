/*
 * Exports balances in stages. It asks the accounting service over REST to start a balance
 * calculation, then blocks on the monitoring task until the calculation finishes. Next it copies
 * the calculated balances page by page into the snapshot repository. Finally it writes the
 * snapshot records selected by fromDate into a temporary CSV file and uploads that file to S3. A
 * failed request, a failed monitoring check or a failed CSV build or upload makes start return
 * false.
 */
package su.obvaza.integration.transfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

import su.obvaza.integration.obvaza.dao.account.EreBalanceRecord;
import su.obvaza.integration.obvaza.dao.internal.BalanceRecord;
import su.obvaza.integration.obvaza.repository.account.EreBalanceRepository;
import su.obvaza.integration.obvaza.repository.internal.BalanceSnapshotRecordRepository;
import su.obvaza.integration.obvaza.rest.AccountingRestApi;
import su.obvaza.integration.utils.StreamingCsvWriter;

@RequiredArgsConstructor
@Slf4j
public class SnapshotBalancePipe {
  private final BalanceSnapshotRecordRepository snapshotRepository;
  private final EreBalanceRepository ereBalanceRepository;
  private final Integer pageSize;
  private final S3ClientWrapper s3ClientWrapper;
  private final AccountingRestApi accountingRestApi;
  private final BalanceCalculationMonitoringTask balanceCalculationMonitoringTask;
  /**
   * Runtime exceptions from the repositories are not caught here and propagate to the caller.
   */
  public boolean start(LocalDateTime fromDate) {
    log.trace("Sending request to start balance calculation");
    try {
      Response<Void> response = accountingRestApi.startBalanceCalculation().execute();
      if (!response.isSuccessful()) {
        log.error("Failed to start cards balance calculation: Code: {}, Error: {}", response.code(), response.errorBody());
        return false;
      } else {
        log.info("Balance calculation started");
      }
    } catch (IOException e) {
      log.error("Failed to execute request to start cards balance calculation {}", e.getMessage());
      return false;
    }
    try {
      balanceCalculationMonitoringTask.monitor();
    } catch (TaskExecutionException e) {
      log.error("[snapshot_balance] Balance calculation monitoring failed", e);
      return false;
    }
    updateSnapshot();
    try {
      Path csvPath = buildDiff(fromDate);
      log.info("[snapshot_balance] Csv created: {}", csvPath.toString());
      s3ClientWrapper.unloadFileToDir(csvPath, "obvaza_accounting_data");
      return true;
    } catch (IOException ex) {
      log.error("[snapshot_balance] Can not unload balance diff", ex);
      return false;
    }
  }

  /**
   * Uses keyset pagination: each page is fetched after the greatest account number of the previous
   * page, starting from the empty string, until an empty page comes back. The empty page is still
   * passed to updateSnapshot. Every record is stamped with the current UTC time.
   */
  private void updateSnapshot() {
    String cursor = "";
    int iterationIndex = 0;
    List<EreBalanceRecord> ereBalanceData;
    do {
      ereBalanceData = ereBalanceRepository.extract(cursor, pageSize);
      snapshotRepository.updateSnapshot(
        ereBalanceData.parallelStream()
          .map(e -> new BalanceRecord(
            e.cardNumber(),
            e.accountNumber(),
            e.balance(),
            e.date(),
            Timestamp.valueOf(LocalDateTime.now(Clock.systemUTC())))
          )
          .toList()
      );
      if(!ereBalanceData.isEmpty()) {
        // With pageSize 1000, the second page logs 1001-2000.
        log.info("[snapshot_balance] Processed {}-{} ereBalance records.",
          iterationIndex * pageSize + 1,
          iterationIndex * pageSize + ereBalanceData.size()
        );
        // The cursor uses string order, where '9' comes after '10'.
        cursor = ereBalanceData.parallelStream()
          .map(EreBalanceRecord::accountNumber)
          .max(StringUtils::compare)
          .orElse("");
        iterationIndex++;
      }
    } while (!ereBalanceData.isEmpty());
    // No page at all means the source table was empty.
    if(iterationIndex == 0) {
      log.warn("[snapshot_balance] Not found records into ereBalance table. The script on the bonus server may be disabled.");
      log.warn(
        """
          [snapshot_balance] Add to accounting application.properties:
              su.obvaza.accounting.balance.ere.legacy = false
              su.obvaza.accounting.balance.ere.experimental = true
              su.obvaza.accounting.balance.ere.experimental.threads = 8
              accounting.logic.secondsEreCalculationsBalance=14200
              accounting.logic.autoCloseTransactionTime=14200
              accounting.logic.autoCloseTransaction.checkTransactionOlderThenDays = 370
              accounting.logic.createEreCalculationBalanceTableCron=0 0 1 * * *
          In this example, the balance will be recalculated at 1:00 AM.
          """
      );
    }
  }

  /**
   * Pages the same way as updateSnapshot, but keyed on card number. writeBatch and the progress
   * log also run for the final empty page, so with pageSize 1000 and two full pages the last log
   * reads 2001-2000.
   */
  private Path buildDiff(LocalDateTime fromDate) throws IOException {
    log.info("[snapshot_balance] Building csv file with diff balances for now");
    // The suffix is the current epoch milliseconds. The file is not deleted here, so it remains
    // after upload.
    Path csvPath = Files.createTempFile(
      "balance_snapshot_",
      String.valueOf(Timestamp.from(Instant.now(Clock.systemUTC())).getTime())
    );
    try (StreamingCsvWriter<BalanceRecord> csvWrite = new StreamingCsvWriter<>(
      csvPath,
      new BalanceMapper(),
      pageSize)
    ) {
      int iterationIndex = 0;
      String cursor = "";
      List<BalanceRecord> balances;
      do {
        balances = snapshotRepository.extract(cursor, fromDate, pageSize);
        csvWrite.writeBatch(balances);
        cursor = balances.parallelStream()
          .map(BalanceRecord::cardNumber)
          .max(StringUtils::compare)
          .orElse("");
        log.info("[snapshot_balance] Processed {}-{} csv build.",
          iterationIndex * pageSize + 1,
          iterationIndex * pageSize + balances.size()
        );
        iterationIndex++;
      } while (!balances.isEmpty());
    }
    log.info("[snapshot_balance] End build csv");
    return csvPath;
  }

  /**
   * Maps a record to three CSV columns: card number, balance, and date in ISO local date-time
   * form, yyyy-MM-ddTHH:mm:ss.
   */
  public static class BalanceMapper implements Function<BalanceRecord, String[]> {
    @Override
    public String[] apply(BalanceRecord balanceRecord) {
      return new String[] {
        balanceRecord.cardNumber(),
        String.valueOf(balanceRecord.balance()),
        balanceRecord.date().toLocalDateTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
      };
    }
  }
}
