/*
 * Checks how DirectoryDistributor picks a local folder for a bucket object from the start of its
 * file name, with everything unmatched going to the misc folder.
 */
package su.obvaza.integration.transfer;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.services.s3.model.S3Object;

class DirectoryDistributorTest {

    @Test
    void routesFilesByNamePrefix(@TempDir Path root) {
        var distributor = new DirectoryDistributor(root.resolve("promo").toString(),
                root.resolve("transactions").toString(), root.resolve("misc").toString());

        // Only the file name after the last slash is matched: a promotions file in a nested old/
        // folder still goes to promo.
        assertThat(distributor.resolveTargetDir(pointer("incoming/capillary_promotions_2026.csv"))).isEqualTo(root.resolve("promo"));
        assertThat(distributor.resolveTargetDir(pointer("incoming/capillary_point_item_details_1.csv")))
                .isEqualTo(root.resolve("transactions"));
        assertThat(distributor.resolveTargetDir(pointer("incoming/old/capillary_promotions.csv"))).isEqualTo(root.resolve("promo"));
        // A name that contains capillary but does not start with a known prefix falls through to
        // misc.
        assertThat(distributor.resolveTargetDir(pointer("incoming/promotions_capillary.csv"))).isEqualTo(root.resolve("misc"));
        // A key ending in a slash has no file name, so it also goes to misc.
        assertThat(distributor.resolveTargetDir(pointer("incoming/"))).isEqualTo(root.resolve("misc"));
        // By the time of this check the transactions folder exists on disk, so the distributor
        // creates its target folders.
        assertThat(root.resolve("transactions")).isDirectory();
    }

    private static S3ClientWrapper.S3FilePointer pointer(String key) {
        // Only the object key matters here, so no S3 client is passed and the bucket and prefixes
        // are fixed.
        return new S3ClientWrapper.S3FilePointer(null, "bucket", "incoming/", "processed/", S3Object.builder().key(key).build());
    }
}
