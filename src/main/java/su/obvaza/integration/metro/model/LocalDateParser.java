/*
 * Parses date-time and date strings with java.time formatters and wraps the outcome in an Either.
 * A null input gives a success holding null, and text the formatter rejects gives a Left naming
 * the offending value.
 */
package su.obvaza.integration.metro.model;

import io.vavr.control.Either;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import lombok.experimental.UtilityClass;

import static io.vavr.API.Left;
import static io.vavr.API.Right;

@UtilityClass
public class LocalDateParser {
    public static Either<String, LocalDateTime> parse(String date) {
        // A new formatter is built on every call. It uses the default SMART resolver, under which
        // a day past the month's end, such as 31 in a 30-day month, is moved to the month's last
        // day instead of being rejected.
        var dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return parseLocalDateTime(date, dateTimeFormatter);
    }

    public static Either<String, LocalDate> parseDate(String date) {
        var dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        return parseLocalDate(date, dateFormatter);
    }

    private static Either<String, LocalDateTime> parseLocalDateTime(String value, DateTimeFormatter dateTimeFormatter) {
        if (value == null) {
            return Right(null);
        }

        try {
            LocalDateTime result = LocalDateTime.parse(value, dateTimeFormatter);
            return Right(result);
        } catch (DateTimeParseException ex) {
            return Left("Can not parse string to Date " + value);
        }
    }

    private static Either<String, LocalDate> parseLocalDate(String value, DateTimeFormatter dateTimeFormatter) {
        if (value == null) {
            return Right(null);
        }

        try {
            LocalDate result = LocalDate.parse(value, dateTimeFormatter);
            return Right(result);
        } catch (DateTimeParseException ex) {
            return Left("Can not parse string to Date " + value);
        }
    }

}
