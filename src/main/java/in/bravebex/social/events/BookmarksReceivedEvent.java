/*
 * Delivers a list of bookmarks with a type and status; the list is stored as given and returned by
 * reference, so it may be null.
 */
package in.bravebex.social.events;

import in.bravebex.social.services.data.BookmarkData;

import java.util.ArrayList;

public class BookmarksReceivedEvent extends SocialBaseEvent {
    private final ArrayList<BookmarkData> bookmarks;

    public BookmarksReceivedEvent(final int type, final int status, final ArrayList<BookmarkData> bookmarks) {
        super(type, status);

        this.bookmarks = bookmarks;
    }

    public ArrayList<BookmarkData> getBookmarks() {
        return bookmarks;
    }
}
