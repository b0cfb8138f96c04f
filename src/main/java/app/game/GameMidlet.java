package app.game;

import javax.microedition.midlet.MIDlet;

import midlet.app.core.util.Platform;

/**
 * The MIDlet the phone starts: it sets up the platform and shows a new game.
 */
public final class GameMidlet extends MIDlet {

    protected void startApp() {
        if (Platform.getCurrentView() == null) {
            Platform.init(this);
            Platform.showView(new GameView());
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
