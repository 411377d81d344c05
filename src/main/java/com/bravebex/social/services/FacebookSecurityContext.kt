/*
 * Holds the Facebook token, its scopes and the Facebook profile id beside the session token.
 * getSecurityToken returns only the session-token wrapper, never the Facebook token.
 */
package com.bravebex.social.services

import `in`.bravebex.common.framework.security.ISecurityContext
import `in`.bravebex.common.framework.security.ISecurityToken

class FacebookSecurityContext(bravebexSessionToken: String,
                              val facebookToken: String,
                              private val scopes: Array<String>,
                              val facebookProfileId: String) : ISecurityContext {
    private val token: FacebookSecurityToken

    init {
        this.token = FacebookSecurityToken(bravebexSessionToken)
    }

    override fun getSecurityToken(): ISecurityToken {
        return token
    }
}
