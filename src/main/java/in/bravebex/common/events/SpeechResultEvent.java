package in.bravebex.common.events;

/**
 * Recognised speech: partial text while finished is false, the final text once it is true.
 */
public class SpeechResultEvent {

    public final String text;
    public final boolean finished;

    public SpeechResultEvent(String text, boolean finished) {
        this.text = text;
        this.finished = finished;
    }
}
