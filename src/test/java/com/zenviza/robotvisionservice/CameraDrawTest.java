/*
 * Drives CameraHelper2 against Robolectric's shadow camera and DrawUtil against an in-memory
 * bitmap surface. Each camera test builds its helper through one factory that records every
 * listener call (frame buffers, status booleans, the string "error") into a single synchronized
 * list, so the order of calls can be checked. Opening runs asynchronously; tests poll with
 * Recorder.waitFor, then read the helper's private camera field to drive and inspect the shadow.
 * The drawing test checks pixel colours after each batch of events, covering mirroring, colour
 * changes and clearing.
 */
package com.zenviza.robotvisionservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.zenviza.robotvisionservice.stub.BitmapSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** CameraHelper2 on Robolectric's camera, and DrawUtil on a bitmap surface. */
@RunWith(RobolectricTestRunner.class)
public class CameraDrawTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Synchronized because the listener may be called off the test thread, as the polling waits
     * below assume.
     */
    private final List<Object> seen = Collections.synchronizedList(new ArrayList<>());

    private CameraHelper2 helper(boolean autofocus) {
        CameraParams2 params = new CameraParams2();
        params.surfaceView = new SurfaceView(activity);
        params.preview_width = 640;
        params.preview_height = 480;
        params.preview_autofocus = autofocus;
        params.cameraHelper2Listener = new CameraHelper2.CameraHelper2Listener() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                seen.add(data);
            }

            @Override
            public void onCameraStatus(boolean state) {
                seen.add(state);
            }

            @Override
            public void onCameraError(int error) {
                seen.add("error");
            }
        };
        return new CameraHelper2("Test", activity, params);
    }

    /**
     * A back camera mounted at 90 degrees; the helper is expected to turn the display orientation
     * to match.
     */
    private static Camera.CameraInfo backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        return info;
    }

    @Test
    public void opensPassesFramesAndCloses() throws Exception {
        ShadowCamera.addCameraInfo(0, backCamera());
        CameraHelper2 helper = helper(false);
        helper.openCamara();
        // The camera field being set and a first listener call recorded together show that the
        // open has gone through.
        Recorder.waitFor(() -> ReflectionHelpers.getField(helper, "mCamera") != null && seen.size() >= 1);
        Camera camera = ReflectionHelpers.getField(helper, "mCamera");
        // Adding a callback buffer is the last visible setup step, so a frame pushed after it
        // reaches the listener.
        Recorder.waitFor(() -> !shadowOf(camera).getAddedCallbackBuffers().isEmpty());
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Parameters parameters = camera.getParameters();
        assertEquals(640, parameters.getPreviewSize().width);
        assertEquals(480, parameters.getPreviewSize().height);
        assertEquals(ImageFormat.NV21, parameters.getPreviewFormat());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());

        byte[] frame = new byte[640 * 480 * 3 / 2];
        shadowOf(camera).invokePreviewCallback(frame);
        // The listener gets the very array the camera filled, and that array is then handed back
        // to the camera as a callback buffer, so frames reuse one allocation.
        assertSame(frame, seen.get(seen.size() - 1));
        List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
        assertSame(frame, buffers.get(buffers.size() - 1));

        helper.closeCamara();
        // Closing releases the camera and reports false as the last status.
        Recorder.waitFor(() -> shadowOf(camera).isReleased() && Boolean.FALSE.equals(seen.get(seen.size() - 1)));
        helper.onDestroy();
    }

    @Test
    public void noCameraReportsError() throws Exception {
        CameraHelper2 helper = helper(false);
        helper.openCamara();
        Recorder.waitFor(() -> seen.contains("error"));
        // With no camera info registered, opening fails: the helper reports status false first,
        // then the error.
        assertEquals(Boolean.FALSE, seen.get(seen.indexOf("error") - 1));
        helper.onDestroy();
    }

    @Test
    public void continuousFocusReportsFocusMoveEnd() throws Exception {
        ShadowCamera.addCameraInfo(0, backCamera());
        // A probe opens the same camera to set what it reports as supported: auto and
        // continuous-video focus and one metering area. The helper sees these settings when it
        // opens the camera later.
        Camera probe = Camera.open(0);
        Camera.Parameters parameters = probe.getParameters();
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        shadowOf(parameters).setMaxNumMeteringAreas(1);
        probe.release();

        CameraHelper2 helper = helper(true);
        List<String> focused = Collections.synchronizedList(new ArrayList<>());
        // The callback runs when the camera reports that focus movement has ended, as the two
        // calls below show.
        helper.setCameraAutoFocused(() -> focused.add("focused"));
        helper.openCamara();
        Recorder.waitFor(helper::isCameraAutoFocused);
        Camera camera = ReflectionHelpers.getField(helper, "mCamera");
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, camera.getParameters().getFocusMode());
        assertEquals(1, camera.getParameters().getMeteringAreas().size());
        // The helper registers a focus-move callback on the camera; reading it from the camera's
        // field lets the test play the driver's part.
        Camera.AutoFocusMoveCallback callback = ReflectionHelpers.getField(camera, "mAutoFocusMoveCallback");
        callback.onAutoFocusMoving(true, camera);
        assertTrue(focused.isEmpty());
        callback.onAutoFocusMoving(false, camera);
        assertEquals(1, focused.size());
        helper.onDestroy();
    }

    /**
     * Counts pixels exactly equal to Color.GREEN in the half-open box [left, right) × [top,
     * bottom), to tell whether anything was drawn in a band.
     */
    private static int green(Bitmap bitmap, int left, int top, int right, int bottom) {
        int count = 0;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                if (bitmap.getPixel(x, y) == Color.GREEN) count++;
            }
        }
        return count;
    }

    @Test
    public void drawsBoxesPerBatchAndClears() {
        BitmapSurfaceView view = new BitmapSurfaceView(activity, 640, 480);
        Bitmap bitmap = view.getBitmap();
        // First of a batch of two: nothing is drawn yet, so the pixel on Tom's box edge stays
        // transparent.
        DrawUtil.drawAnim(activity, "face;0,Tom;2;1;100;100;80;80", view, 1f, 640, true, true, false);
        assertEquals(0, bitmap.getPixel(178, 180));
        DrawUtil.drawAnim(activity, "face;0,Ann;2;2;300;200;60;60", view, 1f, 640, true, true, false);
        // The second event completes the batch and both boxes appear: rect 100,100,80,80 puts edge
        // pixels at (102,100) and (178,180), rect 300,200,60,60 at (358,260), while the inside
        // (140,140) stays empty.
        assertEquals(Color.GREEN, bitmap.getPixel(178, 180));
        assertEquals(Color.GREEN, bitmap.getPixel(102, 100));
        assertEquals(Color.GREEN, bitmap.getPixel(358, 260));
        assertEquals(0, bitmap.getPixel(140, 140));
        // With both flags on, something green is drawn in the band just above Tom's box.
        assertTrue(green(bitmap, 100, 50, 160, 72) > 0);

        // With both flags off, boxes are mirrored across the 640-wide view: Tom's edge column 102
        // maps to 640 − 102 = 538, and the band above him stays free of green.
        DrawUtil.drawAnim(activity, "face;0,Tom;2;1;100;100;80;80", view, 1f, 640, false, false, false);
        DrawUtil.drawAnim(activity, "face;0,Ann;2;2;300;200;60;60", view, 1f, 640, false, false, false);
        assertEquals(0, bitmap.getPixel(178, 180));
        assertEquals(Color.GREEN, bitmap.getPixel(538, 180));
        assertEquals(0, green(bitmap, 460, 50, 560, 72));

        // setColor is static state that later draws share, so it is put back to green right after.
        DrawUtil.setColor("face", Color.BLUE);
        DrawUtil.drawAnim(activity, "face;0,Tom;1;1;100;100;80;80", view, 1f, 640, true, false, false);
        assertEquals(Color.BLUE, bitmap.getPixel(178, 180));
        DrawUtil.setColor("face", Color.GREEN);

        // An all-zero rect in a batch of one clears what was drawn before.
        DrawUtil.drawAnim(activity, "face;0,Tom;1;1;0;0;0;0", view, 1f, 640, true, false, false);
        assertEquals(0, bitmap.getPixel(178, 180));

        DrawUtil.drawAnim(activity, "face;0,Tom;1;1;100;100;80;80", view, 1f, 640, true, false, false);
        // cleanCanvas wipes the surface without needing a new event.
        DrawUtil.cleanCanvas(view);
        assertEquals(0, bitmap.getPixel(178, 180));

        // Human events get their own colour; the all-zero event after it clears the surface again.
        DrawUtil.drawAnim(activity, "human;0;1;1;400;100;60;120", view, 1f, 640, true, false, false);
        assertEquals(0xff368f84, bitmap.getPixel(402, 100));
        DrawUtil.drawAnim(activity, "human;0;1;1;0;0;0;0", view, 1f, 640, true, false, false);
    }
}
