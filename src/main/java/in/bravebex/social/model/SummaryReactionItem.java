package in.bravebex.social.model;

/**
 * How many reactions of one type a resource has, and whether the current user is among them.
 */
public class SummaryReactionItem
{
    private String type = null;
    private int count = 0;
    private boolean added = false;

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public boolean isAdded()
    {
        return added;
    }

    public void setAdded(boolean added)
    {
        this.added = added;
    }
}
