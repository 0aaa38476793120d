/*
 * Checks the app's crash handling and one status-bar helper under Robolectric. The first test
 * relies on the application having set up a default handler at startup that records a crash into
 * 002/error.txt under the external files dir. The second test installs a recording handler before
 * calling initConfig, so every crash is written to the file and also reaches that recorder. The
 * third test checks that hiding the status bar clears it from the window's requested visible
 * types.
 */
package com.galrarel.androidtrade.util;

import static org.junit.Assert.*;

import android.app.*;
import android.view.WindowInsets;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void uncaughtExceptionIsWrittenToErrorFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash recorded by MyApplicationTest");
        });
        crashing.start();
        // Java runs the uncaught-exception handler on the dying thread before it ends, so once
        // join returns the crash has already been handled and the file can be read.
        crashing.join();
        File file = new File(app.getExternalFilesDir(null), "002/error.txt");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("java.lang.IllegalStateException: crash recorded by MyApplicationTest"));
    }

    @Test
    public void eachCrashIsWrittenOnceAndPassedToThePreviousHandler() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The handler in place now is kept so the finally block can put it back and later tests
        // are not affected.
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passed = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed.add(e));
        try {
            ExceptionHandler.getInstance().initConfig(app);
            Throwable first = new IllegalStateException("first crash");
            Throwable second = new IllegalStateException("second crash");
            ExceptionHandler.getInstance().uncaughtException(Thread.currentThread(), first);
            ExceptionHandler.getInstance().uncaughtException(Thread.currentThread(), second);
            assertEquals(Arrays.asList(first, second), passed);
            String text = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "002/error.txt").toPath()), StandardCharsets.UTF_8);
            // A split with limit -1 keeps empty trailing pieces, so the piece count minus one is
            // the number of matches: "x first crash y" gives 2 pieces, which is 1 write. Other
            // crashes may also be in the file; only this message is counted.
            assertEquals(text, 1, text.split("first crash", -1).length - 1);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
    }

    @Test
    public void hideStatusBarHidesTheStatusBar() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityBarUtils.hideStatusBar(activity);
        // The requested visible types form a bit mask, so a zero result for the status-bar bit
        // means the status bar is no longer requested visible.
        assertEquals(0, activity.getWindow().getInsetsController().getRequestedVisibleTypes() & WindowInsets.Type.statusBars());
    }
}
