/*
 * Records every listener call in its own synchronized list, so tests can read what arrived from
 * other threads. Also offers a bounded polling wait that fails the test when the condition never
 * holds.
 */
package com.zenviza.robotvisionservice;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What a client's listener was told, from whichever thread told it. */
class Recorder implements RobotVisionClient.FaceEventListener {
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    final List<String> registerEvents = Collections.synchronizedList(new ArrayList<>());
    final List<Boolean> statuses = Collections.synchronizedList(new ArrayList<>());
    final List<Integer> heads = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void onVisionEvent(String event) {
        events.add(event);
    }

    @Override
    public void onConnectionStatus(boolean status) {
        statuses.add(status);
    }

    @Override
    public void OnRegisterEvent(String event) {
        registerEvents.add(event);
    }

    @Override
    public void OnHeadUpdate(int personId) {
        heads.add(personId);
    }

    Boolean lastStatus() {
        // Locks the list so that no add can land between the emptiness check and the read.
        synchronized (statuses) {
            return statuses.isEmpty() ? null : statuses.get(statuses.size() - 1);
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        // Checks once more after the loop, so the wait fails after about five seconds (250 × 20
        // ms) instead of passing silently.
        assertTrue(condition.getAsBoolean());
    }
}
