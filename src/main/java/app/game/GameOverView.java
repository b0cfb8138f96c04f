package app.game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import midlet.app.core.util.Platform;
import midlet.app.core.util.View;

/**
 * The view that the property view.gameover names: it tells the player that the game is over and
 * offers a new game or the exit.
 */
public final class GameOverView extends View implements CommandListener {

    /**
     * Kept as a field so that commandAction can tell it from Exit by identity.
     */
    final Command newGame = new Command("New game", Command.OK, 1);

    public GameOverView() {
        // shown with the phone's own command labels
        setFullScreenMode(false);
        // Every command but this one ends the program in commandAction.
        addCommand(newGame);
        addCommand(new Command("Exit", Command.EXIT, 1));
        setCommandListener(this);
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(-1);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        // Halving puts the baseline at the screen centre: on 240 by 320 the text is centred at x
        // 120 with its baseline at y 160.
        g.drawString("Game over", getWidth() >> 1, getHeight() >> 1, Graphics.BASELINE | Graphics.HCENTER);
    }

    public void commandAction(Command command, Displayable view) {
        // Any command other than New game, here only Exit, ends the program.
        if (command == newGame) {
            Platform.showView(new GameView());
        } else {
            Platform.exit();
        }
    }
}
