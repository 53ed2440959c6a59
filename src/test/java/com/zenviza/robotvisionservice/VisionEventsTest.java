package com.zenviza.robotvisionservice;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.zenviza.robotvisionservice.stub.VisionDaemon;
import com.zenviza.robotvisionservice.stub.VisionService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Vision events through the native listener and the daemon stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VisionEventsTest {
    /**
     * publish() routes by the text before the first semicolon, so these reach face and human
     * subscribers respectively; the tests expect them back unchanged.
     */
    private static final String FACE = "face;0,Tom;1;1;10;20;30;40";
    private static final String HUMAN = "human;0;1;1;50;60;70;80";
    private VisionDaemon daemon;

    @Before
    public void setUp() throws Exception {
        // A new daemon per test means its subscriptions and started set never carry over from one
        // test to the next.
        daemon = new VisionDaemon();
    }

    @After
    public void tearDown() throws Exception {
        // close() also joins the serving thread, so no receive loop outlives the test.
        daemon.close();
    }

    @Test
    public void clientGetsTheEventsTurnedOnWhileResumed() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        new VisionService().install(context);
        Recorder recorder = new Recorder();
        RobotVisionClient client = new RobotVisionClient("Test", context, recorder, false, true);
        // Running the main looper's queued tasks lets pending work, such as delivering the service
        // connection, finish before the client is used.
        shadowOf(getMainLooper()).idle();
        try {
            client.onResume();
            client.TurnEvent("face", true);
            // Publishing before the daemon has handled the on message would lose the event, since
            // publish() skips senders not yet subscribed.
            Recorder.waitFor(() -> daemon.subscribers("face") == 1);
            // HUMAN goes first while only face is on, so a single recorded FACE proves the type
            // filter.
            daemon.publish(HUMAN);
            daemon.publish(FACE);
            Recorder.waitFor(() -> recorder.events.size() == 1);
            assertEquals(FACE, recorder.events.get(0));

            client.TurnEvent("face", false);
            client.TurnEvent("human", true);
            // Waits until face is off and human is on; then FACE goes to no one and only HUMAN
            // adds the second event.
            Recorder.waitFor(() -> daemon.subscribers("face") == 0 && daemon.subscribers("human") == 1);
            daemon.publish(FACE);
            daemon.publish(HUMAN);
            Recorder.waitFor(() -> recorder.events.size() == 2);
            assertEquals(HUMAN, recorder.events.get(1));

            // After onPause there is nothing to wait on, so a fixed sleep gives any stray delivery
            // time to arrive before the count is checked.
            client.onPause();
            daemon.publish(HUMAN);
            Thread.sleep(300);
            assertEquals(2, recorder.events.size());
        } finally {
            // In finally so the client is torn down even when a wait or assertion fails.
            client.onDestroy();
        }
    }

    @Test
    public void listenerUsedDirectly() throws Exception {
        // Synchronized because the listener's callback adds entries while the test thread reads
        // the size.
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        ListenerJNI listener = new ListenerJNI("Test");
        ListenerJNI other = new ListenerJNI("Other");
        listener.setOnEventListening(got::add);
        listener.Start();
        // Answered with status;started; because this sender is in the daemon's started set; the
        // same request after Stop is answered with stoped;.
        listener.Request(ListenerJNI.RVF_REQUEST_STATUS);
        listener.OnEvent("face", true);
        listener.Stop();
        listener.Request(ListenerJNI.RVF_REQUEST_STATUS);
        // Five replies in order: started, status started, ok on face, stopped, status stopped.
        Recorder.waitFor(() -> got.size() == 5);
        assertEquals(Arrays.asList(ListenerJNI.RVF_MSG_VISION_STARTED, ListenerJNI.RVF_MSG_VISION_RESPOND + "status;started;",
                ListenerJNI.RVF_MSG_VISION_OK + "on;face;", ListenerJNI.RVF_MSG_VISION_STOPED,
                ListenerJNI.RVF_MSG_VISION_RESPOND + "status;stoped;"), got);

        listener.Close();
        other.Close();
        // Unless closing sent an off, the daemon still holds face for this listener, since its
        // stop only clears the started flag; the count staying at five shows no event reaches the
        // closed listener.
        daemon.publish(FACE);
        Thread.sleep(300);
        assertEquals(5, got.size());
        assertFalse(got.contains(ListenerJNI.RVF_MSG_VISION_EVENT + FACE));
    }
}
