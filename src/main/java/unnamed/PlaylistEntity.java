package unnamed;

/**
 * Playlist row data. position is set only by the six-argument constructor or setPosition and has
 * no getter.
 */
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
     * This constructor leaves position at 0.
     */
    public PlaylistEntity(int id, String name, String image, String subtitle, int count)
    {
        this.id = id;
        this.name = name;
        this.image = image;
        this.subtitle = subtitle;
        this.count = count;
    }

    public void setPosition(int paramInt)
    {
        this.position = paramInt;
    }

    public int getId()
    {
        return this.id;
    }

    public void setId(int paramInt)
    {
        this.id = paramInt;
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(String paramString)
    {
        this.name = paramString;
    }

    public String getImage()
    {
        return this.image;
    }

    public void setImage(String paramString)
    {
        this.image = paramString;
    }

    public String getSubtitle()
    {
        return this.subtitle;
    }

    public void setSubtitle(String paramString)
    {
        this.subtitle = paramString;
    }

    public int getCount()
    {
        return this.count;
    }

    public void setCount(int paramInt)
    {
        this.count = paramInt;
    }
}
