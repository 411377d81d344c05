/*
 * Wraps a token exposed as a string.
 */
package in.bravebex.common.framework.security;

public interface ISecurityToken{
    public String getToken();
}
