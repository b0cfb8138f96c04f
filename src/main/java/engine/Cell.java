package engine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One place on a grid: its index, a value, the selection mark, and the animation event it plays.
 * Status 0 is an empty cell; a cell that is dealt a value sets it to 1.
 */
public abstract class Cell {

    Grid grid;
    int index;
    /** Event the cell is playing: 1 removal, 3 drop, 6 new card sliding in; 0 when idle. */
    int event;

    private int value;
    private boolean selected;

    /**
     * 0 means empty; isEmpty and matches depend on it.
     */
    protected int status;
    /** Vertical offset of a sliding cell, negative while it is above its place. */
    protected int slideOffset;

    public abstract void render(Graphics g);

    /** Deals the cell a new value. */
    public abstract void refresh();

    public int getIndex() {
        return index;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public boolean matches(Cell other) {
        // Empty cells never match, even when their values are equal; only the value is compared.
        return other != null && !isEmpty() && !other.isEmpty() && other.value == value;
    }

    public boolean isEmpty() {
        return status == 0;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getX() {
        return grid.getCellX(index);
    }

    public int getY() {
        // Only the vertical position carries the slide offset, so a sliding cell is drawn above
        // its place.
        return grid.getCellY(index) + slideOffset;
    }

    public int getCenterX() {
        // The cell size is static in Grid, so every cell of every grid shares it.
        return getX() + Grid.cellWidth / 2;
    }

    public int getCenterY() {
        return getY() + Grid.cellHeight / 2;
    }

    public void resetState(int event) {
        this.event = event;
    }

    /** Advances the event; answers true once it is done. A plain cell has nothing to play. */
    public boolean playEvent(int event) {
        // A plain cell ends any event on the first update that advances it.
        return true;
    }

    /**
     * The field order must match readState. The index is not stored: the grid places cells again
     * by position.
     */
    public void writeState(DataOutputStream out) throws IOException {
        out.writeInt(value);
        out.writeInt(status);
        out.writeInt(event);
        out.writeBoolean(selected);
    }

    public void readState(DataInputStream in) throws IOException {
        value = in.readInt();
        status = in.readInt();
        event = in.readInt();
        selected = in.readBoolean();
    }
}
