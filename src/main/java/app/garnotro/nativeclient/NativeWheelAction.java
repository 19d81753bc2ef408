package app.garnotro.nativeclient;

final class NativeWheelAction {
    enum Action { DRAW, CHECK_IN, NONE }

    /**
     * Drawing takes priority. Check-in needs only an unused check-in and available credits,
     * without authentication or feature flags.
     */
    static Action choose(boolean authenticated, boolean checkedIn, int checkInCredits,
                         int availableDraws, boolean featureLoaded, boolean featureEnabled) {
        if (authenticated && featureLoaded && featureEnabled && availableDraws > 0) {
            return Action.DRAW;
        }
        return !checkedIn && checkInCredits > 0 ? Action.CHECK_IN : Action.NONE;
    }

    private NativeWheelAction() {}
}
