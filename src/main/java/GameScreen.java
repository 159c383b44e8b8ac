/*
 * Runs the screen of a tile-matching memory game on a MIDP game canvas: it loads logo, arrow and
 * card images, then draws a splash, main menu, score table, wrapped help text or the card board,
 * chosen by the state number held in gameState. tick() is the per-frame driver; it plays queued
 * sounds, advances gameState and requests repaints. handleInput() turns changes in the key bitmask
 * into game actions or menu choices, and getKeyStates() folds numeric key presses into that
 * bitmask. Pointer callbacks only record position and flags, which the paint methods and tick()
 * read and turn into cursor moves or forced input. Text wrapping, scrolling and menu ticker state
 * live in static fields shared by the drawing and input code.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends GameCanvas 
{
    /**
     * Target of show(), which makes this canvas the visible screen.
     */
    private Display display;
    /**
     * Holds the state number, board, cursor, score and timing; every branch of paint, tick and
     * handleInput is chosen by its getState().
     */
    private MemoryGame gameState;

    /**
     * Main-menu entries; handleInput acts on the selected index, item 4 carries the sound on/off
     * label and item 2 can be replaced by a link URL.
     */
    private Menu menu;

    /**
     * Configuration read by key ("language", "shareware", "game", "version"); the constructor
     * creates it first because the language picks the string table.
     */
    private Settings settings;

    /**
     * Localized texts fetched by number; the screens use numbers 1 to 20.
     */
    private Strings strings;

    /**
     * Drawn centered at the top of the splash, menu, score and help screens; several layouts
     * measure from its height.
     */
    private Image logoImage = null;
    /**
     * The up and down arrows mark the scrollable panel when lines lie above or below the visible
     * part.
     */
    private Image arrowUpImage = null;
    private Image arrowDownImage = null;
    /**
     * Face-down card art in three sizes; paint picks one by the current tile size.
     */
    private Image logo48Image = null;
    private Image logo32Image = null;
    private Image logo16Image = null;
    /**
     * Face-up card art indexed by card value, one array per pixel size.
     */
    private Image[] images16 = null;
    private Image[] images32 = null;
    private Image[] images48 = null;

    /**
     * Reused for every resource load in the constructor.
     */
    private InputStream is = null;

    /**
     * When false, the menu shows the points line and the full-version command is added and removed
     * with the menu commands.
     */
    private boolean trial = true;

    /**
     * Ten entries, each filled with a placeholder name and zero points by the constructor and
     * overwritten in place by setScores.
     */
    private Score[] scores = new Score[10];

    /**
     * Character offset of the ticker shown for menu items longer than charsPerLine; static and
     * shared by every long item.
     */
    private static int scrollOffset = 0;
    /**
     * Counts paints of long items; when it passes 100 the ticker moves on by one window.
     */
    private static int scrollTicks = 0;
    /**
     * Widest menu item drawn so far; sizes the selection box and pointer hit area and only ever
     * grows.
     */
    private static int maxItemWidth = 0;
    private static int animCounter = 0;
    /**
     * Last key bitmask seen; each handleInput block compares against it so holding a key acts only
     * once, and -1 makes the first read count as a change.
     */
    private static int keys = -1;
    /**
     * Set in the constructor and again by sizeChanged; all layout uses these instead of querying
     * the canvas.
     */
    private static int ch; // canvas height

    private static int cw; // canvas width
    /**
     * Number of bold medium 'O' characters that fit in the width less 10 px; 0 means not yet
     * measured, and wrapText needs it set by paintMenu first.
     */
    private static int charsPerLine = 0;
    /**
     * Output of wrapText, allocated with 50 slots in the constructor; wrapping stops when they are
     * full.
     */
    private static String[] lines; // will hold wrapped text lines
    /**
     * Number of rows available to scroll: wrapped lines for help, or the score count for the score
     * table.
     */
    private static int lineCount = 0;
    /**
     * Text rows that fit below the logo, less one for the heading row; paintScores and paintHelp
     * draw visibleLines + 1 rows.
     */
    private static int visibleLines = 4;
    /**
     * First row shown in the scroll panel; reset to 0 by wrapText and showScores.
     */
    private static int scrollIndex = 0;

    /**
     * Heading drawn by paintHelp; set before each wrapText call.
     */
    private String title;

    /**
     * 1 when sound is on, 0 when off; toggled with 1 - soundOn and stored as decimal text in
     * record 1 of the "options" store.
     */
    private static int soundOn = 1;

    /**
     * Set by setLink only when both URL and text are non-empty; it sends menu item 2 to state 20
     * instead of 10.
     */
    private static boolean hasLink = false;
    private static String linkUrl = "";
    private static String linkText = "";

    /**
     * Shown on the menu when not in trial mode; when shareware is enabled, a value of 0 or below
     * sends a new game to state 16.
     */
    private int points = 100;

    // field to keep pressed keys until they're handled with
    private int pendingKey = -1;

    /**
     * Played for every menu move and selection.
     */
    private String soundFile = "menu.wav";

    // variables to store pointer information
    private int pointerX = 0;
    /**
     * Last pointer position, read by the board and menu hit tests during paint.
     */
    private int pointerY = 0;

    // counts animation cycles
    private int frame = 0;

    // properly handles pointer presses
    private boolean pointerHeld = false;
    /**
     * Set on pointer release; whoever consumes it clears it before calling handleInput so one tap
     * is acted on once.
     */
    private boolean pointerTapped = false;
    // used for forcing things to act like a keypress
    private boolean keyForced = false;

    /**
     * Only while true does paint draw the splash instead of the state's screen.
     */
    private boolean showingSplash = true;

    // soft-key commands
    public Command pauseCommand;
    /**
     * These commands are only added and removed by this class, never assigned here, so they must
     * be set before any show or clear method that uses them runs.
     */
    public Command hintCommand; 
    public Command newGameCommand;
    public Command cancelCommand;
    public Command backCommand;
    public Command okCommand;
    public Command selectCommand;
    public Command yesCommand;
    public Command noCommand;
    public Command aboutCommand;
    public Command fullVersionCommand;
    public Command closeAboutCommand;
    public Command scoresCommand;
    public Command exitCommand;
    
    /**
     * Setup order matters: settings before strings (language), gameState before the card arrays
     * (their size), and menu before loadOptions, because loadOptions writes the sound label into
     * menu item 4.
     */
    public GameScreen(Display display) 
    {
        // do not suppress key events
        super(false);

        settings = new Settings();
        strings = new Strings("canvas", settings.get("language"));
        title = strings.get(1);

        gameState = new MemoryGame();
        lines = new String[50];

        ch = getHeight();
        cw = getWidth();

        this.display = display;

        // Each resource has its own try block so one failing load raising IOException leaves just
        // that field null and the rest still load.
        try
        {
            is = this.getClass().getResourceAsStream("/wapfrog.png");
            logoImage = Image.createImage(is);
        }
        catch (IOException ex) { }

        try
        {
            is = this.getClass().getResourceAsStream("/cursor.png");
            Image.createImage(is);
        }
        catch (IOException ex) { }

        try
        {
            is = this.getClass().getResourceAsStream("/arrow_up.png");
            arrowUpImage = Image.createImage(is);
        }
        catch (IOException ex) { }

        try
        {
            is = this.getClass().getResourceAsStream("/arrow_down.png");
            arrowDownImage = Image.createImage(is);
        }
        catch (IOException ex) { }

        try
        {
            is = this.getClass().getResourceAsStream("/arrow_up16.png");
            Image.createImage(is);
        }
        catch (IOException ex) { }

        try
        {
            is = this.getClass().getResourceAsStream("/arrow_down16.png");
            Image.createImage(is);
        }
        catch (IOException ex) { }

        try
        {
            is = this.getClass().getResourceAsStream("/logo48.png");
            logo48Image = Image.createImage(is);
        }
        catch (IOException ex) { }

        try
        {
            is = this.getClass().getResourceAsStream("/logo32.png");
            logo32Image = Image.createImage(is);
        }
        catch (IOException ex) { }

        try
        {
            is = this.getClass().getResourceAsStream("/logo16.png");
            logo16Image = Image.createImage(is);
        }
        catch (IOException ex) { }

        // Sized by the card value range so a value from getCard indexes the arrays directly.
        images16 = new Image[gameState.getValueRange()];
        images32 = new Image[gameState.getValueRange()];
        images48 = new Image[gameState.getValueRange()];

        // Card images are named by size and value, for example value 3 loads img16_3, img32_3 and
        // img48_3.
        for (int i = 0; i < gameState.getValueRange(); i++)
        {
            try
            {
                is = this.getClass().getResourceAsStream("/img16_" + i + ".png");
                images16[i] = Image.createImage(is);
            }
            catch (IOException ex) { }

            try
            {
                is = this.getClass().getResourceAsStream("/img32_" + i + ".png");
                images32[i] = Image.createImage(is);
            }
            catch (IOException ex) { }

            try
            {
                is = this.getClass().getResourceAsStream("/img48_" + i + ".png");
                images48[i] = Image.createImage(is);
            }
            catch (IOException ex) { }
        }

        // Every slot gets a fresh Score holding placeholder text 2 and 0 points, so paintScores
        // and setScores always find an object.
        for (int i = 0; i < scores.length; i++)
        {
            try
            {
                scores[i] = new Score();
                scores[i].set(strings.get(2), 0);
            }
            catch (Exception ex) { }
        }

        // request the initial paint of the splash screen
        showingSplash = true;
        repaint();
        showingSplash = false;

        // switch to the main menu
        gameState.setState(1);
        // The timer is cleared at menu entry; starting a game sets it to 50 again.
        gameState.setTimeLeft(0);

        menu = new Menu();

        // Restores the saved sound setting and updates the menu label to match.
        loadOptions();
    }

    /**
     * Makes this canvas current on the display and queues a paint.
     */
    final void show() 
    {
        display.setCurrent(this);
        repaint();
    }

    /**
     * Keeps the cached size in step with the canvas and recomputes visibleLines: with height 320,
     * a logo 80 high and font height 16, (320 - 80) / 18 - 1 gives 12 rows.
     */
    protected final void sizeChanged(int w, int h)
    {
        ch = h;
        cw = w;

        Graphics g = getGraphics();
        Font font = g.getFont();
        int fh = font.getHeight();

        // calculate the number of visible lines
        visibleLines = (ch - logoImage.getHeight()) / (fh + 2) - 1;
    }

    /**
     * Chooses the screen: state 1 draws the menu, 6 and 7 the score table, 8 the help text, and
     * any other state the card board.
     */
    public final void paint(Graphics g) 
    {
        // clip to the whole screen
        g.setClip(0, 0, cw, ch);

        // The splash is black with the logo at the top and two text lines below the vertical
        // center, each suffixed with "...".
        if (showingSplash)
        {
            // common variables
            int w = cw;
            int h = ch;
            Font font = g.getFont();
            int fh = font.getHeight();

            // fill the entire screen with black
            g.setColor(0x000000);
            g.fillRect(0, 0, w, h);

            // draw the logo

            int origin = 0;
            int lw = logoImage.getWidth();

            // Centers the logo: width 240 and logo width 100 give x = 70.
            int lx = origin + w / 2 - lw / 2;
            int ly = origin;

            g.drawImage(logoImage, lx, ly, 0);

            // draw the loading...

            String text = strings.get(17) + "...";

            // The first line sits one font height below the middle, the second three below,
            // leaving a blank row between them.
            g.drawString(
                text,
                (w - font.stringWidth(text)) / 2,
                (h - fh) / 2 + fh,
                Graphics.TOP | Graphics.LEFT);

            g.drawString(
                strings.get(18) + "...",
                (w - font.stringWidth(strings.get(18) + "...")) / 2,
                (h - fh) / 2 + fh * 3,
                Graphics.TOP | Graphics.LEFT);

            return;
        }

        switch (gameState.getState())
        {
            case 1:
                paintMenu(g);
                break;
            case 6:
                paintScores(g);
                break;
            case 7:
                paintScores(g);
                break;
            case 8:
                paintHelp(g);
                break;
            // Board layout: a header row at the top, then a grid of square tiles centered in the
            // area between it and one spare font height at the bottom.
            default:
                // common variables here
                int w = cw;
                int h = ch;
                // The board is drawn turned: cols holds getRows() and rows holds getColumns(), so
                // the cursor "row" follows pointerX and the cursor "column" follows pointerY.
                int cols = gameState.getRows();
                int rows = gameState.getColumns();
                Font font = g.getFont();
                int fh = font.getHeight();
                // The tile is the largest square that fits both ways: h 320, fh 16 and 4 rows give
                // 72, but w 240 over 6 columns gives 40, so tiles are 40.
                int tileSize = (h - fh * 2) / rows;

                if (tileSize > (w / cols))
                    tileSize = w / cols;

                // paint the game background
                g.setColor(0x00000000);
                // Extends one pixel past each side so rounding of the centered grid leaves no
                // unpainted edge.
                g.fillRect(-1, 0, w + 2, h);

                // paint the header at the top
                g.setColor(0x00ffffff);

                String text = strings.get(3);

                g.drawString(
                    text,
                    1,
                    0,
                    Graphics.TOP | Graphics.LEFT);

                // The score is right-aligned: x is 1 + w minus its width.
                text = String.valueOf(gameState.getScore());

                int tw = font.stringWidth(text); // text width

                g.drawString(
                    text,
                    1 + w - tw,
                    0,
                    Graphics.TOP | Graphics.LEFT);

                // paint the pieces
                for (int x = 0; x < cols; x++)
                {
                    for (int y = 0; y < rows; y++)
                    {
                        // position cursor if pointer was pressed
                        if (pointerHeld)
                            if (pointerX > (w / 2 - (tileSize * cols) / 2 + x * tileSize) && pointerX < (w / 2 - (tileSize * cols) / 2 + x * tileSize + tileSize))
                                gameState.setCursorRow(x);
                        if (pointerHeld)
                            if (pointerY > (fh + (h - fh * 2) / 2 - (tileSize * rows) / 2 + y * tileSize) && pointerY < (fh + (h - fh * 2) / 2 - (tileSize * rows) / 2 + y * tileSize + tileSize))
                                gameState.setCursorColumn(y);
                        // pretend it was a keypress if pointer was tapped
                        if (pointerTapped)
                        {
                            if (pointerX > (w / 2 - (tileSize * cols) / 2 + x * tileSize) && pointerX < (w / 2 - (tileSize * cols) / 2 + x * tileSize + tileSize))
                                gameState.setCursorRow(x);
                            if (pointerY > (fh + (h - fh * 2) / 2 - (tileSize * rows) / 2 + y * tileSize) && pointerY < (fh + (h - fh * 2) / 2 - (tileSize * rows) / 2 + y * tileSize + tileSize))
                                gameState.setCursorColumn(y);
                            // previous is to handle selection with a single tap
                            keyForced = true;
                            pointerTapped = false;
                            this.handleInput();
                            keyForced = false;
                        }
                        // paint the cursor background
                        if (gameState.getCursorRow() == x && gameState.getCursorColumn() == y)
                        {
                            // let's flash while it's a face down piece
                            if (gameState.getCardState(x, y) == 0 && (frame / 10) % 2 == 0)
                            {
                                g.setColor(0x00fafa0f);
                                g.fillRoundRect(
                                    w / 2 - (tileSize * cols) / 2 + x * tileSize,
                                    fh + (h - fh * 2) / 2 - (tileSize * rows) / 2 + y * tileSize,
                                    tileSize,
                                    tileSize,
                                    tileSize / 5,
                                    tileSize / 5);
                            }
                            else if (gameState.getCardState(x, y) != 0)
                            {
                                g.setColor(0x00aeaeae);
                                g.fillRoundRect(
                                    w / 2 - (tileSize * cols) / 2 + x * tileSize,
                                    fh + (h - fh * 2) / 2 - (tileSize * rows) / 2 + y * tileSize,
                                    tileSize,
                                    tileSize,
                                    tileSize / 5,
                                    tileSize / 5);
                            }
                        }
                        // paint the white border
                        if (gameState.getCardState(x, y) == 1)
                        {
                            g.setColor(0x00ffffff);
                            g.fillRoundRect(
                                w / 2 - (tileSize * cols) / 2 + x * tileSize + 2,
                                fh + (h - fh * 2) / 2 - (tileSize * rows) / 2 + y * tileSize + 2,
                                tileSize - 4,
                                tileSize - 4,
                                tileSize / 5,
                                tileSize / 5);
                        }
                        // paint the face-down piece's background
                        if (gameState.getCardState(x, y) == 0)
                        {
                            g.setColor(0x007aaf24);
                            g.fillRoundRect(
                                w / 2 - (tileSize * cols) / 2 + x * tileSize + 2,
                                fh + (h - fh * 2) / 2 - (tileSize * rows) / 2 + y * tileSize + 2,
                                tileSize - 4,
                                tileSize - 4,
                                tileSize / 5,
                                tileSize / 5);
                        }
                        // paint the face-down piece's image
                        if (gameState.getCardState(x, y) == 0)
                        {
                            // Each image is centered by offsetting half its size: a 40 px tile
                            // uses the 32 px image at 40/2 - 16 = 4 px inside the tile.
                            if (tileSize >= 48)
                                // paint the faded logo
                                g.drawImage(
                                    logo48Image,
                                    w / 2 - (tileSize * cols) / 2 + x * tileSize + tileSize / 2 - 24,
                                    fh + (h - fh * 2) / 2 - (tileSize * rows) / 2 + y * tileSize + tileSize / 2 - 24,
                                    0);
                            else if (tileSize >= 32)
                                // paint the faded logo
                                g.drawImage(
                                    logo32Image,
                                    w / 2 - (tileSize * cols) / 2 + x * tileSize + tileSize / 2 - 16,
                                    fh + (h - fh * 2) / 2 - (tileSize * rows) / 2 + y * tileSize + tileSize / 2 - 16,
                                    0);
                            else
                                // paint the faded logo
                                g.drawImage(
                                    logo16Image,
                                    w / 2 - (tileSize * cols) / 2 + x * tileSize + tileSize / 2 - 8,
                                    fh + (h - fh * 2) / 2 - (tileSize * rows) / 2 + y * tileSize + tileSize / 2 - 8,
                                    0);
                        }
                        // paint the face-up piece's image
                        if (gameState.getCardState(x, y) == 1)
                        {
                            // The image is chosen by the card value at this position, again by
                            // tile size.
                            if (tileSize >= 48)
                                g.drawImage(
                                    images48[gameState.getCard(x, y)],
                                    w / 2 - (tileSize * cols) / 2 + x * tileSize + tileSize / 2 - 24,
                                    fh + (h - fh * 2) / 2 - (tileSize * rows) / 2 + y * tileSize + tileSize / 2 - 24,
                                    0);
                            else if (tileSize >= 32)
                                g.drawImage(
                                    images32[gameState.getCard(x, y)],
                                    w / 2 - (tileSize * cols) / 2 + x * tileSize + tileSize / 2 - 16,
                                    fh + (h - fh * 2) / 2 - (tileSize * rows) / 2 + y * tileSize + tileSize / 2 - 16,
                                    0);
                            else if (gameState.getState() != 23 && (gameState.getCursorRow() != x || gameState.getCursorColumn() != y))
                                // small image unless the cursor is on it
                                g.drawImage(
                                    images16[gameState.getCard(x, y)],
                                    w / 2 - (tileSize * cols) / 2 + x * tileSize + tileSize / 2 - 8,
                                    fh + (h - fh * 2) / 2 - (tileSize * rows) / 2 + y * tileSize + tileSize / 2 - 8,
                                    0);
                            else
                                g.drawImage(
                                    images32[gameState.getCard(x, y)],
                                    w / 2 - (tileSize * cols) / 2 + x * tileSize + tileSize / 2 - 16,
                                    fh + (h - fh * 2) / 2 - (tileSize * rows) / 2 + y * tileSize + tileSize / 2 - 16,
                                    0);
                        }
                    }
                }

                // paint the game over message
                if (gameState.isFinished())
                {
                    // white background
                    g.setColor(0x00ffffff);
                    g.fillRect(
                        (w - font.stringWidth(strings.get(4))) / 2 - 2,
                        (h - fh) / 2 + fh - 1,
                        font.stringWidth(strings.get(4)) + 4,
                        fh + 2);

                    g.fillRect(
                        (w - font.stringWidth(strings.get(16))) / 2 - 2,
                        (h - fh) / 2 + fh * 3 - 1,
                        font.stringWidth(strings.get(16)) + 4,
                        fh + 2);

                    // black text
                    g.setColor(0x00000000);

                    g.drawString(
                        strings.get(4),
                        (w - font.stringWidth(strings.get(4))) / 2,
                        (h - fh) / 2 + fh,
                        Graphics.TOP | Graphics.LEFT);


                    g.drawString(
                        strings.get(16),
                        (w - font.stringWidth(strings.get(16))) / 2,
                        (h - fh) / 2 + fh * 3,
                        Graphics.TOP | Graphics.LEFT);
                }

                break;
        }
    }

    /**
     * Draws the logo, the optional points line and the menu list, and doubles as the pointer
     * handler for the menu, selecting items under a held pointer and activating a tapped one.
     */
    private void paintMenu(Graphics g)
    {
        // common variables
        int w = cw;
        int h = ch;
        Font font = g.getFont();
        int fh = font.getHeight();

        // The first paint measures charsPerLine: with 10 px per 'O' and width 240, 24 characters
        // give 240 > 230, so the count is 23; if 79 never overflow it stays 0 and is measured
        // again next time.
        if (charsPerLine == 0)
        {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            font = g.getFont();

            String test = "";

            for (int i = 1; i < 80; i++)
            {
                test += "O";

                if (font.stringWidth(test) > w - 10)
                {
                    // set the chars to the previous value
                    charsPerLine = i - 1;

                    break;
                }
            }

            // also calculate the number of visible lines
            visibleLines = (ch - logoImage.getHeight()) / (fh + 2) - 1;
        }

        int origin = 0;

        // fill the entire screen with black
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);

        // draw the logo

        int lw = logoImage.getWidth();

        int lx = origin + w / 2 - lw / 2;
        int ly = origin;

        g.drawImage(logoImage, lx, ly, 0);

        // In full mode a line with text 19, the points and text 20 is drawn one font height below
        // the top on its own black strip.
        if (!this.trial)
        {
            String text = strings.get(19) + ", " + this.points + " " + strings.get(20);
            int textWidth = font.stringWidth(text);
            g.setColor(0);
            g.fillRect(origin + w / 2 - textWidth / 2, fh + origin, textWidth, fh);
            g.setColor(0xffffff);
            g.drawString(text, origin + w / 2 - textWidth / 2, fh + origin, Graphics.TOP | Graphics.LEFT);
        }

        // Each item takes one font height plus 2 px; the selection box is 2 px shorter, leaving a
        // gap between items.
        int iph = fh + 2; // menu item's padding-height

        // determine the top pos of the listing
        int menuTop = h - iph * menu.size();

        if (menuTop > logoImage.getHeight())
            menuTop -= (menuTop - logoImage.getHeight()) / 2;

        // do not let us be out of the screen
        if ((menuTop + menu.getSelected() * iph) < 0)
            menuTop = 0;

        // list the menu
        for (int i = 0; i < menu.size(); i++)
        {
            // get the text of this item
            String curItem = menu.get(i);

            // Items longer than charsPerLine show a window of that many characters from
            // scrollOffset, cut back to its last space: with 10 characters, "Get the full version"
            // first shows "Get the".
            if (curItem.length() > charsPerLine)
            {
                // reset the offset if it's out of range
                if (scrollOffset >= curItem.length())
                    scrollOffset = 0;

                try
                {
                    if (curItem.length() >= (scrollOffset + charsPerLine))
                    {
                        curItem = curItem.substring(scrollOffset, scrollOffset + charsPerLine);

                        // get rid of the leftover part
                        if (curItem.lastIndexOf(' ') > 0)
                            curItem = curItem.substring(0, curItem.lastIndexOf(' '));
                    }
                    else
                    {
                        // Near the end only the remaining tail is shown.
                        curItem = curItem.substring(scrollOffset, curItem.length());
                    }
                }
                catch (Exception ex)
                {
                    System.out.println("Exception (ad text length; " + scrollOffset + ", " + (scrollOffset + charsPerLine - 1) + ", " + curItem.length() + "); " + ex.toString());
                }

                // advance to the next word and reset tick count
                if (++scrollTicks > 100)
                {
                    scrollOffset += curItem.length();

                    scrollTicks = 0;
                }
            }

            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

            int iw = g.getFont().stringWidth(curItem); // item width

            // Using the widest item keeps the selection box the same width whichever item is
            // selected.
            maxItemWidth = maxItemWidth < iw ? iw : maxItemWidth;

            // determine the left pos of this item
            int ilp = w / 2 - iw / 2;

            // draw a box if this item is selected
            if (menu.getSelected() == i)
            {
                // item background
                g.setColor(0x007aaf24);
                g.fillRect(
                    w / 2 - maxItemWidth / 2 - 5,
                    menuTop + i * iph,
                    maxItemWidth + 10,
                    iph - 2);
                // item text
                g.setColor(0x00ffffff);
            }
            else
            {
                // item text
                g.setColor(0x00dddddd);
            }

            // Hit tests use the same rectangle as the selection box, edges included, so a held
            // pointer over an item selects it.
            if (pointerHeld)
                if (pointerX >= w / 2 - maxItemWidth / 2 - 5 && pointerX <= w / 2 - maxItemWidth / 2 - 5 + maxItemWidth + 10 && pointerY >= menuTop + i * iph && pointerY <= menuTop + i * iph + iph - 2)
                    menu.select(i);

            // A tap on an item selects it and forces handleInput, whose fire branch then acts on
            // that selection.
            if (pointerTapped)
            {
                if (pointerX >= w / 2 - maxItemWidth / 2 - 5 && pointerX <= w / 2 - maxItemWidth / 2 - 5 + maxItemWidth + 10 && pointerY >= menuTop + i * iph && pointerY <= menuTop + i * iph + iph - 2)
                {
                    menu.select(i);

                    keyForced = true;
                    pointerTapped = false;
                    this.handleInput();
                    keyForced = false;
                }
            }

            // item text
            g.drawString(
                curItem,
                ilp,
                menuTop + i * iph,
                Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the score table in the same panel layout as the help screen, and in state 7 adds the
     * exit prompt on top.
     */
    private void paintScores(Graphics g)
    {
        // common variables
        int w = cw;
        int h = ch;

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

        g.setFont(font);

        int fh = font.getHeight();

        int origin = 0;

        // fill the entire screen with black
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);

        // draw the logo

        int lw = logoImage.getWidth();

        int lx = origin + w / 2 - lw / 2;
        int ly = origin;

        g.drawImage(logoImage, lx, ly, 0);

        int top = origin + logoImage.getHeight();

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

        // item background
        g.setColor(0x007aaf24);
        // The green panel covers visibleLines + 2 rows under the logo: the heading, visibleLines +
        // 1 score rows and one more pixel.
        g.fillRect(
            0,
            top,
            cw,
            1 + (visibleLines + 2) * fh);

        // The up arrow shows whenever rows lie above the first visible one.
        if (scrollIndex > 0)
            g.drawImage(
                arrowUpImage,
                cw - arrowUpImage.getWidth() - 2,
                top + fh + 2,
                0);

        // The down arrow uses the same test as the down scroll in handleInput: with 10 lines and 4
        // visible it shows while scrollIndex is at most 4.
        if (scrollIndex <= (lineCount - visibleLines - 2))
            g.drawImage(
                arrowDownImage,
                cw - arrowDownImage.getWidth() - 2,
                top + fh * (visibleLines + 2) + 2 - arrowDownImage.getHeight(),
                0);

        // item background
        g.setColor(0x00000000);
        g.fillRect(
            1,
            top + 1,
            cw - 2,
            fh + 2);

        // draw the header
        g.setColor(0x00ffffff);
        g.drawString(
            strings.get(5),
            5,
            top + 2,
            Graphics.TOP | Graphics.LEFT);

        // Row i is drawn one font height per step below the heading, starting from scrollIndex,
        // and never past lineCount.
        for (int i = scrollIndex; i < scrollIndex + visibleLines + 1 && i < lineCount; i++)
        {
            // the position indicator
            String position = i + 1 + ". ";
            // the player name
            String name = scores[i].name;
            // the player's points
            String score = " " + scores[i].points;

            g.setColor(0x00ffffff);

            int scoreWidth = font.stringWidth(score);

            // calculate the left positions
            int namePos = font.stringWidth("10. ") + 5;
            // Scores are right-aligned, leaving room for the arrow column.
            int scorePos = w - scoreWidth - 5 - arrowUpImage.getWidth() - 2;

            // draw the position indicator
            g.drawString(
                position,
                5,
                top + 1 + (i - scrollIndex + 1) * fh,
                Graphics.TOP | Graphics.LEFT);
            // draw the player name
            g.drawString(
                name,
                namePos,
                top + 1 + (i - scrollIndex + 1) * fh,
                Graphics.TOP | Graphics.LEFT);
            // draw the score
            g.drawString(
                score,
                scorePos,
                top + 1 + (i - scrollIndex + 1) * fh,
                Graphics.TOP | Graphics.LEFT);
        }

        // The prompt box is sized to text 7 alone, and text 6 is drawn one row above it starting
        // at the same x.
        if (gameState.getState() == 7)
        {
            String text = strings.get(7);
            int tw = font.stringWidth(text);
            g.setColor(0x00000000);
            g.fillRect(
                w / 2 - tw / 2 - 5,
                h / 2 - fh - 5,
                tw + 10,
                fh * 2 + 10);

            g.setColor(0x00ffffff);
            g.drawString(
                text,
                w / 2 - tw / 2,
                h / 2,
                Graphics.TOP | Graphics.LEFT);

            g.drawString(
                strings.get(6),
                w / 2 - tw / 2,
                h / 2 - fh,
                Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Same panel as paintScores, with the title as heading and the wrapped lines from wrapText as
     * rows.
     */
    private void paintHelp(Graphics g)
    {
        // common variables
        int w = cw;
        int h = ch;

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

        g.setFont(font);

        int fh = font.getHeight();

        int origin = 0;

        // fill the entire screen with black
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);

        // draw the logo

        int lw = logoImage.getWidth();

        int lx = origin + w / 2 - lw / 2;
        int ly = origin;

        g.drawImage(logoImage, lx, ly, 0);

        int top = origin + logoImage.getHeight();

        // item background
        g.setColor(0x007aaf24);
        g.fillRect(
            0,
            top,
            cw,
            1 + (visibleLines + 2) * fh);

        if (scrollIndex > 0)
            g.drawImage(
                arrowUpImage,
                cw - arrowUpImage.getWidth() - 2,
                top + fh + 2,
                0);

        if (scrollIndex <= (lineCount - visibleLines - 2))
            g.drawImage(
                arrowDownImage,
                cw - arrowDownImage.getWidth() - 2,
                top + fh * (visibleLines + 2) + 2 - arrowDownImage.getHeight(),
                0);

        // item background
        g.setColor(0x00000000);
        g.fillRect(
            1,
            top + 1,
            cw - 2,
            fh + 2);

        // draw the title
        g.setColor(0x00ffffff);
        g.drawString(
            title,
            5,
            top + 2,
            Graphics.TOP | Graphics.LEFT);

        for (int i = scrollIndex; i < scrollIndex + visibleLines + 1 && i < lineCount; i++)
        {
            g.drawString(
                lines[i],
                5,
                top + 1 + (i - scrollIndex + 1) * fh,
                Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Per-frame step: first plays any sound queued by gameState, then acts by state; states 1, 6
     * and 8 reach the repaint at the end, the listed states repaint themselves, and all others
     * return without painting.
     */
    public final void tick() 
    {
        if (!gameState.pendingSound.equals(""))
        {
            playSound(gameState.pendingSound);

            gameState.pendingSound = "";
        }

        switch (gameState.getState())
        {
            case 1:
                gameState.processAction();

                break;
            // In play states the frame counter advances after each repaint; it drives the cursor
            // flash and is reset to 0 by every handled key.
            case 2:
                // do the timing
                gameState.processAction();

                // perform the animation
                repaint();

                // keep track of how many animation cycles we went through
                frame++;

                return;
            // In states 4 and 5 no paint consumes a tap, so tick turns it into forced input here.
            case 4:
                if (pointerTapped)
                {
                    pointerTapped = false;
                    keyForced = true;
                    handleInput();
                    keyForced = false;
                }

                repaint();

                return;
            case 5:
                if (pointerTapped)
                {
                    pointerTapped = false;
                    keyForced = true;
                    handleInput();
                    keyForced = false;
                }

                repaint();

                return;
            case 6:
                gameState.processAction();

                break;
            case 7:
                repaint();

                return;
            case 8:
                break;
            case 22:
                // do the timing
                gameState.processAction();

                // perform the animation
                repaint();

                // keep track of how many animation cycles we went through
                frame++;

                return;
            case 23:
                // do the timing
                gameState.processAction();

                // perform the animation
                repaint();

                // keep track of how many animation cycles we went through
                frame++;

                return;
            default:
                return;
        }

        repaint();

        return;
    }

    /**
     * Key handling is edge-triggered: each state block reads the key bitmask once and returns
     * early when it matches the last one, unless keyForced is set by a tap or keyPressed. The
     * blocks are tested in order and each re-reads the state, so a block that changes the state
     * can let a later block run in the same call.
     */
    public final void handleInput() 
    {
        // In play states the four directions map to actions 1 to 4 and fire to action 10;
        // resetting frame makes the flashing cursor show at once.
        if (gameState.getState() == 2 || gameState.getState() == 22 || gameState.getState() == 23)
        {
            int curKeys;

            // compare the current state of the keys to the previous ones
            curKeys = getKeyStates();

            // ignore unchanged keys unless forced
            if ((keys == curKeys) && (!keyForced))
            {
                keys = curKeys;

                return;
            }
            else
            {
                keys = curKeys;
            }

            // check which keys have been pressed
            if ((curKeys & GameCanvas.RIGHT_PRESSED) != 0)
            {
                gameState.setAction(1);

                frame = 0;
            }

            if ((curKeys & GameCanvas.LEFT_PRESSED) != 0)
            {
                gameState.setAction(2);

                frame = 0;
            }

            if ((curKeys & GameCanvas.UP_PRESSED) != 0)
            {
                gameState.setAction(3);

                frame = 0;
            }

            if ((curKeys & GameCanvas.DOWN_PRESSED) != 0)
            {
                gameState.setAction(4);

                frame = 0;
            }

            if ((curKeys & GameCanvas.FIRE_PRESSED) != 0 || keyForced)
            {
                gameState.setAction(10);

                frame = 0;
            }
        }

        // State 13 returns to the main menu on fire.
        if (gameState.getState() == 13)
        {
            int curKeys;

            // compare the current state of the keys to the previous ones
            curKeys = getKeyStates();

            // ignore unchanged keys unless forced
            if ((keys == curKeys) && (!keyForced))
            {
                keys = curKeys;

                return;
            }
            else
            {
                keys = curKeys;
            }

            // check which keys have been pressed
            if ((curKeys & GameCanvas.FIRE_PRESSED) != 0 || keyForced)
            {
                this.setState(1);
            }
        }

        // State 5 goes to state 13 on fire.
        if (gameState.getState() == 5)
        {
            int curKeys;

            // compare the current state of the keys to the previous ones
            curKeys = getKeyStates();

            // ignore unchanged keys unless forced
            if ((keys == curKeys) && (!keyForced))
            {
                keys = curKeys;

                return;
            }
            else
            {
                keys = curKeys;
            }

            // check which keys have been pressed
            if ((curKeys & GameCanvas.FIRE_PRESSED) != 0 || keyForced)
            {
                this.setState(13);
            }
        }

        // On the main menu, up and down move the selection with a sound, and fire acts on the
        // selected item.
        if (gameState.getState() == 1)
        {
            int curKeys;

            // compare the current state of the keys to the previous ones
            curKeys = getKeyStates();

            // ignore unchanged keys unless forced
            if ((keys == curKeys) && (!keyForced))
            {
                keys = curKeys;

                return;
            }
            else
            {
                keys = curKeys;
            }

            // check which keys have been pressed
            if ((curKeys & GameCanvas.UP_PRESSED) != 0)
            {
                playSound(soundFile);
                menu.moveUp();
            }

            if ((curKeys & GameCanvas.DOWN_PRESSED) != 0)
            {
                playSound(soundFile);
                menu.moveDown();
            }

            if ((curKeys & GameCanvas.FIRE_PRESSED) != 0 || keyForced)
            {
                playSound(soundFile);

                switch (menu.getSelected())
                {
                    // A new game starts at once in trial mode, when "shareware" is "no", or while
                    // points are above 0; otherwise state 16 is entered instead.
                    case 0:
                        clearMainMenu();
                        gameState.setTimeLeft(50);

                        if (this.trial || this.settings.get("shareware").equals("no") || this.points > 0)
                            showResult();
                        else
                            setState(16);

                        break;
                    case 1:
                        this.setState(9);

                        break;
                    case 2:
                        // With a link set by setLink the item leads to state 20, otherwise to
                        // state 10.
                        if (hasLink)
                            this.setState(20);
                        else
                            this.setState(10);

                        break;
                    case 3:
                        showScores();

                        break;
                    // Toggles sound and stores it as text in record 1 of "options": on becomes
                    // "0"; the store is created if needed, and a failure leaves the new value in
                    // memory only.
                    case 4:
                        soundOn = 1 - soundOn;

                        String value = soundOn + "";

                        try
                        {
                            RecordStore db = RecordStore.openRecordStore("options", true);
                            byte[] data = value.getBytes();

                            if (db.getNumRecords() == 0)
                                db.addRecord(data, 0, data.length);
                            else
                                db.setRecord(1, data, 0, data.length);

                            db.closeRecordStore();
                        }
                        catch (RecordStoreException ex) { }

                        updateSoundItem();

                        break;
                    // Builds the help screen: the commands added here are the ones clearHelp
                    // removes.
                    case 5:
                        // also take any previous menu stuff off
                        clearMainMenu();
                        // set the title
                        title = strings.get(8);
                        wrapText(strings.get(9));
                        setState(8);
                        addCommand(backCommand);

                        if (!trial)
                            addCommand(fullVersionCommand);

                        addCommand(aboutCommand);
                        addCommand(scoresCommand);
                        addCommand(exitCommand);

                        break;
                    // State 3 is entered with the timer cleared.
                    case 6:
                        this.setState(3);
                        gameState.setTimeLeft(0);

                        break;
                }
            }
        }

        // State 4 returns to the menu on fire and restarts the timer at 50.
        if (gameState.getState() == 4)
        {
            int curKeys;

            // compare the current state of the keys to the previous ones
            curKeys = getKeyStates();

            // ignore unchanged keys unless forced
            if ((keys == curKeys) && (!keyForced))
            {
                keys = curKeys;

                return;
            }
            else
            {
                keys = curKeys;
            }

            // check which keys have been pressed
            if ((curKeys & GameCanvas.FIRE_PRESSED) != 0 || keyForced)
            {
                gameState.setState(1);
                gameState.setTimeLeft(50);
            }
        }

        // Help and score screens scroll by one row per key change, kept between 0 and lineCount -
        // visibleLines - 1: with 10 lines and 4 visible, scrollIndex stops at 5 and rows 5 to 9
        // show; forced input does not scroll.
        if (gameState.getState() == 8 || gameState.getState() == 6)
        {
            int curKeys;

            // compare the current state of the keys to the previous ones
            curKeys = getKeyStates();

            // ignore unchanged keys
            if (keys == curKeys)
            {
                keys = curKeys;

                return;
            }
            else
            {
                keys = curKeys;
            }

            // check which keys have been pressed
            if ((curKeys & GameCanvas.UP_PRESSED) != 0)
            {
                scrollIndex -= scrollIndex > 0 ? 1 : 0;
            }

            if ((curKeys & GameCanvas.DOWN_PRESSED) != 0)
            {
                scrollIndex += scrollIndex <= (lineCount - visibleLines - 2) ? 1 : 0;
            }
        }

        // This final read keeps keys current in states without a block, so a key held when
        // changing state is not taken as new.
        int curKeys;

        // compare the current state of the keys to the previous ones
        curKeys = getKeyStates();

        // ignore unchanged keys unless forced
        if ((keys == curKeys) && (!keyForced))
        {
            keys = curKeys;

            return;
        }
        else
        {
            keys = curKeys;
        }
    }

    /**
     * Replaces the hardware bitmask with a single direction bit when numeric keys 2, 4, 5, 6 or 8
     * were pressed, so 5 reads as FIRE_PRESSED; pendingKey is cleared on each read, so a press
     * counts in one read only.
     */
    public final int getKeyStates()
    {
        int pk;

        // get the value from the associated keypress
        pk = super.getKeyStates();

        switch (pendingKey)
        {
            case KEY_NUM2:
                pk = UP_PRESSED;

                break;
            case KEY_NUM4:
                pk = LEFT_PRESSED;

                break;
            case KEY_NUM5:
                pk = FIRE_PRESSED;

                break;
            case KEY_NUM6:
                pk = RIGHT_PRESSED;

                break;
            case KEY_NUM8:
                pk = DOWN_PRESSED;

                break;
            default:
                break;
        }

        // reset the pressed key
        pendingKey = -1;

        return pk;
    }

    /**
     * Besides recording the key, in states 12, 13, 4 and 5 any key runs handleInput at once with
     * keyForced set, which those states take as fire.
     */
    protected final void keyPressed(int keyCode) 
    {
        // record the key for later retrieval
        pendingKey = keyCode;

        if (gameState.getState() == 12)
        {
            pointerTapped = false;
            keyForced = true;
            handleInput();
            keyForced = false;
        }

        if (gameState.getState() == 13)
        {
            pointerTapped = false;
            keyForced = true;
            handleInput();
            keyForced = false;
        }

        if (gameState.getState() == 4)
        {
            pointerTapped = false;
            keyForced = true;
            handleInput();
            keyForced = false;
        }

        if (gameState.getState() == 5)
        {
            pointerTapped = false;
            keyForced = true;
            handleInput();
            keyForced = false;
        }
    }

    public final int getTimeLeft()
    {
        return gameState.getTimeLeft();
    }

    public final boolean isFinished()
    {
        return gameState.isFinished();
    }

    public final int getScore()
    {
        return gameState.getScore();
    }

    public final int getState()
    {
        return gameState.getState();
    }

    public final void setState(int state)
    {
        gameState.setState(state);
    }

    /**
     * Returns to state 1 and adds the menu's soft keys; clearMainMenu removes the same ones.
     */
    public final void showMainMenu()
    {
        setState(1);
        addCommand(selectCommand);

        if (!trial)
            addCommand(fullVersionCommand);
    }

    public final void clearMainMenu()
    {
        removeCommand(selectCommand);

        if (!trial)
            removeCommand(fullVersionCommand);
    }

    /**
     * One line a score.
     */
    public final void showScores()
    {
        // Leaves the menu, enters state 6 and sets one scroll row for each of the ten scores.
        clearMainMenu();
        setState(6);

        lineCount = scores.length;
        scrollIndex = 0;

        addCommand(newGameCommand);
        addCommand(hintCommand);
        addCommand(pauseCommand);
        addCommand(scoresCommand);
        addCommand(exitCommand);
    }

    /**
     * Goes back to the menu first, then removes the score screen's own commands.
     */
    public final void clearScores()
    {
        showMainMenu();

        removeCommand(newGameCommand);
        removeCommand(hintCommand);
        removeCommand(pauseCommand);
        removeCommand(scoresCommand);
        removeCommand(exitCommand);
    }

    /**
     * State 7 draws the exit prompt over the score table; clearExitPrompt removes the two commands
     * added here.
     */
    public final void showExitPrompt()
    {
        clearMainMenu();
        setState(7);
        addCommand(okCommand);
        addCommand(cancelCommand);
    }

    public final void clearExitPrompt()
    {
        removeCommand(okCommand);
        removeCommand(cancelCommand);
    }

    /**
     * Copies name and points into the existing Score objects, so the argument needs at least as
     * many entries as this.scores.
     */
    public final void setScores(Score[] scores)
    {
        for (int i = 0; i < this.scores.length; i++)
        {
            this.scores[i].name = scores[i].name;
            this.scores[i].points = scores[i].points;
        }
    }

    /**
     * Adds the yes and no commands, restarts the timer at 50 and prepares a new board, with
     * shuffle run before reset.
     */
    public final void showResult()
    {
        addCommand(yesCommand);
        addCommand(noCommand);

        gameState.setTimeLeft(50);

        // initialize the board
        gameState.shuffle();
        gameState.reset();
    }

    public final void clearResult()
    {
        removeCommand(yesCommand);
        removeCommand(noCommand);
    }

    /**
     * Returns to the menu and removes the commands the help item added in handleInput.
     */
    public final void clearHelp()
    {
        showMainMenu();

        removeCommand(backCommand);

        if (!trial)
            removeCommand(fullVersionCommand);

        removeCommand(aboutCommand);
        removeCommand(scoresCommand);
        removeCommand(exitCommand);
    }

    /**
     * The about text has three parts joined by newlines, each of which wrapText starts on a new
     * row.
     */
    public final void showAboutText()
    {
        clearHelp();
        clearMainMenu();

        title = strings.get(10);
        wrapText(settings.get("game") + "\nVersion " + settings.get("version") + "\nDeveloped by studio.example");
        setState(8);
        addCommand(closeAboutCommand);
        addCommand(scoresCommand);
        addCommand(exitCommand);
    }

    public final void clearAbout()
    {
        showMainMenu();

        removeCommand(closeAboutCommand);
        removeCommand(scoresCommand);
        removeCommand(exitCommand);
    }

    /**
     * Shows any text on the help screen under heading 12.
     */
    public final void showText(String text)
    {
        title = strings.get(12);
        wrapText(text);
        setState(8);
    }

    /**
     * Greedy word wrap into lines: end tracks the last space or newline, and a row is cut there
     * when it grows past charsPerLine, at a newline or at the last character, then the scan
     * resumes after the cut. With width 10, "one two three four" gives "one two" and "three four".
     */
    private static void wrapText(String text)
    {
        int start = 0;
        int end = 0;
        int i = 0;
        int j = 0;

        for (int c = 0; c < text.length(); c++)
        {
            // Only single spaces and newlines count as break points.
            if (text.substring(c, c + 1).equals(" "))
                end = c;

            if (text.substring(c, c + 1).equals("\n"))
                end = c;

            // if we have enough characters or a newline
            if ((c - start) > charsPerLine || text.substring(c, c + 1).equals("\n") || c == (text.length() - 1))
            {
                // if its a newline, add 1 to c to avoid the LF/CR
                if (text.substring(c, c + 1).equals("\n"))
                    c++;

                // if this is the end of the string, we just add a 1 to c (the length)
                // otherwise we will get a substring out of bounds exception
                if (c == (text.length() - 1))
                    end = c + 1;

                // If no break fell inside the row, the word is cut at c: with width 5, "abcdefgh"
                // gives "abcdef" and then "gh".
                if (end == start && (c - start) > charsPerLine)
                {
                    // a word longer than a line is cut before c, which starts the next line
                    lines[i] = text.substring(start, c);
                    end = c - 1;
                }
                else
                    lines[i] = text.substring(start, end);

                // Skips the break character so the next row does not begin with it.
                end++;
                start = end;
                i++;
                c = start;
            }

            // Stops once all 50 slots are used; later text is dropped.
            if (i >= lines.length)
                break;
        }

        // Resets the scroll so new text is shown from its first row.
        lineCount = i;
        scrollIndex = 0;
    }

    /**
     * Does nothing while sound is off; otherwise runs a SoundTask for the file on a new thread
     * rather than in the calling tick or input handler.
     */
    private void playSound(String fileName)
    {
        if (soundOn == 0)
            return;

        SoundTask sp = new SoundTask(this, fileName);
        Thread t = new Thread(sp);

        t.start();
    }

    /**
     * Reads record 1 of "options" as decimal text into soundOn. If the record cannot be read, it
     * writes "1" and, once that succeeds, reads again.
     */
    private void loadOptions()
    {
        try
        {
            RecordStore db = RecordStore.openRecordStore("options", false);
            byte[] data = db.getRecord(1);
            String value = new String(data);

            // The stored text is read as an integer, so "0" turns sound off and "1" turns it on.
            soundOn = Integer.parseInt(value);
            db.closeRecordStore();

            updateSoundItem();
        }
        catch (RecordStoreException ex)
        {
            // if there is no record then save sound on by default
            String value = "1";

            try
            {
                RecordStore db = RecordStore.openRecordStore("options", true);
                byte[] data = value.getBytes();

                // A new store has no records, so the first value is added and becomes record 1;
                // later writes overwrite record 1.
                if (db.getNumRecords() == 0)
                    db.addRecord(data, 0, data.length);
                else
                    db.setRecord(1, data, 0, data.length);

                db.closeRecordStore();

                // attempt the extraction again, once the record is written
                loadOptions();
            }
            catch (RecordStoreException exx) { }
        }
    }

    /**
     * Item 4 shows text 13 while sound is on and 14 while it is off, matching the toggle in
     * handleInput.
     */
    private void updateSoundItem()
    {
        menu.set(4, soundOn == 1 ? strings.get(13) : strings.get(14));
    }

    public final void setFinished()
    {
        gameState.setFinished();
    }

    /**
     * Pointer callbacks only store position and flags; the next board or menu paint, or tick in
     * states 4 and 5, acts on them.
     */
    public final void pointerPressed(int x, int y)
    {
        pointerX = x;
        pointerY = y;
        pointerHeld = true;
    }

    public final void pointerDragged(int x, int y)
    {
        pointerX = x;
        pointerY = y;
        pointerHeld = true;
    }

    /**
     * Release turns the press into a tap and clears keyForced so the consumer starts from a clean
     * forced flag.
     */
    public final void pointerReleased(int x, int y)
    {
        pointerX = x;
        pointerY = y;
        pointerHeld = false;
        pointerTapped = true;
        keyForced = false;
    }

    public final void setTrial(boolean trial)
    {
        this.trial = trial;
    }

    public final boolean getTrial()
    {
        return trial;
    }

    public final String getString(String key)
    {
        return settings.get(key);
    }

    public final void setPoints(int points)
    {
        this.points = points;
    }

    /**
     * An empty URL or text leaves the link off; otherwise menu item 2 shows the URL and leads to
     * state 20.
     */
    public final void setLink(String url, String text)
    {
        hasLink = true;
        linkUrl = url;
        linkText = text;

        if (linkUrl.equals("") || linkText.equals(""))
        {
            hasLink = false;
        }
        else
        {
            menu.set(2, linkUrl);
        }
    }

    /**
     * Returns the text given to setLink, or an empty string if none was set.
     */
    public static String getLinkText()
    {
        return linkText;
    }
}
