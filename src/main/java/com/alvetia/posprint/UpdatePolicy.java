/*
 * Decides whether an advertised app update may be fetched. validRelease combines version, SDK,
 * size and hash-format checks with trustedDownload's URL check, and any failure gives false
 * instead of an exception.
 */
package com.alvetia.posprint;

import java.net.URI;

final class UpdatePolicy {
    /**
     * 100 MiB, which is 104,857,600 bytes.
     */
    static final long MAX_APK_BYTES = 100L * 1024 * 1024;

    /** Accepts only HTTPS links to an APK under /static/downloads/ on the update host. */
    static boolean trustedDownload(String value) {
        try {
            // A malformed or null value throws here and is turned into false by the catch below.
            URI uri = new URI(value);
            // A port of -1 means none was given, so only the default port or an explicit 443
            // passes.
            if (!"https".equals(uri.getScheme())
                    || !"updates.posprint.example".equals(uri.getHost())
                    || uri.getPort() != -1 && uri.getPort() != 443
                    || uri.getUserInfo() != null || uri.getFragment() != null) return false;
            // The raw path keeps percent-escapes, so escaped characters fail the character class
            // instead of being decoded.
            String path = uri.getRawPath();
            return path != null && path.matches(
                    "/static/downloads/[A-Za-z0-9._-]+\\.apk");
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean validRelease(long currentCode, long newCode, int deviceSdk, int minSdk,
            long bytes, String sha256, String url) {
        // The version code must strictly increase, and minSdk must be positive and no higher than
        // the device SDK; sha256 is checked only for format (64 hex digits).
        return newCode > currentCode && minSdk > 0 && minSdk <= deviceSdk && bytes > 0
                && bytes <= MAX_APK_BYTES && sha256 != null
                && sha256.matches("[a-fA-F0-9]{64}") && trustedDownload(url);
    }
}
