/*
 * Checks on version codes for updates: acceptFloor lets a minimum-version floor only rise, up to a
 * safe maximum; required reports whether the installed build is below the floor; installable
 * accepts only newer builds at or above it.
 */
package app.garnotro.nativeclient;

final class NativeUpdatePolicy {
    static long acceptFloor(long currentFloor, long candidate, long maximumSafeFloor) {
        if (currentFloor < 0 || candidate < currentFloor || candidate < 0
                || maximumSafeFloor <= 0 || candidate > maximumSafeFloor) {
            throw new IllegalArgumentException("minimum version policy");
        }
        return candidate;
    }

    static boolean required(long minimumVersionCode, long currentVersionCode) {
        if (minimumVersionCode < 0 || currentVersionCode < 1) {
            throw new IllegalArgumentException("version state");
        }
        return minimumVersionCode > currentVersionCode;
    }

    static String publicVersion(String versionName) {
        // Keeps the text before the first hyphen, so "2.3.1-beta" becomes "2.3.1".
        return versionName.split("-", 2)[0];
    }

    static boolean installable(long candidateVersionCode, long installedVersionCode,
                               long minimumVersionCode) {
        return candidateVersionCode > installedVersionCode
                && candidateVersionCode >= minimumVersionCode;
    }
}
