import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Starts the game: creates the canvas and its commands, runs its input and tick loop, acts on the
 * states that GameScreen leaves to it, and keeps the high-score table in the "scores" record store.
 */
public final class MemoryMIDlet extends MIDlet implements CommandListener, Runnable
{
    GameScreen screen;

    // highest first, as GameScreen shows them
    Score[] scores = new Score[10];

    private Strings strings;

    // the loop runs while this names its thread
    private volatile Thread loop = null;

    private int lastState = 0;

    // true once the finished game has gone into the table
    private boolean recorded = false;

    protected final void startApp()
    {
        if (screen == null)
        {
            screen = new GameScreen(Display.getDisplay(this));
            strings = new Strings("midlet", screen.getString("language"));

            screen.selectCommand = command(1, Command.OK);
            screen.yesCommand = command(2, Command.OK);
            screen.noCommand = command(3, Command.BACK);
            screen.okCommand = command(4, Command.OK);
            screen.cancelCommand = command(5, Command.CANCEL);
            screen.backCommand = command(6, Command.BACK);
            screen.aboutCommand = command(7, Command.SCREEN);
            screen.closeAboutCommand = command(8, Command.BACK);
            screen.scoresCommand = command(11, Command.SCREEN);
            screen.exitCommand = command(12, Command.EXIT);
            screen.newGameCommand = command(2, Command.OK);
            // the high-score screen has neither hint nor pause: one soft key takes it to the menu
            screen.hintCommand = command(3, Command.BACK);
            screen.pauseCommand = screen.hintCommand;
            screen.fullVersionCommand = command(13, Command.SCREEN);
            screen.setCommandListener(this);

            screen.setLink(screen.getString("link.url"), screen.getString("link.text"));
            loadScores();
            screen.showMainMenu();
            screen.show();
        }

        loop = new Thread(this);
        loop.start();
    }

    protected final void pauseApp()
    {
        loop = null;
    }

    protected final void destroyApp(boolean unconditional)
    {
        loop = null;
    }

    private Command command(int text, int type)
    {
        return new Command(strings.get(text), type, 1);
    }

    public final void run()
    {
        while (loop == Thread.currentThread())
        {
            screen.handleInput();
            screen.tick();

            int state = screen.getState();

            // A key pressed at a finished game (state 13) leaves for the menu and, being forced,
            // acts at once on its selected item: the game's commands go unless that dealt a new
            // board.
            if (lastState == 13 && state != 13 && state != 2)
                screen.clearResult();

            // Texts 9, 10 and 16 of the strings data belong to the states of the same numbers.
            if (state == 1 && lastState == 13)
                screen.showMainMenu();
            else if (state == 3)
                screen.showExitPrompt();
            else if (state == 9 || state == 10 || state == 16)
                showText(strings.get(state));
            else if (state == 20)
                showText(GameScreen.getLinkText());

            if (screen.isFinished() && !recorded)
                addScore(strings.get(15), screen.getScore());

            recorded = screen.isFinished();
            lastState = screen.getState();

            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException ex) { }
        }
    }

    private void showText(String text)
    {
        screen.clearMainMenu();
        screen.showText(text);
        screen.addCommand(screen.backCommand);
    }

    private void quit()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (c == screen.selectCommand)
            // GameScreen reads its 5 key as fire
            screen.keyPressed(Canvas.KEY_NUM5);
        else if (c == screen.yesCommand)
            screen.showResult();
        else if (c == screen.noCommand)
        {
            screen.clearResult();
            screen.showMainMenu();
        }
        else if (c == screen.okCommand || c == screen.exitCommand)
            quit();
        else if (c == screen.cancelCommand)
        {
            screen.clearExitPrompt();
            screen.showMainMenu();
        }
        else if (c == screen.backCommand)
            screen.clearHelp();
        else if (c == screen.aboutCommand)
            screen.showAboutText();
        else if (c == screen.closeAboutCommand)
            screen.clearAbout();
        else if (c == screen.scoresCommand)
        {
            // Help, about or the high scores: each one's leaving method takes off only its own
            // commands, so calling all three leaves whichever screen is up.
            screen.clearHelp();
            screen.clearAbout();
            screen.clearScores();
            screen.showScores();
        }
        else if (c == screen.newGameCommand)
        {
            screen.clearScores();
            screen.clearMainMenu();

            // As menu item 0 starts it; the canvas keeps its points count to itself, so the
            // shareware test here reads the trial flag and the setting.
            if (screen.getTrial() || screen.getString("shareware").equals("no"))
                screen.showResult();
            else
                screen.setState(16);
        }
        else if (c == screen.hintCommand)
            screen.clearScores();
        else if (c == screen.fullVersionCommand)
            showText(strings.get(14));
    }

    /**
     * Puts ten empty entries in the table, then the ones saved in the "scores" record store, if it
     * exists, and hands the table to the screen.
     */
    final void loadScores()
    {
        Strings texts = new Strings("canvas", screen.getString("language"));

        for (int i = 0; i < scores.length; i++)
        {
            scores[i] = new Score();
            scores[i].set(texts.get(2), 0);
        }

        try
        {
            RecordStore db = RecordStore.openRecordStore("scores", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(db.getRecord(1)));

            for (int i = 0; i < scores.length; i++)
                scores[i].set(in.readUTF(), in.readInt());

            db.closeRecordStore();
        }
        catch (Exception ex) { }

        screen.setScores(scores);
    }

    /**
     * A score that beats the lowest entry goes in below those it does not beat; the lowest drops
     * out. The table is then saved as record 1 of "scores" and handed to the screen.
     */
    final void addScore(String name, int points)
    {
        if (points <= scores[scores.length - 1].points)
            return;

        int i = scores.length - 1;

        for (; i > 0 && scores[i - 1].points < points; i--)
            scores[i] = scores[i - 1];

        scores[i] = new Score();
        scores[i].set(name, points);

        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            for (i = 0; i < scores.length; i++)
            {
                out.writeUTF(scores[i].name);
                out.writeInt(scores[i].points);
            }

            byte[] data = bytes.toByteArray();
            RecordStore db = RecordStore.openRecordStore("scores", true);

            if (db.getNumRecords() == 0)
                db.addRecord(data, 0, data.length);
            else
                db.setRecord(1, data, 0, data.length);

            db.closeRecordStore();
        }
        catch (Exception ex) { }

        screen.setScores(scores);
    }
}
