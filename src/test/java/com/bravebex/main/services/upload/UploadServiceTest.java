package com.bravebex.main.services.upload;

import static org.junit.Assert.assertEquals;

import com.bravebex.main.services.upload.events.FacebookVideoThumbnailRequestEvent;
import com.bravebex.main.services.upload.events.FacebookVideoThumbnailResponseEvent;
import com.bravebex.social.services.FacebookSecurityContext;

import de.greenrobot.event.EventBus;

import in.bravebex.social.events.AuthenticatedEvent;
import in.bravebex.youtube.service.data.RemoteVideoItemDescription;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;

import stubs.server.StandInServer;

/**
 * UploadService as ShellVideoFragment uses it: an upload's thumbnail from the Graph API of the
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UploadServiceTest {
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private ServiceController<UploadService> service;

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Before
    public void startService() {
        service = Robolectric.buildService(UploadService.class).create();
        EventBus.getDefault().register(this);
    }

    @After
    public void stopService() {
        EventBus.getDefault().unregister(this);
        service.destroy();
    }

    public void onEvent(FacebookVideoThumbnailResponseEvent event) {
        events.add(event);
    }

    @Test
    public void anUploadedVideoGetsItsThumbnail() throws Exception {
        EventBus.getDefault().post(new AuthenticatedEvent(1, null, null,
                new FacebookSecurityContext("token-alice", "fbtoken-alice", new String[]{"publish_actions"}, "fb1001")));
        RemoteVideoItemDescription description = new RemoteVideoItemDescription();
        description.parseSpec("facebook:5550001");

        EventBus.getDefault().post(new FacebookVideoThumbnailRequestEvent(4, description, 2));
        FacebookVideoThumbnailResponseEvent answer = (FacebookVideoThumbnailResponseEvent) events.poll(20, TimeUnit.SECONDS);
        assertEquals(4, answer.getRequestId());
        assertEquals(2, answer.getPosition());
        assertEquals("https://graph.facebook.com/img/videos/5550001.jpg", answer.getDescription().getThumbnailUrl());
    }
}
