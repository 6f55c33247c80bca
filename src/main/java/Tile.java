public final class Tile
{

    public int slot;
    private Position position;
    public int value;
    private boolean drawn;

    public Tile(int theSlot, int offset)
    {
        drawn = false;
        slot = theSlot;
        value = 0;
        // Offsets run row-major over six columns: offset 14 gives column 2, row 2.
        position = new Position(offset % 6, offset / 6);
    }

    public final void increment()
    {
        position.row++;
    }

    /**
     * Draws at most once per tile; later calls return at once.
     */
    public final void draw(int beat, boolean isSongTop)
    {
        if(drawn)
        {
            return;
        }
        // Rows count upward from the board bottom, so row 0 lands in the last screen row.
        int dY = BlockGame.halfCell + (BlockGame.boardRows - position.row - 1) * BlockGame.cellSize;
        if(position.halfStep)
        {
            dY += BlockGame.cellSize >> 1;
        }
        int dX = BlockGame.halfCell + position.column * BlockGame.cellSize;
        String numString = Integer.toString(value);
        // Each glyph is 10 pixels wide; the number starts one glyph after the leading marker.
        int dX2 = dX - (BlockGame.cellSize - 10 >> 1);
        BackgroundEffects.addLetter(dX2 + beat, dY, 0L, 'X');
        for(int i = 0; i < numString.length(); i++)
        {
            BackgroundEffects.addLetter(dX2 + beat + (i + 1) * 10, dY, 0L, numString.charAt(i));
        }

        if(!MainScreen.messageOpen && !BlockGame.paused && isSongTop)
        {
            GameResources.playSound(6);
        }
        drawn = true;
    }
}
