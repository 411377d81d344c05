/*
 * Adds to the executor-backed handler a security context taken from AuthenticatedEvent posts;
 * subclasses read the token from it before they call authorized endpoints.
 */
package in.bravebex.social.services;

import in.bravebex.common.framework.security.ISecurityContext;
import in.bravebex.common.framework.security.ISecurityToken;
import in.bravebex.social.events.AuthenticatedEvent;

import java.util.concurrent.ExecutorService;

public abstract class AuthorizedApiBaseHandler extends AsyncThreadHandler
{
    private ISecurityContext securityContext;

    protected AuthorizedApiBaseHandler(ExecutorService executor)
    {
        super(executor);
    }

    protected ISecurityToken getSecurityToken()
    {
        // Returns null until an AuthenticatedEvent has arrived with a context, and subclasses
        // treat null as not signed in.
        return this.securityContext != null ? this.securityContext.getSecurityToken() : null;
    }

    protected ISecurityContext getSecurityContext()
    {
        return this.securityContext;
    }

    public void onEvent(AuthenticatedEvent event)
    {
        this.securityContext = event.getSecurityContext();
    }

    @Override
    public boolean isSticky()
    {
        return true;
    }
}
