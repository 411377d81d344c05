package in.bravebex.common.events;

/**
 * The Cardboard magnet was pulled, which counts as a trigger.
 */
public class MagnetEvent {
}
