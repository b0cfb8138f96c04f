package app.game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import midlet.app.core.util.Platform;
import midlet.app.core.util.View;

/**
 * The view that plays a game: it runs the frame loop while it is the current view and hands key
 * and pointer input to the board. Input comes on the phone's own thread, so the loop, the input
 * and the painting take turns on the board. Hidden, it pauses until a key is pressed or the
 * screen is touched; its Exit command saves the game before the program ends.
 */
public final class GameView extends View implements Runnable, CommandListener {

    final GameScreen game = new GameScreen();
    private Thread loop;

    public GameView() {
        game.startGame();
        addCommand(new Command("Exit", Command.EXIT, 1));
        setCommandListener(this);
    }

    /** Saves an unfinished game, so that the next start resumes it. */
    void saveGame() {
        synchronized (game) {
            // Holding the game lock keeps the loop and input out, so the saved state is one whole
            // frame.
            game.saveState();
        }
    }

    public void commandAction(Command command, Displayable view) {
        // notifyDestroyed does not call destroyApp, so the game is saved here before the program
        // ends.
        saveGame();
        Platform.exit();
    }

    protected void hideNotify() {
        // The loop keeps painting but stops updating, so the game's clock and cards stand still.
        paused = true;
    }

    protected void showNotify() {
        // The loop thread is made once; a later showNotify after a hide finds it already set.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    public void run() {
        // The loop ends as soon as Platform shows another view, and this view never starts a
        // second loop.
        while (Platform.getCurrentView() == this) {
            if (!paused) {
                synchronized (game) {
                    game.update();
                }
            }
            repaint();
            // Waits until the queued paint is done, so each frame is painted before the 30 ms
            // sleep.
            serviceRepaints();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        synchronized (game) {
            game.render(g);
        }
    }

    protected void keyPressed(int keyCode) {
        // The first key after a pause only resumes; it never reaches the board.
        if (paused) {
            paused = false;
            return;
        }
        synchronized (game) {
            game.keyPressed(getGameAction(keyCode));
        }
    }

    protected void pointerPressed(int x, int y) {
        // As with keys, the first touch after a pause only resumes.
        if (paused) {
            paused = false;
            return;
        }
        synchronized (game) {
            game.pointerPressed(x, y);
        }
    }

    protected void pointerDragged(int x, int y) {
        synchronized (game) {
            game.pointerDragged(x, y);
        }
    }
}
