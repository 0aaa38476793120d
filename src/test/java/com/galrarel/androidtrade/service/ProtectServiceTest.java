/*
 * Checks how ProtectService and TimeService depend on each other, judged from Robolectric's logs
 * of started and stopped services. Creating the guard starts TimeService; destroying TimeService
 * asks for the guard to be stopped; TimeService.isStopped becomes true only when loggedOut was
 * set. After the guard itself is destroyed, no TimeService start may follow.
 */
package com.galrarel.androidtrade.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

import support.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class ProtectServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** How many times TimeService was started since the last call. */
    private int timeServiceStarts() {
        int starts = 0;
        // getNextStartedService removes each intent it returns, so every call counts only the
        // starts since the previous call, and starts of other services are skipped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            starts += TimeService.class.getName().equals(i.getComponent().getClassName()) ? 1 : 0;
        }
        return starts;
    }

    private static void waitMs(long ms) {
        long until = System.currentTimeMillis() + ms;
        AppTestSupport.waitUntil(() -> System.currentTimeMillis() > until, ms + 1000);
    }

    @Test
    public void guardRestartsTimeServiceUntilTheAppStopsIt() {
        ServiceController<ProtectService> guard = Robolectric.buildService(ProtectService.class).create();
        AppTestSupport.waitUntil(() -> timeServiceStarts() > 0, 3000);

        // TimeService stopped by the app, with or without a logout, stops the guard (the system
        // then destroys it); only a logout marks it stopped.
        Robolectric.buildService(TimeService.class).create().destroy();
        assertFalse(TimeService.isStopped);
        assertEquals(ProtectService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        ServiceController<TimeService> time = Robolectric.buildService(TimeService.class).create();
        TimeService.loggedOut = true;
        time.destroy();
        assertTrue(TimeService.isStopped);
        assertEquals(ProtectService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        guard.destroy();
        // Clears the starts logged before the destroy, so the next count covers only the 2.3 s
        // that follow.
        timeServiceStarts();
        waitMs(2300);
        assertEquals(0, timeServiceStarts());
        // Both statics are reset so later tests do not start out logged out or stopped.
        TimeService.isStopped = TimeService.loggedOut = false;
    }
}
