/*
 * Runs the library end to end the way an app would, inside Robolectric. The host side installs the
 * VisionService from the stub package with two stored persons, a daemon and one camera. The app
 * side builds a RobotVisionClient whose listener prints and draws each face event, and a
 * CameraHelper2 whose preview frames go straight to SendFrame. Order matters: the main looper is
 * idled so the client binds, onResume hands the camera over, and only then are events switched on,
 * persons listed, a frame pushed and two daemon events published. The drawn overlay is saved as a
 * PNG and everything is shut down in reverse.
 */
package com.zenviza.robotvisionservice.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.zenviza.robotvisionservice.CameraHelper2;
import com.zenviza.robotvisionservice.CameraParams2;
import com.zenviza.robotvisionservice.DrawUtil;
import com.zenviza.robotvisionservice.FaceEvent;
import com.zenviza.robotvisionservice.KeyUtil;
import com.zenviza.robotvisionservice.RobotVisionClient;
import com.zenviza.robotvisionservice.UserData;
import com.zenviza.robotvisionservice.VisionEvent;
import com.zenviza.robotvisionservice.stub.BitmapSurfaceView;
import com.zenviza.robotvisionservice.stub.VisionDaemon;
import com.zenviza.robotvisionservice.stub.VisionService;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** The library used as an app uses it, against the robot's stand-ins: mvn -B test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Polls every 20 ms for at most 250 rounds, about five seconds, and simply returns when time
     * runs out, so a condition that never holds shows up later as missing output rather than as a
     * failure here.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) Thread.sleep(20);
    }

    @Test
    public void run() throws Exception {
        // The host's part: the robot's vision service with two persons, its daemon, its camera.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VisionService service = new VisionService();
        service.install(activity);
        // Hashes the app's package name with "home"; the same key must be used to store persons
        // and to read their full names back.
        String key = KeyUtil.getKey(activity, "home");
        // The byte arrays are the persons' stored head images, which the client later fetches by
        // person id.
        service.addPerson("Tom", "org.home.Tom_01", "30", "male", key, new byte[2500]);
        service.addPerson("Ann", "org.home.Ann_02", "28", "female", key, new byte[1800]);
        VisionDaemon daemon = new VisionDaemon();
        // Without a registered camera info, opening the camera fails and the helper reports an
        // error instead of delivering frames.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());

        // The app's part.
        BitmapSurfaceView overlay = new BitmapSurfaceView(activity, 640, 480);
        AtomicInteger events = new AtomicInteger();
        RobotVisionClient client = new RobotVisionClient("Example", activity, new RobotVisionClient.FaceEventListener() {
            @Override
            public void onVisionEvent(String event) {
                VisionEvent vision = new VisionEvent(event);
                // Only the payload between the first two semicolons holds the face fields, so
                // FaceEvent gets that part and not the whole event.
                FaceEvent face = new FaceEvent(vision.getEvent());
                int[] r = vision.getRect();
                System.out.println("event " + vision.getType() + " " + vision.getIndex() + "/" + vision.getSize()
                        + " rect " + r[0] + "," + r[1] + "," + r[2] + "," + r[3] + ": " + face.getNickName() + ", "
                        + face.getFullName(key) + ", front " + face.isFaceFront(15));
                // Events arrive in batches; with a batch of two, the boxes reach the overlay only
                // once the second event comes in.
                DrawUtil.drawAnim(activity, event, overlay, 1f, 640, true, true, false);
                events.incrementAndGet();
            }

            @Override
            public void onConnectionStatus(boolean status) {
                System.out.println("connection " + status);
            }

            @Override
            public void OnRegisterEvent(String event) {
                System.out.println("register event " + event);
            }

            @Override
            public void OnHeadUpdate(int personId) {
                System.out.println("head updated " + personId);
            }
        }, true, true);

        CameraParams2 params = new CameraParams2();
        params.surfaceView = new SurfaceView(activity);
        params.preview_width = 640;
        params.preview_height = 480;
        params.cameraHelper2Listener = new CameraHelper2.CameraHelper2Listener() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // Each preview frame is an NV21 buffer at the preview size set below, so the width
                // and height passed here must match it.
                client.SendFrame(activity, data, 640, 480);
            }

            @Override
            public void onCameraStatus(boolean state) {}

            @Override
            public void onCameraError(int error) {}
        };
        CameraHelper2 cameraHelper = new CameraHelper2("Example", activity, params);

        // Lets the client's queued bind complete before onResume, which needs the connection.
        shadowOf(getMainLooper()).idle();
        client.onResume();
        cameraHelper.openCamara();
        // onResume with camera use on makes the service stop its own camera; waiting for that
        // means the service no longer holds the camera when the helper opens it.
        waitFor(() -> service.IsCameraStop());
        client.TurnEvent("face", true);

        for (UserData user : client.UserGetList(activity, "home", true)) {
            System.out.println("person " + user.getPersonId() + " " + user.getNickName() + " "
                    + user.getFullName(activity, "home") + " head " + user.getHead(activity));
        }
        // Head images are fetched in the background; a second of looper time lets them land and
        // OnHeadUpdate fire.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        waitFor(() -> ReflectionHelpers.getField(cameraHelper, "mCamera") != null);
        Camera camera = ReflectionHelpers.getField(cameraHelper, "mCamera");
        waitFor(() -> !shadowOf(camera).getAddedCallbackBuffers().isEmpty());
        // 640 × 480 in NV21 takes 307200 luma bytes plus half that for chroma, 460800 in all.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        System.out.println("service got " + service.getFrames() + " frame(s) of " + service.getWidth() + "x" + service.getHeight());

        // Waits until one subscriber listens for "face" events, which TurnEvent above asked for,
        // so the published events have someone to reach.
        waitFor(() -> daemon.subscribers("face") == 1);
        // Full names travel encrypted under the key, so encrypting with the same key lets
        // getFullName decode them.
        String tom = VisionService.encrypt(key, "org.home.Tom_01");
        String ann = VisionService.encrypt(key, "org.home.Ann_02");
        // After the face fields come the batch size 2, the index within the batch, and the box as
        // left, top, width, height.
        daemon.publish("face;0,Tom," + tom + ",male,30,1,0,0,0,1,90,2026-12-01,2026-12-16,95;2;1;100;100;120;120");
        daemon.publish("face;0,Ann," + ann + ",female,28,0,5,30,0,2,80,2026-12-02,2026-12-16,88;2;2;360;180;100;100");
        waitFor(() -> events.get() == 2);
        try (FileOutputStream out = new FileOutputStream("target/example-overlay.png")) {
            overlay.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("overlay written to target/example-overlay.png");

        // Shut down in reverse: give the camera back to the service, release it, then unbind and
        // stop the daemon.
        client.onPause();
        cameraHelper.closeCamara();
        cameraHelper.onDestroy();
        client.onDestroy();
        daemon.close();
    }
}
