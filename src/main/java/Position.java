/**
 * A position in the game grid. Note that the y-axis of the game is inverted
 * (row 0 is drawn at the bottom).
 */
public final class Position {
    /** The column of the position, 0-5 for the 6 column game field. */
    public int column;
    /** The row of the position. 0 is the very bottom row. */
    public int row;
    /**
     * If true, the position is "between rows", i.e. its y position has a half-cell added to it.
     */
    public boolean halfStep;

    /**
     * Column and row of -1 mark an unplaced position; ScorePopup.setCells tests the column for this.
     */
    public Position() {
        column = -1;
        row = -1;
        halfStep = false;
    }

    /**
     * halfStep keeps its default false here.
     */
    public Position(int newCol, int newRow) {
        column = newCol;
        row = newRow;
    }
}
