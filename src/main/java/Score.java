/**
 * One entry of the high-score table: a player's name and points.
 */
public final class Score
{
    public String name;
    public int points;

    public final void set(String name, int points)
    {
        this.name = name;
        this.points = points;
    }
}
