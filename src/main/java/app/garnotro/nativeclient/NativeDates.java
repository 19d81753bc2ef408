/*
 * Formats epoch milliseconds in the Asia/Shanghai zone: format gives a labelled timestamp, or
 * placeholder text for non-positive values, and day gives an ISO yyyy-MM-dd date.
 */
package app.garnotro.nativeclient;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

final class NativeDates {
  static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
  static String format(long millis) {
    if (millis <= 0) return "时间未确认";
    return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
        .withZone(ZONE).format(Instant.ofEpochMilli(millis)) + " 北京时间";
  }
  static String day(long millis) {
    return Instant.ofEpochMilli(millis).atZone(ZONE).toLocalDate().toString();
  }
}
