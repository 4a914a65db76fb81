/*
 * Drives the running program end to end and judges each job only by what it leaves behind: files
 * in the shared folders, rows in the accounting and internal databases, objects in the bucket, and
 * text on the admin socket. Input goes in the way the program receives it, through bucket uploads
 * under incoming/, whole files moved into watched folders, inserted database rows or socket
 * commands. Each check then polls with Awaitility for up to WAIT, because the jobs react on their
 * own timing. Every file name, card, account and session id carries RUN, so rows from earlier runs
 * never satisfy a check.
 */
package su.obvaza.integration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.awaitility.Awaitility.await;

import java.io.IOException;
import java.net.URI;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Example;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

import su.obvaza.integration.obvaza.dao.internal.ErrorTransactionLog;
import su.obvaza.integration.obvaza.repository.internal.ErrorTransactionLogRepository;
import su.obvaza.integration.transfer.S3ClientWrapper;

/**
 * One test a job, each run by the program's own schedulers or admin socket.
 */
class IntegrationJobsTest extends StandInTest {

    /**
     * Upper bound for every Awaitility wait here; it has to cover a scheduler tick plus the job's
     * own work.
     */
    private static final Duration WAIT = Duration.ofSeconds(40);
    /**
     * These three paths are the same ones StandInTest passes as path.to.*.csv.dir, so the running
     * program watches exactly the folders the tests write to and watch.
     */
    private static final Path PROMO = Path.of("target/share/promo");
    private static final Path TRANSACTIONS = Path.of("target/share/transactions");
    private static final Path MISC = Path.of("target/share/misc");

    @Autowired
    private S3ClientWrapper s3ClientWrapper;
    @Autowired
    private ErrorTransactionLogRepository errorTransactionLogRepository;
    /**
     * The obs.* settings are read here so that s3() can build a separate client and inspect the
     * bucket without going through S3ClientWrapper.
     */
    @Value("${obs.endpoint}")
    private String endpoint;
    @Value("${obs.accessKeyId}")
    private String accessKeyId;
    @Value("${obs.secretKeyId}")
    private String secretKeyId;
    @Value("${obs.nameBucket}")
    private String bucket;

    @Test
    void transferMovesBucketFilesToFoldersByName(@TempDir Path upload) throws Exception {
        // Maps each uploaded name to the folder its prefix should route it to; the report_ name
        // matches neither CSV prefix, so it is expected in MISC.
        var expected = Map.of(
                "capillary_promotions_" + RUN + ".csv", PROMO,
                "capillary_point_item_details_" + RUN + ".csv", TRANSACTIONS,
                "report_" + RUN + ".txt", MISC);
        // Collects arrivals across all polls, because one WatchKey poll may report only some of
        // the three files.
        var arrived = new HashSet<Path>();
        // The watcher is registered before anything is uploaded, so a file the transfer delivers
        // quickly still produces an ENTRY_CREATE event.
        try (var watcher = FileSystems.getDefault().newWatchService()) {
            for (Path dir : Set.of(PROMO, TRANSACTIONS, MISC)) {
                dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);
            }
            for (String name : expected.keySet()) {
                // The files are created empty; only their names matter for routing.
                s3ClientWrapper.unloadFileToDir(Files.createFile(upload.resolve(name)), "incoming");
            }
            await().atMost(WAIT).until(() -> {
                // Waits at most one second for a key, so each Awaitility evaluation returns and
                // the WAIT limit is checked between polls.
                WatchKey key = watcher.poll(1, TimeUnit.SECONDS);
                if (key != null) {
                    // The event context is only the file name, so it is resolved against the key's
                    // watched folder to get a path comparable with the expected ones.
                    key.pollEvents().forEach(event -> arrived.add(((Path) key.watchable()).resolve((Path) event.context())));
                    // Without reset the key stays signalled, stops queueing events, and later
                    // arrivals would never be seen.
                    key.reset();
                }
                return expected.entrySet().stream().allMatch(e -> arrived.contains(e.getValue().resolve(e.getKey())));
            });
        }
        // After delivering a file the transfer is expected to leave its object under processed/
        // with the same name.
        await().atMost(WAIT).until(() -> keys("processed/").containsAll(
                expected.keySet().stream().map(name -> "processed/" + name).toList()));
        // Only keys containing RUN are checked, because objects from other runs may still sit
        // under incoming/.
        assertThat(keys("incoming/")).noneMatch(key -> key.contains(RUN));
    }

    @Test
    void promotionCsvEndsInMetroPromotion() throws IOException {
        // Nine columns per row; the Tea row leaves the end date empty, which must come out as a
        // null column rather than a parse error.
        drop(PROMO, "capillary_promotions_" + RUN + ".csv", """
                P-%1$s-1;Coffee;A1;G1;2026-01-01 00:00:00;2026-02-01 00:00:00;2026-01-01 10:00:00;2026-01-01 11:00:00;2026-01-01 12:00:00
                P-%1$s-2;Tea;A2;G1;2026-01-05 00:00:00;;2026-01-01 10:00:00;2026-01-01 11:00:00;2026-01-01 12:00:00
                P-%1$s-3;Milk;A3;G2;2026-01-07 00:00:00;2026-03-01 00:00:00;2026-01-01 10:00:00;2026-01-01 11:00:00;2026-01-01 12:00:00
                """.formatted(RUN));

        // The LIKE pattern matches only this run's three ids, so the count reaching 3 means the
        // whole file was imported.
        await().atMost(WAIT).until(() -> internal.queryForObject(
                "SELECT COUNT(*) FROM metro_promotion WHERE loy_prom_id LIKE ?", Integer.class, "P-" + RUN + "-%") == 3);
        var tea = internal.queryForMap("SELECT * FROM metro_promotion WHERE loy_prom_id = ?", "P-" + RUN + "-2");
        assertThat(tea).containsEntry("loy_prom_name", "Tea").containsEntry("loy_art_no", "A2")
                .containsEntry("loy_prom_start_date", LocalDateTime.of(2026, 1, 5, 0, 0))
                .containsEntry("loy_prom_end_date", null);

        // An unclosed quote makes the whole file unparseable, and the job is expected to move it
        // out of PROMO into PROMO/bad under a name that begins with the original name and an
        // underscore.
        String broken = "capillary_promotions_broken_" + RUN + ".csv";
        drop(PROMO, broken, "P-%s-4;\"Unclosed quote;A4;G1\n".formatted(RUN));
        // ignoreExceptions is needed because Files.list throws while the bad folder does not exist
        // yet.
        await().atMost(WAIT).ignoreExceptions().until(() -> Files.notExists(PROMO.resolve(broken))
                && Files.list(PROMO.resolve("bad")).anyMatch(path -> path.getFileName().toString().startsWith(broken + "_")));
    }

    @Test
    void transactionCsvFillsAccountingAndInternalTables() throws IOException {
        String card = "T-" + RUN;
        // One card gets five events: an assignment, a redemption, an expiration, an unknown type
        // and a row with no points, covering each branch of the import.
        drop(TRANSACTIONS, "capillary_point_item_details_" + RUN + ".csv", String.join("\n",
                TestRows.transaction("T1-" + RUN, card, "10.00", "points_assignment", "2027-11-01 00:00:00", "2026-11-01 12:00:00"),
                TestRows.transaction("T2-" + RUN, card, "3.00", "points_redemption", "2027-11-01 00:00:00", "2026-11-01 12:00:00"),
                TestRows.transaction("T3-" + RUN, card, "1.00", "points_expiration", "2026-11-01 00:00:00", "2026-11-01 12:00:00"),
                TestRows.transaction("T4-" + RUN, card, "2.00", "points_unknown", "", "2026-11-01 12:00:00"),
                TestRows.transaction("T5-" + RUN, card, "", "points_assignment", "", "2026-11-01 12:00:00")));

        // The expiration row reaching asset_expired is the signal that the file has been
        // processed, after which the other tables are checked without waiting.
        await().atMost(WAIT).until(() -> internal.queryForObject(
                "SELECT COUNT(*) FROM asset_expired WHERE session_id = ?", Integer.class, "T3-" + RUN) == 1);
        assertThat(accounting.queryForObject("SELECT COUNT(*) FROM account WHERE number = ?", Integer.class, card)).isOne();
        assertThat(accounting.queryForObject("SELECT status FROM cardAccounting WHERE number = ?", String.class, card))
                .isEqualTo("EARN_PAY");
        // Points are stored in hundredths with a sign by type: 10.00 assigned becomes ADD 1000 and
        // 3.00 redeemed becomes PAY -300; the expiration and the two rejected rows do not appear
        // in asset.
        assertThat(accounting.queryForList("SELECT CONCAT(sessionId, ' ', status, ' ', amount) FROM asset "
                + "WHERE accountNumber = ? ORDER BY sessionId", String.class, card))
                .containsExactly("T1-" + RUN + " ADD 1000", "T2-" + RUN + " PAY -300");
        // The asset group id is built as 0$, the bonus expiration in epoch milliseconds, $, and
        // the promo id; the test rows always carry promo-1.
        assertThat(accounting.queryForObject("SELECT groupId FROM assetGroup WHERE internalId = ?", String.class,
                "0$" + Timestamp.valueOf("2027-11-01 00:00:00").getTime() + "$promo-1")).isEqualTo("promo-1");
        // Both rejected rows land in the error log with their event id and reason, looked up by
        // the card through a query by example.
        assertThat(errorTransactionLogRepository.findAll(Example.of(ErrorTransactionLog.builder().memberKey(card).build())))
                .extracting(ErrorTransactionLog::getEventId, ErrorTransactionLog::getErrorMessage)
                .containsExactlyInAnyOrder(tuple("T4-" + RUN, "Unknown txnTypeCd"), tuple("T5-" + RUN, "Miss points"));
    }

    @Test
    void balanceUnloadSendsDiffCsvToBucket() {
        var startedAt = LocalDateTime.now(Clock.systemUTC()).truncatedTo(ChronoUnit.SECONDS);
        String account = "B-" + RUN;
        // Two assets for one account: 1000 and -250 sum to 750, and the later of the two dates
        // becomes the balance date in the unloaded CSV.
        for (var asset : List.of(List.of("B1", 1000, "2026-03-01 10:00:00"), List.of("B2", -250, "2026-03-02 11:00:00"))) {
            accounting.update("INSERT INTO asset (sessionId, amount, `date`, status, accountNumber, cardNumber) "
                    + "VALUES (?, ?, ?, 'ADD', ?, ?)", asset.get(0) + RUN, asset.get(1), asset.get(2), account, account);
        }

        // With the unload cron every three seconds the diff file can appear under any new key, so
        // every key under the prefix is read until one holds the expected line.
        await().atMost(WAIT).until(() -> keys("obvaza_accounting_data/").stream()
                .anyMatch(key -> read(key).contains(account + ";750;2026-03-02T11:00:00")));
        // ignoreExceptions covers the moments when the row is missing or its time is still null.
        await().atMost(WAIT).ignoreExceptions().until(() -> !internal.queryForObject(
                "SELECT last_execution_time FROM task_execution_info WHERE task_name = 'BALANCE_CALCULATION'",
                LocalDateTime.class).isBefore(startedAt));
    }

    @Test
    void adminTerminalUnloadsBalanceAndAnswersUnknownCommands() throws IOException {
        String account = "A-" + RUN;
        // One balance row of 500 is inserted directly, so the admin unload has something of this
        // run to write.
        accounting.update("INSERT INTO ereBalanceOnCard (accountNumber, cardNumber, balance, balanceInActive, `date`, "
                + "update_time) VALUES (?, ?, 500, 0, '2026-04-01 09:30:00', NOW())", account, account);
        // Keys present before the command, used below to isolate the one file this unload adds.
        var before = keys("snap_balance/");

        // The reply is the job log streamed back over the socket, ending with the completion line
        // for the command.
        assertThat(admin("unloadbalance")).startsWith("Job started").contains("CSV unloaded", "Job finished")
                .endsWith("Completed unloadbalance\n");
        var added = keys("snap_balance/");
        added.removeAll(before);
        // Exactly one new snapshot object must appear, holding the account, its balance and the
        // balance date.
        assertThat(added).singleElement().satisfies(key ->
                assertThat(read(key)).contains(account + ";500;2026-04-01T09:30:00"));

        assertThat(admin("nosuchcommand")).isEqualTo("Command not found: nosuchcommand\n");

        // Both source tables are emptied entirely, so the next unload finds zero records and must
        // stop before the build step.
        accounting.update("DELETE FROM asset");
        accounting.update("DELETE FROM ereBalanceOnCard");
        assertThat(admin("unloadbalance")).contains("Records amount is 0", "[snapshot_balance] Add to accounting")
                .doesNotContain("Prepare for build");
    }

    /** Puts a file into a watched folder whole, as the transfer does. */
    private static void drop(Path dir, String name, String content) throws IOException {
        // The content is first written under target with a .part suffix and then moved in one
        // atomic step, so the watcher never sees a half-written file; ATOMIC_MOVE throws if the
        // move cannot be done atomically.
        Path part = Files.writeString(Path.of("target", name + ".part"), content);
        Files.move(part, dir.resolve(name), StandardCopyOption.ATOMIC_MOVE);
    }

    private static String admin(String command) throws IOException {
        var socket = Path.of("/tmp/app-admin.sock");
        // The program creates the socket file only once its admin terminal is listening, so the
        // test waits for it before connecting.
        await().atMost(WAIT).until(() -> Files.exists(socket));
        try (var channel = SocketChannel.open(UnixDomainSocketAddress.of(socket))) {
            channel.write(ByteBuffer.wrap(command.getBytes()));
            // readAllBytes reads until end of stream, so this returns only after the program
            // closes the connection, which makes the whole reply one string.
            return new String(Channels.newInputStream(channel).readAllBytes());
        }
    }

    private S3Client s3() {
        // Path-style addressing with an endpoint override lets the client reach an S3-compatible
        // endpoint that does not serve bucket names as host names.
        return S3Client.builder()
                .endpointOverride(URI.create(endpoint))
                .region(Region.of("ru-moscow-1"))
                .forcePathStyle(true)
                .httpClient(UrlConnectionHttpClient.create())
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKeyId, secretKeyId)))
                .build();
    }

    /**
     * The paginator follows continuation tokens, so every key under the prefix is returned, not
     * only the first page; the result is a mutable set because callers remove from it.
     */
    private Set<String> keys(String prefix) {
        try (var s3 = s3()) {
            var keys = new HashSet<String>();
            s3.listObjectsV2Paginator(b -> b.bucket(bucket).prefix(prefix)).contents().forEach(o -> keys.add(o.key()));
            return keys;
        }
    }

    private String read(String key) {
        try (var s3 = s3()) {
            return s3.getObjectAsBytes(b -> b.bucket(bucket).key(key)).asUtf8String();
        }
    }
}
