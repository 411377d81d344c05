package com.bravebex.social.services.events

/**
 * Asks to sign the current user out; the authentication handler then posts a signed-out
 * AuthenticatedEvent.
 */
class LogoutRequestEvent
