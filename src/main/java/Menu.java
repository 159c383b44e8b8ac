/**
 * The main menu's items, in the order that GameScreen.handleInput acts on, and the selected one.
 */
public final class Menu
{
    private String[] items = new String[7];
    private int selected = 0;

    public Menu()
    {
        Strings strings = new Strings("menu", new Settings().get("language"));

        for (int i = 0; i < items.length; i++)
            items[i] = strings.get(i);
    }

    public final int size()
    {
        return items.length;
    }

    public final String get(int i)
    {
        return items[i];
    }

    public final void set(int i, String text)
    {
        items[i] = text;
    }

    public final int getSelected()
    {
        return selected;
    }

    public final void select(int i)
    {
        selected = i;
    }

    /**
     * Moving past the first or last item wraps to the other end.
     */
    public final void moveUp()
    {
        selected = (selected + items.length - 1) % items.length;
    }

    public final void moveDown()
    {
        selected = (selected + 1) % items.length;
    }
}
