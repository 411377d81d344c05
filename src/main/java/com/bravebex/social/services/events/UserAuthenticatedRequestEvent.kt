/*
 * Event object that carries an authenticated user's session data.
 */
package com.bravebex.social.services.events

import com.bravebex.social.services.data.UserAuthenticatedData

class UserAuthenticatedRequestEvent(
    val data: UserAuthenticatedData
)
