/**
 * Points won by a match. Its count is drawn as digits at the match's grid position.
 */
public final class ScorePopup {
    /** The tick this popup was created at. */
    public int startTick;
    /** The number drawn on this popup; nothing is drawn while it is 0. */
    public int count;

    /** Set by mark(). */
    private boolean marked;
    /**
     * Popup's position in the game grid. If position.halfStep is set, the popup is drawn
     * half a cell lower.
     */
    private Position position = new Position();
    /** True once the popup has been drawn; later draw calls do nothing. */
    private boolean drawn = false;
    /** Suppresses the warning sound when set. */
    private boolean warned;

    /**
     * Create a new popup.
     */
    public ScorePopup(int tick) {
        startTick = tick;
        marked = false;
        count = 0;
        warned = false;
    }

    /**
     * Moves the popup one row up.
     */
    public final void advance() {
        position.row++;
    }

    /**
     * Marks the popup.
     */
    public final void mark() {
        marked = true;
    }

    /**
     * Adds n to the number shown on this popup.
     */
    public final void addCount(int n) {
        // Counts add up without a bound or check; a total of 0 or below draws no digits.
        count += n;
    }

    // calculates an "average" position from the two given position cells and stores it in p1;
    // an odd row sum puts p1 on a half step
    private void blend(Position p1, Position p2) {
        // Integer division truncates, so columns 1 and 4 give column 2.
        p1.column = (p1.column + p2.column) / 2;
        // The sum is taken before p1.row is overwritten, because the half step below needs the
        // full sum.
        int rowsum = p1.row + p2.row;
        p1.row = rowsum / 2;

        // An odd sum sets the half step, e.g. rows 2 and 5 give row 3 plus half a cell (drawn at
        // 3.5); an even sum clears it.
        p1.halfStep = rowsum % 2 == 1;
    }

    // Cells are numbered row * 6 + column. The first call places the popup between the two cells,
    // later calls move it halfway towards the middle of the two cells.
    public final void setCells(int first, int second) {
        Position temp, movingCell;

        // A column of -1 comes from the no-argument Position constructor and means the popup has
        // not been placed yet.
        if (position.column == -1) {
            // no previous position
            position.column = first % 6;
            position.row = first / 6;
            // Example: cells 14 and 21 are column 2 row 2 and column 3 row 3, which blend to
            // column 2, row 2 with a half step.
            temp = new Position(second % 6, second / 6);
            blend(position, temp);
        } else {
            // The midpoint of the two cells is computed into a scratch Position so the popup's own
            // position is blended towards it, moving only half the remaining way per call.
            movingCell = new Position(first % 6, first / 6);
            temp = new Position(second % 6, second / 6);
            // Example: from column 0 row 0, cells 14 and 15 have their midpoint at column 2 row 2,
            // so the popup goes to column 1 row 1.
            blend(movingCell, temp);
            // blend never reads halfStep, so an earlier half step is dropped and set again from
            // the whole rows alone.
            blend(position, movingCell);
        }
    }

    // Draw the number of a single popup. Only the first call has any effect.
    public final void draw(int textOffsetX, boolean withSound) {
        if (drawn) {
            // don't draw popups that we've already drawn
            return;
        }

        // The sound only plays when no countdown is running, the game is not paused and withSound
        // is set; warned is never set here, so it does not stop repeats by itself.
        if (!MainScreen.messageOpen && !BlockGame.paused && withSound && !warned) {
            // play warning sound
            GameResources.playSound(3);
        }

        // pixel coordinates of the popup:
        int popupX = BlockGame.halfCell +
                    (position.column * BlockGame.cellSize);
        // Rows count from the bottom, so the row is flipped: row 0 lands at the last screen row.
        int popupY = BlockGame.halfCell +
                    (BlockGame.boardRows - position.row - 1) * BlockGame.cellSize;

        if (position.halfStep) {
            // the popup is currently in a half step
            popupY += (BlockGame.cellSize >> 1);
        }

        // Negative counts are skipped as well, not only 0.
        if (count > 0) {
            String str = Integer.toString(count);

            // Digits start left of the popup centre and each one is placed 10 pixels further right,
            // the first already shifted by 10.
            int x = popupX - ((BlockGame.cellSize - 10) >> 1);

            for (int i = 0; i < str.length(); i++) {
                // The digits are raised by one line height of font 1 above the popup's cell
                // position.
                char c = str.charAt(i);
                // add a letter for each digit of the number
                BackgroundEffects.addLetter(x + textOffsetX + (i + 1) * 10,
                                            popupY - GameResources.getLineHeight(1), 0L, c);
            }
        }

        // Set even when count is 0, so an empty popup also stops further draws.
        drawn = true;
    }
}
