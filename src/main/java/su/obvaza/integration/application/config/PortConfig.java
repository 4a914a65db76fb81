/*
 * Wires the five ports the converters use, each bound to one database: the asset and card ports
 * get the accounting JdbcTemplate, the expired-asset and promotion ports get the internal one, and
 * the error port gets only a repository from the internal package.
 */
package su.obvaza.integration.application.config;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

import su.obvaza.integration.obvaza.repository.account.AssetRepository;
import su.obvaza.integration.obvaza.repository.internal.AssetExpiredRepository;
import su.obvaza.integration.obvaza.repository.internal.ErrorTransactionLogRepository;
import su.obvaza.integration.converter.port.AssetPort;
import su.obvaza.integration.converter.port.CardPort;
import su.obvaza.integration.converter.port.ErrorPort;
import su.obvaza.integration.converter.port.ExpiredAssetPort;
import su.obvaza.integration.converter.port.PromotionPort;

/**
 * The port configuration.
 */
@Configuration
public class PortConfig {

    /**
     * AssetRepository comes from the accounting repository package; the two chunk sizes default to
     * 1000 and 500. The qualifier is required here, because without it the primary internal
     * template would be injected.
     */
    @Bean
    public AssetPort assetPort(AssetRepository assetRepository,
                               @Qualifier(value = "accountingJdbcTemplate") JdbcTemplate accountingJdbcTemplate,
                               @Value("${transaction.asset.thread.batch.size:1000}") Integer chunkAssetSize,
                               @Value("${transaction.asset.group.thread.batch.size:500}") Integer chunkAssetGroupSize) {
        return new AssetPort(assetRepository, accountingJdbcTemplate, chunkAssetSize, chunkAssetGroupSize);
    }

    @Bean
    public ExpiredAssetPort expiredAssetPort(AssetExpiredRepository assetExpiredRepository,
                                             @Qualifier(value = "internalJdbcTemplate") JdbcTemplate jdbcTemplate,
                                             @Value("${transaction.asset.expired.thread.batch.size:1000}") Integer chunkSize) {
        return new ExpiredAssetPort(assetExpiredRepository, jdbcTemplate, chunkSize);
    }

    /**
     * Receives only the accounting JdbcTemplate and no repository.
     */
    @Bean
    public CardPort cardPort(@Qualifier(value = "accountingJdbcTemplate") JdbcTemplate accountingJdbcTemplate) {
        return new CardPort(accountingJdbcTemplate);
    }

    @Bean
    public PromotionPort promotionPort(@Qualifier(value = "internalJdbcTemplate") JdbcTemplate jdbcTemplate) {
        return new PromotionPort(jdbcTemplate);
    }

    @Bean
    public ErrorPort errorPort(ErrorTransactionLogRepository errorTransactionLogRepository) {
        return new ErrorPort(errorTransactionLogRepository);
    }
}
