/*
 * Turns a raw media plugin path and HTTP method into a scope string naming the resource kind, id
 * and access, and holds short-lived access grants tied to such a scope. scope rejects anything
 * that is not a plain relative path under the media prefix with one of five methods and a
 * well-formed query without repeated keys, and reports every failure as one generic error. Grant
 * checks token shape and expiry at creation, and usable matches a grant to a later request by
 * scope, origin and epoch.
 */
package app.garnotro.nativeclient;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Classifies plugin-route capability use without accepting arbitrary browser or root paths. */
final class NativeMediaRoute {
    /**
     * Ids are 8 to 100 URL-safe characters, used in the route patterns and to check a POST's
     * requested id.
     */
    private static final String ID = "[A-Za-z0-9_-]{8,100}";
    /**
     * Group 1 is the upload id; the optional suffix lists the only sub-routes allowed, with
     * numeric indexes for blocks, segments and parts.
     */
    private static final Pattern UPLOAD = Pattern.compile(
        "^/uploads/(" + ID + ")(?:/(?:blocks/\\d+|segments/\\d+|parts/\\d+|complete|"
            + "status|announce|announcement|playback|content|range|prepare|compatibility|"
            + "compatible/range|read-access))?$");
    private static final Pattern FORWARD = Pattern.compile(
        "^/forwards/(" + ID + ")(?:/retry)?$");

    /**
     * True for paths under the media plugin prefix unless they end in read-access.
     */
    static boolean remote(String path) {
        return path.startsWith("/api/plugins/media/")
            && !path.endsWith("/read-access");
    }

    /**
     * Example: GET /api/plugins/media/uploads/abcdefgh/content?representation=compatible gives
     * upload:abcdefgh:content:compatible; PUT on .../uploads/abcdefgh/blocks/3 gives
     * upload:abcdefgh:write; POST on .../uploads with requestedId abcdefgh gives
     * upload:abcdefgh:write.
     */
    static String scope(String rawPath, String method, String requestedId) {
        try {
            // Percent signs, backslashes, fragments and dot segments are refused before parsing,
            // so no encoded or dot-segment form of a path can change which route matches.
            if (rawPath == null || rawPath.length() > 512
                    || rawPath.contains("\\") || rawPath.contains("#")
                    || rawPath.contains("%") || rawPath.contains("/../")
                    || rawPath.contains("/./")
                    || !rawPath.startsWith("/api/plugins/media/")
                    || !java.util.Arrays.asList("GET", "HEAD", "POST", "PUT", "DELETE")
                        .contains(method)) {
                throw new IllegalArgumentException();
            }
            URI uri = new URI(rawPath);
            if (uri.isAbsolute() || uri.getRawAuthority() != null
                || uri.getRawFragment() != null) throw new IllegalArgumentException();
            Map<String, String> query = new HashMap<>();
            // Each pair needs an equals sign and a key not seen before; mediaAccess, mediaRead and
            // cwin cannot come from the caller, and Grant.url adds mediaAccess itself.
            if (uri.getRawQuery() != null) for (String pair : uri.getRawQuery().split("&", -1)) {
                String[] parts = pair.split("=", 2);
                if (parts.length != 2 || query.put(parts[0], parts[1]) != null
                    || java.util.Arrays.asList("mediaAccess", "mediaRead", "cwin")
                        .contains(parts[0])) {
                    throw new IllegalArgumentException();
                }
            }
            boolean read = method.equals("GET") || method.equals("HEAD");
            String route = uri.getRawPath().substring("/api/plugins/media".length());
            Matcher upload = UPLOAD.matcher(route);
            Matcher forward = FORWARD.matcher(route);
            if (upload.matches()) {
                // Content accepts only GET or HEAD with the representation and download keys;
                // representation defaults to original and download must be empty or 1.
                if (route.endsWith("/content")) {
                    String representation = query.getOrDefault("representation", "original");
                    String download = query.getOrDefault("download", "");
                    if (!read || !java.util.Arrays.asList("original", "compatible").contains(representation)
                        || !java.util.Arrays.asList("", "1").contains(download)
                        || query.keySet().stream().anyMatch(key -> !key.equals("representation")
                            && !key.equals("download"))) throw new IllegalArgumentException();
                    return "upload:" + upload.group(1) + ":content:" + representation;
                }
                return "upload:" + upload.group(1) + ":" + (read ? "read" : "write");
            }
            if (forward.matches()) {
                return "forward:" + forward.group(1) + ":" + (read ? "read" : "write");
            }
            // Creating an upload or forward posts to the collection path, so the id comes from
            // requestedId rather than the path.
            if (method.equals("POST") && requestedId != null && requestedId.matches(ID)) {
                if (route.equals("/uploads")) return "upload:" + requestedId + ":write";
                if (route.equals("/forwards")) return "forward:" + requestedId + ":write";
            }
            if (read && java.util.Arrays.asList("/pending", "/forwards").contains(route)) {
                return "list:" + route;
            }
            throw new IllegalArgumentException();
        } catch (Exception error) {
            // Do not place the raw route in the user-facing diagnostic.
            throw new IllegalArgumentException("附件操作地址或范围不正确");
        }
    }

    /**
     * A token bound to one scope, origin and epoch; the constructor rejects tokens outside 64 to
     * 2048 URL-safe characters and expiries not after now or more than 605_000 past it.
     */
    static final class Grant {
        final String token;
        final String scope;
        final String origin;
        final long expiresAt;
        final long epoch;

        Grant(String token, String scope, String origin, long expiresAt, long epoch,
              long now) {
            if (token == null || !token.matches("[A-Za-z0-9_-]{64,2048}")
                    || expiresAt <= now || expiresAt > now + 605_000L) {
                throw new IllegalArgumentException("附件授权尚未确认");
            }
            this.token = token;
            this.scope = scope;
            this.origin = origin;
            this.expiresAt = expiresAt;
            this.epoch = epoch;
        }

        /**
         * Usable only while at least 30_000 remains before expiry, in the units of now, so a grant
         * about to expire is not used.
         */
        boolean usable(String requestedScope, String requestedOrigin, long requestedEpoch,
                       long now) {
            return epoch == requestedEpoch && scope.equals(requestedScope)
                && origin.equals(requestedOrigin) && expiresAt - now >= 30_000L;
        }

        /**
         * Appends the token as mediaAccess, joined with a question mark or an ampersand depending
         * on whether the path already has a query.
         */
        String url(String routePath) {
            return origin + routePath + (routePath.contains("?") ? "&" : "?")
                + "mediaAccess=" + token;
        }
    }
}
