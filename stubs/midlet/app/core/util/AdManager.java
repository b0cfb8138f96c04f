package midlet.app.core.util;

/**
 * Stand-in for the ad service, which is not part of this program: it never has an ad to show.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Always 0: no ad is loaded. */
    public static int getState() {
        return 0;
    }

    /** Would ask the service for an ad; the stand-in has none. */
    public static void show() {
    }
}
