/*
 * Drives the input service through a keyboard presenter over the default EventBus and checks the
 * Chinese candidates and predictions it returns. The native decoder library is loaded once for the
 * class. Each test starts the service and waits until its dictionary answers a probe request
 * before building a presenter. Typing and choosing go through the presenter, and each resulting
 * candidate list reaches the answers queue through the listener, one list per step.
 */
package in.bravebex.common.services;

import static org.junit.Assert.assertEquals;

import de.greenrobot.event.EventBus;

import in.bravebex.common.components.KeyItem;
import in.bravebex.common.controls.keyboard.presenters.AbstractKeyboardPresenter;
import in.bravebex.common.events.CandidatesListEvent;
import in.bravebex.common.events.CandidatesRequestEvent;

import java.io.File;
import java.util.Arrays;
import java.util.List;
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

/** Candidates as the keyboards' presenters ask UserInputService for them; Chinese through the pinyin decoder's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserInputServiceTest {
    /**
     * Filled from the listener's onCandidatesChanged. type and choose poll one list per step,
     * waiting up to 5 s each.
     */
    private final BlockingQueue<List<String>> answers = new LinkedBlockingQueue<>();
    private final AbstractKeyboardPresenter.KeyboardPresenterListener listener = new AbstractKeyboardPresenter.KeyboardPresenterListener() {
        @Override public void onTextChanged(String text) { }
        @Override public void onCandidatesChanged(List<String> candidates) { answers.add(candidates); }
        @Override public void onEnter() { }
    };
    private ServiceController<UserInputService> service;
    private AbstractKeyboardPresenter presenter;

    /** The build puts the decoder on the class path, not on java.library.path where the app's loadLibrary looks: the host loads it, as installing the app would. */
    @BeforeClass
    public static void loadDecoder() throws Exception {
        // getResource gives a URL; going through toURI and File yields the absolute file path
        // System.load needs. That works only while the library is a plain file on disk.
        System.load(new File(UserInputServiceTest.class.getResource("/libjni_pinyinime.so").toURI()).getPath());
    }

    @Before
    public void startService() throws Exception {
        service = Robolectric.buildService(UserInputService.class).create();
        // the dictionary loads in the background: ask until it answers
        Waiter waiter = new Waiter();
        EventBus.getDefault().register(waiter);
        List<String> answer = null;
        // Up to 50 tries of up to about 5 s each, where an empty or missing answer means the
        // dictionary is not ready. If it never answers, setup ends anyway and the test's own
        // assertions fail.
        for (int i = 0; i < 50 && (answer == null || answer.isEmpty()); i++) {
            EventBus.getDefault().post(new CandidatesRequestEvent("", "ni", 1));
            answer = waiter.answers.poll(5, TimeUnit.SECONDS);
            Thread.sleep(20);
        }
        // Unregistered so later candidate events are no longer queued in the probe's waiter.
        EventBus.getDefault().unregister(waiter);
    }

    /**
     * Public and static, with a public onEvent method, because this EventBus finds handlers by
     * that method name.
     */
    public static class Waiter {
        final BlockingQueue<List<String>> answers = new LinkedBlockingQueue<>();

        public void onEvent(CandidatesListEvent event) { answers.add(event.candidates); }
    }

    @After
    public void stopService() {
        // Null when a test failed before keyboard ran. Unregistering first takes the presenter off
        // the bus before the service shuts down.
        if (presenter != null) presenter.unregister();
        service.destroy();
    }

    private void keyboard(int type) {
        presenter = AbstractKeyboardPresenter.create(listener, type, "", EventBus.getDefault());
        answers.clear(); // the empty list it starts with
    }

    private List<String> type(String keys) throws InterruptedException {
        List<String> answer = null;
        for (char key : keys.toCharArray()) {
            // A '\b' in keys stands for the backspace key. Only the last key's answer is returned,
            // and that is null if keys is empty or the poll times out.
            presenter.onKeyClick(new KeyItem(key == '\b' ? "backspace" : String.valueOf(key), null));
            answer = answers.poll(5, TimeUnit.SECONDS);
        }
        return answer;
    }

    private List<String> choose(int index) throws InterruptedException {
        presenter.onCandidateChosen(index);
        return answers.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void chineseCandidatesForPinyinThenPredictionsForTheChosenWord() throws Exception {
        keyboard(1);
        // the word spelt as typed first, then the words it begins
        assertEquals(Arrays.asList("你", "你好", "你们"), type("ni"));
        // Choosing index 0 of 你, 你好, 你们 commits 你 and turns the candidates into words that follow
        // it. Choosing 好 then commits it and leaves nothing to predict.
        assertEquals(Arrays.asList("好", "们"), choose(0));
        assertEquals("你", presenter.getText());
        assertEquals(Arrays.asList(), choose(0));
        assertEquals("你好", presenter.getText());
    }
}
