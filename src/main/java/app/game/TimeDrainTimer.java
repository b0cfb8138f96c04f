/*
 * Drains GameScreen.timeLeft by timeDrain once per timer step. The drain pauses while the wrong
 * flash shows, cards animate or the game is over. When time runs out it clears the resume setting,
 * marks the game finished and starts GameOverScreen. Because finished then stays true, later steps
 * drain nothing.
 */
package app.game;

import engine.Timer;
import midlet.app.core.util.AdManager;
import midlet.app.core.util.Platform;

final class TimeDrainTimer extends Timer {

    private final GameScreen game;
    private int lastTick;

    TimeDrainTimer(GameScreen game) {
        this.game = game;
    }

    final void startTimer() {
        setDuration(10000);
        setInterval(100);
        lastTick = -1;
        game.addTimer(this);
    }

    public final boolean update() {
        // lastTick makes the drain run once per step, not once per update call.
        if (getStep() != lastTick) {
            if (!game.showingWrong && !game.isAnimating() && !game.finished) {
                game.timeLeft -= game.timeDrain;
                if (game.timeLeft <= 0) {
                    if (Platform.getSetting("adson", "").length() > 0) {
                        AdManager.show();
                    }
                    Platform.setSetting("game.resume", "", true);
                    Platform.setSetting("game.no-resume", "true", true);
                    game.finished = true;
                    game.displayedScore = game.getScore();
                    new GameOverScreen(game).startScreen();
                }
            }
            lastTick = getStep();
        }
        // At the end of each 10 s cycle, timeDrain is capped at 20000 and the timer restarts;
        // update never returns true.
        if (super.update()) {
            if (game.timeDrain > 20000) {
                game.timeDrain = 20000;
            }
            restart();
        }
        return false;
    }
}
