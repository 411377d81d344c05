package in.bravebex.common.events;

/**
 * Asks for input candidates: text is the typed input to look up, history the text next to it for
 * predictions, type the keyboard (0 English, 1 Chinese).
 */
public class CandidatesRequestEvent {

    public final String text;
    public final String history;
    public final int type;

    public CandidatesRequestEvent(String text, String history, int type) {
        this.text = text;
        this.history = history;
        this.type = type;
    }
}
