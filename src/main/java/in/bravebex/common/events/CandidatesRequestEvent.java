package in.bravebex.common.events;

/**
 * Asks for input candidates: history is the committed text before the input, for predictions;
 * text the typed input to look up; type the keyboard (0 English, 1 Chinese).
 */
public class CandidatesRequestEvent {

    public final String text;
    public final String history;
    public final int type;

    public CandidatesRequestEvent(String history, String text, int type) {
        this.text = text;
        this.history = history;
        this.type = type;
    }
}
