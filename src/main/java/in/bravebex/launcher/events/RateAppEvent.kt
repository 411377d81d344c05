package `in`.bravebex.launcher.events

/**
 * The rating chosen in the rating dialog; negative when the user gave none.
 */
class RateAppEvent(val rating: Int)
