/*
 * Checks that a command sent to a lock that never answers ends in onFail with the timeout result.
 * The shared LockController is initialised with the application, pointed at a remote device for a
 * fixed address and given a 300 ms timeout. The test then polls the main looper until the failure
 * arrives or five seconds pass.
 */
package com.norvidor.lock.bluetoothlocklibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockControllerTest {

    @Test
    public void commandToALockOutOfRangeFailsAfterItsTimeout() throws Exception {
        LockController controller = LockController.getInstance();
        controller.init(RuntimeEnvironment.getApplication());
        // Nothing answers at this address, so only the timeout can end the command.
        controller.setLockDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        controller.setTimeOut(300);
        final AtomicReference<LockControlResult> failure = new AtomicReference<>();
        // onSuccess throws, so any reply reported as success fails the test.
        controller.controlDoorLock(LockProtocolParser.queryRemainingBattery(), new LockControlCallback() {
            @Override
            public void onSuccess(LockControlResult result) {
                throw new AssertionError("no lock answered");
            }

            @Override
            public void onFail(LockControlResult result) {
                failure.set(result);
            }
        });
        long deadline = System.currentTimeMillis() + 5000;
        // Idles the main looper and sleeps 20 ms until onFail fires; this lets posted timeout work
        // run, and the five-second deadline keeps the test from hanging.
        while (failure.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("the command never ended", failure.get());
        // -5 together with this message is the timeout result.
        assertEquals(-5, failure.get().getCode());
        assertEquals("控制超时", failure.get().getMsg());
    }
}
