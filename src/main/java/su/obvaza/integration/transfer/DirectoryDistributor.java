/*
 * Chooses a local directory for each S3 file by the prefix of its file name. Promotion files and
 * point item detail files each get their own directory, and everything else goes to a catch-all
 * directory. All three directories are created when the object is built.
 */
package su.obvaza.integration.transfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class DirectoryDistributor {

  private final Path promoDir;
  private final Path transactionsDir;
  private final Path miscDir;


  public DirectoryDistributor(final String promoDir, final String transactionsDir, final String miscDir) {
    this.promoDir = Path.of(promoDir);
    this.transactionsDir = Path.of(transactionsDir);
    this.miscDir = Path.of(miscDir);
    try {
      Files.createDirectories(this.promoDir);
      Files.createDirectories(this.transactionsDir);
      Files.createDirectories(this.miscDir);
    } catch (IOException ex) {
      log.error("Can not create target directories. May be no access", ex);
    }
  }
  public Path resolveTargetDir(final S3ClientWrapper.S3FilePointer filePointer) {
    // An empty name, as from a key ending in a slash, goes to the misc directory.
    if(StringUtils.isEmpty(filePointer.getFileName())) {
      return miscDir;
    }
    if(filePointer.getFileName().startsWith("capillary_promotions")) {
      return promoDir;
    } else if(filePointer.getFileName().startsWith("capillary_point_item_details")) {
      return transactionsDir;
    } else {
      return miscDir;
    }
  }

}
