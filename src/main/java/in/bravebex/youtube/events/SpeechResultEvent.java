/*
 * Immutable speech result holding a success flag and the recognised text, both read through
 * getters.
 */
package in.bravebex.youtube.events;

public class SpeechResultEvent {
    protected final boolean success;
    protected final String text;

    /**
     * The text is stored as passed, with no check against the success flag.
     */
    public SpeechResultEvent(final boolean success, final String text) {
        this.success = success;
        this.text = text;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getText() {
        return text;
    }
}
