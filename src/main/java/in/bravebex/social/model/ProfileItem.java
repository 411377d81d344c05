/*
 * Profile record whose text getters turn null or empty fields into "", and which builds avatar
 * URLs from the base URL and the uid.
 */
package in.bravebex.social.model;

import android.text.TextUtils;

import in.bravebex.social.data.SocialConstants;

import java.util.Locale;

public class ProfileItem
{
    /**
     * These values index into sizes: 0 is "small", 1 is "normal" and 2 is "large".
     */
    public final int SIZE_SMALL = 0;
    public final int SIZE_NORMAL = 1;
    public final int SIZE_LARGE = 2;

    private final String[] sizes = {"small","normal","large"};

    private String uid = null;
    private String username = null;
    private String email = null;
    private String firstName = null;
    private String lastName = null;
    private boolean ownProfile = false;

    public String getUid()
    {
        // Null and empty both come back as "", so callers need no null check; the other text
        // getters follow the same rule.
        return TextUtils.isEmpty(uid) ? "" : uid;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    public String getUsername()
    {
        return TextUtils.isEmpty(username) ? "" : username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getEmail()
    {
        return TextUtils.isEmpty(email) ? "" : email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getFirstName()
    {
        return TextUtils.isEmpty(firstName) ? "" : firstName;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public String getLastName()
    {
        return TextUtils.isEmpty(lastName) ? "" : lastName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    public String getAvatarUrl()
    {
        // Reads the uid field directly rather than through getUid, and fixes the size at "normal",
        // so uid 42 gives "<base>/users/42/avatar?type=normal".
        return String.format(Locale.ENGLISH,"%s/users/%s/avatar?type=%s", SocialConstants.getBaseUrl(), uid,"normal");
    }

    public String getAvatarUrl(int type)
    {
        // The type wraps modulo the three sizes, so type 4 gives 4 % 3 = 1, which is "normal".
        return String.format(Locale.ENGLISH,"%s/users/%s/avatar?type=%s", SocialConstants.getBaseUrl(), uid, sizes[type % sizes.length]);
    }

    public void setOwnProfile(boolean ownProfile)
    {
        this.ownProfile = ownProfile;
    }

    public boolean isOwnProfile()
    {
        return ownProfile;
    }
}
