/*
 * Self-updater started from the login screen. downloadApk (run on a worker thread) reads the newest
 * version number from the update server, and when it is above the installed version code it
 * downloads the APK into the cache and hands it to the package installer through the app's
 * FileProvider. Failures are only logged.
 */
package update;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.core.content.pm.PackageInfoCompat;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.update.FileProvider;
import com.galrarel.androidtrade.util.Mylog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Every network and file step runs inside downloadApk on the caller's thread. Only the final
 * installer launch is posted to the UI thread.
 */
public class ApkUpdater {
    /**
     * Authority passed to FileProvider when the content URI for the cached APK is requested.
     */
    private static final String AUTHORITY = "com.galrarel.android.jb.fileprovider";
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * The same 15-second connect and read timeouts apply to both the version request and the APK
     * download.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * The activity supplies the update URL resource, the package manager, the cache directory and
     * the UI thread.
     */
    private final Activity activity;

    public ApkUpdater(Activity activity) {
        this.activity = activity;
    }

    /**
     * Blocking; must not run on the main thread.
     */
    public void downloadApk() {
        try {
            String baseUrl = activity.getString(R.string.update_url);
            // The version endpoint's body is trimmed and parsed as a long; for example "42\n"
            // gives 42. A body that is not a number throws NumberFormatException, which the outer
            // catch logs, and nothing is downloaded.
            long newest = Long.parseLong(readText(baseUrl + "version").trim());
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            long installed = PackageInfoCompat.getLongVersionCode(info);
            // Equal counts as current: with server 42 and installed 42 the method logs and
            // returns; with installed 41 it goes on to download.
            if (newest <= installed) {
                Mylog.myLog("ApkUpdater: installed version " + installed + " is current (server " + newest + ")");
                return;
            }
            File dir = new File(activity.getCacheDir(), "apk");
            // The directory is created only when missing. If mkdirs fails, the IOException ends
            // the update through the outer catch.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            // The file name is fixed, and FileOutputStream truncates it, so each download
            // overwrites the previous one.
            File apk = new File(dir, "update.apk");
            download(baseUrl + "app.apk", apk);

            Uri uri = FileProvider.getUriForFile(activity, AUTHORITY, apk);
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, APK_TYPE);
            // The read grant lets the installer open the content URI. NEW_TASK starts the
            // installer in its own task.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The launch runs after downloadApk has returned and outside its try, so a failure
            // there has its own catch and log line.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Mylog.myLog("ApkUpdater: cannot start the installer: " + e);
                    }
                }
            });
        } catch (Exception e) {
            Mylog.myLog("ApkUpdater: update failed: " + e);
        }
    }

    /**
     * getResponseCode sends the request. Any status other than 200 disconnects and throws, so
     * callers only ever read a successful body.
     */
    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    private String readText(String url) throws IOException {
        HttpURLConnection connection = open(url);
        // try-with-resources closes the stream, and the finally disconnects the connection even
        // when reading fails.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // The whole body is read into memory and decoded as UTF-8 before it is parsed.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private void download(String url, File target) throws IOException {
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1. It closes neither stream; the caller owns both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
