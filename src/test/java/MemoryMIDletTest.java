/*
 * Runs the whole MIDlet once in MicroEmulator and drives it as a player would: keys go to the
 * canvas, and soft keys are sent by calling commandAction, while the game's own thread answers
 * both in its loop. Because the test thread and the game thread run side by side, each step that
 * depends on the loop first waits for the state or the commands it expects. The game's private
 * fields (the menu, the board, the text lines and title, the shown scores) are read by reflection,
 * and the record stores are kept in the emulator's memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as MicroEmulator runs it headless, driven by the canvas's keys and the soft keys. Each
 * test starts and ends at the main menu.
 */
public final class MemoryMIDletTest
{
    /**
     * One MIDlet and one screen serve every test, which is why each test must leave the game at
     * the main menu.
     */
    private static MemoryMIDlet midlet;
    private static GameScreen screen;
    private static Menu menu;
    private static Strings texts = new Strings("canvas", "en");

    @BeforeClass
    public static void start() throws Exception
    {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MemoryMIDlet"});
        midlet = (MemoryMIDlet) MIDletBridge.getCurrentMIDlet();
        // The test waits until the emulator has made a screen current before it takes that screen.
        waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
        screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
        menu = (Menu) field("menu");
    }

    private static Object field(String name) throws Exception
    {
        Field f = GameScreen.class.getDeclaredField(name);

        f.setAccessible(true);

        return f.get(screen);
    }

    /**
     * The screen's soft-key commands, from MicroEmulator's own list.
     */
    private static Vector commands() throws Exception
    {
        Method m = Displayable.class.getDeclaredMethod("getCommands");

        m.setAccessible(true);

        return (Vector) m.invoke(screen);
    }

    private interface Condition
    {
        boolean holds() throws Exception;
    }

    /**
     * The game's loop sets a screen's state before it adds the screen's commands, so a test waits
     * for the last of them too before it presses one.
     */
    private static void waitFor(Condition c) throws Exception
    {
        // Up to 500 checks, 10 ms apart (about five seconds), before the final assertion fails the
        // test.
        for (int i = 0; i < 500 && !c.holds(); i++)
            Thread.sleep(10);

        assertTrue(c.holds());
    }

    private static void command(Command c)
    {
        // Runs on the test's thread rather than the emulator's, alongside the game loop, so
        // callers wait on the loop afterwards.
        midlet.commandAction(c, screen);
    }

    /**
     * Moves down the menu to the item with the 8 key, then presses Select.
     */
    private static void choose(int item) throws Exception
    {
        while (menu.getSelected() != item)
        {
            int was = menu.getSelected();

            // Each press is followed by a wait for the selection to move, so the loop has acted on
            // one press before the next is made.
            screen.keyPressed(Canvas.KEY_NUM8);
            waitFor(() -> menu.getSelected() != was);
        }

        command(screen.selectCommand);
    }

    private static void openText(int item, String text) throws Exception
    {
        choose(item);
        waitFor(() -> screen.getState() == 8 && commands().contains(screen.backCommand));
        assertEquals(texts.get(12), field("title"));

        // the lines hold the whole text, broken at its spaces or, in a word too long for a line,
        // anywhere
        String shown = "";

        for (int i = 0; i < (Integer) field("lineCount"); i++)
            shown += ((String[]) field("lines"))[i];

        // Spaces are removed so the comparison does not depend on where the lines were broken.
        assertEquals(text.replace(" ", ""), shown.replace(" ", ""));
        assertEquals(Arrays.asList(screen.backCommand), commands());
        // Back goes through clearHelp, which leaves the text for the menu with Select as its only
        // command.
        command(screen.backCommand);
        assertEquals(1, screen.getState());
        assertEquals(Arrays.asList(screen.selectCommand), commands());
    }

    /**
     * Moves the cursor to the card with the game's own setters and turns it with the 5 key.
     */
    private static void turn(MemoryGame game, int row, int column, int state) throws Exception
    {
        game.setCursorRow(row);
        game.setCursorColumn(column);
        screen.keyPressed(Canvas.KEY_NUM5);
        // The first card turned gives state 22, and the second gives state 23.
        waitFor(() -> screen.getState() == state);
    }

    private static void playPair(MemoryGame game, int[] at, int state) throws Exception
    {
        turn(game, at[0], at[1], 22);
        turn(game, at[2], at[3], 23);
        // The third press settles the open pair: back to state 2 while the game goes on, or 13
        // after its last pair.
        screen.keyPressed(Canvas.KEY_NUM5);
        waitFor(() -> screen.getState() == state);
    }

    @Test
    public final void startShowsTheMenu() throws Exception
    {
        assertSame(screen, Display.getDisplay(midlet).getCurrent());
        assertEquals(1, screen.getState());
        assertEquals(Arrays.asList(screen.selectCommand), commands());
    }

    @Test
    public final void aNewGameDealsABoardAndAPairScores() throws Exception
    {
        choose(0);
        waitFor(() -> screen.getState() == 2);

        MemoryGame game = (MemoryGame) field("gameState");

        // the 6 key moves the cursor right and the 8 key down
        screen.keyPressed(Canvas.KEY_NUM6);
        waitFor(() -> game.getCursorRow() == 1);
        screen.keyPressed(Canvas.KEY_NUM8);
        waitFor(() -> game.getCursorColumn() == 1);

        playPair(game, MemoryGameTest.pairs(game)[0], 2);
        assertEquals(930, screen.getScore());

        // No clears the result and shows the menu again, as every test must end.
        command(screen.noCommand);
        assertEquals(1, screen.getState());
    }

    @Test
    public final void exitAsksAndCancelReturns() throws Exception
    {
        // Item 6 opens the exit prompt (state 7); Cancel clears it and shows the menu, so the
        // MIDlet keeps running.
        choose(6);
        waitFor(() -> screen.getState() == 7 && commands().contains(screen.cancelCommand));
        command(screen.cancelCommand);
        assertEquals(1, screen.getState());
    }

    @Test
    public final void helpAndAboutOpenAndClose() throws Exception
    {
        choose(5);
        waitFor(() -> screen.getState() == 8 && commands().contains(screen.exitCommand));
        assertEquals(texts.get(8), field("title"));
        command(screen.aboutCommand);
        assertEquals(texts.get(10), field("title"));
        assertEquals("Memory", ((String[]) field("lines"))[0]);
        command(screen.closeAboutCommand);
        assertEquals(1, screen.getState());

        choose(5);
        waitFor(() -> screen.getState() == 8 && commands().contains(screen.exitCommand));
        command(screen.backCommand);
        assertEquals(1, screen.getState());
    }

    @Test
    public final void moreGamesAndTellAFriendShowTheirTexts() throws Exception
    {
        openText(1, "More games are coming soon.");
        assertEquals("Tell a friend", menu.get(2));
        openText(2, "Tell your friends about Memory!");

        // A link puts its URL in item 2 and its text on that item's screen; the link goes back to
        // empty strings before the test ends.
        screen.setLink("http://example.com/memory", "Play Memory at http://example.com/memory");
        assertEquals("http://example.com/memory", menu.get(2));
        openText(2, "Play Memory at http://example.com/memory");
        screen.setLink("", "");
    }

    @Test
    public final void theSoundItemFlipsAndIsKept() throws Exception
    {
        assertEquals(texts.get(13), menu.get(4));
        choose(4);
        waitFor(() -> menu.get(4).equals(texts.get(14)));
        // The sound choice is kept as "0" or "1" in record 1 of "options", and a second Select
        // flips it back.
        assertEquals("0", new String(RecordStore.openRecordStore("options", false).getRecord(1)));

        command(screen.selectCommand);
        waitFor(() -> menu.get(4).equals(texts.get(13)));
        assertEquals("1", new String(RecordStore.openRecordStore("options", false).getRecord(1)));

        // a store that has lost record 1 still lets the game start
        RecordStore db = RecordStore.openRecordStore("options", false);

        // Record IDs are not reused in a record store, so the new record gets a fresh ID and the
        // new GameScreen finds no record 1.
        db.deleteRecord(1);
        db.addRecord(new byte[] {'0'}, 0, 1);
        new GameScreen(Display.getDisplay(midlet));
        RecordStore.openRecordStore("options", false).closeRecordStore();
        RecordStore.deleteRecordStore("options");
    }

    @Test
    public final void aFinishedGameGoesOnTheTableAtItsRank() throws Exception
    {
        // Ten entries from 20000 down to 2000 in steps of 2000, set directly in the MIDlet's
        // table.
        for (int i = 0; i < 10; i++)
            midlet.scores[i].set("P" + i, 20000 - 2000 * i);

        choose(3);
        waitFor(() -> screen.getState() == 6 && commands().contains(screen.exitCommand));
        command(screen.newGameCommand);
        assertEquals(2, screen.getState());

        MemoryGame game = (MemoryGame) field("gameState");
        int[][] at = MemoryGameTest.pairs(game);

        for (int v = 0; v < 15; v++)
            playPair(game, at[v], v < 14 ? 2 : 13);

        // a game without a miss scores 12390, between 14000 and 12000
        waitFor(() -> midlet.scores[4].points == 12390);

        // a key at the game's end acts on the selected menu item, the high scores, without the
        // game's commands
        screen.keyPressed(Canvas.KEY_NUM5);
        waitFor(() -> screen.getState() == 6);
        waitFor(() -> !commands().contains(screen.noCommand));
        command(screen.hintCommand);
        assertEquals(1, screen.getState());

        // Reloading from the "scores" store shows that the table was saved, not only changed in
        // memory.
        midlet.loadScores();

        Score[] shown = (Score[]) field("scores");

        for (int i = 0; i < 10; i++)
        {
            // 12390 beats 12000 but not 14000, so it takes index 4; the entries from 12000 down
            // move one place lower and 2000 drops out, giving 22000 - 2000 * i from index 5 on.
            int points = i < 4 ? 20000 - 2000 * i : i == 4 ? 12390 : 22000 - 2000 * i;

            assertEquals(points, midlet.scores[i].points);
            assertEquals(points, shown[i].points);
        }

        assertEquals("Player", shown[4].name);
    }

    @Test
    public final void aScoreThatBeatsNoEntryLeavesTheTable() throws Exception
    {
        for (int i = 0; i < 10; i++)
            midlet.scores[i].set("P" + i, 1000 - 100 * i);

        // 100 only equals the lowest entry, 1000 - 100 * 9, and a score must beat it to enter the
        // table, so nothing moves.
        midlet.addScore("Player", 100);

        for (int i = 0; i < 10; i++)
        {
            assertEquals("P" + i, midlet.scores[i].name);
            assertEquals(1000 - 100 * i, midlet.scores[i].points);
        }
    }
}
