package in.bravebex.social.model;

/**
 * One entry of the activity feed (a reaction or a comment): type, creator, creation time and
 * payload, the same fields as a resource item.
 */
public class EventItem extends ResourceItem
{
}
