/*
 * Exercises RobotVisionClient against the VisionService from the stub package. Covers binding and
 * rebinding, camera handover on resume and pause, frame sending, the registration activities the
 * client starts, and listing, deleting, updating and re-keying persons. Every test shares one
 * Recorder as listener and one key hashed from "secret", and clients are tracked so tearDown
 * destroys them even when a test fails. Binding and head fetching run through the main looper, so
 * tests idle it or poll with Recorder.waitFor before checking what arrived.
 */
package com.zenviza.robotvisionservice;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zenviza.robotvisionservice.stub.VisionService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RobotVisionClient against the vision service stand-in, as an app uses it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final VisionService service = new VisionService();
    private final Recorder recorder = new Recorder();
    private final List<RobotVisionClient> clients = new ArrayList<>();
    /**
     * The hashed form of "secret", the same value the client derives from the raw "secret", so
     * persons stored with it list under that raw key.
     */
    private final String key = KeyUtil.getKey(context, "secret");

    @After
    public void tearDown() {
        // Destroying each client unbinds it, so no connection is left open after the test.
        for (RobotVisionClient client : clients) client.onDestroy();
    }

    private RobotVisionClient client(boolean withCamera) {
        RobotVisionClient client = new RobotVisionClient("Test", context, recorder, withCamera, false);
        clients.add(client);
        // Idling runs the bind the constructor queued, so an installed service is connected by the
        // time this returns.
        shadowOf(getMainLooper()).idle();
        return client;
    }

    private RobotVisionClient connect(boolean withCamera) throws Exception {
        // Installed before the client exists, so the first bind attempt succeeds.
        service.install(context);
        RobotVisionClient client = client(withCamera);
        assertTrue(recorder.registerEvents.contains("onServiceConnected"));
        return client;
    }

    private void idleFor(int millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static byte[] bytes(int length, int seed) {
        byte[] data = new byte[length];
        new Random(seed).nextBytes(data);
        return data;
    }

    @Test
    public void connectRetriesUntilServiceThenRebindsAfterDisconnect() throws Exception {
        // No service yet, so binding fails and nothing is reported.
        RobotVisionClient client = client(false);
        assertTrue(recorder.registerEvents.isEmpty());
        service.install(context);
        // The client retries binding; a second of looper time is enough for a retry to find the
        // service now installed.
        idleFor(1000);
        assertEquals(Arrays.asList("onServiceConnected"), recorder.registerEvents);
        client.onResume();
        Recorder.waitFor(() -> recorder.lastStatus() == Boolean.TRUE);

        // Simulates the service dying: status false and onServiceDisconnected are reported at
        // once, and a rebind follows after a second of looper time.
        shadowOf(context).getBoundServiceConnections().get(0).onServiceDisconnected(VisionService.COMPONENT);
        assertEquals(Boolean.FALSE, recorder.lastStatus());
        assertEquals("onServiceDisconnected", recorder.registerEvents.get(1));
        idleFor(1000);
        assertEquals("onServiceConnected", recorder.registerEvents.get(2));
        Recorder.waitFor(() -> recorder.lastStatus() == Boolean.TRUE);
    }

    @Test
    public void restartedServiceGetsVideoModeAndFrameSize() throws Exception {
        RobotVisionClient client = connect(true);
        client.onResume();
        Recorder.waitFor(() -> recorder.lastStatus() == Boolean.TRUE);
        byte[] frame = bytes(640 * 480 * 3 / 2, 1);
        client.SendFrame(context, frame, 640, 480, true);

        // A fresh service instance takes the first one's place, as if the service process had
        // restarted.
        VisionService restarted = new VisionService();
        restarted.install(context);
        shadowOf(context).getBoundServiceConnections().get(0).onServiceDisconnected(VisionService.COMPONENT);
        idleFor(1000);
        Recorder.waitFor(() -> recorder.lastStatus() == Boolean.TRUE);
        // After rebinding, the client stops the new instance's camera again and sends the frame
        // size with the next frame, since the new object starts with neither.
        assertTrue(restarted.IsCameraStop());
        client.SendFrame(context, frame, 640, 480, true);
        assertEquals(640, restarted.getWidth());
        assertTrue(restarted.getAutoRegister());
    }

    @Test
    public void cameraHandedOverOnResumeAndBackOnPause() throws Exception {
        RobotVisionClient client = connect(true);
        client.onResume();
        Recorder.waitFor(() -> recorder.lastStatus() == Boolean.TRUE);
        // With camera use on, onResume makes the service stop its camera, and onPause gives the
        // camera back.
        assertTrue(service.IsCameraStop());
        client.onPause();
        Recorder.waitFor(() -> recorder.lastStatus() == Boolean.FALSE);
        assertFalse(service.IsCameraStop());
    }

    @Test
    public void withoutCameraOnlyConnectionReported() throws Exception {
        RobotVisionClient client = connect(false);
        client.onResume();
        Recorder.waitFor(() -> recorder.lastStatus() == Boolean.TRUE);
        // With camera use off, the service keeps its camera and only the connection status is
        // reported.
        assertFalse(service.IsCameraStop());
        client.onPause();
        Recorder.waitFor(() -> recorder.lastStatus() == Boolean.FALSE);
    }

    @Test
    public void destroyRestoresVideoModeUnregistersAndUnbinds() throws Exception {
        RobotVisionClient client = connect(true);
        client.onResume();
        Recorder.waitFor(() -> recorder.lastStatus() == Boolean.TRUE);
        client.onDestroy();
        // onDestroy gives the camera back and unbinds even without a prior onPause; afterwards a
        // new person's register event is no longer relayed.
        assertFalse(service.IsCameraStop());
        assertEquals(1, shadowOf(context).getUnboundServiceConnections().size());
        service.addPerson("Tom", "org.home.Tom_01", "30", "male", key, new byte[1]);
        assertFalse(recorder.registerEvents.contains("register;1;Tom"));
    }

    @Test
    public void frameSentInFourPartsAndSizeOnce() throws Exception {
        RobotVisionClient client = connect(false);
        byte[] frame = bytes(640 * 480 * 3 / 2, 1);
        // The same frame is sent twice: the service counts two whole frames, but the 640 × 480
        // size is set only once, with the first.
        client.SendFrame(context, frame, 640, 480, true);
        client.SendFrame(context, frame, 640, 480, false);
        assertEquals(2, service.getFrames());
        assertArrayEquals(frame, service.getLastFrame());
        assertEquals(640, service.getWidth());
        assertEquals(480, service.getHeight());
        assertEquals(1, service.getSizeSettings());
        assertTrue(service.getAutoRegister());
    }

    @Test
    public void registrationStartsActivitiesUnlessBusy() throws Exception {
        RobotVisionClient client = connect(false);
        // The photo form passes the full name, both flags, the save directory and the calling
        // package as extras, and Key carries the hashed key, not the raw "secret".
        assertTrue(client.UserAddByPhoto("Test", context, "org.home.Tom_01", "secret", true, false, "/faces"));
        Intent photo = shadowOf(context).getNextStartedActivity();
        assertEquals("com.zenviza.robotvisionservice", photo.getComponent().getPackageName());
        assertEquals("readsense.face.ui.icount.RegisterImageCameraActivity", photo.getComponent().getClassName());
        assertEquals(context.getPackageName(), photo.getStringExtra("CallingPackage"));
        assertEquals("org.home.Tom_01", photo.getStringExtra("Fullname"));
        assertTrue(photo.getBooleanExtra("IsAuto", false));
        assertFalse(photo.getBooleanExtra("SaveImage", true));
        assertEquals("/faces", photo.getStringExtra("SaveDir"));
        assertEquals(key, photo.getStringExtra("Key"));

        assertTrue(client.UserAddByVideo("Test", context, "org.home.Ann_02", "secret", false));
        Intent video = shadowOf(context).getNextStartedActivity();
        assertEquals("readsense.face.ui.icount.RegisterVideoCameraActivity", video.getComponent().getClassName());
        assertEquals("org.home.Ann_02", video.getStringExtra("Fullname"));
        assertFalse(video.getBooleanExtra("IsAuto", true));
        assertEquals(key, video.getStringExtra("Key"));

        assertTrue(client.UserAddByPortrait("Test", context, "/portraits", "secret", true));
        Intent portrait = shadowOf(context).getNextStartedActivity();
        assertEquals("readsense.face.ui.icount.RegisterPortraitActivity", portrait.getComponent().getClassName());
        assertEquals("/portraits", portrait.getStringExtra("PortraitDir"));
        assertTrue(portrait.getBooleanExtra("IsAuto", false));
        assertEquals(key, portrait.getStringExtra("Key"));

        // While the service reports a registration in progress, every registration and recognition
        // request is refused and no activity starts.
        service.setFaceRegisterBusy(true);
        assertFalse(client.UserAddByPhoto("Test", context, "org.home.Tom_01", "secret", true, false, "/faces"));
        assertFalse(client.UserAddByVideo("Test", context, "org.home.Tom_01", "secret", true));
        assertFalse(client.UserAddByPortrait("Test", context, "/portraits", "secret", true));
        assertFalse(client.UserFaceRecognition("Test", context));
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void disconnectedClientRefusesEverything() {
        // The client never bound, so requests return false and listing returns an empty list
        // rather than failing.
        RobotVisionClient client = client(false);
        assertFalse(client.UserAddByPhoto("Test", context, "org.home.Tom_01", "secret", true, false, "/faces"));
        assertFalse(client.UserAddByVideo("Test", context, "org.home.Tom_01", "secret", true));
        assertFalse(client.UserAddByPortrait("Test", context, "/portraits", "secret", true));
        assertFalse(client.UserFaceRecognition("Test", context));
        assertNull(shadowOf(context).getNextStartedActivity());
        assertFalse(client.isFaceRegisterBusy());
        assertTrue(client.UserGetList(context, "secret", true).isEmpty());
    }

    @Test
    public void faceRecognitionStartsItsActivity() throws Exception {
        RobotVisionClient client = connect(false);
        assertTrue(client.UserFaceRecognition("Test", context));
        Intent intent = shadowOf(context).getNextStartedActivity();
        assertEquals("com.zenviza.robotvisionservice", intent.getComponent().getPackageName());
        assertEquals("readsense.face.ui.FaceRecoActivity", intent.getComponent().getClassName());
    }

    @Test
    public void deleteBothFormsRemovesPersonAndHeadFile() throws Exception {
        RobotVisionClient client = connect(false);
        service.addPerson("Tom", "org.home.Tom_01", "30", "male", key, new byte[1]);
        service.addPerson("Ann", "org.home.Ann_02", "28", "female", key, new byte[1]);
        List<UserData> users = new ArrayList<>(client.UserGetList(context, "secret", false));
        // Head files are created by hand so the test can see deleting remove them.
        new File(context.getCacheDir(), "head").mkdir();
        File tomHead = new File(users.get(0).getHead(context));
        File annHead = new File(users.get(1).getHead(context));
        assertTrue(tomHead.createNewFile() && annHead.createNewFile());

        // A wrong raw key refuses the delete and leaves the head file alone.
        assertFalse(client.UserDelete(context, users.get(0), "wrong"));
        assertTrue(tomHead.exists());
        assertTrue(client.UserDelete(context, users.get(0), "secret"));
        assertFalse(tomHead.exists());

        // The four-argument form also needs the full name to match the stored one.
        assertFalse(client.UserDelete(context, users.get(1), "org.home.Ann_02", "wrong"));
        assertFalse(client.UserDelete(context, users.get(1), "org.home.Bob_03", "secret"));
        assertTrue(annHead.exists());
        assertTrue(client.UserDelete(context, users.get(1), "org.home.Ann_02", "secret"));
        assertFalse(annHead.exists());
        assertTrue(client.UserGetList(context, "secret", false).isEmpty());
    }

    @Test
    public void updateChangesThePerson() throws Exception {
        RobotVisionClient client = connect(false);
        service.addPerson("Tom", "org.home.Tom_01", "30", "male", key, new byte[1]);
        UserData tom = client.UserGetList(context, "secret", false).get(0);
        // Update checks the key too and changes nothing when it is wrong.
        assertFalse(client.UserUpdate(context, tom, "org.home.Tom_09", "31", "male", "wrong"));
        assertTrue(client.UserUpdate(context, tom, "org.home.Tom_09", "31", "male", "secret"));
        UserData updated = client.UserGetList(context, "secret", false).get(0);
        assertEquals("org.home.Tom_09", updated.getFullName(context, "secret"));
        assertEquals("31", updated.getAge());
    }

    @Test
    public void userListFetchesMissingAndStaleHeads() throws Exception {
        RobotVisionClient client = connect(false);
        byte[] tomHead = bytes(3000, 2);
        byte[] annHead = bytes(700, 3);
        int tom = service.addPerson("Tom", "org.home.Tom_01", "30", "male", key, tomHead);
        int ann = service.addPerson("Ann", "org.home.Ann_02", "28", "female", key, annHead);
        // With the head flag on, listing starts background head fetches; after idling,
        // OnHeadUpdate fires once per person in list order and the files hold the stored bytes.
        List<UserData> users = client.UserGetList(context, "secret", true);
        assertEquals(2, users.size());
        assertEquals("org.home.Tom_01", users.get(0).getFullName(context, "secret"));
        assertEquals("org.home.Ann_02", users.get(1).getFullName(context, "secret"));
        File tomFile = new File(users.get(0).getHead(context));
        File annFile = new File(users.get(1).getHead(context));
        idleFor(1000);
        assertEquals(Arrays.asList(tom, ann), recorder.heads);
        assertArrayEquals(tomHead, Files.readAllBytes(tomFile.toPath()));
        assertArrayEquals(annHead, Files.readAllBytes(annFile.toPath()));

        // A head file that changed on disk is fetched again on the next listing, and only that
        // one: Tom's untouched file brings no second update.
        Files.write(annFile.toPath(), new byte[5]);
        client.UserGetList(context, "secret", true);
        idleFor(1000);
        assertEquals(Arrays.asList(tom, ann, ann), recorder.heads);
        assertArrayEquals(annHead, Files.readAllBytes(annFile.toPath()));

        // Bob is stored without a key, so only the empty key lists him, and him alone.
        int bob = service.addPerson("Bob", "org.home.Bob_03", "40", "male", "", bytes(10, 4));
        assertEquals(1, client.UserGetList(context, "", true).size());
        idleFor(1000);
        // Under the empty key no head is fetched or written, so the count stays at three.
        assertEquals(3, recorder.heads.size());
        assertFalse(new File(context.getCacheDir(), "head/" + bob + ".jpg").exists());
    }

    @Test
    public void changeKeyMovesThePersons() throws Exception {
        RobotVisionClient client = connect(false);
        service.addPerson("Tom", "org.home.Tom_01", "30", "male", key, new byte[1]);
        // ChangeKey re-files the persons under the new key; the old key then lists nobody.
        client.ChangeKey(context, "secret", "newer");
        assertTrue(client.UserGetList(context, "secret", false).isEmpty());
        assertEquals("org.home.Tom_01", client.UserGetList(context, "newer", false).get(0).getFullName(context, "newer"));
    }

    @Test
    public void faceRegisterBusyIsTheServicesFlag() throws Exception {
        RobotVisionClient client = connect(false);
        assertFalse(client.isFaceRegisterBusy());
        service.setFaceRegisterBusy(true);
        // isFaceRegisterBusy reads the service's flag at call time, so a change shows up at once.
        assertTrue(client.isFaceRegisterBusy());
    }

    @Test
    public void registrationEventsRelayed() throws Exception {
        connect(false);
        int id = service.addPerson("Tom", "org.home.Tom_01", "30", "male", key, new byte[1]);
        // Entry 0 is onServiceConnected; after it comes exactly one register event naming the new
        // id and nickname.
        assertEquals(Collections.singletonList("register;" + id + ";Tom"),
                recorder.registerEvents.subList(1, recorder.registerEvents.size()));
    }
}
