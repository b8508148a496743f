/*
 * Holds a playlist's id, name, image, subtitle and item count, plus a position that only the
 * six-argument constructor or setPosition fills and that no getter reads back. String fields start
 * empty and ints start at 0, so the no-argument constructor gives an empty playlist.
 */
package unnamed;

public class PlaylistEntity
{
    private int id = 0;
    private int count = 0;
    private String image = "";
    private String name = "";
    private int position;
    private String subtitle = "";

    public PlaylistEntity()
    {
    }

    /**
     * Position comes before id here; swapping the two int arguments still compiles but stores each
     * value in the other field.
     */
    public PlaylistEntity(int position, int id, String name, String image, String subtitle, int count)
    {
        this.position = position;
        this.id = id;
        this.name = name;
        this.image = image;
        this.subtitle = subtitle;
        this.count = count;
    }

    /**
     * Same as the six-argument form, except that position stays at 0.
     */
    public PlaylistEntity(int id, String name, String image, String subtitle, int count)
    {
        this.id = id;
        this.name = name;
        this.image = image;
        this.subtitle = subtitle;
        this.count = count;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public int getId()
    {
        return this.id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getImage()
    {
        return this.image;
    }

    public void setImage(String image)
    {
        this.image = image;
    }

    public String getSubtitle()
    {
        return this.subtitle;
    }

    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    public int getCount()
    {
        return this.count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }
}
