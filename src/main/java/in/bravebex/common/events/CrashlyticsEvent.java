/*
 * Event holding one final string key and one final string value, given to the constructor as key
 * then value.
 */
package in.bravebex.common.events;

public class CrashlyticsEvent {

    public final String value;
    public final String key;

    public CrashlyticsEvent(String key, String value) {
        this.value = value;
        this.key = key;
    }
}
