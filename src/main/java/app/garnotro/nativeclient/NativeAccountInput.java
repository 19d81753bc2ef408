package app.garnotro.nativeclient;

/** The account-name rule shared by sign-in, registration and the registration record. */
final class NativeAccountInput {
    /**
     * 3 to 32 characters: an ASCII letter first, then letters, digits or underscores.
     */
    static boolean username(String value) {
        return value != null && value.matches("[A-Za-z][A-Za-z0-9_]{2,31}");
    }

    private NativeAccountInput() {}
}
