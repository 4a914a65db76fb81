package su.obvaza.integration.converter;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.csv.CSVRecord;

import su.obvaza.integration.obvaza.dao.internal.MetroPromotion;
import su.obvaza.integration.converter.port.PromotionPort;
import su.obvaza.integration.metro.model.CapillaryPromotion;

/**
 * Конвертер для обработки и сохранения данных о промоакциях.
 * Этот класс отвечает за обработку пакетов данных CSV, связанных с промоакциями,
 * их маппинг в сущности {@link MetroPromotion}, а также сохранение в базе данных.
 */
@Slf4j
public class PromotionConverter extends Converter {

    private final PromotionPort promotionPort;

    /**
     * Конструктор для создания конвертера промоакций.
     *
     * @param promotionPort порт для работы с данными о промоакциях
     * @param batchSize размер пакета данных
     */
    public PromotionConverter(PromotionPort promotionPort, Integer batchSize) {
        // batchSize is unboxed here, so passing null throws a NullPointerException.
        super(batchSize);
        this.promotionPort = promotionPort;
    }

    @Override
    protected void processAndSaveBatch(List<CSVRecord> rawBatch) {
        // Mapping runs in parallel, so fromCsv and fromCapillary must not share mutable state.
        // toList() keeps CSV order, so inserts follow file order.
        var metroPromotions = rawBatch.parallelStream()
            .map(CapillaryPromotion::fromCsv)
            .map(MetroPromotion::fromCapillary)
            .toList();

        promotionPort.batchInsert(metroPromotions);
    }

    @Override
    protected String getNameProcess() {
        return "promotions";
    }

}
