/*
 * Keeps the app current by polling a JSON release feed each time the host activity resumes. It
 * downloads the advertised APK on a single background thread and hands it to the system installer
 * only after the user agrees. The worker thread runs readFeed, UpdatePolicy.validRelease, download
 * and verifyPackage in turn, then posts the verified file back to the main thread. There, offer
 * shows a dialog and install launches either the installer or the unknown-sources settings screen.
 * Every field except closed is touched only on the main thread, and the host must forward resume,
 * pause, onActivityResult and close from its own lifecycle callbacks.
 */
package com.alvetia.posprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Lightweight updater for the app.
 *
 * It checks for a new release whenever the activity resumes, downloads it on
 * its own worker thread, verifies checksum, version and signature, and asks
 * for consent before the system package installer receives the file.
 */
final class AppUpdater {
    private static final String FEED =
            "https://invoice.pos-vendor.example/static/downloads/pos-update.json";
    /**
     * Request code for the settings screen; onActivityResult matches on it to retry install.
     */
    private static final int INSTALL_PERMISSION = 2201;

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Set once by close and never cleared, so a closed updater stays inert; volatile because the
     * download loop on the worker thread reads it.
     */
    private volatile boolean closed;
    private boolean foreground;
    /**
     * True while a worker task is queued or running, so repeated resumes do not stack checks; it
     * is cleared by a post from the finally block, so early returns and failures release it too.
     */
    private boolean busy;
    private File ready;
    private String readyName;
    private long readyVersion;
    /**
     * Version last shown in the dialog; offer skips when readyVersion equals it, so each release
     * prompts once unless install fails and resets this to 0.
     */
    private long promptedVersion;
    private AlertDialog dialog;

    AppUpdater(Activity activity) {
        this.activity = activity;
    }

    /**
     * check runs before offer, so an APK verified earlier is offered at once while a new check
     * starts in the background.
     */
    void resume() {
        foreground = true;
        check();
        offer();
    }

    void pause() {
        foreground = false;
    }

    private void check() {
        // Example: two quick resumes, where the second sees busy still true and returns without
        // queueing another task.
        if (closed || !foreground || busy) return;
        busy = true;
        worker.execute(() -> {
            try {
                JSONObject feed = readFeed();
                PackageInfo current = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), 0);
                long remoteVersion = feed.getLong("version_code");
                String apkUrl = feed.getString("apk_url");
                String sha256 = feed.getString("sha256");
                long size = feed.getLong("size_bytes");
                // Any mismatch returns quietly; finally still clears busy, so the next resume
                // checks again.
                if (feed.getInt("schema_version") != 1 ||
                        !activity.getPackageName().equals(feed.getString("package_name")) ||
                        !UpdatePolicy.validRelease(versionCode(current), remoteVersion,
                                Build.VERSION.SDK_INT, feed.getInt("min_sdk"), size, sha256, apkUrl)) {
                    return;
                }
                // Returns an existing file for the same version without fetching it again when its
                // size and digest still match.
                File apk = download(apkUrl, size, sha256, remoteVersion);
                verifyPackage(apk, remoteVersion);
                String name = feed.getString("version_name");
                main.post(() -> {
                    // close may have run while the task was in flight, in which case the result is
                    // dropped.
                    if (closed) return;
                    ready = apk;
                    readyVersion = remoteVersion;
                    readyName = name;
                    offer();
                });
            } catch (Exception e) {
                Log.w("PosUpdater", "Update check/download failed", e);
            } finally {
                main.post(() -> busy = false);
            }
        });
    }

    /**
     * Redirects are not followed, so a 3xx reply fails the 200 check and aborts the whole update
     * attempt.
     */
    private HttpURLConnection connect(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IllegalStateException("Update endpoint did not return HTTP 200");
        }
        return connection;
    }

    private JSONObject readFeed() throws Exception {
        // The timestamp query parameter, together with the no-cache header, keeps intermediaries
        // from serving a stale feed.
        HttpURLConnection connection = connect(FEED + "?t=" + System.currentTimeMillis());
        try (InputStream in = connection.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // The cap is checked before each write; with 30000 bytes held, a 4096-byte read
                // would reach 34096 and throws.
                if (out.size() + read > 32768) throw new IllegalStateException("Release feed too large");
                out.write(buffer, 0, read);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    private File download(String url, long size, String sha256, long version) throws Exception {
        File dir = new File(activity.getFilesDir(), "updates");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("Cannot create update directory");
        File target = new File(dir, "release-" + version + ".apk");
        // Reuse needs both a matching length and a matching digest, so a stale or partial file
        // falls through and is deleted below.
        if (target.isFile() && target.length() == size && sha256.equalsIgnoreCase(digest(target))) {
            return target;
        }

        // Clears everything in the directory, including older releases and a leftover
        // download.part; any failed delete aborts the download.
        File[] previous = dir.listFiles();
        if (previous != null) {
            for (File old : previous) if (!old.delete()) throw new IllegalStateException("Cannot clear old update");
        }
        File temp = new File(dir, "download.part");

        HttpURLConnection connection = connect(url);
        try {
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                long total = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked per chunk so close or the interrupt from shutdownNow stops the
                    // transfer mid-stream.
                    if (closed || Thread.currentThread().isInterrupted()) {
                        throw new IllegalStateException("Download cancelled");
                    }
                    total += read;
                    // An oversized body fails before writing past the declared length; a short
                    // body fails after the loop.
                    if (total > size) throw new IllegalStateException("APK exceeds declared size");
                    out.write(buffer, 0, read);
                }
                if (total != size) throw new IllegalStateException("Incomplete APK download");
            }
            if (!sha256.equalsIgnoreCase(digest(temp))) throw new IllegalStateException("APK checksum mismatch");
            // Only a verified file reaches the release name; the finally delete then finds nothing
            // at the temp path, so the target is kept.
            if (!temp.renameTo(target)) throw new IllegalStateException("Cannot save update");
            return target;
        } finally {
            connection.disconnect();
            temp.delete();
        }
    }

    private static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder result = new StringBuilder();
        // Each byte is masked to 0..255 and printed as two lowercase hex digits, giving 64
        // characters compared case-insensitively with the feed value.
        for (byte item : digest.digest()) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return result.toString();
    }

    private void verifyPackage(File apk, long expectedVersion) throws Exception {
        PackageManager pm = activity.getPackageManager();
        PackageInfo current = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
        PackageInfo downloaded = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // Accepts only a matching package name, a version equal to the feed value and higher than
        // the installed one, and a signing-certificate set identical to the installed app's.
        if (downloaded == null ||
                !current.packageName.equals(downloaded.packageName) ||
                versionCode(downloaded) != expectedVersion || versionCode(downloaded) <= versionCode(current) ||
                downloaded.signatures == null || current.signatures == null ||
                downloaded.signatures.length == 0 ||
                !new HashSet<>(Arrays.asList(current.signatures))
                        .equals(new HashSet<>(Arrays.asList(downloaded.signatures)))) {
            // Deleting the file keeps download from reusing it on the next check.
            apk.delete();
            throw new IllegalStateException("APK identity/version/signature mismatch");
        }
    }

    private static long versionCode(PackageInfo info) {
        // From API 28 the long version code is read; older releases only expose the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private void offer() {
        if (closed || !foreground || activity.isFinishing()) return;
        // ready.isFile is checked again because the file can disappear between download and
        // prompt.
        if (ready == null || !ready.isFile() || readyVersion == promptedVersion) return;
        if (dialog != null && dialog.isShowing()) return;
        // Set before showing, so choosing the negative button does not prompt again until a newer
        // version arrives or install resets it.
        promptedVersion = readyVersion;
        dialog = new AlertDialog.Builder(activity)
                .setTitle("تحديث التطبيق جاهز")
                .setMessage("تم تنزيل النسخة " + readyName + ". احفظ الفاتورة الحالية قبل التحديث.")
                .setPositiveButton("تحديث الآن", (d, w) -> install())
                .setNegativeButton("لاحقاً", null)
                .show();
    }

    private void install() {
        try {
            if (ready == null || !ready.isFile()) throw new IllegalStateException("Update file unavailable");
            // From API 26 the app needs permission to install packages; without it the user is
            // sent to settings, and onActivityResult retries.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !activity.getPackageManager().canRequestPackageInstalls()) {
                Toast.makeText(activity,
                        "فعّل السماح بالتحديث من هذا التطبيق، ثم ارجع لإكمال التثبيت",
                        Toast.LENGTH_LONG).show();
                activity.startActivityForResult(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())), INSTALL_PERMISSION);
                return;
            }
            // The authority must match a FileProvider declared with this suffix that covers the
            // updates directory, otherwise getUriForFile throws and the catch below handles it.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", ready);
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setData(uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.w("PosUpdater", "Cannot start installer", e);
            // Resetting to 0 lets offer prompt again for the same version on a later resume.
            promptedVersion = 0;
            Toast.makeText(activity, "تعذر بدء التحديث. حاول عند فتح التطبيق مرة أخرى.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Retries only when permission is now granted; otherwise nothing happens, and promptedVersion
     * keeps the dialog from reappearing for this version.
     */
    void onActivityResult(int request) {
        if (request == INSTALL_PERMISSION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                activity.getPackageManager().canRequestPackageInstalls()) {
            install();
        }
    }

    void close() {
        closed = true;
        pause();
        if (dialog != null) dialog.dismiss();
        // shutdownNow interrupts the worker, and callbacks already posted to the main thread check
        // closed before touching state.
        worker.shutdownNow();
    }
}
