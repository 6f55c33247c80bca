/**
 * A chain count shown on the board as 'X' and its number where the chain was matched.
 */
public final class ChainPopup
{

    public int startTick;
    private Position position;
    public int value;
    private boolean drawn;

    public ChainPopup(int tick, int offset)
    {
        drawn = false;
        startTick = tick;
        value = 0;
        // Offsets run row-major over six columns: offset 14 gives column 2, row 2.
        position = new Position(offset % 6, offset / 6);
    }

    /**
     * Rows count upward, so this moves the popup one cell higher on screen.
     */
    public final void advance()
    {
        position.row++;
    }

    /**
     * Draws at most once per popup; later calls return at once.
     */
    public final void draw(int textOffsetX, boolean withSound)
    {
        if(drawn)
        {
            return;
        }
        // Rows count upward from the board bottom, so row 0 lands in the last screen row.
        int dY = BlockGame.halfCell + (BlockGame.boardRows - position.row - 1) * BlockGame.cellSize;
        // A half step draws the popup half a cell lower.
        if(position.halfStep)
        {
            dY += BlockGame.cellSize >> 1;
        }
        int dX = BlockGame.halfCell + position.column * BlockGame.cellSize;
        String numString = Integer.toString(value);
        // Each glyph is 10 pixels wide; the number starts one glyph after the leading marker.
        int dX2 = dX - (BlockGame.cellSize - 10 >> 1);
        BackgroundEffects.addLetter(dX2 + textOffsetX, dY, 0L, 'X');
        // The digits follow the 'X' in 10-pixel steps, so value 12 puts '1' at dX2 + 10 and '2' at
        // dX2 + 20.
        for(int i = 0; i < numString.length(); i++)
        {
            BackgroundEffects.addLetter(dX2 + textOffsetX + (i + 1) * 10, dY, 0L, numString.charAt(i));
        }

        if(!MainScreen.messageOpen && !BlockGame.paused && withSound)
        {
            GameResources.playSound(6);
        }
        // Set after the sound check, so the sound also plays at most once per popup.
        drawn = true;
    }
}
