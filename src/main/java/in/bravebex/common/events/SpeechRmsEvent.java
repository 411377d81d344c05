package in.bravebex.common.events;

/**
 * The loudness of the speech input while listening.
 */
public class SpeechRmsEvent {

    private final float level;

    public SpeechRmsEvent(float level) {
        this.level = level;
    }

    public float getLevel() {
        return level;
    }
}
