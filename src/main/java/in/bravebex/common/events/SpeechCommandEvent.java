package in.bravebex.common.events;

import android.os.Bundle;

/**
 * Command to the speech recogniser: 2 starts listening (params may hold
 * "param_threshold2speechsize" and "param_thresholdsilence"), 3 stops it.
 */
public class SpeechCommandEvent {

    public final int command;
    public final Bundle params;

    public SpeechCommandEvent(int command) {
        this(command, null);
    }

    public SpeechCommandEvent(int command, Bundle params) {
        this.command = command;
        this.params = params;
    }
}
