/*
 * Callbacks for a completed sign-in, with or without a profile.
 */
package com.bravebex.main.interfaces

import `in`.bravebex.social.model.ProfileItem

interface ISignInListener {
    fun onSignedIn()
    fun onProfileSignedIn(profile: ProfileItem)
}
