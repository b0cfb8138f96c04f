package engine;

import javax.microedition.lcdui.Graphics;

/**
 * Wall-clock timer: update answers true once the duration has passed since the timer was made or
 * restarted; getStep counts the whole intervals passed in that time. A grid advances its timers
 * every frame and draws the visible ones over the board.
 */
public class Timer {

    /**
     * A timer starts counting when it is made.
     */
    private long startTime = System.currentTimeMillis();
    private int duration;
    private int interval;
    boolean visible;

    public void setDuration(int ms) {
        duration = ms;
    }

    public void setInterval(int ms) {
        interval = ms;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void restart() {
        startTime = System.currentTimeMillis();
    }

    public int getStep() {
        // With an interval of 500 and 1700 ms passed, the step is 3; with no interval set, it is
        // always 0.
        return interval > 0 ? (int) ((System.currentTimeMillis() - startTime) / interval) : 0;
    }

    public boolean update() {
        // Counted on the wall clock, not in frames. A duration of 0 or less is done on the first
        // update.
        return System.currentTimeMillis() - startTime >= duration;
    }

    public void render(Graphics g) {
    }
}
