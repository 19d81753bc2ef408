package app.garnotro.nativeclient;

final class NativeWheelAction {
    enum Action { DRAW, CHECK_IN, NONE }

    /**
     * Drawing takes priority. Check-in needs only an unused check-in and daily chances, without
     * canDraw, enabled or ready.
     */
    static Action choose(boolean canDraw, boolean checkedIn, int dailyChances,
                         int remainingChances, boolean enabled, boolean ready) {
        if (canDraw && enabled && ready && remainingChances > 0) {
            return Action.DRAW;
        }
        return !checkedIn && dailyChances > 0 ? Action.CHECK_IN : Action.NONE;
    }

    private NativeWheelAction() {}
}
