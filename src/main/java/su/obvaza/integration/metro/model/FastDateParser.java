/*
 * Parses fixed-layout date and date-time strings by checking separator positions and turning digit
 * characters into numbers directly, returning an Either whose left side is an error message. parse
 * accepts only 19-character "yyyy-MM-dd HH:mm:ss" text and parseDate only 10-character
 * "yyyy-MM-dd" text; any other length fails before any character is read. Calendar rules are
 * checked by hand, so impossible values such as month 13 or day 30 in February give a Left instead
 * of an exception.
 */
package su.obvaza.integration.metro.model;

import io.vavr.control.Either;

import java.time.LocalDate;
import java.time.LocalDateTime;

import static io.vavr.API.Left;
import static io.vavr.API.Right;

public class FastDateParser {

    public static Either<String, LocalDateTime> parse(String dateTimeStr) {
        // A null input is a success holding null, so a missing value is not reported as an error.
        if (dateTimeStr == null) {
            return Right(null);
        }

        // Only the length is tested here and fastParseDateTime checks the layout; an empty string
        // therefore ends in a Left.
        if (dateTimeStr.length() == 19) {
            return fastParseDateTime(dateTimeStr);
        }

        return Left("Can not parse string to Date: " + dateTimeStr);
    }

    public static Either<String, LocalDate> parseDate(String dateStr) {
        if (dateStr == null) {
            return Right(null);
        }

        if (dateStr.length() == 10) {
            return fastParseDate(dateStr);
        }

        return Left("Can not parse string to Date: " + dateStr);
    }

    /**
     * Быстрый парсинг даты (yyyy-MM-dd)
     */
    private static Either<String, LocalDate> fastParseDate(String dateStr) {
        try {
            // With the length fixed at 10, these separator checks place the digit groups at
            // offsets 0, 5 and 8.
            if (dateStr.charAt(4) != '-' || dateStr.charAt(7) != '-') {
                return Left("Can not parse string to Date: " + dateStr);
            }

            int year = parseFourDigits(dateStr, 0);
            int month = parseTwoDigits(dateStr, 5);
            int day = parseTwoDigits(dateStr, 8);

            if (isValidDate(year, month, day)) {

                return Right(LocalDate.of(year, month, day));
            }

            return Left("Can not parse string to Date: " + dateStr);
        } catch (Exception e) {
            return Left("Can not parse string to Date: " + dateStr);
        }
    }

    /**
     * Быстрый парсинг даты-времени (yyyy-MM-dd HH:mm:ss)
     */
    private static Either<String, LocalDateTime> fastParseDateTime(String dateTimeStr) {
        try {
            // Быстрая валидация формата
            if (dateTimeStr.charAt(4) != '-' || dateTimeStr.charAt(7) != '-' ||
                dateTimeStr.charAt(10) != ' ' ||
                dateTimeStr.charAt(13) != ':' || dateTimeStr.charAt(16) != ':') {
                return Left("Can not parse string to Date: " + dateTimeStr);
            }

            // Парсим дату
            int year = parseFourDigits(dateTimeStr, 0);
            int month = parseTwoDigits(dateTimeStr, 5);
            int day = parseTwoDigits(dateTimeStr, 8);

            // Парсим время
            int hour = parseTwoDigits(dateTimeStr, 11);
            int minute = parseTwoDigits(dateTimeStr, 14);
            int second = parseTwoDigits(dateTimeStr, 17);

            // Быстрая валидация
            if (isValidDateTime(year, month, day, hour, minute, second)) {

                return Right(LocalDateTime.of(year, month, day, hour, minute, second));
            }

            return Left("Can not parse string to Date: " + dateTimeStr);
        } catch (Exception e) {
            return Left("Can not parse string to Date: " + dateTimeStr);
        }
    }

    // Быстрый парсинг 4-х цифр
    private static int parseFourDigits(String str, int start) {
        // Each character minus '0' gives its digit, weighted by place: "2024" becomes 2*1000 +
        // 0*100 + 2*10 + 4 = 2024.
        return (str.charAt(start) - '0') * 1000 +
                (str.charAt(start + 1) - '0') * 100 +
                (str.charAt(start + 2) - '0') * 10 +
                (str.charAt(start + 3) - '0');
    }

    // Быстрый парсинг 2-х цифр
    private static int parseTwoDigits(String str, int start) {
        return (str.charAt(start) - '0') * 10 + (str.charAt(start + 1) - '0');
    }

    // Быстрая валидация даты
    private static boolean isValidDate(int year, int month, int day) {
        // Month is range-checked first so that month - 1 is a valid index into monthDays.
        if (month < 1 || month > 12 || day < 1 || day > 31) {
            return false;
        }

        // Быстрая проверка дней в месяце
        int[] monthDays = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int maxDays = monthDays[month - 1];

        // Високосный год
        if (month == 2 && isLeapYear(year)) {
            maxDays = 29;
        }

        return day <= maxDays;
    }

    // Быстрая валидация даты-времени
    private static boolean isValidDateTime(int year, int month, int day, int hour, int minute, int second) {
        return isValidDate(year, month, day) &&
               hour >= 0 && hour <= 23 &&
               minute >= 0 && minute <= 59 &&
               second >= 0 && second <= 59;
    }

    // Быстрая проверка високосного года
    private static boolean isLeapYear(int year) {
        // year & 3 is zero exactly when year is a multiple of 4; century years must also divide by
        // 400, so 1900 is not leap and 2000 is.
        return (year & 3) == 0 && (year % 100 != 0 || year % 400 == 0);
    }

}
