package su.obvaza.integration.converter;

import io.vavr.control.Either;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.csv.CSVRecord;

import su.obvaza.integration.obvaza.dao.account.Asset;
import su.obvaza.integration.obvaza.dao.account.AssetStatus;
import su.obvaza.integration.obvaza.dao.internal.AssetExpired;
import su.obvaza.integration.converter.port.AssetPort;
import su.obvaza.integration.converter.port.CardPort;
import su.obvaza.integration.converter.port.ErrorPort;
import su.obvaza.integration.converter.port.ExpiredAssetPort;
import su.obvaza.integration.metro.model.PointItemDetails;

/**
 * Конвертер для обработки и сохранения данных о транзакциях.
 * Этот класс отвечает за обработку пакетов данных CSV, извлечение информации о транзакциях,
 * обработку и сохранение их в базе данных, а также обработку ошибок.
 */
@Slf4j
public class TransactionConverter extends Converter {

    private final AssetPort assetPort;
    private final ExpiredAssetPort expiredAssetPort;
    private final CardPort cardPort;
    private final ErrorPort errorPort;

    /**
     * Конструктор для создания конвертера транзакций.
     *
     * @param assetPort порт для работы с активными транзакциями
     * @param expiredAssetPort порт для работы с истекшими транзакциями
     * @param cardPort порт для работы с картами
     * @param errorPort порт для обработки ошибок
     * @param batchSize размер пакета данных
     */
    public TransactionConverter(
        AssetPort assetPort,
        ExpiredAssetPort expiredAssetPort,
        CardPort cardPort,
        ErrorPort errorPort,
        int batchSize
    ) {
        super(batchSize);
        this.assetPort = assetPort;
        this.expiredAssetPort = expiredAssetPort;
        this.cardPort = cardPort;
        this.errorPort = errorPort;
    }

    @Override
    protected void processAndSaveBatch(List<CSVRecord> records) {
        var itemDetails = records.parallelStream()
            .map(PointItemDetails::fromCsv)
            .toList();

        // Collecting into a Set sends each card number once per batch, even if it appears in many
        // rows.
        var cardNumbers = itemDetails.parallelStream()
            .map(PointItemDetails::memberKey)
            .collect(Collectors.toSet());

        // Cards are inserted before any asset mapping. Rows that later fail mapping still get
        // their card saved.
        cardPort.batchInsert(cardNumbers);

        var mapResult = itemDetails.parallelStream()
            .map(Asset::fromCapillary)
            .toList();

        // Left holds rows that failed to map. They are written before any asset is saved.
        var errorRecords = mapResult.parallelStream()
            .filter(Either::isLeft)
            .map(Either::getLeft)
            .toList();

        errorPort.writeErrors(errorRecords);

        var assets = mapResult.parallelStream()
            .filter(Either::isRight)
            .map(Either::get)
            .toList();

        // Everything not marked EXPIRE goes to the accounting store. The two filters below split
        // the assets with no overlap or loss.
        var accountingAssets = assets.parallelStream()
            .filter(asset -> asset.getStatus() != AssetStatus.EXPIRE)
            .toList();

        var expiredAssets = assets.parallelStream()
            .filter(asset -> asset.getStatus() == AssetStatus.EXPIRE)
            .map(AssetExpired::fromAsset).toList();

        // Accounting assets are saved before expired ones. If this call throws, expired assets of
        // the batch are not saved.
        assetPort.batchInsertWithRetry(accountingAssets);
        expiredAssetPort.batchInsertWithRetry(expiredAssets);
    }

    @Override
    protected String getNameProcess() {
        return "transactions";
    }

}
