package `in`.bravebex.launcher.events

/**
 * The comment written after a low rating; null or empty when the user wrote none.
 */
class RateCommentEvent(val message: String?)
