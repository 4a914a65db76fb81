/*
 * Serves an admin console over a Unix domain socket. A virtual thread accepts connections one at a
 * time, reads one command line from each, runs the matching ShellCommand from the injected map and
 * writes its output plus a result line back through ConsoleLogger before closing the connection.
 * init must be called to start it; it first removes any leftover socket file and registers a
 * shutdown hook that deletes the file on exit.
 */
package su.obvaza.integration.terminal;

import static java.nio.file.attribute.PosixFilePermission.GROUP_READ;
import static java.nio.file.attribute.PosixFilePermission.GROUP_WRITE;
import static java.nio.file.attribute.PosixFilePermission.OWNER_READ;
import static java.nio.file.attribute.PosixFilePermission.OWNER_WRITE;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class AdminTerminal {

    /**
     * Looked up by the first word of the received line, so keys must match what clients type.
     */
    private final Map<String, ShellCommand> commands;
    private final static String SOCKET_PATH = "/tmp/app-admin.sock";

    public void init() {
        setupSocketPermissions();
        startSocketServer();
        log.info("Admin terminal started");
    }

    private void setupSocketPermissions() {
        try {
            var socketPath = Paths.get(SOCKET_PATH);
            // Binding a Unix socket fails if the path already exists, so a file left by an earlier
            // run is removed first.
            if (Files.exists(socketPath)) {
                Files.delete(socketPath);
            }

            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    Files.deleteIfExists(socketPath);
                } catch (IOException e) {
                    log.error("Can not remove socket after stop application", e);
                }
            }));

        } catch (Exception e) {
            log.error("Can not recreate socket", e);
        }
    }

    private void startSocketServer() {
        Thread.ofVirtual().name("admin-socket-server").start(() -> {
            try {
                var address = UnixDomainSocketAddress.of(SOCKET_PATH);
                try (var serverChannel = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
                    // bind creates the socket file; permissions are then limited to owner and
                    // group read and write, so only those users can connect.
                    serverChannel.bind(address);

                    Files.setPosixFilePermissions(Paths.get(SOCKET_PATH), Set.of(
                        OWNER_READ, OWNER_WRITE, GROUP_READ, GROUP_WRITE
                    ));

                    log.info("Admin socket started: {}", SOCKET_PATH);

                    while (!Thread.currentThread().isInterrupted()) {
                        // Clients are served one after another: a long command delays later
                        // connections, and each channel is closed after its single command.
                        try (var client = serverChannel.accept()) {
                            handleClient(client);
                        } catch (Exception e) {
                            if (!Thread.currentThread().isInterrupted()) {
                                log.error("Console server break", e);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log.error("Can not bind socket", e);
            }
        });
    }

    private void handleClient(SocketChannel client) throws IOException {
        var buffer = ByteBuffer.allocate(4096);
        // Only the bytes of one read, at most 4096, form the command; a read of 0 or -1 sends no
        // reply.
        int bytesRead = client.read(buffer);
        if (bytesRead > 0) {
            var command = new String(buffer.array(), 0, bytesRead).trim();
            var logger = new ConsoleLogger(client);
            var result = executeCommand(command, logger);
            logger.printLn(result);
        }
    }

    private String executeCommand(String command, ConsoleLogger logger) {
        // Splits on single spaces: "unloadbalance a b" gives the name "unloadbalance" and the args
        // ["a", "b"].
        var commandLine = command.split(" ");
        var commandName = commandLine[0];
        if (!commands.containsKey(commandName)) {
            return "Command not found: " + commandName;
        }
        // "Completed" is returned only if execute returns normally; an exception goes up to the
        // accept loop, which logs it and keeps accepting.
        commands.get(commandName).execute(logger, Arrays.copyOfRange(commandLine, 1, commandLine.length));
        return "Completed " + commandName;
    }

    @RequiredArgsConstructor
    public static class ConsoleLogger {
        private final SocketChannel client;

        public void print(final String message) {
            try {
                // Encodes with the platform default charset; write may send only part of the
                // buffer, so it loops until nothing remains.
                var response = ByteBuffer.wrap(message.getBytes());
                while (response.hasRemaining()) {
                    client.write(response);
                }
            } catch (IOException e) {
                log.error("Print message to terminal {} error", e);
            }
        }

        public void printLn(final String message) {
            print(message + "\n");
        }
    }

}
