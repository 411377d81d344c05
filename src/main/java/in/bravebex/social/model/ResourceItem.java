package in.bravebex.social.model;

import android.os.Bundle;

/**
 * One comment, reaction or resource as the server lists it: its id and type, when it was created
 * (local clock, ms), who created it, and the rest of its fields in payload.
 */
public class ResourceItem
{
    private String id = null;
    private String type = null;
    private long created = 0;
    private String creator = null;
    private String creatorUid = null;
    private Bundle payload = new Bundle();

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public long getCreated()
    {
        return created;
    }

    public void setCreated(long created)
    {
        this.created = created;
    }

    public String getCreator()
    {
        return creator;
    }

    public void setCreator(String creator)
    {
        this.creator = creator;
    }

    public String getCreatorUid()
    {
        return creatorUid;
    }

    public void setCreatorUid(String creatorUid)
    {
        this.creatorUid = creatorUid;
    }

    public Bundle getPayload()
    {
        return payload;
    }

    public void setPayload(Bundle payload)
    {
        this.payload = payload;
    }
}
