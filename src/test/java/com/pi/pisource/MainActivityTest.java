/*
 * Drives the test screen under Robolectric and checks its effects through the log entries tagged
 * "test_source". After setup it expects the action bar to be showing and the microphone permission
 * to be requested, then hands back a denial. It then presses start and stop and waits for the log
 * lines written by the recording and encoding threads, polling with a time limit because that work
 * runs off the test thread.
 */
package com.pi.pisource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the test screen as the launcher does and presses its buttons. With
 * -Drobolectric.logging=stdout it prints the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Matches the whole message text against every entry logged so far, so once a line has
     * appeared, each later check for it passes.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("test_source").stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void startsAsksForTheMicAndRecordsUntilStop() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(1000, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(logged("permission denied"));

        // One start time serves both waits, so the 10 second limit for the encoder to exit counts
        // from pressing start, not stop.
        long started = System.currentTimeMillis();
        activity.findViewById(R.id.start).performClick();
        assertEquals("encoder start", activity.getTitle().toString());
        while (!logged("read data:2048") && System.currentTimeMillis() - started < 5000)
            Thread.sleep(10);
        // The extra half second lets reading continue, so the next checks show it is still running
        // after a full read.
        Thread.sleep(500);
        assertTrue(logged("read data:2048"));
        assertFalse(logged("reading finish"));

        activity.findViewById(R.id.stop).performClick();
        assertEquals("encoder stop", activity.getTitle().toString());
        while (!logged("encoding thread is exit") && System.currentTimeMillis() - started < 10000)
            Thread.sleep(10);
        assertTrue(logged("reading finish"));
        assertTrue(logged("encoding thread is exit"));
    }
}
