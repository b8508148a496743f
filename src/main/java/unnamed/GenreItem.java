/*
 * Serializable holder for a genre's name, image URL and link URL, each starting as an empty
 * string; the fields are public, so they can be set directly as well as through the setters.
 */
package unnamed;

import java.io.Serializable;

public class GenreItem implements Serializable
{
    public String name = "";
    public String imageUrl = "";
    public String url = "";

    public String getName() {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getImageUrl()
    {
        return this.imageUrl;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    public String getUrl()
    {
        return this.url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }
}
