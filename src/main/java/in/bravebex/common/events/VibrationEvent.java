package in.bravebex.common.events;

/**
 * Asks for a short vibration as feedback to a click.
 */
public class VibrationEvent {
}
