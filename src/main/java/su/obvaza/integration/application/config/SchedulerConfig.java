/*
 * Registers the schedulers, each wrapping the converter or pipe that does the work, and turns on
 * Spring's scheduled-task processing so any @Scheduled methods on these beans are run by the
 * framework. The balance unload scheduler is optional and, besides its pipe, receives
 * TaskExecutionInfoRepository from the internal repository package.
 */
package su.obvaza.integration.application.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

import su.obvaza.integration.obvaza.repository.internal.TaskExecutionInfoRepository;
import su.obvaza.integration.converter.PromotionConverter;
import su.obvaza.integration.converter.TransactionConverter;
import su.obvaza.integration.scheduler.BalanceUnloadScheduler;
import su.obvaza.integration.scheduler.PromoScheduler;
import su.obvaza.integration.scheduler.TransactionScheduler;
import su.obvaza.integration.scheduler.TransferScheduler;
import su.obvaza.integration.transfer.SnapshotBalancePipe;
import su.obvaza.integration.transfer.TransferPipe;

/**
 * Scheduler configuration.
 */
@Configuration
@EnableScheduling
public class SchedulerConfig {

    @Bean
    public PromoScheduler promoScheduler(PromotionConverter promotionConverter) {
        return new PromoScheduler(promotionConverter);
    }

    @Bean
    public TransactionScheduler transactionScheduler(TransactionConverter transactionConverter) {
        return new TransactionScheduler(transactionConverter);
    }

    @Bean
    public TransferScheduler transferScheduler(TransferPipe transferPipe) {
        return new TransferScheduler(transferPipe);
    }

    /**
     * Created only when unload.balance is set to enabled; if the property is missing or holds
     * another value, this bean and its scheduling are absent, although TransferConfig still builds
     * SnapshotBalancePipe.
     */
    @Bean
    @ConditionalOnProperty(name = "unload.balance", havingValue = "enabled")
    public BalanceUnloadScheduler balanceUnloadScheduler(SnapshotBalancePipe snapshotBalancePipe,
                                                         TaskExecutionInfoRepository taskExecutionInfoRepository) {
        return new BalanceUnloadScheduler(snapshotBalancePipe, taskExecutionInfoRepository);
    }


}
