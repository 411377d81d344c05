/*
 * Gives callers access to the current security token.
 */
package in.bravebex.common.framework.security;

public interface ISecurityContext {
    ISecurityToken getSecurityToken();
}
