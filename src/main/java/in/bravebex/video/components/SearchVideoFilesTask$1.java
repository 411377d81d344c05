/*
 * Orders video file descriptions by name with String.compareTo, which is case-sensitive, so "Zoo"
 * sorts before "apple".
 */
package in.bravebex.video.components;

import java.util.Comparator;

class SearchVideoFilesTask$1 implements Comparator {
    public int compare(SearchVideoFilesTask.VideoFileDescription first, SearchVideoFilesTask.VideoFileDescription second) {
        return first.name.compareTo(second.name);
    }

    @Override
    public int compare(Object first, Object second) {
        // The raw Comparator entry point casts both arguments, so any other type throws
        // ClassCastException.
        return compare(
                (SearchVideoFilesTask.VideoFileDescription) first,
                (SearchVideoFilesTask.VideoFileDescription) second
        );
    }
}
