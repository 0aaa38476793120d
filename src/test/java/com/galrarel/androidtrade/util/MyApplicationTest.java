package com.galrarel.androidtrade.util;

import static org.junit.Assert.assertTrue;

import android.app.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;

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
        crashing.join();
        File file = new File(app.getExternalFilesDir(null), "002/error.txt");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("java.lang.IllegalStateException: crash recorded by MyApplicationTest"));
    }
}
