/*
 * Event payload holding a list of candidate strings in a public, reassignable field.
 */
package in.bravebex.common.events;

import java.util.List;

public class CandidatesListEvent {

    public List<String> candidates;

    public CandidatesListEvent(List<String> candidates) {
        this.candidates = candidates;
    }
}
