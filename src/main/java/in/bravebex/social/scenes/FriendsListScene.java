/*
 * Scene that shows a friend list under a collapsible search bar and turns the list's data needs
 * into SocialRequestEvent posts on the EventBus. onCreate builds the background, the list and the
 * search controls. onStart registers for sticky events and starts loading, and onStop unregisters.
 * Profile and friends events coming back on the bus are fed into the list fragment. Each request
 * bundle starts from createRequestBundle with the caller's id, adds a filter, a field list or a
 * user id, and is posted with a numeric request type, 2 or 13. Search text drives list queries,
 * and collapsing the search bar resizes the list.
 */
package in.bravebex.social.scenes;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import in.bravebex.common.components.SkyboxItem;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ControlsBuilder;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.scenes.SimpleInputSceneBuilder;
import in.bravebex.common.utils.Constants;
import in.bravebex.social.events.SocialFriendsEvent;
import in.bravebex.social.events.SocialProfileEvent;
import in.bravebex.social.events.SocialRequestEvent;
import in.bravebex.social.fragments.FriendListFragment;
import in.bravebex.social.fragments.OnSocialRequestListener;
import in.bravebex.social.fragments.SearchFragment;
import in.bravebex.social.model.ProfileItem;

public class FriendsListScene extends ActionsScene implements OnControlClick, FriendListFragment.OnProfileItemClickedListener, OnSocialRequestListener, SearchFragment.OnCollapseListener, SearchFragment.SearchTextChangeListener
{
    /**
     * Inactive scenes sit 3 units farther away than the default active distance.
     */
    private static float inactiveSceneDistance = Constants.DEFAULT_SCENE_DISTANCE+3.0f;
    private EventBus eventBus = EventBus.getDefault();

    private FriendListFragment friendListFragment;
    private SearchFragment searchFragment;

    /**
     * Only status 1 is acted on; the profile is handed over first, then the friends are reloaded
     * and the dots updated.
     */
    public void onEvent(SocialProfileEvent event)
    {
        if(event.getStatus() == 1)
        {
            friendListFragment.setProfile(event.getProfile());
            friendListFragment.reloadFriends();
            friendListFragment.updateDots();
        }
    }

    /**
     * Payload, friends and status pass through unfiltered, so the fragment receives whatever
     * status arrives.
     */
    public void onEvent(SocialFriendsEvent event)
    {
        friendListFragment.onSocialResult(event.getPayload(), event.getFriends(), event.getStatus());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        setRangeY((float) (Math.PI*0.75));
        setActiveSceneDistance(Constants.DEFAULT_SCENE_DISTANCE);
        setInactiveSceneDistance(inactiveSceneDistance);
        setInactiveSceneAlpha(0.8f);

        addControl(ControlsBuilder.createRectangle(0.0f,0.0f,0.0f,0.5f,0.5f,getWidth(),getHeight(),0xFF1E1E1E, false));

        friendListFragment = new FriendListFragment(getSceneManager(),getResourcesManager(),getSoundManager());
        // The list starts 2 units down and is 2 units shorter, which leaves room for the search
        // bar, given a height of 2 below; onCollapseChanged uses the same 2-unit offset.
        ControlsBuilder.applyLayout(friendListFragment,0.0f,2.0f,-0.1f,0.5f,0.5f,getWidth(), getHeight() - 2);
        friendListFragment.setSocialRequestListener(this);
        friendListFragment.setArrowSize(2.5f);
        addControl(friendListFragment);

        searchFragment = new SearchFragment(getResourcesManager(), 0.1f, 0.1f, 0.1f);
        searchFragment.setAlpha(0.8f);

        ControlsBuilder.applyLayout(searchFragment,0,-getHeight()/2.0f,-0.1f,0.5f,0.0f,getWidth(), 2.0f);

        searchFragment.setAnimationDuration(400L);
        searchFragment.setClickListener(this);
        searchFragment.setCollapseListener(this);
        searchFragment.setTextChangeListener(this);
        addControl(searchFragment);
    }

    /**
     * The requestId parameter is the request type (2 or 13 in this class), and 0 is always passed
     * as the middle argument; the caller's own id travels in the bundle.
     */
    public void sendRequest(int requestId, Bundle bundle)
    {
        eventBus.post(new SocialRequestEvent(requestId, 0, bundle));
    }

    @Override
    public void onStart2()
    {
        // Retries every second until a handler subscribes to social requests
        if(!eventBus.hasSubscriberForEvent(SocialRequestEvent.class))
        {
            // new Handler() binds to the calling thread's Looper, so each retry runs on that
            // thread; an exception in a retry is printed, and no further retry is scheduled.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        onStart2();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }, 1000);
        }
    }

    public Bundle createRequestBundle(int requestId)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("requestId", requestId);
        return bundle;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        try
        {
            // Sticky registration delivers the latest sticky profile or friends event at once; a
            // failure such as registering twice is only printed.
            eventBus.registerSticky(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        friendListFragment.startLoading();
    }

    @Override
    public void onStop()
    {
        // The fragment is notified and the skybox cleared before unregistering, and super.onStop
        // runs last.
        friendListFragment.onActivated();
        getSceneManager().setSkybox((SkyboxItem)null);
        try
        {
            eventBus.unregister(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public void onFriendsRequested(int requestId, String id)
    {
        Bundle bundle = createRequestBundle(requestId);
        bundle.putString("userId", id);
        // Sent as request type 2, with the user id under "userId".
        sendRequest(2, bundle);
    }

    @Override
    public void onFollowedRequested(int requestId, String id)
    {
        Bundle bundle = createRequestBundle(requestId);
        // For example, id "42" gives the filter "followers:$in:42"; the field list adds followers
        // to the search fields.
        bundle.putString("filter", String.format("followers:$in:%s", id));
        bundle.putString("fields", "email,username,firstName,lastName,accessToken,followers");
        sendRequest(13, bundle);
    }

    /**
     * Clicks on a profile or on the add-friend button do nothing in this scene.
     */
    @Override
    public void onProfileClicked(ProfileItem profile)
    {

    }

    @Override
    public void onAddFriendClicked(ProfileItem profile)
    {

    }

    @Override
    public void onSearchTextChanged(String s)
    {
        friendListFragment.setSearchQuery(s);
        // An empty query collapses the search bar but still asks the list for a search with ""
        // instead of skipping the request.
        if(TextUtils.isEmpty(s))
        {
            searchFragment.expand(false);
            friendListFragment.requestUserSearch("");
        }
        else
        {
            friendListFragment.requestUserSearch(s);
        }
    }

    @Override
    public void onCollapseChanged(boolean collapsed)
    {
        // When collapsed, the list gets the full height at y 0; when expanded, it moves down 2
        // units and loses 2 units of height.
        float y = collapsed ? 0: 2.0f;
        friendListFragment.setSize(getWidth(), getHeight() - y);
        friendListFragment.setY(y);

    }

    @Override
    public void onSearchRequested(int requestId, String query)
    {
        Bundle bundle = createRequestBundle(requestId);
        // For example, "bob" gives "username:$regex:.*bob.*", with results requested sorted by
        // "created".
        bundle.putString("filter", String.format("username:$regex:.*%s.*", query));
        bundle.putString("fields", "email,username,firstName,lastName,accessToken");
        bundle.putString("sort", "created");
        sendRequest(13, bundle);
    }

    @Override
    public void click(Control control)
    {
        // Only a click on the search fragment opens the input dialogue, and the text entered there
        // is written back into the search fragment.
        if (control == searchFragment)
        {
            showDialogue(SimpleInputSceneBuilder.create()
                    .withHome()
                    .withDismissOnInput()
                    .build(sceneManager, resourcesManager, soundManager, new SimpleInputSceneBuilder.InputFinishListener()
                    {
                        @Override
                        public void onInputFinish(String text)
                        {
                            searchFragment.setSearchText(text);
                        }
                    }), false);
        }
    }

    /**
     * The fragments are created in onCreate, not here, so they are null until onCreate runs.
     */
    public FriendsListScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager)
    {
        super(sceneManager, resourcesManager, soundManager);
    }
}
