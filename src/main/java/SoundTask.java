import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays one sound resource in its own thread, and closes the player when the sound ends.
 */
public final class SoundTask implements Runnable, PlayerListener
{
    private GameScreen screen;
    private String fileName;

    public SoundTask(GameScreen screen, String fileName)
    {
        this.screen = screen;
        this.fileName = fileName;
    }

    public final void run()
    {
        try
        {
            Player player = Manager.createPlayer(screen.getClass().getResourceAsStream("/" + fileName), "audio/x-wav");

            player.addPlayerListener(this);
            player.start();
        }
        // a phone or machine with no sound output plays nothing, and the game goes on
        catch (Exception ex) { }
    }

    public final void playerUpdate(Player player, String event, Object data)
    {
        if (event.equals(PlayerListener.END_OF_MEDIA))
            player.close();
    }
}
