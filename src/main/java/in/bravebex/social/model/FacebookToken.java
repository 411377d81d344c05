/*
 * Holds an access token string with the scopes it was granted, and answers scope membership checks
 * that ignore case.
 */
package in.bravebex.social.model;

import android.support.annotation.NonNull;

public class FacebookToken
{
    private final String token;
    private final String[] scopes;

    public FacebookToken(String token, String[] scopes)
    {
        this.token = token;
        this.scopes = scopes;
    }

    public String getToken()
    {
        return token;
    }

    public String[] getScopes()
    {
        return scopes;
    }

    /**
     * Returns false when scopes is null, and "EMAIL" matches a granted "email" because the
     * comparison ignores case.
     */
    public boolean containScope(@NonNull String scope)
    {
        if(scopes != null)
        {
            for (String s : scopes)
            {
                if (scope.equalsIgnoreCase(s))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
