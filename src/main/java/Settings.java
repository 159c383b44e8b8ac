import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The game's settings, read from the resource /settings.txt: one "key=value" a line.
 */
public final class Settings
{
    private Hashtable values = read("/settings.txt");

    /**
     * Returns null for a key that the file does not hold.
     */
    public final String get(String key)
    {
        return (String) values.get(key);
    }

    /**
     * Reads a UTF-8 resource of "key=value" lines; lines without "=" are skipped. A "|" in a value
     * stands for a line break, which wrapText starts a new line at.
     */
    static Hashtable read(String name)
    {
        Hashtable table = new Hashtable();

        try
        {
            InputStream in = Settings.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;

            while ((b = in.read()) != -1)
                out.write(b);

            in.close();

            String text = new String(out.toByteArray(), "UTF-8");
            int start = 0;

            while (start < text.length())
            {
                int end = text.indexOf('\n', start);

                if (end < 0)
                    end = text.length();

                String line = text.substring(start, end).trim();
                int eq = line.indexOf('=');

                if (eq > 0)
                    table.put(line.substring(0, eq), line.substring(eq + 1).replace('|', '\n'));

                start = end + 1;
            }
        }
        catch (IOException ex) { }

        return table;
    }
}
