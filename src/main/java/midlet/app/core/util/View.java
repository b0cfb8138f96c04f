package midlet.app.core.util;

import javax.microedition.lcdui.Canvas;

/**
 * A full-screen view of the program.
 */
public abstract class View extends Canvas {

    protected boolean paused;

    protected View() {
        // Every view starts full-screen; a subclass that wants the phone's command labels turns
        // this off in its own constructor.
        setFullScreenMode(true);
    }

    public boolean isPaused() {
        return paused;
    }
}
