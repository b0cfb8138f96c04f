/*
 * Represents one cube on the board. It draws either its face or a flip frame, and it runs slide-in
 * and flip events with its own 100 ms timer. It also picks a random value that never starts a line
 * of three equal cubes. GameScreen creates each Card through createCard and shares its finished
 * flag and animStep with it. loadFaces and readState both load the five images from the current
 * value, so the value must be set before they run. writeState and readState must keep the same
 * field order.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.Cell;
import engine.Grid;
import engine.Timer;
import midlet.app.core.util.Platform;

final class Card extends Cell {

    private final GameScreen board;

    /**
     * Set by GameScreen.dealCards when this card lies on the current target path; after game over
     * such cards blink.
     */
    public boolean placed;
    /**
     * 0 shows the face; 1 to 4 select the F, A, B and C frames; 5 or more draws neither face nor
     * frame.
     */
    private int flipStage;
    private Timer timer;

    private Image faceImage;
    private Image frameAImage;
    private Image frameBImage;
    private Image frameCImage;
    private Image frameFImage;

    Card(GameScreen board) {
        this.board = board;
        flipStage = 0;
        timer = new Timer();
    }

    public final void render(Graphics g) {
        if (!isEmpty()) {
            if (isSelected()) {
                // -1 sets every colour bit, giving white, so a selected card sits on a white
                // square.
                g.setColor(-1);
                g.fillRect(getX(), getY(), Grid.cellWidth, Grid.cellHeight);
            }

            if (flipStage > 0) {
                if (flipStage == 1 && frameFImage != null) {
                    g.drawImage(frameFImage, getCenterX(), getCenterY(), Graphics.VCENTER | Graphics.HCENTER);
                }
                if (flipStage == 2 && frameAImage != null) {
                    g.drawImage(frameAImage, getCenterX(), getCenterY(), Graphics.VCENTER | Graphics.HCENTER);
                }
                if (flipStage == 3 && frameBImage != null) {
                    g.drawImage(frameBImage, getCenterX(), getCenterY(), Graphics.VCENTER | Graphics.HCENTER);
                }
                if (flipStage == 4 && frameCImage != null) {
                    g.drawImage(frameCImage, getCenterX(), getCenterY(), Graphics.VCENTER | Graphics.HCENTER);
                }
            } else if (faceImage != null) {
                g.drawImage(faceImage, getX(), getY(), Graphics.TOP | Graphics.LEFT);
            }

            // Once the game is over, the F frame blinks over placed cards and shows the path that
            // made up the unsolved target.
            if (board.finished && placed && frameFImage != null && Platform.isBlinkOn()) {
                g.drawImage(frameFImage, getCenterX(), getCenterY(), Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    public final void resetState(int event) {
        super.resetState(event);
        flipStage = 0;
        slideOffset = 0;
        // For events 6 and 3 the card starts one full cell above its slot and playEvent moves it
        // down; any other event only resets the offset and the flip.
        if (event == 6 || event == 3) {
            slideOffset = slideOffset - Grid.cellHeight;
            timer.setDuration(100);
            timer.restart();
        }
    }

    public final boolean playEvent(int event) {
        boolean result = super.playEvent(event);

        if (event == 6 || event == 3) {
            // Each 100 ms tick moves the card down by animStep and gives false until the offset
            // reaches 0. Example: cellHeight 30 gives animStep 10, so the offset goes -30, -20,
            // -10, 0 and ends on the third tick.
            if (timer.update()) {
                slideOffset += GameScreen.animStep;
                if (slideOffset >= 0) {
                    slideOffset = 0;
                } else {
                    timer.setDuration(100);
                    timer.restart();
                    result = false;
                }
            } else {
                result = false;
            }
        } else if (event == 1) {
            // Event 1 advances one flip frame per tick and gives false until flipStage reaches 5,
            // which takes five ticks; only then is the base result passed on.
            if (timer.update()) {
                flipStage++;
                if (flipStage >= 5) {
                    return result;
                }
                timer.setDuration(100);
                timer.restart();
            }
            return false;
        }

        return result;
    }

    public final void refresh() {
        loadFaces();
    }

    public final boolean matches(Cell other) {
        return super.matches(other);
    }

    public final void loadFaces() {
        // Clears the path mark and the flip before drawing; value -1 keeps the loop below running
        // until a draw is accepted.
        placed = false;
        flipStage = 0;
        setValue(-1);
        status = 1;

        // draw new values until this one completes no run of three in its row or column
        while (getValue() == -1) {
            setValue(Platform.random(5));

            Grid grid = board;
            int index = getIndex();
            Cell self = grid.getCell(index);
            int[] run = new int[0];
            int count = 0;
            int first = index;

            // Counts equal cells touching this one to the left, keeping the leftmost index in
            // first, then counts those to the right.
            Cell next = grid.getCellLeft(index);
            while (next != null) {
                if (next.getIndex() != self.getIndex()) {
                    if (self.matches(next)) {
                        ++count;
                        first = next.getIndex();
                        next = grid.getCellLeft(next.getIndex());
                    } else {
                        next = null;
                    }
                } else if (grid.getCell(index).matches(next)) {
                    ++count;
                    first = next.getIndex();
                    next = grid.getCellLeft(next.getIndex());
                } else {
                    next = null;
                }
            }

            next = grid.getCellRight(index);
            while (next != null) {
                if (next.getIndex() != self.getIndex()) {
                    if (self.matches(next)) {
                        ++count;
                        next = grid.getCellRight(next.getIndex());
                    } else {
                        next = null;
                    }
                } else if (grid.getCell(index).matches(next)) {
                    ++count;
                    next = grid.getCellRight(next.getIndex());
                } else {
                    next = null;
                }
            }

            // A run made of count matches plus this cell spans first to first + count. Example:
            // two equal cells to the left give count 2 and a run of 3, so the value is drawn
            // again.
            if (count > 0) {
                run = new int[count + 1];

                for (int k = 0; k < run.length; ++k) {
                    run[k] = first + k;
                }
            }

            if (run.length >= 3) {
                setValue(-1);
            } else {
                // The vertical check repeats the same counting upward and downward, with indices
                // stepping by Grid.columns.
                run = new int[0];
                count = 0;
                first = index;

                next = grid.getCellAbove(index);
                while (next != null) {
                    if (next.getIndex() != self.getIndex()) {
                        if (self.matches(next)) {
                            ++count;
                            first = next.getIndex();
                            next = grid.getCellAbove(next.getIndex());
                        } else {
                            next = null;
                        }
                    } else if (grid.getCell(index).matches(next)) {
                        ++count;
                        first = next.getIndex();
                        next = grid.getCellAbove(next.getIndex());
                    } else {
                        next = null;
                    }
                }

                next = grid.getCellBelow(index);
                while (next != null) {
                    if (next.getIndex() != self.getIndex()) {
                        if (self.matches(next)) {
                            ++count;
                            next = grid.getCellBelow(next.getIndex());
                        } else {
                            next = null;
                        }
                    } else if (grid.getCell(index).matches(next)) {
                        ++count;
                        next = grid.getCellBelow(next.getIndex());
                    } else {
                        next = null;
                    }
                }

                if (count > 0) {
                    run = new int[count + 1];

                    for (int k = 0; k < run.length; ++k) {
                        run[k] = first + k * Grid.columns;
                    }
                }

                if (run.length >= 3) {
                    setValue(-1);
                }
            }
        }

        // Image names follow the value: value 2 loads /cube_2.png and the _a, _b, _c and _f
        // frames.
        faceImage = Platform.loadImage("/cube_" + getValue() + ".png", false);
        frameAImage = Platform.loadImage("/cube_" + getValue() + "_a.png", false);
        frameBImage = Platform.loadImage("/cube_" + getValue() + "_b.png", false);
        frameCImage = Platform.loadImage("/cube_" + getValue() + "_c.png", false);
        frameFImage = Platform.loadImage("/cube_" + getValue() + "_f.png", false);
    }

    public final void writeState(DataOutputStream out) throws IOException {
        // Appends flipStage and placed after the base Cell state; readState reads them back in the
        // same order.
        super.writeState(out);
        out.writeInt(flipStage);
        out.writeBoolean(placed);
    }

    public final void readState(DataInputStream in) throws IOException {
        super.readState(in);
        flipStage = in.readInt();
        placed = in.readBoolean();
        // Images are not part of the saved stream, so they are loaded again from the restored
        // value.
        faceImage = Platform.loadImage("/cube_" + getValue() + ".png", false);
        frameAImage = Platform.loadImage("/cube_" + getValue() + "_a.png", false);
        frameBImage = Platform.loadImage("/cube_" + getValue() + "_b.png", false);
        frameCImage = Platform.loadImage("/cube_" + getValue() + "_c.png", false);
        frameFImage = Platform.loadImage("/cube_" + getValue() + "_f.png", false);
        timer = new Timer();
    }
}
