/*
 * Sets GameScreen.showingWrong for 2000 ms after an overshooting selection, then clears it. While
 * it is set, the time drain pauses and the wrong sum replaces the target.
 */
package app.game;

import engine.Timer;

final class WrongFlash extends Timer {

    private final GameScreen game;

    WrongFlash(GameScreen game) {
        this.game = game;
    }

    final void start() {
        game.showingWrong = true;
        setDuration(2000);
        game.addTimer(this);
    }

    public final boolean update() {
        if (super.update()) {
            game.showingWrong = false;
            return true;
        }
        return false;
    }
}
