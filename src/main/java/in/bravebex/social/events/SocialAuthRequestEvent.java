package in.bravebex.social.events;

/**
 * Asks the UI to show the sign-in, posted when an action needs a signed-in user and there is none.
 */
public class SocialAuthRequestEvent {
}
