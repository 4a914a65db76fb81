package su.obvaza.integration.utils;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * Потоковая запись CSV-файла пачками, чтобы не держать всю выгрузку в памяти.
 * Разделитель ';', как в {@link CsvAdapter}.
 *
 * @param <T> тип записываемых объектов
 */
public class StreamingCsvWriter<T> implements Closeable {

    private final CSVPrinter printer;
    private final Function<T, String[]> mapper;
    private final int flushSize;
    private int unflushedRows;

    /**
     * @param file      файл, в который пишется CSV
     * @param mapper    превращает объект в строку CSV
     * @param flushSize через сколько строк сбрасывать данные на диск
     */
    public StreamingCsvWriter(Path file, Function<T, String[]> mapper, int flushSize) throws IOException {
        this.printer = new CSVPrinter(Files.newBufferedWriter(file), CSVFormat.DEFAULT
                .builder()
                .setDelimiter(';')
                .get());
        this.mapper = mapper;
        this.flushSize = flushSize;
    }

    public void writeBatch(List<T> items) throws IOException {
        for (T item : items) {
            printer.printRecord((Object[]) mapper.apply(item));
            if (++unflushedRows >= flushSize) {
                printer.flush();
                unflushedRows = 0;
            }
        }
    }

    @Override
    public void close() throws IOException {
        printer.close();
    }
}
