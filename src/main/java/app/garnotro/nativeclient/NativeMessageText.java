/*
 * Turns a message body into preview text. A red-packet marker becomes "[红包]" followed by the
 * trailing text. A media marker becomes a bracketed kind label chosen from the file extension. Any
 * other body comes back unchanged, and null becomes "".
 */
package app.garnotro.nativeclient;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shared communication message-content classifier. */
final class NativeMessageText {
  static String display(String body) {
    if (body == null) return "";
    Matcher redPacket =
        Pattern.compile(
                "^\\[人民币红包:[A-Za-z0-9_-]{8,100}\\]\\s*(.*)$", Pattern.DOTALL)
            .matcher(body);
    if (redPacket.matches()) return "[红包] " + redPacket.group(1);
    Matcher media =
        Pattern.compile("^⟦cf-media:[A-Za-z0-9_-]{8,100}⟧\\s*(.*)$", Pattern.DOTALL)
            .matcher(body);
    if (!media.matches()) return body;
    String name = media.group(1);
    String lower = name.toLowerCase(Locale.ROOT);
    // Extensions are matched case-insensitively: "Photo.JPG" gives "[图片]", while "memo.pdf" gives
    // "[附件] memo.pdf", because only images and videos drop the name.
    String kind =
        lower.matches(".*\\.(jpe?g|png|webp|gif|hei[cf])$")
            ? "图片"
            : lower.matches(".*\\.(mp4|webm|mov)$")
                ? "视频"
                : lower.matches(".*\\.(m4a|mp3|wav|ogg)$") ? "语音" : "附件";
    return kind.equals("图片") || kind.equals("视频")
        ? "[" + kind + "]"
        : "[" + kind + "] " + name;
  }
}
