/*
 * Holds the session token that represents an authenticated user.
 */
package com.bravebex.social.services.data

data class UserAuthenticatedData(val braveBexSessionToken: String)
