package su.obvaza.integration.converter;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.csv.CSVRecord;

import su.obvaza.integration.utils.CsvAdapter;

/**
 * Базовый класс для конвертации данных из CSV-файлов.
 * Позволяет обрабатывать файлы по частям (пакетам), чтобы уменьшить нагрузку на память.
 * Подклассы должны реализовать методы для обработки и сохранения каждой пачки.
 */
@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class Converter {

    /**
     * Rows per batch handed to processAndSaveBatch. With 0, every record becomes its own batch. A
     * negative value makes the ArrayList constructor throw, which surfaces as the wrapped
     * RuntimeException.
     */
    private final int batchSize;

    /**
     * Метод для потоковой обработки и конвертации CSV файла.
     * Используется для чтения большого CSV файла по частям, чтобы избежать переполнения памяти.
     *
     * @param pathToCsv путь до CSV файла
     */
    public void convert(String pathToCsv) {
        log.info("[{}] {} file conversion started", getNameProcess(), pathToCsv);
        try (var csvAdapter = CsvAdapter.readCsvAsStream(pathToCsv)) {
            log.info("[{}] {} file. Open stream", getNameProcess(), pathToCsv);

            // One list is reused for every batch and cleared after each hand-off. Subclasses must
            // not keep the reference past processAndSaveBatch.
            List<CSVRecord> currentBatch = new ArrayList<>(batchSize);
            for (var record : csvAdapter) {
                currentBatch.add(record);

                if (currentBatch.size() >= batchSize) {
                    log.info(
                        "[{}] {} file. Another batch has been read ({}/{}). Starting the conversion process",
                        getNameProcess(),
                        pathToCsv,
                        currentBatch.size(),
                        batchSize
                    );
                    processAndSaveBatch(currentBatch);
                    currentBatch.clear();
                }
            }

            // Flushes the trailing partial batch, e.g. 2500 rows with batchSize 1000 gives batches
            // of 1000, 1000 and 500. An empty file triggers no call.
            if (!currentBatch.isEmpty()) {
                log.info(
                    "[{}] {} file. Not enough records for the next batch ({}/{}). The process of converting the remainder has begun",
                    getNameProcess(),
                    pathToCsv,
                    currentBatch.size(),
                    batchSize
                );
                processAndSaveBatch(currentBatch);
            }

            log.info("[{}] {} file. Export finished.", getNameProcess(), pathToCsv);

        } catch (Exception e) {
            log.error(
                """
                [{}] Read {} from {}. Failed to parse CSV. Format is broken or embedded error. \
                Please check the original CSV and if there are no problems, then contact the developer company.\
                """,
                getNameProcess(),
                pathToCsv,
                e
            );
            // Any failure, including one thrown by a subclass while saving, ends the whole file.
            // Batches saved before it are not undone here.
            throw new RuntimeException("Failed to convert " + pathToCsv, e);
        }
    }

    /**
     * Обработка и сохранение пачки данных.
     * Методы должны быть реализованы в подклассах для обработки каждой пачки данных из CSV.
     *
     * @param records пачка данных для обработки
     */
    protected abstract void processAndSaveBatch(List<CSVRecord> records);

    /**
     * Возвращает название процесса, например, "транзакции" или "акции".
     * Этот метод переопределяется в подклассах для указания специфики процесса.
     *
     * @return название процесса, используемое для логирования
     */
    protected abstract String getNameProcess();

}
