/*
 * Wraps an S3 client bound to one bucket. It lists files waiting under an incoming catalog,
 * uploads local files with a SHA-256 checksum, and hands out S3FilePointer objects that share the
 * client. Each pointer downloads its object into a local directory by way of the temp directory.
 * It then marks the object processed by copying it under the processed catalog and deleting the
 * original.
 */
package su.obvaza.integration.transfer;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.MessageDigestAlgorithms;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.http.urlconnection.ProxyConfiguration;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Object;

@Slf4j
public class S3ClientWrapper {
  private final S3Client s3Client;
  private final String nameBucket;
  private final String incomingCatalog;
  private final String processedCatalog;

  public S3ClientWrapper(final String accessKeyId, final String secretKey, final String region, final String endpoint,
                         final String endpointProxy, String nameBucket, String incomingCatalog, String processedCatalog) {
    // All requests go through the given proxy to the overridden endpoint, using static
    // credentials.
    s3Client = S3Client.builder()
      .region(Region.of(region))
      .credentialsProvider(StaticCredentialsProvider.create(
        AwsBasicCredentials.create(accessKeyId, secretKey)
      ))
      .httpClientBuilder(UrlConnectionHttpClient.builder().proxyConfiguration(ProxyConfiguration.builder()
        .endpoint(URI.create(endpointProxy))
        .build()))
      .endpointOverride(URI.create(endpoint))
      .build();
    this.nameBucket = nameBucket;
    // The trailing slash keeps the listing prefix 'in/' from also matching a sibling catalog such
    // as 'in2/', and gives markAsProcessed whole path segments to swap.
    this.incomingCatalog = incomingCatalog.endsWith("/") ? incomingCatalog : incomingCatalog + "/";
    this.processedCatalog = processedCatalog.endsWith("/") ? processedCatalog : processedCatalog + "/";
  }

  /**
   * Returns at most count pointers from a single listing page. Keys ending in a slash are folder
   * markers and are dropped, so fewer than count can come back even when more files exist. The set
   * removes duplicates by object key.
   */
  public Collection<S3FilePointer> findFirst(final int count) {
    ListObjectsV2Request request = ListObjectsV2Request.builder()
      .bucket(nameBucket)
      .prefix(incomingCatalog)
      .maxKeys(count) // Задаем максимальное количество объектов
      .build();

    ListObjectsV2Response response = s3Client.listObjectsV2(request);

    Set<S3FilePointer> result = response.contents().stream()
      .filter(s3Object -> !s3Object.key().endsWith("/"))
      .map(s3Object -> new S3FilePointer(s3Client, nameBucket, incomingCatalog, processedCatalog, s3Object))
      .limit(count)
      .collect(Collectors.toSet());
    log.info("Found {} files", result.size());
    return result;
  }

  /**
   * Uploads to the key targetDir + '/' + file name, so a trailing slash on targetDir yields a
   * double slash. The Base64 SHA-256 of the file lets S3 reject a body that arrives altered.
   */
  public void unloadFileToDir(Path file, String targetDir) throws IOException {
    var putObjectRequest = PutObjectRequest.builder()
      .bucket(nameBucket)
      .key(targetDir + '/' + file.toFile().getName())
      .checksumSHA256(Base64.getEncoder().encodeToString(new DigestUtils(MessageDigestAlgorithms.SHA_256).digest(file)))
      .build();
    s3Client.putObject(putObjectRequest, RequestBody.fromFile(file));
  }

  @AllArgsConstructor
  public static class S3FilePointer {
    private final S3Client s3Client;
    private final String bucket;
    private final String incoming;
    private final String processed;
    private final S3Object object;

    /**
     * Writes into the JVM temp directory under the bare file name, then moves the file into
     * targetDir, replacing any file of that name. Any failure is logged and swallowed, so the
     * caller cannot tell a failed download from a good one.
     */
    public void downloadTo(final Path targetDir) {
      try {
        String fileName = getFileNameFromKey(object.key());
        Path tempFilePath = Path.of(System.getProperties().getProperty("java.io.tmpdir")).resolve(fileName);
        log.info("Download file {}. From {}/{}", fileName, bucket, incoming);
        GetObjectRequest getRequest = GetObjectRequest.builder()
          .bucket(bucket)
          .key(object.key())
          .build();
        try (ResponseInputStream<GetObjectResponse> response = s3Client.getObject(getRequest)) {
          Files.copy(response, tempFilePath, StandardCopyOption.REPLACE_EXISTING);
        }
        log.info("Downloaded file {} to {}", fileName, tempFilePath);
        Files.move(tempFilePath, targetDir.resolve(fileName), StandardCopyOption.REPLACE_EXISTING);
        log.info("Moved file: {} to target directory {}", tempFilePath, targetDir);
      } catch (Exception ex) {
        log.error("Can not download file {}", object.key(), ex);
      }
    }

    /**
     * Key 'in/a.csv' with incoming 'in/' and processed 'done/' becomes 'done/a.csv'; every
     * occurrence of the incoming text is replaced. The copy runs before the delete, so a failed
     * copy leaves the original in place.
     */
    public void markAsProcessed() {
      String destinationKey = object.key().replace(incoming, processed);
      copyObject(object.key(), destinationKey);
      deleteObject(object.key());
      log.info("Moved object: {} to {}", object.key(), destinationKey);
    }

    private void copyObject(String sourceKey, String destinationKey) {
      CopyObjectRequest copyRequest = CopyObjectRequest.builder()
        .sourceBucket(bucket)
        .sourceKey(sourceKey)
        .destinationBucket(bucket)
        .destinationKey(destinationKey)
        .build();
      s3Client.copyObject(copyRequest);
    }

    private void deleteObject(String key) {
      DeleteObjectRequest deleteRequest = DeleteObjectRequest.builder()
        .bucket(bucket)
        .key(key)
        .build();
      s3Client.deleteObject(deleteRequest);
    }

    public String getFileName() {
      return getFileNameFromKey(object.key());
    }

    private String getFileNameFromKey(final String key) {
      // 'in/sub/a.csv' gives 'a.csv'. A key without a slash is returned whole, because lastIndexOf
      // gives -1 and the substring then starts at 0.
      return key.substring(key.lastIndexOf("/") + 1);
    }

    /**
     * Equality and hash use only the object key, which is what lets the set in findFirst drop
     * duplicates.
     */
    @Override
    public boolean equals(Object obj) {
      if (obj == null || !obj.getClass().isAssignableFrom(S3FilePointer.class)) return false;
      return Objects.equals(this.object.key(), ((S3FilePointer) obj).object.key());
    }

    @Override
    public int hashCode() {
      return object.key().hashCode();
    }
  }
}
