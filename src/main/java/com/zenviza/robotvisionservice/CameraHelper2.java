/*
 * Runs an android.hardware.Camera from a background polling thread that opens or closes the camera
 * every 50 ms tick to match the flag set by openCamara and closeCamara. onPreviewFrame resets a
 * shared tick counter, passes each frame to the listener and hands the buffer back to the camera.
 * The polling thread counts ticks with no frame, and after 200 ticks (about 10 s) it closes the
 * camera so that a later tick reopens it. The error counters and the focus listener are guarded by
 * mCameraSwitchLock because the camera callbacks also touch them. The constructor starts the
 * thread at once, and onDestroy stops it and waits for the camera to be released.
 */
package com.zenviza.robotvisionservice;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class CameraHelper2 implements Camera.PreviewCallback {
    private final String TAG = "CameraHelper2";
    /**
     * The constructor replaces it with parent + "." + TAG.
     */
    private String mLogTag = TAG;

    private SurfaceView mSurfaceView = null;
    private SurfaceHolder mSurfaceHolder = null;

    private Activity mActivity = null;
    private Camera mCamera = null;

    private int mWidth = 1280;
    private int mHeight = 720;

    /**
     * Counts polling ticks since the last frame or since a failed open; reset to 0 by
     * onPreviewFrame and by a successful open.
     */
    private int mCameraError = 0;

    private volatile boolean mCameraOpen = false;        //app：命令摄像头的开关
    private volatile boolean mCameraExit = false;        //true:  由onDestroy设置，结束摄像头的线程cameraThread
                                                         //false: cameraThread运行，根据mCameraOpen的状态开关摄像头
    private boolean mCameraAutoFocus = false;
    /**
     * While true, camaraOpen returns at once; it stays true after a failed open until camaraStatus
     * clears it after 600 ticks or after a preview stall.
     */
    private boolean mCameraParaError = false;
    /**
     * Set after a 200-tick stall; while set, the polling thread reports onCameraError every tick
     * and camaraClose logs each step as an error.
     */
    private boolean mCameraPreviewError = false;
    private boolean mCameraPreviewStatus = false;       //标志摄像头预览回调正在处理数据
    /**
     * Set only when continuous-video focus is applied in setMeteringRect; nothing here resets it.
     */
    private boolean mCameraAutoFocused = false;

    private Object mCameraSwitchLock = new Object();
    private CameraHelper2Listener cameraHelper2Listener;
    private CameraHelper2AutoFocusListener cameraHelper2AutoFocusListener;

    // 摄像头自动聚焦回调 FocusStatus
    private Camera.AutoFocusMoveCallback mAutoFocusMoveCallback = new Camera.AutoFocusMoveCallback() {
        @Override
        public void onAutoFocusMoving(boolean start, Camera camera) {
            Log.d(TAG, "onAutoFocusMoving: " + start);
            // Reads the listener under the same lock that setCameraAutoFocused writes it with;
            // only the end of a focus move (start false) is reported.
            synchronized (mCameraSwitchLock) {
                if (!start && cameraHelper2AutoFocusListener != null) {
                    cameraHelper2AutoFocusListener.onCameraAutoFocused();
                }
            }
        }
    };

    /**
     *  摄像头驱动线程，将轮询摄像头的状态，如果摄像头状态错误（长时间没有收到摄像头的数据），
     *  摄像头驱动将关闭摄像头并重新打开。
     */
    private Thread cameraThread = new Thread() {
        public void run() {
            // Starting at 0 makes the first error tick log at once, because the elapsed time is
            // huge.
            long debug_start = 0;
            while (!mCameraExit) {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Each tick brings the camera in line with mCameraOpen; camaraClose does nothing
                // when no camera is held.
                if (mCameraOpen) {
                    if (mCamera == null) {
                        camaraOpen();
                    }
                    camaraStatus();
                } else {
                    camaraClose();
                }

                // 摄像头错误时，通知错误并打印日志
                if (mCameraPreviewError) {
                    if (cameraHelper2Listener != null) {
                        cameraHelper2Listener.onCameraError(0);
                    }

                    // onCameraError fires every tick, but these logs are limited to one burst per
                    // 1000 ms by resetting debug_start.
                    long run = System.currentTimeMillis() - debug_start;
                    if (run > 1000) {
                        Log.e(mLogTag, "Error: Camera Preview Has Stoped More then 10s!!!");
                        Log.e(mLogTag, "Error: CameraPreviewStatus is " + mCameraPreviewStatus);
                        debug_start = System.currentTimeMillis();
                    }
                }
            }
            // Releasing here, before run returns, means onDestroy's join finishes only after the
            // camera is released.
            camaraClose();
        }
    };

    /**
     * setMeteringRect and setAutoFocus
     */
    private void setMeteringRect(int x, int y) {
        // Throws if mCamera is null, so it must be called only after a successful open, as
        // camaraOpen does.
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.getMaxNumMeteringAreas() > 0) {
            List<Camera.Area> areas = new ArrayList<Camera.Area>();
            // A 200 by 200 pixel box around (x, y) is mapped to the camera's -1000..1000 area
            // space; for a 1280x720 preview and (640, 360) this gives -157, -278, 156, 277.
            Rect rect = new Rect(x - 100, y - 100, x + 100, y + 100);
            // 区域的值被限定在[-1000 ,1000]
            int left = rect.left * 2000 / mWidth - 1000;
            int top = rect.top * 2000 / mHeight - 1000;
            int right = rect.right * 2000 / mWidth - 1000;
            int bottom = rect.bottom * 2000 / mHeight - 1000;
            // Only the side that can leave the range is clamped; for x = 50 the left edge -50 maps
            // to -1078 and becomes -1000.
            left = left < -1000 ? -1000 : left;
            top = top < -1000 ? -1000 : top;
            right = right > 1000 ? 1000 : right;
            bottom = bottom > 1000 ? 1000 : bottom;
            Rect area1 = new Rect(left, top, right, bottom);
            // 1000 is the highest weight a Camera.Area accepts.
            areas.add(new Camera.Area(area1, 1000));
            parameters.setMeteringAreas(areas);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        for (String mode : focusModes) {
            if (mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                Log.d(TAG, "setMeteringRect: FOCUS_MODE_CONTINUOUS_VIDEO");
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                mCameraAutoFocused = true;
                break;
            }
        }
        // The metering areas set above take effect only in this branch, that is, when
        // continuous-video focus is supported.
        if (mCameraAutoFocused) {
            mCamera.cancelAutoFocus();
            mCamera.setParameters(parameters);
            mCamera.setAutoFocusMoveCallback(mAutoFocusMoveCallback);
        }
    }

    /**
     * get camara Orientation
     */
    private int getOrientation(Activity activity, int mCameraID) {
        // Follows the usual setDisplayOrientation calculation: a back camera with sensor
        // orientation 90 on a display at ROTATION_0 gives (90 - 0 + 360) % 360 = 90.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraID, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }

        int result;
        // front-facing
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front preview is mirrored, so the sum is negated; sensor 270 with display 90
            // gives 0, then (360 - 0) % 360 = 0.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }


    /**
     * 摄像头
     * mCameraOpen和mCameraAutoFocus是用户命令摄像头并行的切换设置。
     * 只有重新打开摄像头，摄像头的参数设置才生效。
     */
    private void camaraOpen() {
        // Attempts are held back while a previous attempt or failure has left mCameraParaError
        // set.
        if (!mCameraParaError) {
            Log.d(TAG, "CamaraOpen: Start!");

            // Up to 20 tries, each after a 100 ms sleep, so a failing open gives up after about 2
            // s.
            int tryopen = 20;
            synchronized (mCameraSwitchLock) {
                // The flag is raised before trying, so any failure path that does not clear it
                // blocks reopening until camaraStatus resets it.
                mCameraParaError = true;
            }

            if (cameraHelper2Listener != null) {
                // onCameraStatus(true) is sent before any camera exists; a failed attempt later
                // sends false.
                cameraHelper2Listener.onCameraStatus(true);
            }

            int id = 0;
            while (tryopen != 0) {
                try {
                    Thread.sleep(100);
                    if (mCameraOpen) {
                        // 打印摄相头数量
                        int cameraNumber = Camera.getNumberOfCameras();

                        Log.d(TAG, "camaraOpen: cameraNumber is " + cameraNumber);
                        // The first id that opens wins; if id 0 throws because it is busy, id 1 is
                        // used and its id feeds getOrientation.
                        for (int i = 0; i < cameraNumber; i++) {
                            try {
                                mCamera = Camera.open(i);
                                id = i;
                                Log.d(TAG, "camaraOpen: id is " + i);
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                                continue;
                            }
                        }

                        if (mCamera == null) {
                            tryopen--;
                        } else {
                            break;
                        }
                    } else {
                        synchronized (mCameraSwitchLock) {
                            // A close request during the attempt ends it and clears the guard, so
                            // a later openCamara can try again at once.
                            mCameraParaError = false;
                        }
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                if (mCamera != null) {
                    // 设置摄像头参数
                    int Ori = getOrientation(mActivity, id);
                    Camera.Parameters parameters = mCamera.getParameters();
                    // An unsupported size makes setParameters throw, which lands in the catch
                    // below and closes the camera.
                    parameters.setPreviewSize(mWidth, mHeight);
                    parameters.setPreviewFormat(ImageFormat.NV21);
                    parameters.setPictureFormat(ImageFormat.JPEG);
                    mCamera.setParameters(parameters);
                    mCamera.setDisplayOrientation(Ori);

                    mCamera.setPreviewDisplay(mSurfaceHolder);
                    mCamera.startPreview();
                    // With a callback buffer, frames arrive only while a buffer is queued.
                    mCamera.setPreviewCallbackWithBuffer(this);
                    // One NV21 buffer at 12 bits per pixel, e.g. 1280 * 720 * 12 / 8 = 1,382,400
                    // bytes; the next frame needs onPreviewFrame to return it.
                    mCamera.addCallbackBuffer(new byte[mWidth * mHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8]);
                    if (mCameraAutoFocus) {
                        setMeteringRect(mWidth / 2, mHeight / 2);
                    }

                    synchronized (mCameraSwitchLock) {
                        // A fresh open restarts stall counting from zero.
                        mCameraError = 0;
                        mCameraParaError = false;
                        mCameraPreviewError = false;
                    }
                    Log.d(mLogTag, "CamaraOpen: Success!");
                } else {
                    // mCameraParaError stays set here unless the close request path cleared it, so
                    // reopening waits for camaraStatus to reach 600 ticks.
                    if (mCameraOpen) {
                        Log.e(mLogTag, "CamaraOpen: Error, Can not Open Camera!");
                    } else {
                        Log.d(mLogTag, "CamaraOpen: Stoped, Camera Not Open!");
                    }
                    if (cameraHelper2Listener != null) {
                        cameraHelper2Listener.onCameraStatus(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(mLogTag, "CamaraOpen: Error, Set Camera Parameters Failed!");
                synchronized (mCameraSwitchLock) {
                    mCameraError = 0;
                    // Leaving the guard set and then closing means the next ticks do not retry
                    // until camaraStatus clears it after about 30 s.
                    mCameraParaError = true;
                    mCameraPreviewError = false;
                }
                //报错后应该关闭摄像头
                camaraClose();
            }
        }
    }

    /**
     * close camara
     */
    private void camaraClose() {
        // Teardown runs in a fixed order: cancel focus, remove the frame callback, stop the
        // preview, then release.
        if (mCamera != null) {
            if (mCameraPreviewError) {
                Log.e(mLogTag, "CamaraClose: Start! mCameraPreviewError!");
            } else {
                Log.d(mLogTag, "CamaraClose: Start!");
            }

            try {
                if (mCameraAutoFocus) {
                    if (mCameraPreviewError) {
                        Log.e(mLogTag, "CamaraClose: cancelAutoFocus! mCameraPreviewError!");
                    }
                    mCamera.cancelAutoFocus();
                }
                if (mCameraPreviewError) {
                    Log.e(mLogTag, "CamaraClose: setPreviewCallback! mCameraPreviewError!");
                }
                mCamera.setPreviewCallback(null);
                if (mCameraPreviewError) {
                    Log.e(mLogTag, "CamaraClose: stopPreview! mCameraPreviewError!");
                }
                mCamera.stopPreview();
                if (mCameraPreviewError) {
                    Log.e(mLogTag, "CamaraClose: release! mCameraPreviewError!");
                }

                mCamera.release();
                mCamera = null;
                if (mCameraPreviewError) {
                    Log.e(mLogTag, "CamaraClose: Success! mCameraPreviewError");
                } else {
                    Log.d(mLogTag, "CamaraClose: Success!");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Clearing the reference and reporting false even when a step threw lets the next
                // open start from no camera.
                mCamera = null;
                if (cameraHelper2Listener != null) {
                    cameraHelper2Listener.onCameraStatus(false);
                }
            }
        }
    }

    /**
     * judge camara status
     */
    private void camaraStatus() {
        if (mCameraOpen) {
            if (mCamera == null) {
                // With no camera, the error is reported only when the count is 0, so once per
                // 600-tick cycle; then the guard is cleared to allow another open.
                if (mCameraError == 0 && cameraHelper2Listener != null) {
                    cameraHelper2Listener.onCameraError(0);
                }
                synchronized (mCameraSwitchLock) {
                    mCameraError++;
                    if (mCameraError >= 600) {
                        mCameraError = 0;
                        mCameraParaError = false;
                    }
                }
            } else {
                boolean err = false;
                synchronized (mCameraSwitchLock) {
                    // onPreviewFrame resets this count, so reaching 200 means 200 ticks passed
                    // without a frame.
                    mCameraError++;
                    if (mCameraError >= 200) { // 摄像头10s 未回调数据，认为摄像头错误
                        Log.e(mLogTag, "Error: Camera Preview Stoped (10s), mCameraPreviewStatus is " + mCameraPreviewStatus);
                        Log.e(mLogTag, "Error: Camera Preview Stoped, Try to Close Camera!");
                        err = true;
                        mCameraError = 0;
                        mCameraPreviewError = true;
                        mCameraParaError = false;
                    }
                }
                // The listener call and the close run outside the lock; the next tick sees mCamera
                // null and reopens.
                if (err) {
                    if (cameraHelper2Listener != null) {
                        cameraHelper2Listener.onCameraError(0);
                    }
                    camaraClose();
                }
            }
        }
    }

    /**
     * init 摄像头驱动
     */
    public CameraHelper2(String parent, Activity activity, CameraParams2 params) {
        // Settings are copied here once, so later changes to params have no effect; asserts act
        // only when assertions are enabled.
        mLogTag = parent + "." + TAG;
        assert (activity != null);
        assert (params != null);

        mActivity = activity;
        mSurfaceView = params.surfaceView;
        mSurfaceHolder = mSurfaceView.getHolder();
        mWidth = params.preview_width;
        mHeight = params.preview_height;
        mCameraAutoFocus = params.preview_autofocus;
        cameraHelper2Listener = params.cameraHelper2Listener;

        // Started last so the thread sees every field set; a Thread can start only once, so the
        // helper cannot be reused after onDestroy.
        cameraThread.start();
    }

    /**
     * destroy 摄像头
     */
    public void onDestroy() {
        Log.d(mLogTag, "onDestroy");
        try {
            // The join can wait for an open attempt in progress (up to about 2 s) plus the final
            // close.
            mCameraExit = true;
            cameraThread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Android echo resolution data stream
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // True only while the listener runs; stall logs print it to show whether the stall is
        // inside the listener.
        mCameraPreviewStatus = true;
        synchronized (mCameraSwitchLock) {
            mCameraError = 0;
            mCameraPreviewError = false;
        }
        if (cameraHelper2Listener != null) {
            cameraHelper2Listener.onPreviewFrame(data, camera);
        }
        mCameraPreviewStatus = false;
        // The array is queued again for the next frame, so the listener must not keep data after
        // it returns.
        camera.addCallbackBuffer(data);
    }

    /**
     * open Camara
     */
    public void openCamara() {
        Log.d(mLogTag, "openCamara");
        // Only sets the flag; the camera opens on a later polling tick.
        mCameraOpen = true;
    }

    /**
     * close Camara
     */
    public void closeCamara() {
        Log.d(mLogTag, "closeCamara");
        mCameraOpen = false;
    }

    public boolean isCameraAutoFocused() {
        return mCameraAutoFocused;
    }

    public void setCameraAutoFocused(CameraHelper2AutoFocusListener l) {
        synchronized (mCameraSwitchLock) {
            cameraHelper2AutoFocusListener = l;
        }
    }

    /**
     * onCameraError is always called with 0; onCameraStatus is true at the start of an open and
     * false on a failed open or a close.
     */
    public interface CameraHelper2Listener {
        void onPreviewFrame(byte[] data, Camera camera);

        void onCameraStatus(boolean State);

        void onCameraError(int error);
    }

    public interface CameraHelper2AutoFocusListener {
        void onCameraAutoFocused();
    }
}
