/*
 * Keeps a binder connection to a vision service, streams camera frames to it, manages enrolled
 * users and launches the service's enrolment and recognition screens. The constructor starts
 * binding, and a Handler retry posted every second keeps trying until onServiceConnected arrives.
 * Once connected, a background thread polls every 50 ms and moves the service's camera and video
 * mode toward the state asked for by onResume or onPause. Head images are fetched one person at a
 * time: UserGetList fills a queue, mHead requests the front entry, and HeadListener callbacks
 * write the file and post the next request. onDestroy stops the thread, whose exit unbinds the
 * service.
 */
package com.zenviza.robotvisionservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RobotVisionClient {

    /**
     * Used as the suffix of mLogTag and, on its own, as the log tag of the user-management
     * methods.
     */
    public static final String TAG = "RobotVisionClient";

    /**
     * Replaced in the constructor by a tag with the caller's prefix; the same string is handed to
     * ListenerJNI.
     */
    private String mLogTag = "RobotVisionClient";

    /**
     * Used to bind and unbind the service and to locate the cache directory for head images.
     */
    private Context mContext = null;
    /**
     * Null until onServiceConnected and again after a disconnect or ConnectClose; most uses hold
     * mRVFSManagerLock and check for null before each remote call.
     */
    private RVFSManager mRVFSManager = null;
    /**
     * Also guards isbindService, isVideoModeOn, mWidth, mHeight and the four frame buffers.
     */
    private Object mRVFSManagerLock = new Object();

    /**
     * Created lazily by OpenEventListener only when event listening was requested, and set back to
     * null by CloseEventListener.
     */
    private ListenerJNI mVisionListener = null;
    private Object mVisionListenerLock = new Object();

    /**
     * One list instance is reused: UserGetList clears and refills it and returns it, so a list a
     * caller holds changes on the next call.
     */
    private List<UserData> mUserList = new ArrayList<UserData>();

    /**
     * When false, CameraOn and CameraOff only update the flags and report status; they send no
     * video-mode change.
     */
    private boolean mWithCamera = false;
    private boolean mWithEventlistener = false;

    /**
     * May be null; each callback checks for null before calling it.
     */
    private FaceEventListener mClientListener = null;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, and the reconnect
     * and head-fetch runnables run there.
     */
    private Handler mHandler = null;
    public static final String VERSION = "V0.1.2_20190920";

    /**
     * Held while the camera flags are written together, so the started and stopped flags change as
     * a pair.
     */
    private Object mCameraStatusLock = new Object();

    /**
     * FIFO queue of person ids whose head image must be fetched; the front entry is the one in
     * flight and is removed only in OnHeadEnd.
     */
    private List<Integer> mHeadList = new ArrayList<Integer>();
    private Object mHeadLock = new Object();
    /**
     * Key passed to GetHead, derived by UserGetList when it queues heads.
     */
    private String mKey = "";
    /**
     * Output stream for the head image being received; opened by OnHeadStart, written by
     * OnHeadData and closed by CloseHead.
     */
    private FileOutputStream fos = null;

    /**
     * Requests the front queued head but leaves it in the queue; OnHeadEnd removes it and
     * schedules the next request.
     */
    private Runnable mHead = new Runnable() {
        @Override
        public void run() {
            synchronized (mHeadLock) {
                if (mHeadList.size() <= 0) {
                    return;
                }
                int personId = mHeadList.get(0);
                try {
                    if (mRVFSManager != null) {
                        mRVFSManager.GetHead(mKey, personId, mHeadListener);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Closes and clears the current head stream under mHeadLock; does nothing when no stream is
     * open.
     */
    private void CloseHead() {
        synchronized (mHeadLock) {
            try {
                if (fos != null) {
                    fos.close();
                    fos = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Service callbacks for one head transfer, in order: start opens the cache file, data appends
     * bytes, end closes the file, notifies the client and moves the queue along.
     */
    private HeadListener mHeadListener = new HeadListener.Stub() {

        @Override
        public void OnHeadStart(int personId) throws RemoteException {
            // Closes any stream left open by an unfinished transfer before fos is replaced.
            CloseHead();
            synchronized (mHeadLock) {
                try {
                    String dir = mContext.getCacheDir() + "/head/";
                    // mkdir creates only the final "head" level; the cache directory itself
                    // already exists.
                    mkdir(dir);
                    String head = mContext.getCacheDir() + "/head/" + personId + ".jpg";
                    // Opening truncates an existing file of that name; if the open fails, fos
                    // stays null and the following OnHeadData calls write nothing.
                    fos = new FileOutputStream(head);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void OnHeadEnd(int personId, boolean isok) throws RemoteException {
            // The file is closed before OnHeadUpdate so the client reads a complete image.
            CloseHead();
            if (isok && mClientListener != null) {
                mClientListener.OnHeadUpdate(personId);
            }
            synchronized (mHeadLock) {
                if (mHeadList.size() > 0) {
                    // Drops the front entry, the one mHead requested, without comparing it with
                    // personId.
                    mHeadList.remove(0);
                }
                if (mHeadList.size() > 0 && mHandler != null) {
                    // Waits 100 ms after a success and 500 ms after a failure; for example, with
                    // queue [3, 7, 9], a good end for 3 leaves [7, 9] and requests 7 about 100 ms
                    // later.
                    mHandler.removeCallbacks(mHead);
                    if (isok) {
                        mHandler.postDelayed(mHead, 100);
                    } else {
                        mHandler.postDelayed(mHead, 500);
                    }
                }
            }
        }

        @Override
        public void OnHeadData(int personId, byte[] data, int len) throws RemoteException {
            synchronized (mHeadLock) {
                try {
                    if (fos != null) {
                        // Writes exactly len bytes of data; data that arrives while no stream is
                        // open is dropped.
                        fos.write(data, 0, len);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Forwards the service's registration events to the client unchanged.
     */
    private RegisterEventListener mOnRegisterEventListener = new RegisterEventListener.Stub() {
        @Override
        public void OnRegisterEvent(String event) throws RemoteException {
            if (mClientListener != null) {
                mClientListener.OnRegisterEvent(event);
            }
        }
    };

    /**
     * Retry step posted by ConnectStart; running ConnectStart again reposts it, so it repeats
     * every second until onServiceConnected or ConnectClose removes it.
     */
    private Runnable mReconnect = new Runnable() {
        @Override
        public void run() {
            Log.d(mLogTag, "Reconnect");
            synchronized (mRVFSManagerLock) {
                // A bind that reported success but produced no connection within the delay is
                // treated as failed, and binding starts again.
                if (isbindService && mRVFSManager == null) {
                    Log.e(mLogTag, "Reconnect: error, isbindService is true, but mRVFSManager is null.");
                    isbindService = false;
                }
                if (!isbindService) {
                    ConnectStart();
                }
            }
        }
    };
    /**
     * The retry is posted before binding, so even a successful bindService call is retried if
     * onServiceConnected has not arrived a second later.
     */
    private void ConnectStart() {
        synchronized (mRVFSManagerLock) {
            if (mHandler != null) {
                mHandler.removeCallbacks(mReconnect);
                mHandler.postDelayed(mReconnect, 1000);
            }
            if (!isbindService) {
                Log.d(mLogTag, "ConnectStart");
                // createIntent returns null unless exactly one service answers the action; binding
                // is then skipped and the posted retry tries again.
                Intent intent = createIntent(mContext, "com.zenviza.robotvisionservice.RVFSManager");
                if (intent != null) {
                    isbindService = mContext.bindService(intent, mServiceConnection , Context.BIND_AUTO_CREATE);
                }
                if (!isbindService) {
                    Log.e(mLogTag, "ConnectStart: bindService error!");
                }
            } else {
                Log.w(mLogTag, "ConnectStart: bindService is " + isbindService);
            }
        }
    }
    /**
     * Tears the connection down: pending reconnect and head posts are all dropped, video mode is
     * restored if it was switched, the listener is unregistered, and the service is unbound.
     */
    private void ConnectClose() {
        Log.d(mLogTag, "ConnectClose");
        synchronized (mRVFSManagerLock) {
            if (mHandler != null) {
                // Passing null removes every callback and message on this Handler, which ends both
                // the reconnect loop and the head-fetch loop.
                mHandler.removeCallbacksAndMessages(null);
            }
            try {
                if (mRVFSManager != null) {
                    // Sends the restore only if the last value sent was the switch made by
                    // CameraOn or SendFrame; a RemoteException here is ignored because the
                    // connection is closing anyway.
                    if (!isVideoModeOn) {
                        isVideoModeOn = true;
                        mRVFSManager.SetVideoMode(false, true);
                    }
                    mRVFSManager.unregisterListener(mOnRegisterEventListener);
                    mRVFSManager = null;
                }
            } catch (RemoteException e1) {
            }
            if (isbindService) {
                Log.d(mLogTag, "ConnectClose");
                if (mContext != null) {
                    mContext.unbindService(mServiceConnection);
                }
            }
            isbindService = false;
            isVideoModeOn = true;
        }
        // Runs outside mRVFSManagerLock; the head stream and native listener have their own locks.
        CloseHead();
        CloseEventListener();
    }
    /**
     * Binding callbacks; the Android framework calls them on the main thread.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(mLogTag, "onServiceDisconnected");
            // A lost service is rebound through the same one-second retry loop.
            if (mHandler != null) {
                mHandler.removeCallbacks(mReconnect);
                mHandler.postDelayed(mReconnect, 1000);
            }
            synchronized (mCameraStatusLock) {
                // Resets the flags so the next daemon pass reapplies the wanted state: with the
                // camera wanted on, isCameraStarted becomes false and CameraOn runs again; with it
                // off, both flags become false and CameraOff runs again.
                if (isCameraOn) {
                    isCameraStarted = false;
                    isCameraStoped = true;
                } else {
                    isCameraStarted = false;
                    isCameraStoped = false;
                }
            }
            // The next service instance starts in its own video mode and without a frame size, so
            // the last values sent no longer hold.
            synchronized (mRVFSManagerLock) {
                mRVFSManager = null;
                isVideoModeOn = true;
                mWidth = 0;
                mHeight = 0;
            }
            // Reports the lost connection first, then a "onServiceDisconnected" register event.
            if (mClientListener != null) {
                mClientListener.onConnectionStatus(false);
                mClientListener.OnRegisterEvent("onServiceDisconnected");
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(mLogTag, "onServiceConnected");
            // Connected, so the pending retry is cancelled.
            if (mHandler != null) {
                mHandler.removeCallbacks(mReconnect);
            }
            synchronized (mRVFSManagerLock) {
                mRVFSManager = RVFSManager.Stub.asInterface(service);
                try {
                    if (mRVFSManager != null) {
                        // Registration events start arriving only after this call; a
                        // RemoteException leaves the manager set but unregistered.
                        mRVFSManager.registerListener(mOnRegisterEventListener);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            if (mClientListener != null) {
                mClientListener.OnRegisterEvent("onServiceConnected");
            }
            // Starts the daemon thread only when none is running, so reconnects reuse the thread
            // already polling.
            DeamonThreadStart("onServiceConnected");
        }
    };

    /**
     * Result of the last bindService call; cleared by ConnectClose and by the retry when no
     * connection followed.
     */
    private boolean isbindService = false;
    /**
     * Camera state asked for by onResume and onPause; volatile because the daemon thread reads it
     * on every pass.
     */
    private volatile boolean isCameraOn = false;
    /**
     * Records whether the wanted state has been applied; both false means neither start nor stop
     * has been applied yet.
     */
    private boolean isCameraStarted = false;
    private boolean isCameraStoped = false;
    /**
     * Records the last SetVideoMode value sent (true at start, after a disconnect and after
     * ConnectClose), so each transition reaches the service only once.
     */
    private boolean isVideoModeOn = true;
    /**
     * Called by the daemon thread while the camera is wanted on; returns at once if the start is
     * already applied.
     */
    private void CameraOn() {
        if (isCameraStarted) {
            return ;
        }
        Log.d(mLogTag, "CameraOn");
        // Without camera control the start counts as applied as soon as the service is connected;
        // if it is not, the flags stay unset and the next pass retries.
        if (!mWithCamera) {
            synchronized (mRVFSManagerLock) {
                if (mRVFSManager != null) {
                    synchronized (mCameraStatusLock) {
                        isCameraStarted = true;
                        isCameraStoped = false;
                    }
                }
            }
            if (isCameraStarted && mClientListener != null) {
                mClientListener.onConnectionStatus(true);
            }
            return ;
        }
        boolean isOk = false;
        // Leaves the loop on success, when onPause clears isCameraOn, or when the daemon thread is
        // told to stop.
        while (mThreadStartRun && isCameraOn) {
            try {
                synchronized (mRVFSManagerLock) {
                    if (mRVFSManager != null) {
                        // Switches the service's video mode at most once per transition;
                        // isVideoModeOn records the last value sent.
                        if (isVideoModeOn) {
                            isVideoModeOn = false;
                            mRVFSManager.SetVideoMode(true, false);
                        }
                        // Proceeds only once the service's IsCameraStop reports true; until then
                        // it logs and polls again.
                        if (mRVFSManager.IsCameraStop()) {
                            isOk = true;
                            break;
                        }
                        Log.w(mLogTag, "WaitCameraStop: " + mLogTag);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Sleeps outside mRVFSManagerLock, so SendFrame and the user methods can take the lock
            // between polls.
            try {
                Thread.sleep(50);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // If the loop ended without success, the flags stay as they were and the next daemon pass
        // tries again.
        if (isOk) {
            synchronized (mCameraStatusLock) {
                isCameraStarted = true;
                isCameraStoped = false;
            }
            if (mClientListener != null) {
                mClientListener.onConnectionStatus(true);
            }
        }
    }
    /**
     * Mirror of CameraOn for the stop direction; returns at once if the stop is already applied.
     */
    private void CameraOff() {
        if (isCameraStoped) {
            return ;
        }
        Log.d(mLogTag, "CameraOff");
        if (!mWithCamera) {
            synchronized (mRVFSManagerLock) {
                if (mRVFSManager != null) {
                    synchronized (mCameraStatusLock) {
                        isCameraStarted = false;
                        isCameraStoped = true;
                    }
                }
            }
            if (isCameraStoped && mClientListener != null) {
                mClientListener.onConnectionStatus(false);
            }
            return ;
        }
        try {
            synchronized (mRVFSManagerLock) {
                if (mRVFSManager != null) {
                    // Sends the restore only if CameraOn or SendFrame switched the mode; the flags
                    // change only while connected, so a disconnected stop is retried on the next
                    // pass.
                    if (!isVideoModeOn) {
                        isVideoModeOn = true;
                        mRVFSManager.SetVideoMode(false, true);
                    }
                    synchronized (mCameraStatusLock) {
                        isCameraStarted = false;
                        isCameraStoped = true;
                    }
                }
            }
            if (isCameraStoped && mClientListener != null) {
                mClientListener.onConnectionStatus(false);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * True from thread creation until its loop ends; it stops DeamonThreadStart from starting a
     * second thread.
     */
    private boolean mThreadStartBusy = false;
    /**
     * Cleared by finallize to end the daemon loop; volatile because another thread writes it.
     */
    private volatile boolean mThreadStartRun = false;
    private Thread mThreadStart = null;
    /**
     * The argument is used only in the log line.
     */
    private void DeamonThreadStart(String start) {
        if (!mThreadStartBusy) {
            Log.d(mLogTag, "DeamonThreadStart: " + start);
            mThreadStartBusy = true;
            mThreadStartRun = true;
            mThreadStart = new Thread(new Runnable() {
                public void run() {
                    // Every 50 ms applies the wanted camera state; CameraOn and CameraOff return
                    // at once when their state is already applied, so idle passes cost little.
                    while (mThreadStartRun) {
                        if (isCameraOn) {
                            CameraOn();
                        } else {
                            CameraOff();
                        }
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Ending the loop also tears down the connection, on this worker thread,
                    // before the thread marks itself free.
                    ConnectClose();
                    mThreadStartBusy = false;
                    mThreadStartRun = false;
                }
            });
            mThreadStart.start();
        }
    }

    /**
     * Opens the native listener at most once, and only when event listening was requested; native
     * load errors are caught so the client runs on without events.
     */
    private void OpenEventListener() {
        synchronized (mVisionListenerLock) {
            if (!mWithEventlistener) {
                return ;
            }
            if (mVisionListener != null) {
                return ;
            }
            Log.d(mLogTag, "OpenEventListener");
            try {
                // If the constructor throws, mVisionListener stays null and the next onResume
                // tries again.
                mVisionListener = new ListenerJNI(mLogTag);
                if (mVisionListener != null) {
                    mVisionListener.setOnEventListening(new OnEventListening() {
                        @Override
                        public void EventListening(String event) {
                            // Events are sorted by prefix: "rvf;vision;event;" is removed and the
                            // rest forwarded, "ok" and "error" events are only logged, and
                            // anything else is ignored; for example "rvf;vision;event;face;1"
                            // reaches onVisionEvent as "face;1".
                            if (event.startsWith("rvf;vision;event;")) {
                                // replace removes every occurrence of the prefix in the string,
                                // not only the leading one.
                                String evt = event.replace("rvf;vision;event;", "");
                                if (mClientListener != null) {
                                    mClientListener.onVisionEvent(evt);
                                }
                            } else if (event.startsWith("rvf;vision;ok;")) {
                                Log.d(mLogTag, "OpenEventListener: " + event);
                            } else if (event.startsWith("rvf;vision;error;")) {
                                Log.e(mLogTag, "OpenEventListener: " + event);
                            }
                        }
                    });
                    mVisionListener.Start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Stops the native listener; TurnEvent calls are ignored until OpenEventListener runs again.
     */
    private void CloseEventListener() {
        synchronized (mVisionListenerLock) {
            if (mVisionListener != null) {
                Log.d(mLogTag, "CloseEventListener");
                mVisionListener.Close();
                mVisionListener = null;
            }
        }
    }

    /**
     * Creates a single directory level if missing; failures are only printed.
     */
    private void mkdir(String dir) {
        File file = null;
        try {
            file = new File(dir);
            if (!file.exists()) {
                file.mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Events passed to onVisionEvent have "rvf;vision;event;" removed, so one that began with this
     * full prefix arrives starting with "face;".
     */
    public static final String FACE_TAG = "rvf;vision;event;face;";

    /**
     * Client callbacks can arrive on the daemon thread, binder threads, the main thread or the
     * native listener's thread; onConnectionStatus reflects the camera state applied, not just the
     * binding.
     */
    public interface FaceEventListener {
        void onVisionEvent(String event);

        void onConnectionStatus(boolean status);

        void OnRegisterEvent(String event);

        void OnHeadUpdate(int personId);
    }


    /**
     * Stops the daemon loop and waits for it; the thread's exit runs ConnectClose. If no thread
     * was ever started, it unbinds directly instead. The join blocks the caller until the current
     * 50 ms sleep or CameraOn poll ends.
     */
    protected void finallize() {
        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        mThreadStartRun = false;
        if (mThreadStart != null) {
            try {
                mThreadStart.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mThreadStart = null;
        } else {
            ConnectClose();
        }
    }

    /**
     * Starts binding at once, so it must run on a thread with a Looper for the no-argument
     * Handler.
     */
    public RobotVisionClient(String parent, Context context, FaceEventListener listener, boolean withCamera, boolean withEventlistener) {
        // The log tag becomes "<parent>.RobotVisionClient". The same value also names the native
        // event listener.
        mLogTag = parent + "." + TAG;
        mContext = context;
        mClientListener = listener;
        mWithCamera = withCamera;
        mWithEventlistener = withEventlistener;
        mHandler = new Handler();
        Log.d(mLogTag, "RobotVisionClient: VERSION (" + VERSION + ")");
        ConnectStart();
    }

    /**
     * Clearing isCameraStarted makes the daemon thread run CameraOn again even if a start was
     * applied earlier.
     */
    public void onResume() {
        synchronized (mCameraStatusLock) {
            isCameraStarted = false;
            isCameraOn = true;
        }
        OpenEventListener();
    }

    /**
     * Clearing isCameraStoped makes the daemon thread run CameraOff again even if a stop was
     * applied earlier.
     */
    public void onPause() {
        synchronized (mCameraStatusLock) {
            isCameraStoped = false;
            isCameraOn = false;
        }
        CloseEventListener();
    }

    /**
     * Stops the daemon thread and unbinds; see finallize.
     */
    public void onDestroy() {
        finallize();
    }

    /**
     * Forwards to the native listener; the call does nothing while the listener is closed (paused,
     * or event listening disabled).
     */
    public void TurnEvent(String event, boolean on) {
        synchronized (mVisionListenerLock) {
            if (mVisionListener != null) {
                mVisionListener.OnEvent(event, on);
            }
        }
    }

    /**
     * Zero until the first frame and after a disconnect, so the first SendFrame to each service
     * instance configures it.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Each buffer holds one quarter of a frame of width × height × 1.5 bytes; for 640 × 480 that
     * is 640 × 720 / 4 = 115200 bytes, or 460800 in total.
     */
    private byte[] buffer1;
    private byte[] buffer2;
    private byte[] buffer3;
    private byte[] buffer4;
    /**
     * Same as the full overload with auto-registration off.
     */
    public void SendFrame(Context context, byte[] data, int width, int height) {
        SendFrame(context, data, width, height, false);
    }
    // The frame is sent to the service in four equal parts.
    public void SendFrame(Context context, byte[] data, int width, int height, boolean isAutoRegister) {
        try {
            synchronized (mRVFSManagerLock) {
                if (mRVFSManager != null) {
                    // Size, video mode and auto-register flag are sent only when the frame size
                    // changes, so changing isAutoRegister alone at an unchanged size does not
                    // reach the service.
                    if (mWidth != width || mHeight != height) {
                        mWidth = width;
                        mHeight = height;
                        buffer1 = new byte[mWidth * (mHeight + (mHeight / 2)) / 4];
                        buffer2 = new byte[mWidth * (mHeight + (mHeight / 2)) / 4];
                        buffer3 = new byte[mWidth * (mHeight + (mHeight / 2)) / 4];
                        buffer4 = new byte[mWidth * (mHeight + (mHeight / 2)) / 4];
                        if (isVideoModeOn) {
                            isVideoModeOn = false;
                            mRVFSManager.SetVideoMode(true, false);
                        }
                        mRVFSManager.SetImageWH(mWidth, mHeight);
                        mRVFSManager.SetAutoRegister(isAutoRegister);
                    }
                    // Each copy takes data.length / 4 bytes from offset k × data.length / 4; a
                    // tail of up to three bytes is dropped when the length is not a multiple of 4,
                    // and a quarter longer than a buffer throws an IndexOutOfBoundsException that
                    // is not caught here.
                    System.arraycopy(data, data.length * 0 / 4, buffer1, 0, data.length / 4);
                    System.arraycopy(data, data.length * 1 / 4, buffer2, 0, data.length / 4);
                    System.arraycopy(data, data.length * 2 / 4, buffer3, 0, data.length / 4);
                    System.arraycopy(data, data.length * 3 / 4, buffer4, 0, data.length / 4);
                    // The second argument gives the quarter's position, 0 to 3, in frame order.
                    mRVFSManager.SendImage(buffer1, 0);
                    mRVFSManager.SendImage(buffer2, 1);
                    mRVFSManager.SendImage(buffer3, 2);
                    mRVFSManager.SendImage(buffer4, 3);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the connection and the busy flag under the lock, then releases it and opens the photo
     * enrolment screen; true means only that the screen was launched, not that a user was added.
     */
    public boolean UserAddByPhoto(String parent, Context context, String fullname, String key, boolean isauto, boolean saveimage, String savedir) {
        synchronized (mRVFSManagerLock) {
            if (mRVFSManager == null) {
                Log.e(TAG, "UserAddByPhoto: error, mRVFSManager is null, " + getNickNameFromFullName(fullname));
                return false;
            }
            try {
                if (mRVFSManager.IsFaceRegisterBusy()) {
                    Log.e(TAG, "UserAddByPhoto: error, IsFaceRegisterBusy, " + getNickNameFromFullName(fullname));
                    return false;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, "UserAddByPhoto: error, RemoteException: " + e);
                return false;
            }
        }
        Log.d(parent + "." + TAG, "User: Add, Photo: " + getNickNameFromFullName(fullname));
        try {
            // The key is passed through KeyUtil.getKey before use; a launch failure such as a
            // missing activity is caught and returned as false.
            return startRegisterByPhoto(context, fullname, KeyUtil.getKey(context, key), isauto, saveimage, savedir);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "UserAddByPhoto: error, Exception, " + getNickNameFromFullName(fullname));
            return false;
        }
    }

    /**
     * Same checks as UserAddByPhoto, then opens the video enrolment screen; true means only that
     * it was launched.
     */
    public boolean UserAddByVideo(String parent, Context context, String fullname, String key, boolean isauto) {
        synchronized (mRVFSManagerLock) {
            if (mRVFSManager == null) {
                Log.e(TAG, "UserAddByVideo: error, mRVFSManager is null, " + getNickNameFromFullName(fullname));
                return false;
            }
            try {
                if (mRVFSManager.IsFaceRegisterBusy()) {
                    Log.e(TAG, "UserAddByVideo: error, IsFaceRegisterBusy, " + getNickNameFromFullName(fullname));
                    return false;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, "UserAddByVideo: error, Exception, " + getNickNameFromFullName(fullname));
                return false;
            }
        }
        Log.d(parent + "." + TAG, "User: Add, Video: " + getNickNameFromFullName(fullname));
        try {
            return startRegisterByVideo(context, fullname, KeyUtil.getKey(context, key), isauto);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "UserAddByVideo: error, Exception, " + getNickNameFromFullName(fullname));
            return false;
        }
    }

    /**
     * Same checks, then opens the portrait enrolment screen with the given path; true means only
     * that it was launched.
     */
    public boolean UserAddByPortrait(String parent, Context context, String portraitPath, String key, boolean isauto) {
        synchronized (mRVFSManagerLock) {
            if (mRVFSManager == null) {
                Log.e(TAG, "UserAddByPortrait: error, mRVFSManager is null, " + portraitPath);
                return false;
            }
            try {
                if (mRVFSManager.IsFaceRegisterBusy()) {
                    Log.e(TAG, "UserAddByPortrait: error, IsFaceRegisterBusy, " + portraitPath);
                    return false;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, "UserAddByPortrait: error, RemoteException, " + portraitPath);
                return false;
            }
        }
        Log.d(parent + "." + TAG, "User: Add, Portrait, Path is " + portraitPath);
        try {
            return startRegisterByPortrait(context, portraitPath, KeyUtil.getKey(context, key), isauto);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "UserAddByPortrait: error, Exception, " + portraitPath);
            return false;
        }
    }

    /**
     * Same connection and busy checks, then opens the recognition screen; true means only that it
     * was launched.
     */
    public boolean UserFaceRecognition(String parent, Context context) {
        synchronized (mRVFSManagerLock) {
            if (mRVFSManager == null) {
                Log.e(TAG, "UserFaceRecognition: error, mRVFSManager is null!!!");
                return false;
            }
            try {
                if (mRVFSManager.IsFaceRegisterBusy()) {
                    Log.e(TAG, "UserFaceRecognition: error, IsFaceRegisterBusy");
                    return false;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, "UserFaceRecognition: error, RemoteException");
                return false;
            }
        }
        Log.d(parent + "." + TAG, "User: FaceRecognition");
        try {
            return startFaceRecognition(context);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "startFaceRecognition: error, Exception!!!");
            return false;
        }
    }

    /**
     * Sends "rvn;vision;person;delete;<personId>;<key>;" (for person 12,
     * "rvn;vision;person;delete;12;<key>;") and deletes the cached head file only when SendCmd
     * returns true.
     */
    public boolean UserDelete(Context context, UserData user, String key) {
        synchronized (mRVFSManagerLock) {
            if (mRVFSManager == null) {
                Log.e(TAG, "UserDelete: error, mRVFSManager is null!!!");
                return false;
            }
            boolean ret = false;
            try {
                // The derived key is placed in the command text as it is; the fields are joined
                // without escaping.
                String cmd = "rvn;vision;person;delete;" + user.getPersonId() + ";" + KeyUtil.getKey(context, key) + ";";
                ret = mRVFSManager.SendCmd(cmd);
                if (ret) {
                    File head = new File(user.getHead(context));
                    head.delete();
                    Log.d(mLogTag, "User: Delete, " + user.getInfo() + " OK");
                } else {
                    Log.e(mLogTag, "User: Delete, " + user.getInfo() + " Failed");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, "UserDelete: error, RemoteException!!!");
            }
            return ret;
        }
    }
    /**
     * Same as the shorter overload, with fullname appended as one more field after the key.
     */
    public boolean UserDelete(Context context, UserData user, String fullname, String key) {
        synchronized (mRVFSManagerLock) {
            if (mRVFSManager == null) {
                Log.e(TAG, "UserDelete: error, mRVFSManager is null!!!");
                return false;
            }
            boolean ret = false;
            try {
                String cmd = "rvn;vision;person;delete;" + user.getPersonId() + ";" + KeyUtil.getKey(context, key) + ";" + fullname + ";";
                ret = mRVFSManager.SendCmd(cmd);
                if (ret) {
                    File head = new File(user.getHead(context));
                    head.delete();
                    Log.d(mLogTag, "User: Delete, " + user.getInfo() + " OK");
                } else {
                    Log.e(mLogTag, "User: Delete, " + user.getInfo() + " Failed");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, "UserDelete: error, RemoteException!!!");
            }
            return ret;
        }
    }

    /**
     * Joins the new values with commas into one field; for person 5 with "Ann", "30", "F" the
     * command is "rvn;vision;person;update;5;Ann,30,F;<key>;". Returns SendCmd's result, or false
     * on a RemoteException.
     */
    public boolean UserUpdate(Context context, UserData user, String fullname, String age, String gender, String key) {
        synchronized (mRVFSManagerLock) {
            if (mRVFSManager == null) {
                Log.e(TAG, "UserUpdate: error, mRVFSManager is null!!!");
                return false;
            }
            boolean ret = false;
            try {
                String newinfo = fullname + "," + age + "," + gender;
                String cmd = "rvn;vision;person;update;" + user.getPersonId() + ";" + newinfo + ";" + KeyUtil.getKey(context, key) + ";";
                ret = mRVFSManager.SendCmd(cmd);
                if (ret) {
                    Log.d(mLogTag, "User: Update, " + user.getInfo() + " Ok");
                } else {
                    Log.e(mLogTag, "User: Update, " + user.getInfo() + " Failed");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, "UserUpdate: error, RemoteException!!!");
            }
            return ret;
        }
    }

    /**
     * Clears the shared list first, so a caller gets an empty list when the service is not
     * connected or the remote call fails.
     */
    public List<UserData> UserGetList(Context context, String key, boolean loadhead) {
        synchronized (mRVFSManagerLock) {
            mUserList.clear();
            try {
                if (mRVFSManager != null) {
                    List<String> userlist = mRVFSManager.GetUserList(KeyUtil.getKey(context, key));
                    for (String user : userlist) {
                        // Each string from the service is parsed by the UserData constructor.
                        mUserList.add(new UserData(user));
                    }
                    if (loadhead) {
                        synchronized (mHeadLock) {
                            // Starting a new load replaces the key and the whole pending queue,
                            // including any fetch still queued from an earlier call.
                            mKey = KeyUtil.getKey(context, key);
                            mHeadList.clear();
                            // Queue heads whose cached file size differs from the reported size.
                            for (UserData userdata : mUserList) {
                                int personId = userdata.getPersonId();
                                String head = context.getCacheDir() + "/head/" + personId + ".jpg";
                                File file = new File(head);
                                // File.length returns 0 for a missing file, so an absent head
                                // gives "0" and is queued unless the reported size is also "0".
                                String size = "" + file.length();
                                if (!size.equals(userdata.getHeadSize())) {
                                    mHeadList.add(personId);
                                }
                            }
                            // Fetching starts 100 ms later, and only if the derived key is
                            // non-empty and at least one head is queued.
                            if (!mKey.isEmpty() && mHeadList.size() > 0 && mHandler != null) {
                                mHandler.removeCallbacks(mHead);
                                mHandler.postDelayed(mHead, 100);
                            }
                        }
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, "UserGetList: error, RemoteException!!!");
            }
            return mUserList;
        }
    }

    /**
     * Both keys pass through KeyUtil.getKey; nothing happens when disconnected, and no result is
     * returned.
     */
    public void ChangeKey(Context context, String keyold, String keynew) {
        synchronized (mRVFSManagerLock) {
            if (mRVFSManager != null) {
                try {
                    mRVFSManager.ChangeKey(KeyUtil.getKey(context, keyold), KeyUtil.getKey(context, keynew));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns false when disconnected or on a remote error as well, so false does not mean the
     * service is ready to register.
     */
    public boolean isFaceRegisterBusy() {
        synchronized (mRVFSManagerLock) {
            if (mRVFSManager == null) {
                Log.e(TAG, "isFaceRegisterBusy: error, mRVFSManager is null");
                return false;
            }
            try {
                return mRVFSManager.IsFaceRegisterBusy();
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, "isFaceRegisterBusy: error, RemoteException: " + e);
                return false;
            }
        }
    }

    /**
     * Takes the text after the last dot and cuts it at the first underscore; "com.a.Bob_01" gives
     * "Bob", and "___" splits into an empty array, so the whole "___" is returned.
     */
    private static String getNickNameFromFullName(String fullname) {
        int last = fullname.lastIndexOf(".");
        // A dot at index 0, or no dot at all, starts the name at index 0; a trailing dot leaves an
        // empty name.
        last = (last > 0) ? (last + 1) : 0;
        if (last > fullname.length()) {
            return "";
        }
        String subname = fullname.substring(last, fullname.length());
        String[] arrs = subname.split("_");
        if (arrs.length > 0) {
            return arrs[0];
        }
        return subname;
    }

    /**
     * Turns the action into an explicit component, since Android 5.0 and later reject implicit
     * intents for bindService; returns null when no service or more than one service matches.
     */
    private Intent createIntent(Context context, String Action) {
        final Intent implicitIntent = new Intent(Action);
        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }
        final ResolveInfo serviceInfo = resolveInfo.get(0);
        final String packageName = serviceInfo.serviceInfo.packageName;
        final String className = serviceInfo.serviceInfo.name;
        final ComponentName component = new ComponentName(packageName, className);
        final Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }

    /**
     * Opens the photo enrolment screen of the service's package; FLAG_ACTIVITY_NEW_TASK lets a
     * non-Activity context start it. The extras carry the caller's package name and the options,
     * and the result is always true unless startActivity throws.
     */
    private static boolean startRegisterByPhoto(Context context, String fullname, String key, boolean isauto, boolean saveimage, String savedir) {
        Intent intent = new Intent();
        ComponentName cn = new ComponentName("com.zenviza.robotvisionservice", "readsense.face.ui.icount.RegisterImageCameraActivity");
        intent.setComponent(cn);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("CallingPackage", context.getApplicationInfo().packageName);
        intent.putExtra("Fullname", fullname);
        intent.putExtra("IsAuto", isauto);
        intent.putExtra("SaveImage", saveimage);
        intent.putExtra("SaveDir", savedir);
        intent.putExtra("Key", key);
        context.startActivity(intent);
        return true;
    }
    /**
     * Like startRegisterByPhoto, but for the video enrolment screen, without the save extras.
     */
    private static boolean startRegisterByVideo(Context context, String fullname, String key, boolean isauto) {
        Intent intent = new Intent();
        ComponentName cn = new ComponentName("com.zenviza.robotvisionservice", "readsense.face.ui.icount.RegisterVideoCameraActivity");
        intent.setComponent(cn);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("CallingPackage", context.getApplicationInfo().packageName);
        intent.putExtra("Fullname", fullname);
        intent.putExtra("IsAuto", isauto);
        intent.putExtra("Key", key);
        context.startActivity(intent);
        return true;
    }
    /**
     * Like startRegisterByPhoto, but for the portrait screen, with the path sent under
     * "PortraitDir".
     */
    private static boolean startRegisterByPortrait(Context context, String path, String key, boolean isauto) {
        Intent intent = new Intent();
        ComponentName cn = new ComponentName("com.zenviza.robotvisionservice", "readsense.face.ui.icount.RegisterPortraitActivity");
        intent.setComponent(cn);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("CallingPackage", context.getApplicationInfo().packageName);
        intent.putExtra("PortraitDir", path);
        intent.putExtra("IsAuto", isauto);
        intent.putExtra("Key", key);
        context.startActivity(intent);
        return true;
    }
    /**
     * Opens the recognition screen with no extras; always true unless startActivity throws.
     */
    private static boolean startFaceRecognition(Context context) {
        Intent intent = new Intent();
        ComponentName cn = new ComponentName("com.zenviza.robotvisionservice", "readsense.face.ui.FaceRecoActivity");
        intent.setComponent(cn);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

}
