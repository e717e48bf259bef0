/*
 * Checks the in-app updater against ReleaseServer. A newer release is downloaded into
 * files/updates and offered once in a dialog. Choosing later keeps the file without offering it
 * again. Installing goes through the unknown-sources setting to an INSTALL_PACKAGE intent with a
 * content URI. A release that fails its checks is never offered. UpdatePolicy's URL and field
 * rules are then tested directly. The DIALOG template takes the offered version name.
 */
package com.alvetia.posprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvetia.posprint.host.ReleaseServer;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdateTest {
    private static final String DIALOG = "dialog: تحديث التطبيق جاهز | تم تنزيل النسخة %s. احفظ الفاتورة "
            + "الحالية قبل التحديث. | [تحديث الآن] [لاحقاً]";
    private final Session pos;

    public UpdateTest() throws Exception {
        pos = new Session("pos");
    }

    private static String[] updates() {
        String[] names = new File(RuntimeEnvironment.getApplication().getFilesDir(), "updates").list();
        return names == null ? new String[0] : names;
    }

    @Test
    public void newerReleaseIsOfferedOnceThenInstalled() throws Exception {
        // "release 2 1.1" offers version code 2 named 1.1, and the download is saved as
        // release-2.apk.
        assertEquals(List.of(String.format(DIALOG, "1.1")), pos.run("installs deny", "release 2 1.1", "launch"));
        // After "later", a pause and resume do not show the same release again.
        assertEquals(List.of(), pos.run("tap لاحقاً", "pause", "resume"));
        assertEquals(List.of("release-2.apk"), List.of(updates()));
        // A newer release found on resume is offered again, and its file replaces the older one,
        // as the check at the end confirms.
        assertEquals(List.of(String.format(DIALOG, "1.2")), pos.run("release 3 1.2", "pause", "resume"));
        // While installs are denied, install now shows a toast and opens the setting for this
        // package.
        assertEquals(List.of("toast: فعّل السماح بالتحديث من هذا التطبيق، ثم ارجع لإكمال التثبيت",
                "intent: android.settings.MANAGE_UNKNOWN_APP_SOURCES package:com.alvetia.posprint"),
                pos.run("tap تحديث الآن"));
        // Allowing installs answers the pending settings request, and the install then starts at
        // once.
        assertEquals(List.of("intent: android.intent.action.INSTALL_PACKAGE "
                + "content://com.alvetia.posprint.updates/updates/release-3.apk"), pos.run("installs allow"));
        assertEquals(List.of("release-3.apk"), List.of(updates()));
    }

    @Test
    public void releaseThatFailsItsChecksIsNotOffered() throws Exception {
        pos.run("release 2 1.1");
        ReleaseServer server = ReleaseServer.instance();
        // Rewriting the feed's sha256 makes the download fail its check.
        server.feed = new JSONObject(server.feed).put("sha256", "0".repeat(64)).toString();
        assertEquals(List.of(), pos.run("launch"));
        // A failed check leaves no file behind.
        assertEquals(0, updates().length);
        assertEquals(List.of(), pos.run("release 1 1.0", "pause", "resume"));
        assertEquals(0, updates().length);
    }

    @Test
    public void downloadsAreTrustedOnlyFromTheUpdateHost() {
        String apk = "https://updates.posprint.example/static/downloads/release-2.apk";
        // Only https on this host, at the default port, with a plain .apk path, is trusted.
        assertTrue(UpdatePolicy.trustedDownload(apk));
        assertTrue(UpdatePolicy.trustedDownload(apk.replace(".example/", ".example:443/")));
        // Rejected cases: http, another port, a longer host, user info, a fragment, a dot-dot
        // segment, a percent-escaped name, a non-APK file, and text that is not a URL.
        for (String url : new String[] {apk.replace("https", "http"), apk.replace(".example/", ".example:8443/"),
                apk.replace("updates.", "evil.updates."), apk.replace("https://", "https://user@"), apk + "#x",
                apk.replace("release-2", "../release-2"), apk.replace("release-2", "release%2D2"),
                apk.replace(".apk", ".zip"), "not a url"}) {
            assertFalse(url, UpdatePolicy.trustedDownload(url));
        }
        String sha = "a".repeat(64);
        // The call passes when the second value exceeds the first; equal values fail. The fourth
        // value must be from 1 up to the third (24 passes, 0 and 36 fail). The size must be from 1
        // to MAX_APK_BYTES, the checksum 64 hex digits and not null, and the URL trusted.
        assertTrue(UpdatePolicy.validRelease(1, 2, 35, 24, 1, sha, apk));
        assertFalse(UpdatePolicy.validRelease(2, 2, 35, 24, 1, sha, apk));
        assertFalse(UpdatePolicy.validRelease(1, 2, 35, 36, 1, sha, apk));
        assertFalse(UpdatePolicy.validRelease(1, 2, 35, 0, 1, sha, apk));
        assertFalse(UpdatePolicy.validRelease(1, 2, 35, 24, 0, sha, apk));
        assertFalse(UpdatePolicy.validRelease(1, 2, 35, 24, UpdatePolicy.MAX_APK_BYTES + 1, sha, apk));
        assertFalse(UpdatePolicy.validRelease(1, 2, 35, 24, 1, "g".repeat(64), apk));
        assertFalse(UpdatePolicy.validRelease(1, 2, 35, 24, 1, null, apk));
        assertFalse(UpdatePolicy.validRelease(1, 2, 35, 24, 1, sha, apk.replace("https", "http")));
    }
}
