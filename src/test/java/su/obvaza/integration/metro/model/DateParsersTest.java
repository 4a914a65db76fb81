/*
 * Pins the behaviour of two date parsers that return an Either: calendar rules, accepted formats,
 * the exact error messages and how null is treated.
 */
package su.obvaza.integration.metro.model;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class DateParsersTest {

    @Test
    void fastDateParserKeepsCalendarRules() {
        // 2024 and 2000 are leap years and accept February 29; 2023 and 1900 do not, so both are
        // rejected.
        assertThat(FastDateParser.parseDate("2024-02-29").get()).isEqualTo(LocalDate.of(2024, 2, 29));
        assertThat(FastDateParser.parse("2000-02-29 23:59:59").get()).isEqualTo(LocalDateTime.of(2000, 2, 29, 23, 59, 59));
        assertThat(FastDateParser.parseDate("2023-02-29").isLeft()).isTrue();
        assertThat(FastDateParser.parse("1900-02-29 00:00:00").isLeft()).isTrue();
        assertThat(FastDateParser.parseDate("2024-13-01").isLeft()).isTrue();
        // Hour 24 is rejected rather than rolled over into the next day.
        assertThat(FastDateParser.parse("2024-01-01 24:00:00").isLeft()).isTrue();
        // A one-digit month is rejected, and the message quotes the input after a colon.
        assertThat(FastDateParser.parseDate("2024-1-01").getLeft()).isEqualTo("Can not parse string to Date: 2024-1-01");
        assertThat(FastDateParser.parse("2024-01-01").isLeft()).isTrue();
        assertThat(FastDateParser.parse("2024/01/01 10:00:00").isLeft()).isTrue();
        // null is not an error: it comes back as a successful empty value.
        assertThat(FastDateParser.parse(null).get()).isNull();
    }

    @Test
    void localDateParserKeepsItsPatterns() {
        assertThat(LocalDateParser.parse("2024-02-29 10:15:30").get()).isEqualTo(LocalDateTime.of(2024, 2, 29, 10, 15, 30));
        assertThat(LocalDateParser.parseDate("2024-02-29").get()).isEqualTo(LocalDate.of(2024, 2, 29));
        assertThat(LocalDateParser.parse("2024-13-01 10:15:30").isLeft()).isTrue();
        // This parser's message has no colon before the input, unlike the other parser's.
        assertThat(LocalDateParser.parse("2024-01-01").getLeft()).isEqualTo("Can not parse string to Date 2024-01-01");
        // An empty string fails, while null succeeds with a null value.
        assertThat(LocalDateParser.parse("").isLeft()).isTrue();
        assertThat(LocalDateParser.parseDate(null).get()).isNull();
    }
}
