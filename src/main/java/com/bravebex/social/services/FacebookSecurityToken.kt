/*
 * Wraps the session token string and returns it unchanged from getToken.
 */
package com.bravebex.social.services

import `in`.bravebex.common.framework.security.ISecurityToken

class FacebookSecurityToken(private val bravebexSessionToken: String) : ISecurityToken {
    override fun getToken(): String {
        return bravebexSessionToken
    }
}
