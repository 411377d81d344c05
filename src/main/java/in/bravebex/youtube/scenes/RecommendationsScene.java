/*
 * Hosts a RecommendationsFragment for one video, with a single back action. Values given through
 * the setters are copied into the fragment once, in onCreate, so they must be set before the scene
 * is created, and later calls do not reach the fragment. onStart and onStop forward to the
 * fragment's onShow and onHide.
 */
package in.bravebex.youtube.scenes;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ControlsBuilder;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.video.R;
import in.bravebex.youtube.events.RemoteVideoCommentsActionEvent;
import in.bravebex.youtube.fragments.OnRemoteVideoClickListener;
import in.bravebex.youtube.fragments.RecommendationsFragment;
import in.bravebex.youtube.service.data.RemoteVideoItemDescription;

import java.util.ArrayList;

public class RecommendationsScene extends ActionsScene
{
    private RecommendationsFragment recommendations = null;
    private RemoteVideoItemDescription video;
    /**
     * Default page size, passed to the fragment as its request limit.
     */
    private int itemsPerPage = 18;
    private String query;
    private EventBus eventBus = EventBus.getDefault();
    private OnControlClick clickListener = null;
    private OnRemoteVideoClickListener videoClickListener = null;

    public RecommendationsScene(SceneManager manager, ResourcesManager resourcesManager, SoundManager soundManager)
    {
        super(manager, resourcesManager, soundManager);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        setRangeY(2.3561945F);
        recommendations = new RecommendationsFragment(getSceneManager(), getResourcesManager(), getSoundManager());
        ControlsBuilder.applyLayout(recommendations, 0.0F, 0.0F, 0.0F, 0.5F, 0.5F, 31.0F, 22.0F);
        recommendations.setEventBus(eventBus);
        recommendations.setRequestLimit(itemsPerPage);
        recommendations.setVideo(video);
        // The query string is handed to the fragment as its video id.
        recommendations.setVideoId(query);
        recommendations.setReplayClickListener(clickListener);
        recommendations.setVideoClickListener(videoClickListener);
        // Closes this scene first, then posts the comments event with argument 1 on the bus the
        // field holds at click time.
        recommendations.setWriteCommentClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                dismiss();
                eventBus.post(new RemoteVideoCommentsActionEvent(1));
            }
        });
        addControl(recommendations);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Relies on onCreate having built the fragment.
        recommendations.onShow();
    }

    @Override
    protected ArrayList<ActionsScene.ActionItem> getActions() {
        ArrayList<ActionsScene.ActionItem> actions = new ArrayList<>();
        actions.add(new ActionItem(
                    0,
                    R.drawable.back_normal, R.drawable.back_pressed,
                    this.getString(R.string.actionbar_back)
        ));
        return actions;
    }

    @Override
    public void onActionClicked(int actionId)
    {
        super.onActionClicked(actionId);

        switch(actionId) {
            case 0:
                dismiss();
                break;
        }
    }

    @Override
    public void onStop() {
        recommendations.onHide();
        super.onStop();
    }

    public void setItemsPerPage(int itemsPerPage)
    {
        this.itemsPerPage = itemsPerPage;
    }

    public void setQuery(String query)
    {
        this.query = query;
    }

    /**
     * Later posts from the comment listener use the new bus, while the fragment keeps the bus it
     * got in onCreate.
     */
    public void setEventBus(EventBus eventBus)
    {
        this.eventBus = eventBus;
    }

    public void setVideo(RemoteVideoItemDescription video)
    {
        this.video = video;
    }

    public void setClickListener(OnControlClick clickListener)
    {
        this.clickListener = clickListener;
    }

    public void setVideoClickListener(OnRemoteVideoClickListener videoClickListener)
    {
        this.videoClickListener = videoClickListener;
    }
}
