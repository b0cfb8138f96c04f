/*
 * Runs the real game MIDlet in MicroEmulator's headless host on a 240 by 320 screen and checks the
 * game's rules by calling the view's own input handlers, then reading the board. A one-time setup
 * starts the MIDlet; each test but startShowsNewFullBoard then shows a fresh GameView through
 * newGame or timeOut, and the static view and game fields carry the current pair between helpers.
 * Most helpers lock on the board, as the view's frame loop and painting do, and private GameScreen
 * fields are read by reflection. dealtPath finds the cards the target was dealt from, so tests can
 * play an exact sum without knowing the deal.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import engine.Cell;
import engine.Grid;
import midlet.app.core.util.AdView;
import midlet.app.core.util.Platform;

/**
 * Plays the real MIDlet in MicroEmulator's headless host, through the game view's own input.
 */
public class GameTest {

    /**
     * The view the MIDlet showed at start, kept apart from view because later tests make other
     * views current.
     */
    static GameView started;
    static GameView view;
    static GameScreen game;

    /**
     * The arguments ask for a resizable 240 by 320 device and name the MIDlet class; the sleep
     * lets the frame loop run before any test reads the board.
     */
    @BeforeClass
    public static void startMidlet() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "app.game.GameMidlet"});
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
        started = (GameView) Platform.getCurrentView();
        Thread.sleep(300);
    }

    /**
     * Reads under the board's lock so the value is not taken halfway through a frame update.
     */
    static int intField(String name) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        synchronized (game) {
            return field.getInt(game);
        }
    }

    static boolean isPicked(int index) {
        synchronized (game) {
            return game.getCell(index).isSelected();
        }
    }

    /**
     * Presses 5 pixels inside the card's top-left corner, so the point lands in that cell; the
     * view's handler takes the lock itself.
     */
    static void tap(int index) {
        view.pointerPressed(game.getCellX(index) + 5, game.getCellY(index) + 5);
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, and returns quietly on timeout, leaving
     * the asserts that follow to catch a board that never settles.
     */
    static void waitIdle() throws Exception {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            synchronized (game) {
                if (!game.isAnimating()) {
                    return;
                }
            }
        }
    }

    /**
     * The row check rules out pairs that differ by 1 across a row break: 5 and 6 differ by 1 but 5
     * / 6 is 0 and 6 / 6 is 1.
     */
    static boolean adjacent(int a, int b) {
        return Math.abs(a - b) == Grid.columns && a / Grid.columns != b / Grid.columns
                || Math.abs(a - b) == 1 && a / Grid.columns == b / Grid.columns;
    }

    /** The cards of the dealt target, each next to one before it. */
    static int[] dealtPath() {
        // Sweeps the board until a pass adds nothing: the first placed card in index order starts
        // the path, and a placed card joins once it is next to any card already taken. With placed
        // cards 7, 8 and 14, one pass takes 7, then 8 beside 7, then 14 below 8, giving 7, 8, 14,
        // so tapping in that order keeps each pick beside an earlier one.
        synchronized (game) {
            int count = 0;
            boolean[] taken = new boolean[game.getCellCount()];
            int[] path = new int[game.getCellCount()];
            for (boolean grown = true; grown;) {
                grown = false;
                for (int i = 0; i < taken.length; i++) {
                    boolean joins = count == 0;
                    for (int k = 0; k < count; k++) {
                        joins |= adjacent(path[k], i);
                    }
                    if (!taken[i] && ((Card) game.getCell(i)).placed && joins) {
                        taken[i] = true;
                        path[count++] = i;
                        grown = true;
                    }
                }
            }
            int[] result = new int[count];
            System.arraycopy(path, 0, result, 0, count);
            return result;
        }
    }

    /**
     * Counts each card as its value plus 1; with values 0 to 4, a card is worth 1 to 5.
     */
    static int sumOf(int[] cards) {
        int sum = 0;
        for (int i = 0; i < cards.length; i++) {
            sum += game.getCell(cards[i]).getValue() + 1;
        }
        return sum;
    }

    @Test
    public void startShowsNewFullBoard() throws Exception {
        view = started;
        game = started.game;
        // A 6 by 6 board, which the i % 6 and i + 6 checks below rely on.
        assertEquals(36, game.getCellCount());
        synchronized (game) {
            for (int i = 0; i < 36; i++) {
                Cell card = game.getCell(i);
                assertFalse(card.isEmpty());
                assertTrue(card.getValue() >= 0 && card.getValue() <= 4);
                // i % 6 < 4 keeps i + 2 in the same row, and i < 24 keeps i + 12 on the board, so
                // no run of three equal cards is dealt either way.
                if (i % 6 < 4) {
                    assertFalse(card.matches(game.getCell(i + 1)) && card.matches(game.getCell(i + 2)));
                }
                if (i < 24) {
                    assertFalse(card.matches(game.getCell(i + 6)) && card.matches(game.getCell(i + 12)));
                }
            }
        }
        assertEquals(0, game.getScore());
        assertEquals(sumOf(dealtPath()), intField("targetSum"));
        assertTrue(intField("timeLeft") > 30000 && intField("timeLeft") < 40000);
        // Drawing to an offscreen image only checks that render completes without an exception.
        Image screen = Image.createImage(240, 320);
        synchronized (game) {
            game.render(screen.getGraphics());
        }
    }

    @Test
    public void picksOnlyNeighboursAndTakesBackSolePick() throws Exception {
        newGame();
        int[] path = dealtPath();
        tap(5);
        assertTrue(isPicked(5));
        // the first card of the next row is no neighbour of the last card of a row
        tap(6);
        assertFalse(isPicked(6));
        // Tapping the only picked card again takes it back.
        tap(5);
        assertFalse(isPicked(5));

        // the arrows move the cursor, stopping at the edges, and fire picks its card
        for (int i = 0; i < 6; i++) {
            view.keyPressed(view.getKeyCode(Canvas.LEFT));
            view.keyPressed(view.getKeyCode(Canvas.UP));
        }
        for (int i = 0; i < path[0] % 6; i++) {
            view.keyPressed(view.getKeyCode(Canvas.RIGHT));
        }
        for (int i = 0; i < path[0] / 6; i++) {
            view.keyPressed(view.getKeyCode(Canvas.DOWN));
        }
        assertEquals(path[0], game.getCursorIndex());
        view.keyPressed(view.getKeyCode(Canvas.FIRE));
        Thread.sleep(200);
        assertTrue(isPicked(path[0]));
        // Dragging onto a neighbouring card picks it and moves the cursor there.
        view.pointerDragged(game.getCellX(path[1]) + 5, game.getCellY(path[1]) + 5);
        assertTrue(isPicked(path[1]));
        assertEquals(path[1], game.getCursorIndex());
        // With two cards picked, tapping the first one again leaves it picked, unlike the sole
        // pick above.
        tap(path[0]);
        assertTrue(isPicked(path[0]));
    }

    /**
     * The old view's frame loop ends once it is no longer the current view; the new view's loop
     * starts when it is shown.
     */
    static void newGame() throws Exception {
        Platform.showView(view = new GameView());
        game = view.game;
        Thread.sleep(200);
    }

    @Test
    public void exactSumRemovesCardsAndDealsNewTarget() throws Exception {
        newGame();
        int[] path = dealtPath();
        int target = intField("targetSum");
        // Card objects are kept so that the drop can be checked by identity, not by value.
        Cell[] before = new Cell[36];
        boolean[] removed = new boolean[36];
        synchronized (game) {
            for (int i = 0; i < 36; i++) {
                before[i] = game.getCell(i);
            }
        }
        for (int i = 0; i < path.length; i++) {
            removed[path[i]] = true;
        }
        Thread.sleep(200);
        for (int i = 0; i < path.length; i++) {
            tap(path[i]);
        }
        // An exact sum adds the target to the score and sets the time to 40000 at once, while the
        // board is still animating.
        assertEquals(target, game.getScore());
        assertEquals(40000, intField("timeLeft"));
        assertTrue(game.isAnimating());
        waitIdle();
        synchronized (game) {
            // Walks each column bottom-up: every card not removed must sit at the next free row
            // from the bottom, in the same order. If only row 5 of a column was removed, its row 4
            // card is expected at row 5.
            for (int c = 0; c < 6; c++) {
                // the cards left in a column have dropped to its bottom, in their order
                int row = 5;
                for (int r = 5; r >= 0; r--) {
                    if (!removed[r * 6 + c]) {
                        assertSame(before[r * 6 + c], game.getCell(row-- * 6 + c));
                    }
                }
            }
            for (int i = 0; i < 36; i++) {
                assertFalse(game.getCell(i).isEmpty());
                assertFalse(game.getCell(i).isSelected());
            }
        }
        assertEquals(sumOf(dealtPath()), intField("targetSum"));
    }

    /** A run along the board, row by row back and forth, whose sum passes the target. */
    static int[] overshootingRun(int target) {
        // Even rows run left to right and odd rows right to left, so consecutive entries are
        // neighbours: k = 6 gives row 1, column 5, index 11, just below index 5.
        int[] snake = new int[36];
        for (int k = 0; k < 36; k++) {
            snake[k] = k / 6 * 6 + (k / 6 % 2 == 0 ? k % 6 : 5 - k % 6);
        }
        synchronized (game) {
            // From each start, cards are added while the sum is below the target; a run that hits
            // the target exactly stops without returning and the next start is tried. Null means
            // no run passes the target.
            for (int start = 0; start < 36; start++) {
                int sum = 0;
                for (int k = start; k < 36 && sum < target; k++) {
                    sum += game.getCell(snake[k]).getValue() + 1;
                    if (sum > target) {
                        int[] run = new int[k - start + 1];
                        System.arraycopy(snake, start, run, 0, run.length);
                        return run;
                    }
                }
            }
        }
        return null;
    }

    @Test
    public void sumOverTargetFlashesAndClearsPicks() throws Exception {
        newGame();
        int[] run = overshootingRun(intField("targetSum"));
        for (int i = 0; i < run.length; i++) {
            tap(run[i]);
        }
        for (int i = 0; i < 36; i++) {
            assertFalse(isPicked(i));
        }
        assertTrue(game.showingWrong);
        int time = intField("timeLeft");
        // The time must stand still for 1.5 s while the wrong sum shows, and be running again 2.3
        // s after the overshoot.
        Thread.sleep(1500);
        assertEquals(time, intField("timeLeft"));
        Thread.sleep(800);
        assertFalse(game.showingWrong);
        assertTrue(intField("timeLeft") < time);
        assertEquals(0, game.getScore());
    }

    @Test
    public void timeDrainsFasterAfterEachTarget() throws Exception {
        newGame();
        int drain = intField("timeDrain");
        int time = intField("timeLeft");
        Thread.sleep(300);
        // At least two drain steps are expected within 300 ms; a cleared target must raise the
        // drain by 9.
        assertTrue(intField("timeLeft") <= time - 2 * drain);
        int[] path = dealtPath();
        for (int i = 0; i < path.length; i++) {
            tap(path[i]);
        }
        waitIdle();
        assertEquals(drain + 9, intField("timeDrain"));
    }

    /** Runs the time out on a saved game and waits for the view that follows the game's end. */
    static Displayable timeOut() throws Exception {
        // Saving first sets the resume flag to "true"; the wait allows up to 15 s, as 300 polls of
        // 50 ms, for another view to replace this one.
        newGame();
        synchronized (game) {
            game.saveState();
            game.timeLeft = 1;
        }
        assertEquals("true", Platform.getSetting("game.resume", ""));
        for (int i = 0; i < 300 && Platform.getCurrentView() == view; i++) {
            Thread.sleep(50);
        }
        assertTrue(game.finished);
        assertEquals("", Platform.getSetting("game.resume", ""));
        return Platform.getCurrentView();
    }

    @Test
    public void timeOutEndsGameAndNewGameDealsFreshBoard() throws Exception {
        GameOverView over = (GameOverView) timeOut();
        // Sends the command through the display, as a press of the phone's command key would.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(over.newGame, over);
        view = (GameView) Platform.getCurrentView();
        game = view.game;
        assertFalse(game.finished);
        assertEquals(0, game.getScore());
        assertTrue(intField("timeLeft") > 30000);
        for (int i = 0; i < 36; i++) {
            assertFalse(game.getCell(i).isEmpty());
        }
    }

    @Test
    public void adsOnPassesThroughAdViewToGameOver() throws Exception {
        // Changed in memory only, not written to the record store, and cleared in finally so that
        // the later tests run without ads.
        Platform.setSetting("adson", "true", false);
        try {
            assertTrue(timeOut() instanceof AdView);
        } finally {
            Platform.setSetting("adson", "", false);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(view.getKeyCode(Canvas.FIRE));
        Thread.sleep(200);
        assertTrue(Platform.getCurrentView() instanceof GameOverView);
    }

    @Test
    public void leavingSavesGameAndNextStartResumesIt() throws Exception {
        newGame();
        int[] path = dealtPath();
        for (int i = 0; i < path.length; i++) {
            tap(path[i]);
        }
        waitIdle();
        // the next target is left part-picked
        int picked = dealtPath()[0];
        tap(picked);
        int target = intField("targetSum");
        int dealTimer = intField("dealTimer");
        int[] values = new int[36];
        int score;
        int time;
        // destroyApp runs under the board's lock, so the frame loop cannot change the board
        // between the save and the reads; Java locks are reentrant, so saveGame's own lock passes.
        synchronized (game) {
            ((GameMidlet) MIDletBridge.getCurrentMIDlet()).destroyApp(true);
            for (int i = 0; i < 36; i++) {
                values[i] = game.getCell(i).getValue();
            }
            score = game.getScore();
            time = game.timeLeft;
        }
        // Constructing a view starts its game, which is expected to resume the saved one; the
        // resume flag is then cleared in memory so later views deal fresh boards.
        GameScreen resumed = new GameView().game;
        Platform.setSetting("game.resume", "", false);
        assertTrue(score > 0);
        assertEquals(score, resumed.getScore());
        assertEquals(time, resumed.timeLeft);
        for (int i = 0; i < 36; i++) {
            assertEquals(values[i], resumed.getCell(i).getValue());
        }
        game = resumed;
        assertEquals(target, intField("targetSum"));
        assertEquals(dealTimer, intField("dealTimer"));
        assertTrue(resumed.getCell(picked).isSelected());
    }

    @Test
    public void hiddenGameStandsStillAndShowsGreyUntilKey() throws Exception {
        newGame();
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Showing a Form hides the game view, and its hideNotify pauses the game.
        display.setCurrent(new Form("Call"));
        Thread.sleep(200);
        int time = intField("timeLeft");
        Thread.sleep(500);
        display.setCurrent(view);
        Thread.sleep(200);
        assertEquals(time, intField("timeLeft"));
        Image screen = Image.createImage(240, 320);
        // Painting the paused game must leave the expected grey at the sampled pixel.
        view.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 120, 200, 1, 1);
        assertEquals(0x303030, pixel[0] & 0xffffff);
        // The key that ends the pause is used up, so the cursor stays hidden at -1.
        display.keyPressed(view.getKeyCode(Canvas.FIRE));
        Thread.sleep(300);
        assertFalse(view.isPaused());
        assertTrue(intField("timeLeft") < time);
        assertEquals(-1, game.getCursorIndex());
    }
}
