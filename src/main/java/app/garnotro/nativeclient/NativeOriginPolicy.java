/*
 * Checks URLs against the app's origin and derives stable database file names from an owner
 * string.
 */
package app.garnotro.nativeclient;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class NativeOriginPolicy {
  static boolean same(String url, String origin) {
    try {
      URI u = new URI(url), o = new URI(origin);
      // Only the host is compared with the origin; the URL must be https on the default port, with
      // no user info, query or fragment.
      return "https".equals(u.getScheme())
          && u.getUserInfo() == null
          && u.getHost() != null
          && u.getHost().equalsIgnoreCase(o.getHost())
          && (u.getPort() == -1 || u.getPort() == 443)
          && u.getFragment() == null
          && u.getRawQuery() == null;
    } catch (Exception ignored) {
      return false;
    }
  }
  static boolean apk(String url) {
    try {
      URI u = new URI(url);
      // Accepts only the APK path on the host of the fixed update URL.
      return same(url, "https://app.example/android/wechat/update.json")
          && u.getRawPath().equals("/android/wechat/app.apk");
    } catch (Exception ignored) {
      return false;
    }
  }
  static String databaseName(String prefix, String owner) {
    try {
      byte[] d = MessageDigest.getInstance("SHA-256").digest(owner.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      // Masking with 255 keeps negative bytes to exactly two hex digits.
      for (byte b : d) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
      // The first 24 hex digits are 12 bytes of the digest, giving prefix-<24 hex>.sqlite, so the
      // owner text itself never appears in the file name.
      return prefix + '-' + hex.substring(0, 24) + ".sqlite";
    } catch (NoSuchAlgorithmException e) {
      throw new AssertionError(e);
    }
  }
}
