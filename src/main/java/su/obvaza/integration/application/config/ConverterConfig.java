/*
 * Creates the two converters, feeding each the port beans defined in PortConfig and a batch size
 * read from properties.
 */
package su.obvaza.integration.application.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import su.obvaza.integration.converter.PromotionConverter;
import su.obvaza.integration.converter.TransactionConverter;
import su.obvaza.integration.converter.port.AssetPort;
import su.obvaza.integration.converter.port.CardPort;
import su.obvaza.integration.converter.port.ErrorPort;
import su.obvaza.integration.converter.port.ExpiredAssetPort;
import su.obvaza.integration.converter.port.PromotionPort;

/**
 * Converter configuration.
 */
@Configuration
public class ConverterConfig {

    /**
     * The batch size falls back to 1000 when promo.batch.size is unset.
     */
    @Bean
    public PromotionConverter promotionConverter(PromotionPort promotionPort,
                                                 @Value("${promo.batch.size:1000}") Integer batchSize) {
        return new PromotionConverter(promotionPort, batchSize);
    }

    /**
     * Draws on four ports: assets and cards through the accounting JdbcTemplate, expired assets
     * and error logging through the internal database, as PortConfig wires them; the batch size
     * defaults to 5000.
     */
    @Bean
    public TransactionConverter transactionConverter(AssetPort assetPort,
                                                     ExpiredAssetPort expiredAssetPort,
                                                     CardPort cardPort,
                                                     ErrorPort errorPort,
                                                     @Value("${transaction.batch.size:5000}") Integer batchSize) {
        return new TransactionConverter(assetPort, expiredAssetPort, cardPort, errorPort, batchSize);
    }

}
