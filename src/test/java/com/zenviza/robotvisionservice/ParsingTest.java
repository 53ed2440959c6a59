/*
 * Checks how the text the service sends is split into fields: VisionEvent for whole events,
 * FaceEvent for the face payload and its head-pose checks, and UserData for stored persons. Also
 * covers KeyUtil's key derivation and the encryption round trip through VisionService.encrypt.
 */
package com.zenviza.robotvisionservice;

import static com.zenviza.robotvisionservice.stub.VisionService.encrypt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The events and persons the service sends, and their keys. */
@RunWith(RobolectricTestRunner.class)
public class ParsingTest {

    @Test
    public void visionEventFields() {
        VisionEvent event = new VisionEvent("face;0,Tom;2;1;10;20;30;40");
        assertEquals("face", event.getType());
        assertEquals("0,Tom", event.getEvent());
        assertEquals(2, event.getSize());
        assertEquals(1, event.getIndex());
        assertArrayEquals(new int[] {10, 20, 30, 40}, event.getRect());

        // A size that isn't a number reads as 1, and if any rect field isn't a number the whole
        // rect comes back as zeros.
        VisionEvent odd = new VisionEvent("move;x;two;1;10;20;wide;40");
        assertEquals(1, odd.getSize());
        assertArrayEquals(new int[4], odd.getRect());
        // With only three of the four rect fields present, the size still parses but the rect is
        // all zeros.
        VisionEvent shortEvent = new VisionEvent("fire;x;3;2;10;20;30");
        assertEquals(3, shortEvent.getSize());
        assertArrayEquals(new int[4], shortEvent.getRect());
    }

    @Test
    public void faceEventFieldsPosesAndName() throws Exception {
        String name = encrypt("faceKey1", "org.home.Tom_01");
        // Fields in order: nickname, encrypted full name, gender, age, smile flag, three pose
        // values, person id, score, date, last date, confidence.
        FaceEvent face = new FaceEvent("0,Tom," + name + ",male,30,1,5,20,-5,7,88,2026-12-01,2026-12-15,95");
        assertEquals("Tom", face.getNickName());
        assertEquals("male", face.getGender());
        assertEquals("30", face.getAge());
        assertTrue(face.getSmile());
        assertEquals(7, face.getPersonId());
        assertEquals(88, face.getScore());
        assertEquals("2026-12-01", face.getDate());
        assertEquals("2026-12-15", face.getLast());
        assertEquals(95, face.getConfidence());
        assertEquals("org.home.Tom_01", face.getFullName("faceKey1"));
        // A wrong key does not throw; the encrypted text comes back unchanged.
        assertEquals(name, face.getFullName("wrongKey"));

        assertTrue(face.isFaceDown());
        assertFalse(face.isFaceUp());
        assertFalse(face.isFaceSide());
        // Pose values 5, 20, -5 count as facing down, and fail the frontal check with tolerance 15
        // but pass it with 20.
        assertFalse(face.isFaceFront(15));
        assertTrue(face.isFaceFront(20));
        // Empty text fields parse fine; only the pose values matter for these checks.
        FaceEvent up = new FaceEvent("0,A,,,,0,0,-45,0");
        assertTrue(up.isFaceUp());
        assertFalse(up.isFaceDown());
        FaceEvent side = new FaceEvent("0,A,,,,0,0,0,-30");
        assertTrue(side.isFaceSide());
        // A second pose value of 46 no longer counts as down, and a first value of 21 rules down
        // out even with the second at 20.
        assertFalse(new FaceEvent("0,A,,,,0,0,46,0").isFaceDown());
        assertFalse(new FaceEvent("0,A,,,,0,21,20,0").isFaceDown());
    }

    @Test
    public void userDataFieldsKeyAndHead() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String key = KeyUtil.getKey(context, "secret");
        assertEquals("", KeyUtil.getKey(context, ""));
        assertEquals("", KeyUtil.getKey(context, null));
        // The key comes out as hex, and different raw keys give different results.
        assertTrue(key.matches("[0-9a-f]{8,}"));
        assertNotEquals(key, KeyUtil.getKey(context, "other"));

        String name = encrypt(key, "org.home.Tom_01");
        // Fields in order: id, nickname, encrypted full name, age, gender, registration date,
        // registration type, head size.
        UserData user = new UserData("3,Tom," + name + ",30,male,2026-12-01,photo,1234");
        assertEquals(3, user.getPersonId());
        assertEquals("Tom", user.getNickName());
        assertEquals("30", user.getAge());
        assertEquals("male", user.getGender());
        assertEquals("2026-12-01", user.getRegDate());
        assertEquals("photo", user.getRegType());
        assertEquals("1234", user.getHeadSize());
        assertEquals("org.home.Tom_01", user.getFullName(context, "secret"));
        // All three decode the same name: getFullName and decodeFullName take the raw key and hash
        // it, while KeyUtil.decrypt takes the hashed one.
        assertEquals("org.home.Tom_01", UserData.decodeFullName(context, "secret", name));
        assertEquals("org.home.Tom_01", KeyUtil.decrypt(key, name));
        assertEquals(name, user.getFullName(context, "other"));
        // Head images live under the cache directory as head/<id>.jpg.
        assertEquals(context.getCacheDir() + "/head/3.jpg", user.getHead(context));
        // A non-numeric id gives -1.
        assertEquals(-1, new UserData("x,Tom").getPersonId());
    }
}
