/*
 * Wires the file transfer and balance snapshot modules. A single S3ClientWrapper instance is
 * shared by TransferPipe, SnapshotBalancePipe and, through TerminalConfig, UnloadBalanceCommand,
 * so its bucket and directory settings apply to all of them. SnapshotBalancePipe combines the
 * internal snapshot record repository, the accounting EreBalanceRepository with a page size, the
 * accounting REST client and the lock monitoring task defined at the end, which wraps an
 * accounting lock check in a RetryWrapper.
 */
package su.obvaza.integration.application.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import su.obvaza.integration.obvaza.repository.account.AccountingLockRepository;
import su.obvaza.integration.obvaza.repository.account.EreBalanceRepository;
import su.obvaza.integration.obvaza.repository.internal.BalanceSnapshotRecordRepository;
import su.obvaza.integration.obvaza.rest.AccountingRestApi;
import su.obvaza.integration.transfer.BalanceCalculationMonitoringTask;
import su.obvaza.integration.transfer.DirectoryDistributor;
import su.obvaza.integration.transfer.LockMonitoring;
import su.obvaza.integration.transfer.RetryWrapper;
import su.obvaza.integration.transfer.S3ClientWrapper;
import su.obvaza.integration.transfer.SnapshotBalancePipe;
import su.obvaza.integration.transfer.TransferPipe;

/**
 * Transfer module configuration.
 */
@Configuration
public class TransferConfig {

    /**
     * All eight settings come from obs properties and are passed in constructor order; the
     * incoming and processed directory defaults end in a slash.
     */
    @Bean
    public S3ClientWrapper s3ClientWrapper(
            @Value("${obs.accessKeyId:****}") String accessKeyId,
            @Value("${obs.secretKeyId:****}") String secretKeyId,
            @Value("${obs.region:ru-moscow-1}") String region,
            @Value("${obs.endpoint:http://obs.ru-moscow-1.hc.sbercloud.ru/}") String endpoint,
            @Value("${obs.proxy.endpoint:http://203.0.113.10:3128}") String endpointProxy,
            @Value("${obs.nameBucket:example-integration-bucket}") String nameBucket,
            @Value("${obs.incomingCatalog:incoming/}") String incomingDir,
            @Value("${obs.processedCatalog:processed/}") String processedDir
    ) {
        return new S3ClientWrapper(accessKeyId, secretKeyId, region, endpoint, endpointProxy, nameBucket, incomingDir, processedDir);
    }

    /**
     * Three directory paths for promo, transaction and other CSV files, defaulting to relative
     * paths under share/.
     */
    @Bean
    public DirectoryDistributor directoryDistributor(
            @Value("${path.to.promo.csv.dir:share/promo}") String promoDir,
            @Value("${path.to.transactions.csv.dir:share/transactions}") String transactionsDir,
            @Value("${path.to.misc.csv.dir:share/misc}") String miscDir
    ) {
        return new DirectoryDistributor(promoDir, transactionsDir, miscDir);
    }

    /**
     * filesAmount defaults to 5 and is handed to TransferPipe unchanged.
     */
    @Bean
    public TransferPipe transferPipe(S3ClientWrapper s3ClientWrapper,
                                     DirectoryDistributor directoryDistributor,
                                     @Value("${transaction.pipe.filesAmount:5}") Integer filesAmount) {
        return new TransferPipe(s3ClientWrapper, directoryDistributor, filesAmount);
    }

    /**
     * The page size defaults to 10000; the monitoring task parameter is filled by the
     * balanceCalculationTask bean below, which is a RetryWrapper.
     */
    @Bean
    public SnapshotBalancePipe snapshotBalancePipe(BalanceSnapshotRecordRepository balanceSnapshotRecordRepository,
                                                   EreBalanceRepository ereBalanceRepository,
                                                   @Value("${erebalance.page.size:10000}") Integer pageSize,
                                                   S3ClientWrapper s3ClientWrapper,
                                                   AccountingRestApi accountingRestApi,
                                                   BalanceCalculationMonitoringTask balanceCalculationMonitoringTask) {
        return new SnapshotBalancePipe(balanceSnapshotRecordRepository, ereBalanceRepository, pageSize,
                s3ClientWrapper, accountingRestApi, balanceCalculationMonitoringTask);
    }

    /**
     * The bean name comes from the method, balanceCalculationTask, not
     * balanceCalculationMonitoringTask. The defaults are 5 attempts and a delay of 10, which the
     * property name gives in minutes.
     */
    @Bean
    public BalanceCalculationMonitoringTask balanceCalculationTask(AccountingLockRepository accountingLockRepository,
                                                                   @Value("${balance.calculation.lock.monitor.attempts.count: 5}")
                                                                   Integer maxAttemptsCount,
                                                                   @Value(
                                                                           "${balance.calculation.lock.monitor.attempts.delay.minutes: 10}"
                                                                   )
                                                                   Integer attemptsDelay) {
        // LockMonitoring is not registered as a bean; it is reachable only through the
        // RetryWrapper, which the return type shows is a BalanceCalculationMonitoringTask, so
        // callers hold the wrapper and never the monitor directly.
        LockMonitoring lockMonitoring = new LockMonitoring(accountingLockRepository);
        return new RetryWrapper(lockMonitoring, maxAttemptsCount, attemptsDelay);
    }

}
