/*
 * Checks MemoryGame directly, with no screen or emulator: a deal holds 15 values twice each, a
 * third fire after two turned cards settles them as a scoring pair or a closed mismatch, the
 * fifteenth pair finishes the game, and the cursor wraps at the board's edges. Each test drives
 * the game only through its setters, setAction and processAction, and reads the results back
 * through its getters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of MemoryGame that the game rests on.
 */
public final class MemoryGameTest
{
    /**
     * JUnit makes a new instance for each test, so every test gets its own game, dealt afresh by
     * deal.
     */
    private MemoryGame game = new MemoryGame();

    @Before
    public final void deal()
    {
        game.shuffle();
        game.reset();
    }

    /**
     * For each of the board's 15 values, in order, the row and column of its two cards.
     */
    static int[][] pairs(MemoryGame game)
    {
        // Indexed by card value: a slot stays null for a value the board lacks, holds {row,
        // column} after the first card of that value, and holds all four coordinates after the
        // second.
        int[][] at = new int[game.getValueRange()][];

        for (int r = 0; r < game.getRows(); r++)
            for (int c = 0; c < game.getColumns(); c++)
            {
                int v = game.getCard(r, c);

                at[v] = at[v] == null ? new int[] {r, c} : new int[] {at[v][0], at[v][1], r, c};
            }

        // Sized for exactly 15 values, as the shuffle test checks; the pairs come out in value
        // order, so pairs[0] is the lowest value on the board.
        int[][] pairs = new int[15][];
        int n = 0;

        for (int v = 0; v < at.length; v++)
            if (at[v] != null)
                pairs[n++] = at[v];

        return pairs;
    }

    private void fire(int row, int column)
    {
        game.setCursorRow(row);
        game.setCursorColumn(column);
        fire();
    }

    private void fire()
    {
        // Action 10 turns the card under the cursor or, with two cards open, settles them.
        game.setAction(10);
        game.processAction();
    }

    @Test
    public final void aShuffledBoardHoldsEachValueTwice()
    {
        for (int deal = 0; deal < 50; deal++)
        {
            int[] count = new int[game.getValueRange()];

            game.shuffle();

            for (int r = 0; r < game.getRows(); r++)
                for (int c = 0; c < game.getColumns(); c++)
                    count[game.getCard(r, c)]++;

            int values = 0;

            for (int v = 0; v < count.length; v++)
            {
                assertTrue(count[v] == 0 || count[v] == 2);
                values += count[v] / 2;
            }

            assertEquals(15, values);
        }
    }

    @Test
    public final void aPairScoresAndStaysOpenAMismatchTurnsBack()
    {
        int[][] at = pairs(game);

        fire(at[0][0], at[0][1]);
        fire(at[0][2], at[0][3]);
        // State 23 keeps the two open cards up until a further fire, and the score changes only
        // then.
        assertEquals(23, game.getState());
        assertEquals(0, game.getScore());
        fire();
        assertEquals(930, game.getScore());
        assertEquals(-1, game.getCardState(at[0][0], at[0][1]));
        assertEquals(-1, game.getCardState(at[0][2], at[0][3]));

        fire(at[1][0], at[1][1]);
        // Entries of pairs differ in value, so a card from at[1] and one from at[2] never match.
        fire(at[2][0], at[2][1]);
        fire();
        assertEquals(930, game.getScore());
        assertEquals(0, game.getCardState(at[1][0], at[1][1]));
        assertEquals(0, game.getCardState(at[2][0], at[2][1]));
        assertEquals(2, game.getState());
    }

    @Test
    public final void theLastPairFinishesTheGame()
    {
        int[][] at = pairs(game);

        for (int v = 0; v < 15; v++)
        {
            assertFalse(game.isFinished());
            fire(at[v][0], at[v][1]);
            fire(at[v][2], at[v][3]);
            fire();
        }

        assertTrue(game.isFinished());
        assertEquals(13, game.getState());
        // 11 pairs at 930, then 756, 600, 462 and 342 as fewer cards stay closed
        assertEquals(12390, game.getScore());
    }

    @Test
    public final void theCursorWrapsAtTheEdges()
    {
        game.setAction(3);
        game.processAction();
        assertEquals(5, game.getCursorColumn());
        game.setAction(4);
        game.processAction();
        assertEquals(0, game.getCursorColumn());
        game.setAction(2);
        game.processAction();
        assertEquals(4, game.getCursorRow());
        game.setAction(1);
        game.processAction();
        assertEquals(0, game.getCursorRow());
    }
}
