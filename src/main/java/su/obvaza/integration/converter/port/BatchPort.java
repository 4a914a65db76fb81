package su.obvaza.integration.converter.port;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Базовый порт, предоставляющий функцию батч загрузки
 * @param <T> тип объекта для сохранения в базу
 */
@Slf4j
public abstract class BatchPort<T> {
    /**
     * Метод выполнения сохранения в базу
     * @param items коллекция объектов для сохранения
     */
    public abstract void batchInsert(final Collection<T> items);

    /**
     * Вспомогательная функция для разбиения списка на партиции
     * @param list исходный список
     * @param chunkSize размер партиции
     * @return список партиций
     * @param <T> тип элементов списка
     */
    protected static <T> List<List<T>> splitByPartition(List<T> list, int chunkSize) {
        if (list.isEmpty()) {
            return List.of();
        }

        final int totalSize = list.size();
        // Ceiling division: 2500 items with chunkSize 1000 give 3 chunks of 1000, 1000 and 500.
        // chunkSize must be positive, since zero throws ArithmeticException.
        final int numChunks = (totalSize + chunkSize - 1) / chunkSize;
        final List<List<T>> result = new ArrayList<>(numChunks);

        for (int i = 0; i < numChunks; i++) {
            int start = i * chunkSize;
            int end = Math.min(start + chunkSize, totalSize);
            // Each chunk is copied, so it does not depend on later changes to the source list.
            result.add(new ArrayList<>(list.subList(start, end)));
        }

        return result;
    }

    /**
     * Выполнение сохранения с ретраями
     * @param assets коллекция объектов для сохранения
     */
    public void batchInsertWithRetry(Collection<T> assets) {
        // Up to 3 attempts with linear backoff: 1000 ms after the first failure and 2000 ms after
        // the second. Each attempt reruns batchInsert on the whole collection, including chunks
        // already written.
        int maxAttempts = 3;
        long baseDelayMs = 1000L;
        int attempt = 1;
        while (attempt <= maxAttempts) {
            try {
                batchInsert(assets);
                return;
            } catch (Exception e) {
                 if (attempt == maxAttempts) {
                    throw new RuntimeException("Failed after " + maxAttempts + " attempts", e);
                } else
                     log.error("Attempt {} failed, retrying in {}ms...(Error: {})",
                             attempt, baseDelayMs * attempt, e.getMessage());
                try {
                    Thread.sleep(baseDelayMs * attempt);
                    attempt++;
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag so callers can still see the interruption.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException("Operation interrupted", ie);
                }
            }
        }
    }
}
