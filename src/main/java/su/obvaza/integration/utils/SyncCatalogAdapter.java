/*
 * Helpers for a file-drop flow: pick a waiting file from a directory, delete it after processing,
 * or, on failure, store a copy of it in a sibling "bad" folder together with an error report. The
 * store step writes the report, packs the data file and the report into one bzip2 archive, and
 * then removes the loose report. The source file itself is left in place; deleteFile removes it.
 */
package su.obvaza.integration.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

@UtilityClass
@Slf4j
public class SyncCatalogAdapter {

    /**
     * Files.list gives no fixed order, so when several files wait, any one may be returned.
     */
    public static Optional<String> findFirstFile(Path dir) throws IOException {
        if (Files.exists(dir) && Files.isDirectory(dir)) {
            // The listing stream holds an open directory handle, so it must be closed.
            try (Stream<Path> stream = Files.list(dir)) {
                return stream
                        .filter(file -> Files.isRegularFile(file))
                        .map(Path::toString)
                        .findFirst();
            }
        }
        log.info("Directory {} not exist!", dir.toAbsolutePath());
        return Optional.empty();
    }

    public static void deleteFile(String filePath) throws IOException {
        Path path = Paths.get(filePath);
        Files.deleteIfExists(path);
    }

    public static void moveToBad(String filePathStr, ErrorDescription errorDescription) throws IOException {
        Path filePath = Path.of(filePathStr);
        String fileName = filePath.getFileName().toString();
        // For /in/a.csv this yields /in/bad/a.csv.error and /in/bad/a.csv_<yyyyMMdd_HHmmss>.bz2.
        Path errorPath = filePath.resolveSibling("bad");

        // createDirectory makes only this one level, beside the input file.
        if (!errorPath.toFile().exists()) {
            Files.createDirectory(errorPath);
        }

        String errorFileName = fileName + ".error";
        Path errorFilePath = errorPath.resolve(errorFileName);
        Files.writeString(errorFilePath, errorDescription.report(), StandardOpenOption.CREATE);

        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        String archiveName = "%s_%s.bz2".formatted(fileName, timestamp);
        Path archivePath = errorPath.resolve(archiveName);
        compressFilesToBzip2(archivePath, filePath, errorFilePath);
        Files.deleteIfExists(errorFilePath);
    }

    /**
     * The files go into a single bzip2 stream with no names or separators, so decompressing it
     * gives the data bytes followed directly by the report text.
     */
    private static void compressFilesToBzip2(Path archivePath, Path... filePaths) throws IOException {
        // Resources close in reverse order, so the buffer flushes into the compressor before the
        // compressor finishes the stream.
        try (FileOutputStream fos = new FileOutputStream(archivePath.toFile());
             BZip2CompressorOutputStream bzOut = new BZip2CompressorOutputStream(fos);
             BufferedOutputStream bufferedOut = new BufferedOutputStream(bzOut)) {

            for (Path filePath : filePaths) {
                writeFileToStream(filePath, bufferedOut);
            }
        }
    }

    private static void writeFileToStream(Path filePath, OutputStream outputStream) throws IOException {
        try (InputStream inputStream = Files.newInputStream(filePath);
             BufferedInputStream bufferedIn = new BufferedInputStream(inputStream)) {

            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = bufferedIn.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
    }

    public record ErrorDescription(String error, LocalDateTime time, String stackTrace) {
        public String report() {
            // ISO_LOCAL_DATE prints only the date, so the time of day is left out of the report.
            return "Error [%s]: %s%n%s".formatted(error, time.format(DateTimeFormatter.ISO_LOCAL_DATE), stackTrace);
        }
    }
}
