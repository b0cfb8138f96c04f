package app.game;

import javax.microedition.lcdui.Graphics;

import midlet.app.core.util.Platform;
import midlet.app.core.util.View;

/**
 * The view that plays a game: it runs the frame loop while it is the current view and hands key
 * and pointer input to the board. Input comes on the phone's own thread, so the loop, the input
 * and the painting take turns on the board.
 */
public final class GameView extends View implements Runnable {

    final GameScreen game = new GameScreen();
    private Thread loop;

    public GameView() {
        game.startGame();
    }

    protected void showNotify() {
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    public void run() {
        while (Platform.getCurrentView() == this) {
            synchronized (game) {
                game.update();
            }
            repaint();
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
        synchronized (game) {
            game.keyPressed(getGameAction(keyCode));
        }
    }

    protected void pointerPressed(int x, int y) {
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
