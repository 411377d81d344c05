package com.bravebex.main.services.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravebex.main.services.upload.events.FacebookVideoThumbnailRequestEvent;
import com.bravebex.main.services.upload.events.FacebookVideoThumbnailResponseEvent;
import com.bravebex.main.services.upload.events.FileUploadProgressChangedEvent;
import com.bravebex.main.services.upload.events.FileUploadRequestEvent;
import com.bravebex.social.services.FacebookSecurityContext;

import de.greenrobot.event.EventBus;

import in.bravebex.social.events.AuthenticatedEvent;
import in.bravebex.social.events.UploadRequestEvent;
import in.bravebex.youtube.service.data.RemoteVideoItemDescription;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;

import stubs.server.StandInServer;

/**
 * UploadService as ShellVideoFragment and UploadPreviewScene use it: an upload's thumbnail from the
 * Graph API of the server stand-in, and no upload without a valid Facebook token.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UploadServiceTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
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

    public void onEvent(FileUploadProgressChangedEvent event) {
        events.add(event);
    }

    public void onEvent(UploadRequestEvent event) {
        events.add(event);
    }

    public void onEvent(FacebookVideoThumbnailResponseEvent event) {
        events.add(event);
    }

    private void signIn(String facebookToken) {
        EventBus.getDefault().post(new AuthenticatedEvent(1, null, null,
                new FacebookSecurityContext("token-alice", facebookToken, new String[]{"publish_actions"}, "fb1001")));
    }

    /** The types of the progress events up to the end of the upload, done (2) or failed (3). */
    private List<Integer> upload(long bytes, boolean is360) throws Exception {
        File video = folder.newFile();
        try (RandomAccessFile file = new RandomAccessFile(video, "rw")) {
            file.setLength(bytes);
        }
        EventBus.getDefault().post(new FileUploadRequestEvent(0, 0, video.getPath(), "Balcony", 61000, is360));
        List<Integer> types = new ArrayList<>();
        int type;
        do {
            type = ((FileUploadProgressChangedEvent) events.poll(20, TimeUnit.SECONDS)).getType();
            types.add(type);
        } while (type < FileUploadProgressChangedEvent.Companion.getTypeLong());
        return types;
    }

    @Test
    public void anUploadedVideoGetsItsThumbnail() throws Exception {
        signIn("fbtoken-alice");
        RemoteVideoItemDescription description = new RemoteVideoItemDescription();
        description.parseSpec("facebook:5550001");

        EventBus.getDefault().post(new FacebookVideoThumbnailRequestEvent(4, description, 2));
        FacebookVideoThumbnailResponseEvent answer = (FacebookVideoThumbnailResponseEvent) events.poll(20, TimeUnit.SECONDS);
        assertEquals(4, answer.getRequestId());
        assertEquals(2, answer.getPosition());
        assertEquals("https://graph.facebook.com/img/videos/5550001.jpg", answer.getDescription().getThumbnailUrl());
    }

    @Test
    public void withoutAValidFacebookTokenTheUploadFails() throws Exception {
        assertEquals(Arrays.asList(3), upload(1024, false));

        signIn("fbtoken-nobody");
        assertEquals(Arrays.asList(3), upload(1024, false));
        assertTrue(events.isEmpty());
    }
}
