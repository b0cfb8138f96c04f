package engine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import midlet.app.core.util.Platform;

/**
 * Board of cells in rows and columns, filled by the createCard factory. Removed cells play their
 * removal, then the cells above drop into the gap and new cells slide in at the top, one cell
 * height a step, until the board is full again. Also keeps the score, the cursor and the timers.
 */
public abstract class Grid {

    /**
     * Static: a second grid's createGrid or readState also changes the size and columns seen by
     * the first.
     */
    public static int cellWidth;
    public static int cellHeight;
    public static int columns;
    /**
     * Static as well, so one choice applies to every grid.
     */
    private static String font = "num";

    /** Size of the screen the board is drawn on. */
    public int width = Platform.screenWidth;
    public int height = Platform.screenHeight;
    public int offsetX;
    public int offsetY;

    private int rows;
    /**
     * Empty until createGrid, so update, render and isAnimating see no cells before then.
     */
    private Cell[] cells = new Cell[0];
    /**
     * -1 means no cursor is shown yet.
     */
    private int cursor = -1;
    private int score;
    private final Vector timers = new Vector();

    public abstract Cell createCard();

    /** A card picked with the fire key or the pointer. */
    public abstract void selectCard(Cell card, boolean anim);

    /** The pointer was dragged from the cursor card onto another card. */
    public abstract void onCellEntered(Cell card);

    /** Chooses the font drawNumber uses: "num", "sum" or "wrong". */
    public static void useFont(String name) {
        font = name;
    }

    public void createGrid(int columns, int rows, int cellSize) {
        setSize(columns, rows, cellSize);
        // Each card is dealt as soon as it is placed, so it sees the cards placed before it.
        for (int i = 0; i < cells.length; i++) {
            // Dealt in index order, so a refresh can look at the cells at lower indices and not
            // yet at the higher ones.
            newCell(i).refresh();
        }
    }

    private void setSize(int columns, int rows, int cellSize) {
        Grid.columns = columns;
        this.rows = rows;
        cellWidth = cellSize;
        cellHeight = cellSize;
        // The old cells are dropped, and so is the cursor.
        cells = new Cell[columns * rows];
        cursor = -1;
    }

    private Cell newCell(int index) {
        Cell cell = createCard();
        cell.grid = this;
        place(cell, index);
        return cell;
    }

    private void place(Cell cell, int index) {
        cells[index] = cell;
        cell.index = index;
    }

    public Cell getCell(int index) {
        // Out-of-range indices answer null, so there is no cell above the top row or below the
        // bottom row.
        return index >= 0 && index < cells.length ? cells[index] : null;
    }

    public int getCellCount() {
        return cells.length;
    }

    public Cell getCellLeft(int index) {
        // The column check keeps rows from wrapping: with 6 columns, index 6 has no left neighbour
        // even though index 5 exists.
        return index % columns > 0 ? getCell(index - 1) : null;
    }

    public Cell getCellRight(int index) {
        return index % columns < columns - 1 ? getCell(index + 1) : null;
    }

    public Cell getCellAbove(int index) {
        return getCell(index - columns);
    }

    public Cell getCellBelow(int index) {
        return getCell(index + columns);
    }

    public int getCellX(int index) {
        // With offsetX 0, cell size 40 and 6 columns, index 8 is column 2, at x 80; getCellY puts
        // it in row 1, at y 40 plus offsetY.
        return offsetX + index % columns * cellWidth;
    }

    public int getCellY(int index) {
        return offsetY + index / columns * cellHeight;
    }

    public int getCursorIndex() {
        return cursor;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    /** The cell plays its removal (event 1) and is emptied once that is done. */
    public void removeCell(int index) {
        // The cell stays full until update sees the removal end.
        cells[index].resetState(1);
    }

    /** True while a cell plays an event or the board has a gap. */
    public boolean isAnimating() {
        for (int i = 0; i < cells.length; i++) {
            // A gap counts as movement, so picks wait until dropCells has refilled every column.
            if (cells[i].event != 0 || cells[i].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public void addTimer(Timer timer) {
        timers.addElement(timer);
    }

    /** Advances the cell events, then every timer; a timer whose update answers true is dropped. */
    public void update() {
        // Drops start only in an update in which no cell is mid-event. That way all removals
        // finish before the first drop, and each drop finishes before the next.
        boolean playing = false;
        for (int i = 0; i < cells.length; i++) {
            Cell cell = cells[i];
            if (cell.event != 0) {
                if (cell.playEvent(cell.event)) {
                    if (cell.event == 1) {
                        // Only the end of a removal empties the cell; drops and slide-ins just
                        // end.
                        cell.status = 0;
                    }
                    cell.event = 0;
                } else {
                    playing = true;
                }
            }
        }
        if (!playing) {
            dropCells();
        }
        // A timer may add another from its own update; it is advanced in the same pass.
        for (int i = 0; i < timers.size();) {
            if (((Timer) timers.elementAt(i)).update()) {
                timers.removeElementAt(i);
            } else {
                i++;
            }
        }
    }

    /**
     * In each column with a gap, the cells above the lowest empty cell drop one place (event 3)
     * and the empty cell is dealt anew at the top (event 6).
     */
    private void dropCells() {
        for (int c = 0; c < columns; c++) {
            // Starts at the bottom row of column c and climbs to its lowest empty cell; i ends
            // below 0 when the column is full.
            int i = c + (rows - 1) * columns;
            while (i >= 0 && !cells[i].isEmpty()) {
                i -= columns;
            }
            if (i >= 0) {
                Cell empty = cells[i];
                // With 6 columns and 6 rows, a gap at index 26 moves the cells at 20, 14, 8 and 2
                // down to 26, 20, 14 and 8, and the empty cell is placed at 2. Only one gap per
                // column closes per call.
                for (; i >= columns; i -= columns) {
                    Cell above = cells[i - columns];
                    place(above, i);
                    // Empty cells moved down get no drop event, so they still count as gaps for
                    // the next call.
                    if (!above.isEmpty()) {
                        above.resetState(3);
                    }
                }
                place(empty, c);
                // Dealing gives the cell a value and a nonzero status, so it stops being a gap
                // before its slide-in begins.
                empty.refresh();
                empty.resetState(6);
            }
        }
    }

    /** Draws the cells inside the board, then the visible timers. */
    public void render(Graphics g) {
        // Clipped to the board, so a cell still sliding in above the top row is not drawn.
        g.setClip(offsetX, offsetY, columns * cellWidth, rows * cellHeight);
        for (int i = 0; i < cells.length; i++) {
            cells[i].render(g);
        }
        // The clip is widened again so that timers can draw anywhere on the screen.
        g.setClip(0, 0, width, height);
        for (int i = 0; i < timers.size(); i++) {
            Timer timer = (Timer) timers.elementAt(i);
            if (timer.visible) {
                timer.render(g);
            }
        }
    }

    /** No digit art ships: numbers are drawn in a MIDP font, the wrong sum in red. */
    public void drawNumber(Graphics g, int number, int x, int y, int anchor) {
        // "num" is drawn in the medium size; "sum" and "wrong" are drawn in the large size.
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, "num".equals(font) ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        g.setFont(f);
        g.setColor("wrong".equals(font) ? 0xFF0000 : 0xFFFFFF);
        // Text has no vertical centre anchor: centre it from the top.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.getHeight() / 2;
            // MIDP rejects VCENTER for text, so it is swapped for TOP. With a font height of 20
            // and y 100, the text's top goes at 90.
            anchor = anchor - Graphics.VCENTER + Graphics.TOP;
        }
        g.drawString(String.valueOf(number), x, y, anchor);
    }

    /** The first key shows the cursor; then the arrows move it and fire picks its card. */
    public void keyPressed(int action) {
        // The first key of any kind only shows the cursor at cell 0, and its action is dropped.
        if (cursor < 0) {
            cursor = 0;
            return;
        }
        Cell next = null;
        if (action == Canvas.LEFT) {
            next = getCellLeft(cursor);
        } else if (action == Canvas.RIGHT) {
            next = getCellRight(cursor);
        } else if (action == Canvas.UP) {
            next = getCellAbove(cursor);
        } else if (action == Canvas.DOWN) {
            next = getCellBelow(cursor);
        } else if (action == Canvas.FIRE) {
            // Fire leaves the cursor where it is.
            pick(cursor);
        }
        if (next != null) {
            cursor = next.index;
        }
    }

    public void pointerPressed(int x, int y) {
        int index = getIndexAt(x, y);
        if (index >= 0) {
            // The cursor moves to the tapped cell even when pick refuses while the board moves.
            cursor = index;
            pick(index);
        }
    }

    public void pointerDragged(int x, int y) {
        int index = getIndexAt(x, y);
        if (index >= 0 && index != cursor) {
            // While the board moves, the cursor still follows the drag but no card is reported. A
            // drag that stays inside the cursor cell reports nothing.
            if (!isAnimating()) {
                onCellEntered(cells[index]);
            }
            cursor = index;
        }
    }

    /** Cards cannot be picked while the board is moving. */
    private void pick(int index) {
        if (!isAnimating()) {
            selectCard(cells[index], true);
        }
    }

    private int getIndexAt(int x, int y) {
        if (x < offsetX || y < offsetY || x >= offsetX + columns * cellWidth || y >= offsetY + rows * cellHeight) {
            return -1;
        }
        // With offsets 0, cell size 40 and 6 columns, the point (85, 130) is row 3, column 2,
        // which is index 20.
        return (y - offsetY) / cellHeight * columns + (x - offsetX) / cellWidth;
    }

    public void writeState(DataOutputStream out) throws IOException {
        // Layout: columns, rows, cell size, score, cursor, then each cell in index order. Only one
        // size is written because cells are square. readState must read in this order.
        out.writeInt(columns);
        out.writeInt(rows);
        out.writeInt(cellWidth);
        out.writeInt(score);
        out.writeInt(cursor);
        for (int i = 0; i < cells.length; i++) {
            cells[i].writeState(out);
        }
    }

    public void readState(DataInputStream in) throws IOException {
        // Java evaluates arguments left to right, so columns, rows and size are read in the order
        // they were written.
        setSize(in.readInt(), in.readInt(), in.readInt());
        score = in.readInt();
        cursor = in.readInt();
        for (int i = 0; i < cells.length; i++) {
            // Fresh cards come from createCard and take their values from the stream instead of
            // being dealt. Timers are not part of the state.
            newCell(i).readState(in);
        }
    }

    /** Reads back the game that was saved in the record "game_cache". */
    public void restoreGame() {
        try {
            // A missing record makes loadRecord answer null, which fails here; that and any read
            // error are caught and ignored.
            readState(new DataInputStream(new ByteArrayInputStream(Platform.loadRecord("game_cache"))));
        } catch (Exception e) {
        }
    }
}
