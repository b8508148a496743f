/*
 * Read-only pair of an int id and a name; the no-argument form gives id 0 and an empty name.
 */
package unnamed;

public class IdNamePair
{
    private int id = 0;
    private String name = "";

    public IdNamePair()
    {
    }

    public IdNamePair(int id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public int getId()
    {
        return this.id;
    }

    public String getName()
    {
        return this.name;
    }
}
