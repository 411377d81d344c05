/*
 * Builds one DigitsSecurityToken from the session token at construction and returns that same
 * instance on every getSecurityToken call.
 */
package com.bravebex.social.services

import `in`.bravebex.common.framework.security.ISecurityContext
import `in`.bravebex.common.framework.security.ISecurityToken

class DigitsSecurityContext(bravebexSessionToken: String) : ISecurityContext {
    private val token: DigitsSecurityToken

    init {
        this.token = DigitsSecurityToken(bravebexSessionToken)
    }

    override fun getSecurityToken(): ISecurityToken {
        return token
    }
}
