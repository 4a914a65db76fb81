/*
 * Moves up to filesCount files from the incoming S3 catalog into local directories. For each file
 * it chooses a directory by name, downloads the file, then marks it processed.
 */
package su.obvaza.integration.transfer;

import java.nio.file.Path;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@AllArgsConstructor
@Slf4j
public class TransferPipe {
  private final S3ClientWrapper s3ClientWrapper;
  private final DirectoryDistributor directoryDistributor;
  private final int filesCount;

  public void start() {
    log.info("Start transfer pipe");
    // Files are handled in parallel. Because downloadTo swallows errors, a failed download is
    // still marked processed.
    s3ClientWrapper.findFirst(filesCount).parallelStream().forEach(file -> {
      Path dir = directoryDistributor.resolveTargetDir(file);
      file.downloadTo(dir);
      file.markAsProcessed();
    });
    log.info("End transfer pipe");
  }
}
