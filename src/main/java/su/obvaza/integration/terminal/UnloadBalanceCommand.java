/*
 * Builds a CSV of all ERE balance records and uploads it to object storage under snap_balance,
 * printing progress through the console logger. Records are read in pages of 10,000, each page's
 * largest card number serving as the cursor for the next, and streamed into a temp file. If the
 * table is empty it prints accounting settings instead; if the upload fails, the CSV is kept and
 * its path is printed.
 */
package su.obvaza.integration.terminal;

import java.io.IOException;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.services.s3.model.S3Exception;

import su.obvaza.integration.obvaza.dao.account.EreBalanceRecord;
import su.obvaza.integration.obvaza.repository.account.EreBalanceRepository;
import su.obvaza.integration.transfer.S3ClientWrapper;
import su.obvaza.integration.utils.StreamingCsvWriter;

/**
 * Команда для административной консоли, позволяющая отправить баланс на обсчет функциональности.<br>
 * Позволяет подготовить csv для ручной отправки в OBS как для ненастроенного окружения, так и для автоматической отправки,
 * если настроено окружение.
 * <br>
 * <br>
 * В случае успеха печатает log уровней info в консоль.
 */
@RequiredArgsConstructor
public class UnloadBalanceCommand implements ShellCommand {

    private final EreBalanceRepository ereBalanceRepository;
    private final S3ClientWrapper s3Client;
    private static final int pageSize = 10_000;

    @Override
    public String commandName() {
        // Name typed in the admin console to run this command.
        return "unloadbalance";
    }

    @Override
    public void execute(AdminTerminal.ConsoleLogger logger, String[] args) {
        try {
            logger.printLn("Job started");
            // Cursor for keyset paging; after each page it is replaced by that page's largest card
            // number.
            var cardCursor = "";
            var count = ereBalanceRepository.count();
            logger.printLn("Records amount is " + count);
            // With nothing to unload, only the hint with accounting properties is printed and no
            // file is created.
            if (count == 0) {
                logger.printLn(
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
                                """);
                return;
            }
            logger.print("Prepare for build...");

            var iteration = 1;

            // The file name prefix is the current UTC epoch time in milliseconds, which identifies
            // the run among temp files.
            var csvPath = Files.createTempFile(String.valueOf(Timestamp.from(Instant.now(Clock.systemUTC())).getTime()), "-balance-terminal.csv");
            try (var csvWrite = new StreamingCsvWriter<>(csvPath, new BalanceMapper(), pageSize)) {
                List<EreBalanceRecord> balanceData;
                do {
                    balanceData = ereBalanceRepository.extract(cardCursor, pageSize);
                    csvWrite.writeBatch(balanceData);
                    // The next cursor is the page's largest card number under StringUtils.compare,
                    // where null sorts lowest; an empty page ends the loop after its write.
                    cardCursor = balanceData.parallelStream().map(EreBalanceRecord::cardNumber).max(StringUtils::compare).orElse("");

                    // "\r" plus ESC[K returns to the line start and clears it, so progress
                    // overwrites one line; with 25,000 records, the first two pages print 40.00%
                    // and 80.00%.
                    logger.print("\r\u001B[KProgress build csv ....... %.2f%%"
                        .formatted(((double) pageSize / count.longValue()) * 100 * iteration++));
                } while (!balanceData.isEmpty());
            }

            // Printed after the loop so the final state shows on the same progress line.
            logger.printLn("\r\u001B[KProgress build csv ....... 100%");
            logger.printLn("Build csv finished");
            logger.printLn("Start unload CSV to OBS");
            try {
                s3Client.unloadFileToDir(csvPath, "snap_balance");
            } catch (SdkClientException | S3Exception e) {
                logger.printLn("Error: " + e.getMessage());
                logger.printLn("Can not unload csv. Csv saved as " + csvPath);
                logger.printLn("Job aborted");
                return;
            }
            logger.printLn("CSV unloaded");
            logger.printLn("Job finished");
        } catch (IOException ex) {
            logger.print("Process error \n" + ex.getMessage());
        }
    }

    /**
     * Maps a record to three CSV columns: card number, balance as text, and date in ISO local
     * date-time form.
     */
    public static class BalanceMapper implements Function<EreBalanceRecord, String[]> {

        @Override
        public String[] apply(EreBalanceRecord balanceRecord) {
            return new String[] {
                balanceRecord.cardNumber(),
                String.valueOf(balanceRecord.balance()),
                balanceRecord.date().toLocalDateTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            };
        }

    }
}
