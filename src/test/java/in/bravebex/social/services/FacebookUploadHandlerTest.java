package in.bravebex.social.services;

import static org.junit.Assert.assertEquals;

import com.bravebex.social.services.FacebookAuthenticationApiHandler;

import de.greenrobot.event.EventBus;

import in.bravebex.common.services.IHostedHandler;
import in.bravebex.social.events.UploadRequestEvent;
import in.bravebex.social.events.UploadStatusReceivedEvent;
import in.bravebex.social.events.UploadsReceivedEvent;
import in.bravebex.social.model.ProfileItem;
import in.bravebex.social.services.data.UploadData;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Facebook uploads as the upload service registers them and the profile's uploads tab lists them. */
@RunWith(RobolectricTestRunner.class)
public class FacebookUploadHandlerTest extends SocialHandlerTestBase {
    @Override
    protected List<IHostedHandler> handlers(ExecutorService executor, EventBus bus) {
        return Arrays.asList(new FacebookAuthenticationApiHandler(executor, bus), new FacebookUploadHandler(executor, bus));
    }

    private int add(UploadData upload) throws InterruptedException {
        int requestId = nextRequestId();
        bus.post(new UploadRequestEvent(110, requestId, upload));
        return answer(UploadStatusReceivedEvent.class, requestId).getStatus();
    }

    /** The listed upload of a resource of alice's profile. */
    private UploadData listed(String resourceId) throws InterruptedException {
        ProfileItem alice = new ProfileItem();
        alice.setUid("u1");
        alice.setOwnProfile(true);
        int requestId = nextRequestId();
        bus.post(new UploadRequestEvent(120, requestId, alice, null));
        UploadsReceivedEvent answer = answer(UploadsReceivedEvent.class, requestId);
        assertEquals(1, answer.getStatus());
        for (UploadData upload : answer.getUploads()) {
            if (resourceId.equals(upload.getId())) {
                return upload;
            }
        }
        return null;
    }

    @Test
    public void uploadIsRegisteredAndListed() throws Exception {
        assertEquals(1, signIn("token-alice").getStatus());
        String video = "facebook:5550777";
        assertEquals(1, add(new UploadData(video, "Roof 360", "https://graph.facebook.com/img/videos/5550777.jpg", 42000,
                Arrays.asList("360"))));
        UploadData upload = listed(video);
        assertEquals("Roof 360", upload.getTitle());
        assertEquals("https://graph.facebook.com/img/videos/5550777.jpg", upload.getIcon());
        assertEquals("fb1001", upload.getOwner());
    }

    @Test
    public void withoutUserUploadsAreListedButNotAdded() throws Exception {
        assertEquals(3, add(new UploadData("facebook:5550778", "Garden", "https://graph.facebook.com/img/videos/5550778.jpg", 1000,
                Arrays.asList("2D"))));
        assertEquals("My balcony 360", listed("facebook:5550001").getTitle());
    }
}
