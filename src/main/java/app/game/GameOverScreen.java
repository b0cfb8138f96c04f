/*
 * Shows the game-over picture for six seconds and then moves to the next view. That view is an ad
 * when the adson setting is non-empty, and the game-over view otherwise. It runs as a timer that
 * GameScreen drives through addTimer. startScreen loads the image, so it must run before render.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.Timer;
import midlet.app.core.util.AdManager;
import midlet.app.core.util.Platform;

final class GameOverScreen extends Timer {

    private final GameScreen game;
    private Image gameOverImage;

    GameOverScreen(GameScreen game) {
        this.game = game;
    }

    final void startScreen() {
        Platform.playSound("snd.gameover");
        setDuration(6000);
        setVisible(true);
        game.addTimer(this);
        gameOverImage = Platform.loadImage("/gameover.png", false);
    }

    public final boolean update() {
        if (super.update()) {
            // Unless AdManager reports state 2, the calling thread waits 2.5 s more before the
            // view changes.
            if (AdManager.getState() != 2) {
                try {
                    Thread.sleep(2500);
                } catch (Exception e) {
                }
            }

            if (Platform.getSetting("adson", "").length() > 0) {
                Platform.setSetting("dyn.view-after-ad", Platform.getProperty("view.gameover"), true);
                Platform.showView(Platform.getView("view.ad", 0));
            } else {
                Platform.showView(Platform.getView("view.gameover", 0));
            }
            return true;
        }
        return false;
    }

    public final void render(Graphics g) {
        g.drawImage(gameOverImage, game.width >> 1, game.height >> 1, Graphics.VCENTER | Graphics.HCENTER);
    }
}
