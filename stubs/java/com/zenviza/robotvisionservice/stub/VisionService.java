/*
 * Stand-in for the robot's vision service app, which serves RVFSManager on the robot and can't
 * be had here. It keeps the state an app can see through the interface: its own camera, the
 * frames it is sent, and the persons registered under each key with their heads. install()
 * registers it with Robolectric as the only service for the interface's action. The recogniser
 * and the registration screens are not rebuilt: addPerson stands for a finished registration.
 */
package com.zenviza.robotvisionservice.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Base64;

import com.zenviza.robotvisionservice.HeadListener;
import com.zenviza.robotvisionservice.RVFSManager;
import com.zenviza.robotvisionservice.RegisterEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class VisionService extends RVFSManager.Stub {
    public static final String ACTION = "com.zenviza.robotvisionservice.RVFSManager";
    public static final ComponentName COMPONENT =
            new ComponentName("com.zenviza.robotvisionservice", "com.zenviza.robotvisionservice.RVFSService");
    private static final int HEAD_PIECE = 1024;

    private static class Person {
        int id;
        String nickname, fullname, age, gender, key, regdate, regtype;
        byte[] head;
    }

    private final List<RegisterEventListener> listeners = new ArrayList<>();
    private final List<Person> persons = new ArrayList<>();
    private int nextId = 1;
    private boolean cameraRunning = true;
    private boolean busy = false;

    private int width, height, sizeSettings, frames;
    private boolean autoRegister;
    private final byte[][] parts = new byte[4][];
    private byte[] lastFrame;

    /** Makes this the only service for ACTION, and the binder that bindService hands over. */
    public void install(Context context) throws PackageManager.NameNotFoundException {
        Application application = (Application) context.getApplicationContext();
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(COMPONENT);
        shadowOf(application.getPackageManager()).addIntentFilterForService(COMPONENT, new IntentFilter(ACTION));
        shadowOf(application).setComponentNameAndServiceForBindService(COMPONENT, this);
    }

    /** A finished registration: the person is stored under key and every listener is told. */
    public int addPerson(String nickname, String fullname, String age, String gender, String key, byte[] head)
            throws RemoteException {
        Person p = new Person();
        List<RegisterEventListener> told;
        synchronized (this) {
            p.id = nextId++;
            p.nickname = nickname;
            p.fullname = fullname;
            p.age = age;
            p.gender = gender;
            p.key = key;
            p.head = head;
            p.regdate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            p.regtype = "photo";
            persons.add(p);
            told = new ArrayList<>(listeners);
        }
        for (RegisterEventListener listener : told) {
            listener.OnRegisterEvent("register;" + p.id + ";" + nickname);
        }
        return p.id;
    }

    public synchronized void setFaceRegisterBusy(boolean busy) {
        this.busy = busy;
    }

    public synchronized int getWidth() { return width; }
    public synchronized int getHeight() { return height; }
    public synchronized int getSizeSettings() { return sizeSettings; }
    public synchronized boolean getAutoRegister() { return autoRegister; }
    public synchronized int getFrames() { return frames; }
    public synchronized byte[] getLastFrame() { return lastFrame; }

    @Override
    public synchronized void registerListener(RegisterEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized void unregisterListener(RegisterEventListener listener) {
        listeners.removeIf(l -> l.asBinder() == listener.asBinder());
    }

    @Override
    public synchronized void SetVideoMode(boolean on, boolean serviceCamera) {
        cameraRunning = serviceCamera;
    }

    @Override
    public synchronized boolean IsCameraStop() {
        return !cameraRunning;
    }

    @Override
    public synchronized void SetImageWH(int width, int height) {
        this.width = width;
        this.height = height;
        sizeSettings++;
    }

    @Override
    public synchronized void SetAutoRegister(boolean isAutoRegister) {
        autoRegister = isAutoRegister;
    }

    @Override
    public synchronized void SendImage(byte[] data, int index) {
        parts[index] = data.clone();
        if (index == 3) {
            int length = 0;
            for (byte[] part : parts) length += part == null ? 0 : part.length;
            lastFrame = new byte[length];
            int at = 0;
            for (byte[] part : parts) {
                if (part == null) continue;
                System.arraycopy(part, 0, lastFrame, at, part.length);
                at += part.length;
            }
            frames++;
        }
    }

    @Override
    public synchronized boolean IsFaceRegisterBusy() {
        return busy;
    }

    /** rvn;vision;person;delete;<id>;<key>;[<fullname>;] and rvn;vision;person;update;<id>;<fullname>,<age>,<gender>;<key>; */
    @Override
    public synchronized boolean SendCmd(String cmd) {
        String[] f = cmd.split(";", -1);
        if (f.length < 7 || !cmd.startsWith("rvn;vision;person;")) return false;
        int id;
        try {
            id = Integer.parseInt(f[4]);
        } catch (NumberFormatException e) {
            return false;
        }
        if (f[3].equals("delete")) {
            Person p = find(f[5], id);
            if (p == null || (f.length > 7 && !f[6].equals(p.fullname))) return false;
            return persons.remove(p);
        }
        if (f[3].equals("update")) {
            Person p = find(f[6], id);
            String[] info = f[5].split(",", -1);
            if (p == null || info.length != 3) return false;
            p.fullname = info[0];
            p.age = info[1];
            p.gender = info[2];
            return true;
        }
        return false;
    }

    /** personId,nickname,fullname,age,gender,regdate,regtype,headsize, the full name DES-encrypted with key. */
    @Override
    public synchronized List<String> GetUserList(String key) {
        List<String> list = new ArrayList<>();
        for (Person p : persons) {
            if (p.key.equals(key)) {
                list.add(p.id + "," + p.nickname + "," + encrypt(key, p.fullname) + "," + p.age + "," + p.gender
                        + "," + p.regdate + "," + p.regtype + "," + p.head.length);
            }
        }
        return list;
    }

    @Override
    public synchronized void ChangeKey(String keyold, String keynew) {
        for (Person p : persons) {
            if (p.key.equals(keyold)) p.key = keynew;
        }
    }

    @Override
    public void GetHead(String key, int personId, HeadListener listener) throws RemoteException {
        byte[] head;
        synchronized (this) {
            Person p = find(key, personId);
            head = p == null ? null : p.head;
        }
        if (head == null) {
            listener.OnHeadEnd(personId, false);
            return;
        }
        listener.OnHeadStart(personId);
        for (int at = 0; at < head.length; at += HEAD_PIECE) {
            byte[] piece = Arrays.copyOfRange(head, at, Math.min(head.length, at + HEAD_PIECE));
            listener.OnHeadData(personId, piece, piece.length);
        }
        listener.OnHeadEnd(personId, true);
    }

    private Person find(String key, int id) {
        for (Person p : persons) {
            if (p.id == id && p.key.equals(key)) return p;
        }
        return null;
    }

    /** DES with the key's first 8 bytes, Base64 without line breaks; a name under no key stays plain. */
    public static String encrypt(String key, String text) {
        if (key.isEmpty()) return text;
        try {
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE,
                    SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
