/*
 * Validation and display helpers for form input. They parse money into cents and format cents
 * back, normalize text, and check an 18-character number's embedded birth date and check
 * character. They also map status codes to display labels and check payout account details for
 * each method. Each check throws IllegalArgumentException with a user-facing message at the first
 * rule that fails; the methods share no state.
 */
package app.garnotro.nativeclient;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;

final class NativeBusinessPolicy {
  /**
   * Accepts up to 10 integer digits and at most 2 decimals after trimming, so "12.5" becomes 1250.
   * Results outside 1 to 1,000,000,000 cents, including zero, get the same message as arithmetic
   * failures.
   */
  static long cents(String value) {
    if (value == null || !value.trim().matches("[0-9]{1,10}(?:\\.[0-9]{1,2})?")) {
      throw new IllegalArgumentException("\u91d1\u989d\u6700\u591a\u4e24\u4f4d\u5c0f\u6570");
    }
    try {
      long result = new BigDecimal(value.trim()).movePointRight(2).longValueExact();
      if (result < 1 || result > 1_000_000_000L) {
        throw new ArithmeticException();
      }
      return result;
    } catch (ArithmeticException ignored) {
      throw new IllegalArgumentException("\u8bf7\u586b\u5199\u6709\u6548\u91d1\u989d");
    }
  }

  static String money(long cents) {
    // valueOf(cents, 2) places the decimal point, so 1250 prints as 12.50 followed by the unit
    // suffix.
    return BigDecimal.valueOf(cents, 2).setScale(2).toPlainString() + " \u5143";
  }

  static String normal(String value) {
    // NFKC folds full-width digits and letters to ASCII before trimming; null becomes empty.
    return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKC).trim();
  }

  static String document(String value, long now) {
    // Upper-casing lets a lowercase x pass as the final character.
    String normalized = normal(value).toUpperCase(Locale.ROOT);
    if (!normalized.matches("[0-9]{17}[0-9X]")) {
      throw new IllegalArgumentException("\u8eab\u4efd\u8bc1\u53f7\u7801\u5e94\u4e3a18\u4f4d\uff0c\u672b\u4f4d\u53ef\u4ee5\u662fX");
    }
    try {
      // Characters 6 to 13 hold the date as yyyyMMdd. LocalDate.of throws for impossible dates
      // such as 30 February, and the catch merges that and the range check into one message.
      LocalDate birthday = LocalDate.of(
          Integer.parseInt(normalized.substring(6, 10)),
          Integer.parseInt(normalized.substring(10, 12)),
          Integer.parseInt(normalized.substring(12, 14)));
      // Today is taken in the Asia/Shanghai zone, so a date that is already today there is
      // accepted even while it is still the previous day in UTC.
      LocalDate today = Instant.ofEpochMilli(now).atZone(ZoneId.of("Asia/Shanghai")).toLocalDate();
      if (birthday.getYear() < 1800 || birthday.isAfter(today)) {
        throw new IllegalArgumentException();
      }
    } catch (Exception ignored) {
      throw new IllegalArgumentException("\u8eab\u4efd\u8bc1\u53f7\u7801\u4e2d\u7684\u51fa\u751f\u65e5\u671f\u4e0d\u6b63\u786e\uff0c\u8bf7\u68c0\u67e5");
    }
    // Weighted checksum over the first 17 digits selects the expected check character.
    int[] powers = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    int total = 0;
    for (int index = 0; index < 17; index += 1) {
      total += (normalized.charAt(index) - '0') * powers[index];
    }
    // The remainder indexes the check-character table, so remainder 2 requires X and remainder 0
    // requires 1.
    if (normalized.charAt(17) != ("10X98765432").charAt(total % 11)) {
      throw new IllegalArgumentException("\u8eab\u4efd\u8bc1\u53f7\u7801\u6821\u9a8c\u4f4d\u4e0d\u6b63\u786e\uff0c\u8bf7\u68c0\u67e5");
    }
    return normalized;
  }

  static String status(String value) {
    // value must be non-null, because switching on a null String throws NullPointerException;
    // unknown codes get a generic label.
    return switch (value) {
      case "open" -> "\u5f85\u9886\u53d6";
      case "claimed" -> "\u5df2\u9886\u53d6";
      case "submitted" -> "\u5df2\u63d0\u4ea4";
      case "none" -> "\u672a\u63d0\u4ea4";
      case "pending" -> "\u5904\u7406\u4e2d";
      case "paying" -> "\u6253\u6b3e\u4e2d";
      case "paid", "settled" -> "\u5df2\u5230\u8d26";
      case "external_paid" -> "\u5df2\u786e\u8ba4\u4eba\u5de5\u5151\u4ed8";
      case "rejected" -> "\u5df2\u9a73\u56de";
      case "approved" -> "\u5df2\u901a\u8fc7";
      case "cancelled" -> "\u5df2\u53d6\u6d88";
      case "closed" -> "\u5df2\u5173\u95ed";
      case "expired" -> "\u5df2\u8fc7\u671f";
      case "paused" -> "\u5df2\u6682\u505c";
      default -> "\u8bf7\u67e5\u770b\u5904\u7406\u8fdb\u5ea6";
    };
  }

  static void collection(
      String method, String holder, String account, String bank, String branch,
      String phone, boolean detailsOptional) {
    // Every argument must be non-null. The holder name must be 1 to 48 letters, combining marks,
    // spaces, middle dots, periods, apostrophes or hyphens, and it is checked before the method.
    if (holder.isEmpty() || holder.length() > 48 || holder.matches(".*[^\\p{L}\\p{M} \u00b7.'-].*")) {
      throw new IllegalArgumentException("\u8bf7\u586b\u5199\u6536\u6b3e\u4eba\u59d3\u540d");
    }
    if (method.equals("bank")) {
      if (!account.matches("[0-9]{12,24}")) {
        throw new IllegalArgumentException("\u94f6\u884c\u5361\u53f7\u987b\u4e3a12\u81f324\u4f4d\u6570\u5b57");
      }
      if (bank.isEmpty() || bank.length() > 80) {
        throw new IllegalArgumentException("\u8bf7\u586b\u5199\u94f6\u884c\u540d\u79f0\uff0c\u6700\u591a80\u4e2a\u5b57\u7b26");
      }
      if (!detailsOptional && branch.isEmpty()) {
        throw new IllegalArgumentException("\u8bf7\u586b\u5199\u5f00\u6237\u94f6\u884c");
      }
      // With detailsOptional an empty phone is accepted, but a non-empty one must still be 11
      // digits starting with 1 and then 3 to 9.
      if ((!detailsOptional || !phone.isEmpty()) && !phone.matches("1[3-9][0-9]{9}")) {
        throw new IllegalArgumentException("\u8bf7\u586b\u5199\u6b63\u786e\u7684\u94f6\u884c\u9884\u7559\u624b\u673a\u53f7");
      }
    } else if (method.equals("alipay")) {
      // The account must be an 11-digit phone number or an email-like address, at most 64
      // characters.
      if (account.length() > 64 || !account.matches("1[3-9][0-9]{9}|[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")) {
        throw new IllegalArgumentException("\u652f\u4ed8\u5b9d\u8d26\u53f7\u987b\u4e3a\u672c\u4eba\u624b\u673a\u53f7\u6216\u90ae\u7bb1\uff0c\u6700\u591a64\u4e2a\u5b57\u7b26");
      }
    } else if (method.equals("wechat")) {
      // The account must be 6 to 20 characters starting with a letter, followed by letters,
      // digits, underscores or hyphens, or else a phone number.
      if (!account.matches("[A-Za-z][A-Za-z0-9_-]{5,19}|1[3-9][0-9]{9}")) {
        throw new IllegalArgumentException("\u8bf7\u586b\u5199\u672c\u4eba\u5fae\u4fe1\u53f7\u6216\u7ed1\u5b9a\u624b\u673a\u53f7");
      }
    } else {
      throw new IllegalArgumentException("\u4e0d\u652f\u6301\u7684\u6536\u6b3e\u65b9\u5f0f");
    }
    // The branch length limit applies to every method and is checked after the method-specific
    // checks.
    if (branch.length() > 80) {
      throw new IllegalArgumentException("\u5f00\u6237\u94f6\u884c\u6700\u591a80\u4e2a\u5b57\u7b26");
    }
  }
}
