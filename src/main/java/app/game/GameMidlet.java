package app.game;

import javax.microedition.midlet.MIDlet;

import midlet.app.core.util.Platform;

/**
 * The MIDlet the phone starts: it sets up the platform and shows a game, new or resumed.
 */
public final class GameMidlet extends MIDlet {

    protected void startApp() {
        // startApp runs again after every pause; with a view already current, the platform is not
        // set up again and no new game is dealt.
        if (Platform.getCurrentView() == null) {
            Platform.init(this);
            Platform.showView(new GameView());
        }
    }

    protected void pauseApp() {
    }

    /** The game in play is saved when the phone ends the program. */
    protected void destroyApp(boolean unconditional) {
        // Only a game view has a game to save; on any other view the program just ends.
        if (Platform.getCurrentView() instanceof GameView) {
            ((GameView) Platform.getCurrentView()).saveGame();
        }
    }
}
