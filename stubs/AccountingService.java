// Stand-in for the accounting system's REST service: the one call this program makes,
// POST /task/balance-calculation/run, which recomputes ereBalanceOnCard from asset.
// Run: java -cp <mysql-connector-j.jar> stubs/AccountingService.java  (stubs/start.sh does it)
// Settings (environment): ACCOUNTING_PORT (38054), ACCOUNTING_DB_URL, ACCOUNTING_DB_USER, ACCOUNTING_DB_PASSWORD.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class AccountingService {

    private static final String CALCULATION = """
        INSERT INTO ereBalanceOnCard (accountNumber, cardNumber, balance, balanceInActive, `date`, update_time)
        SELECT accountNumber, MAX(cardNumber), SUM(amount), 0, MAX(`date`), NOW()
          FROM asset
         GROUP BY accountNumber
        ON DUPLICATE KEY UPDATE
            cardNumber = VALUES(cardNumber),
            balance = VALUES(balance),
            `date` = VALUES(`date`),
            update_time = VALUES(update_time)
        """;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(env("ACCOUNTING_PORT", "38054"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/task/balance-calculation/run", AccountingService::runBalanceCalculation);
        server.start();
        System.out.println("Accounting stand-in listening on 127.0.0.1:" + port);
    }

    private static void runBalanceCalculation(HttpExchange exchange) throws IOException {
        int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else {
            try (Connection connection = DriverManager.getConnection(
                    env("ACCOUNTING_DB_URL", "jdbc:mysql://127.0.0.1:3306/artixcsAll"),
                    env("ACCOUNTING_DB_USER", "netroot"),
                    env("ACCOUNTING_DB_PASSWORD", "netroot"));
                 Statement statement = connection.createStatement()) {
                int rows = statement.executeUpdate(CALCULATION);
                System.out.println("Balance calculation done, rows affected: " + rows);
                status = 200;
            } catch (SQLException e) {
                e.printStackTrace();
                status = 500;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static String env(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null || value.isBlank() ? defaultValue : value;
    }
}
