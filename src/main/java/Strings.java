import java.util.Hashtable;

/**
 * The game's texts in one language, read from the resource /strings_LANGUAGE.txt, where the line
 * "section.n=text" holds text n of that section.
 */
public final class Strings
{
    private String section;
    private Hashtable texts;

    public Strings(String section, String language)
    {
        this.section = section;
        texts = Settings.read("/strings_" + language + ".txt");
    }

    public final String get(int n)
    {
        return (String) texts.get(section + "." + n);
    }
}
