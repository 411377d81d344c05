package in.bravebex.youtube.events;

public class RecommendationsRequestEvent {
    private final String resourceId;
    private final int itemsCount;

    public RecommendationsRequestEvent(String resourceId, int itemsCount) {
        this.resourceId = resourceId;
        this.itemsCount = itemsCount;
    }

    public String getResourceId() {
        return resourceId;
    }

    public int getItemsCount() {
        return itemsCount;
    }
}
