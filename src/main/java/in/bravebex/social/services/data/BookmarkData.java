/*
 * Holds one bookmark's title, id, description, URL and tags in fields set once by the constructor
 * and read through getters.
 */
package in.bravebex.social.services.data;

public class BookmarkData {
    private final String title;
    private final Integer id;
    private final String description;
    private final String url;
    private final String[] tags;


    public BookmarkData(String title, Integer id, String description, String url, String[] tags) {
        this.title = title;
        this.id = id;
        this.description = description;
        this.url = url;
        this.tags = tags;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the array given to the constructor itself, so changes to its elements are seen by
     * every holder of that array.
     */
    public String[] getTags() {
        return tags;
    }
}
