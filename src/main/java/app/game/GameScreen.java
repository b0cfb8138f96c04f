/*
 * Runs the number-path puzzle on a 6 by 6 board of Card cells. dealCards marks a random path of
 * touching cards, and targetSum becomes their values added up, each counted as value + 1. The
 * player selects touching cards through tryMove. A selection that hits the target is removed and
 * scored; one that passes it is cleared and starts WrongFlash. After the removal animation, update
 * deals the next target. TimeDrainTimer reads timeLeft, timeDrain, showingWrong and finished from
 * this class to end the game, and saveState with readState keeps progress for resume.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.Cell;
import engine.Grid;
import midlet.app.core.util.Platform;
import midlet.app.core.util.View;

public final class GameScreen extends Grid {

    /**
     * Pixels a sliding card moves per tick; startGame sets it to a third of cellHeight.
     */
    static int animStep = 3;

    int displayedScore;
    /**
     * Time bar value, where 40000 is full; each solved target refills it and TimeDrainTimer drains
     * it.
     */
    int timeLeft = 40000;
    /**
     * Amount taken from timeLeft per drain step; starts at 15 and grows by 9 per solved target.
     */
    int timeDrain;
    boolean finished;

    boolean showingWrong;

    private Image background;

    /**
     * Centre of the target sum text; startGame replaces these defaults for four screen sizes.
     */
    private int sumY = 132;
    private int sumX = 180;

    private int selectedIndex = -1;
    private int phase = 1;

    private int currentSum;
    private int targetSum;
    /**
     * True while the current target is open; a match that removes cards clears it, which lets
     * update deal the next target.
     */
    private boolean lockedTurn;
    private int lastSum;
    /**
     * Number of selected cards; currentSum holds their values added up as value + 1 each.
     */
    private int selectedCount;

    /**
     * Length in cards of the next dealt path, and the deals left before it grows.
     */
    private int dealCount;
    private int dealTimer;

    public final Cell createCard() {
        return new Card(this);
    }

    public final void startGame() {
        timeDrain = 15;

        background = Platform.loadImage("/game_bg.png", false);

        setBoardPosition();

        setScore(0);
        displayedScore = getScore();

        finished = false;

        new TimeDrainTimer(this).startTimer();

        // A non-empty game.resume setting, written by saveState, restores the saved board instead
        // of dealing a new one.
        if (Platform.getSetting("game.resume", "").length() > 0) {
            restoreGame();
        } else {
            // Cell size comes from the width of the first cube image.
            createGrid(6, 6, Platform.loadImage("/cube_0.png", false).getWidth());
            // Each target starts as a path of three cards; every six deals the path grows by one,
            // up to twelve. A resumed game keeps the target and deal it saved.
            dealCount = 3;
            dealTimer = 6;
            dealCards();
            lockedTurn = true;
        }

        // Set after the grid exists so that cellHeight is known; a slide then takes three ticks.
        animStep = cellHeight / 3;

        showingWrong = false;

        if (Platform.screenWidth == 240 && Platform.screenHeight == 320) {
            sumX = 120;
            sumY = 27;
        }
        if (Platform.screenWidth == 320 && Platform.screenHeight == 240) {
            sumX = 40;
            sumY = 78;
        }
        if (Platform.screenWidth == 360 && Platform.screenHeight == 480) {
            sumY = 63;
        }
        if (Platform.screenWidth == 480 && Platform.screenHeight == 360) {
            sumX = 61;
            sumY = 127;
        }
    }

    private void setBoardPosition() {
        // shift the board by the space left over after whole six-cell widths
        int alignedWidth = 6 * (width / 6);
        // Example: width 240 and canvasHeight 320 give alignedWidth 240, which pushes the board
        // down 80 pixels. Landscape screens use fixed offsets instead.
        int extra = Platform.canvasHeight - alignedWidth;
        offsetY += extra;
        if (Platform.screenWidth > Platform.screenHeight) {
            offsetX = 80;
            offsetY = 0;
            if (Platform.screenWidth == 480) {
                offsetX = 120;
            }
        }
    }

    public final void saveState() {
        // Only an unfinished game is saved; the resume flag is set even when writing the record
        // threw.
        if (!finished) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                writeState(dos);
                Platform.saveRecord("game_cache", baos.toByteArray());
            } catch (Exception e) {
            }
            Platform.setSetting("game.resume", "true", true);
        }
    }

    public final void render(Graphics g) {
        View screen = (View) Platform.getCurrentView();
        // While the current view is paused, the whole screen is filled dark grey and nothing else
        // is drawn.
        if (screen != null && screen.isPaused()) {
            g.setColor(48, 48, 48);
            g.fillRect(0, 0, Platform.screenWidth, Platform.screenHeight);
            return;
        }

        g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
        super.render(g);

        Cell card = getCell(getCursorIndex());
        if (card != null && !finished) {
            // The cursor outline switches between white and red with the blink phase.
            if (Platform.isBlinkOn()) {
                g.setColor(-1);
            } else {
                g.setColor(255, 0, 0);
            }
            g.drawRect(getCellX(card.getIndex()), getCellY(card.getIndex()), cellWidth - 1, cellHeight - 1);
        }

        // Rolls the shown score toward the real one each frame. Example: 250 behind adds 100 and
        // then 10, leaving 140; within 10 it adds 1 per frame.
        if (displayedScore < getScore()) {
            if (displayedScore + 100 < getScore()) {
                displayedScore += 100;
            }
            if (displayedScore + 10 < getScore()) {
                displayedScore += 10;
            } else {
                displayedScore++;
            }
        }

        if (selectedIndex > -1) {
            g.setColor(255, 0, 0);
            g.drawRect(getCellX(getCell(selectedIndex).getIndex()), getCellY(getCell(selectedIndex).getIndex()), cellWidth - 1, cellHeight - 1);
        }

        // Bar maths: with 30000 time left, timePercent is 75 and spentPercent is 25, so a black
        // block 25 wide covers the spent part to the right of x = 78.
        int timePercent = (timeLeft * 100) / 40000;
        int spentPercent = 100 - timePercent;

        // Scales the bar for larger screens. Example: on 480x360 with 75 percent left, 75 doubles
        // to 150, then 0.575 gives 86, and the bar grows to 15 tall.
        if (width > 320) {
            spentPercent = spentPercent << 1;
            timePercent = timePercent << 1;
        }
        if (Platform.screenHeight == 240 && Platform.screenWidth == 320) {
            spentPercent = (int) (spentPercent * 0.78);
            timePercent = (int) (timePercent * 0.78);
        }
        int barH = 9;
        if (Platform.screenHeight == 360 && Platform.screenWidth == 480) {
            spentPercent = (int) (spentPercent * 0.575);
            timePercent = (int) (timePercent * 0.575);
            barH = 15;
        }
        g.setColor(0);
        g.fillRect(timePercent + 3, 3, spentPercent, barH);

        Grid.useFont("num");
        if (Platform.screenHeight == 240 && Platform.screenWidth == 320) {
            // Anchor 24 is Graphics.RIGHT | Graphics.TOP, so the score is right-aligned at the
            // given point.
            drawNumber(g, displayedScore, 77, 17, 24);
        } else if (Platform.screenHeight == 360 && Platform.screenWidth == 480) {
            drawNumber(g, displayedScore, 116, 28, 24);
        } else {
            drawNumber(g, displayedScore, width - 2, 2, 24);
        }

        if (!showingWrong) {
            useFont("sum");
            // The target sum blinks while the grid animates.
            if (!isAnimating() || Platform.isBlinkOn()) {
                drawNumber(g, targetSum, sumX, sumY, Graphics.VCENTER | Graphics.HCENTER);
            }
        } else if (Platform.isBlinkOn()) {
            useFont("wrong");
            drawNumber(g, lastSum, sumX, sumY, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    public final void onCellEntered(Cell card) {
        int selected = getCursorIndex();
        // Entering is ignored while there is no cursor, or when the entered cell is the cursor
        // cell itself.
        if (selected == -1 || card.getIndex() == selected) {
            return;
        }
        tryMove((Card) card);
    }

    public final void selectCard(Cell card, boolean anim) {
        // Only selections flagged anim reach tryMove.
        if (!anim) {
            return;
        }
        tryMove((Card) card);
    }

    /**
     * With nothing selected, any card may be picked. A selected card may be deselected only while
     * it is the only one. An unselected card must touch a selected card above, below, left or
     * right. Example: with cards 7 and 8 selected, card 14 below 8 is allowed but card 10 is not.
     */
    private void tryMove(Card card) {
        boolean allowed = false;
        if (selectedCount == 0) {
            allowed = true;
        } else if (card.isSelected()) {
            if (selectedCount == 1) {
                allowed = true;
            }
        } else {
            Cell neighbor;
            if ((neighbor = getCellAbove(card.getIndex())) != null && neighbor.isSelected()) {
                allowed = true;
            }
            if (!allowed && (neighbor = getCellBelow(card.getIndex())) != null && neighbor.isSelected()) {
                allowed = true;
            }
            if (!allowed && (neighbor = getCellLeft(card.getIndex())) != null && neighbor.isSelected()) {
                allowed = true;
            }
            if (!allowed && (neighbor = getCellRight(card.getIndex())) != null && neighbor.isSelected()) {
                allowed = true;
            }
        }
        if (!allowed) {
            return;
        }

        // Cards count as value + 1, so a value-0 card adds 1.
        if (card.isSelected()) {
            currentSum -= card.getValue() + 1;
            selectedCount--;
        } else {
            currentSum += card.getValue() + 1;
            selectedCount++;
        }
        card.setSelected(!card.isSelected());

        // A match need not use the dealt path; any touching selection with the target sum removes
        // its cards, scores targetSum and refills the time bar. The next dealCards resets
        // currentSum and selectedCount.
        if (currentSum == targetSum) {
            Platform.playSound("snd.sum");

            for (int i = 0; i < getCellCount(); ++i) {
                Cell selected;
                if ((selected = getCell(i)).isSelected()) {
                    selected.setSelected(false);
                    removeCell(selected.getIndex());
                    lockedTurn = false;
                }
            }

            setScore(getScore() + targetSum);
            timeLeft = 40000;
        } else if (currentSum > targetSum) {
            Platform.playSound("snd.error");
            lastSum = currentSum;
            new WrongFlash(this).start();

            for (int i = 0; i < getCellCount(); ++i) {
                getCell(i).setSelected(false);
            }

            currentSum = 0;
            selectedCount = 0;
        }
    }

    private void dealCards() {
        // Clears every path mark and selection left from the previous target.
        for (int i = 0; i < getCellCount(); ++i) {
            Card card = (Card) getCell(i);
            card.placed = false;
            card.setSelected(false);
        }

        // Clamps the random start into the board.
        int start = Platform.random(getCellCount());
        if (start < 0) {
            start = 0;
        }

        if (start >= getCellCount()) {
            start = getCellCount() / 2;
        }

        int sum = 0;
        int remaining = dealCount;

        // walk a random path of unplaced neighbours until it is long enough and sums above five
        while (remaining > 0 || sum <= 5) {
            Card neighbor;

            // Stops early when every neighbour is off the board or already placed, so a target can
            // be shorter than dealCount or add up to 5 or less. The start cell is never counted or
            // marked, so the path may step back onto it.
            if ((((neighbor = (Card) getCellAbove(start)) == null || neighbor.placed) &&
                    ((neighbor = (Card) getCellBelow(start)) == null || neighbor.placed) &&
                    ((neighbor = (Card) getCellLeft(start)) == null || neighbor.placed) &&
                    ((neighbor = (Card) getCellRight(start)) == null || neighbor.placed))) {
                break;
            }

            Card next = null;
            int direction;
            if ((direction = Platform.random(4)) == 0) {
                next = (Card) getCellAbove(start);
            }

            if (direction == 1) {
                next = (Card) getCellRight(start);
            }

            if (direction == 2) {
                next = (Card) getCellLeft(start);
            }

            if (direction == 3) {
                next = (Card) getCellBelow(start);
            }

            // A direction that hits the edge or a placed card is simply retried on the next pass.
            // Example: dealCount 3 with values 0, 2, 1 adds 1 + 3 + 2 = 6 and stops; values 0, 0,
            // 0 give 3, so the walk goes on past three cards.
            if (next != null && !next.placed) {
                sum += next.getValue() + 1;
                next.placed = true;
                --remaining;
                start = next.getIndex();
            }
        }

        targetSum = sum;
        currentSum = 0;
        selectedCount = 0;
    }

    public final void update() {
        super.update();

        // Deals only after the removal animation ends and a match has unlocked the turn; each deal
        // adds 9 to timeDrain and counts down dealTimer.
        if (!isAnimating()) {
            if (!isAnimating() && !lockedTurn) {
                lockedTurn = true;
                timeDrain += 9;
                dealTimer--;
                if (dealTimer <= 0) {
                    dealCount++;
                    if (dealCount > 12) {
                        dealCount = 12;
                    }
                    dealTimer = 6;
                }
                dealCards();
            }
        }
    }

    public final void writeState(DataOutputStream out) throws IOException {
        // Field order here must match readState.
        super.writeState(out);
        out.writeInt(selectedIndex);
        out.writeInt(phase);
        out.writeInt(timeLeft);
        out.writeInt(timeDrain);
        out.writeInt(targetSum);
        out.writeInt(currentSum);
        out.writeInt(lastSum);
        out.writeBoolean(lockedTurn);
        out.writeInt(selectedCount);
        out.writeInt(dealCount);
        out.writeInt(dealTimer);
    }

    public final void readState(DataInputStream in) throws IOException {
        super.readState(in);
        selectedIndex = in.readInt();
        phase = in.readInt();
        timeLeft = in.readInt();
        timeDrain = in.readInt();
        // The shown score jumps straight to the restored score instead of rolling up.
        displayedScore = getScore();
        targetSum = in.readInt();
        currentSum = in.readInt();
        lastSum = in.readInt();
        lockedTurn = in.readBoolean();
        selectedCount = in.readInt();
        dealCount = in.readInt();
        dealTimer = in.readInt();
    }
}
