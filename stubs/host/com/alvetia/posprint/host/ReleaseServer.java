/*
 * Stand-in for the release servers, which can't be had here: HTTPS on 127.0.0.1:443 (the hosts
 * file points both host names here) with a certificate made by keytool at run time and trusted
 * through -Djavax.net.ssl.trustStore. offer(code, name) packages this app's own manifest and
 * resources with aapt at that version, signs it (v1, jarsigner) with a key made at run time, and
 * serves it with a pos-update.json computed from the file. As the phone's package manager, it
 * gives the installed app that key's certificate and registers the downloaded file's package
 * info: Robolectric's own parsing of the APK plus the certificate from its v1 signature block.
 */
package com.alvetia.posprint.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public final class ReleaseServer {
    private static final String PASSWORD = "posprint";
    private static final File DIR = new File(System.getProperty("user.dir"), "target/release-server");
    private static ReleaseServer instance;

    /** What the server answers for the feed; a test may alter it. */
    public volatile String feed = "{}";
    private volatile File apk;

    /** Makes the TLS key and the trust store; before the first HTTPS call of this JVM. */
    static synchronized void certificates() throws Exception {
        File trust = new File(System.getProperty("javax.net.ssl.trustStore"));
        if (new File(DIR, "tls.p12").isFile() && trust.isFile()) return;
        DIR.mkdirs();
        for (String name : new String[] {"tls.p12", "tls.cer", "release.p12"}) new File(DIR, name).delete();
        trust.delete();
        keytool("-genkeypair", "-alias", "tls", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=invoice.pos-vendor.example",
                "-ext", "SAN=dns:invoice.pos-vendor.example,dns:updates.posprint.example",
                "-keystore", "tls.p12", "-storetype", "PKCS12", "-storepass", PASSWORD);
        keytool("-exportcert", "-alias", "tls", "-keystore", "tls.p12", "-storepass", PASSWORD, "-file", "tls.cer");
        keytool("-importcert", "-noprompt", "-alias", "tls", "-file", "tls.cer", "-keystore",
                trust.getAbsolutePath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        keytool("-genkeypair", "-alias", "release", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=POS Print release", "-keystore", "release.p12", "-storetype", "PKCS12",
                "-storepass", PASSWORD);
    }

    /** One server for the JVM: it holds port 443. */
    public static synchronized ReleaseServer instance() throws Exception {
        if (instance == null) instance = new ReleaseServer();
        instance.signInstalledApp();
        return instance;
    }

    /** A new device starts with nothing offered. */
    static synchronized void withdraw() {
        if (instance == null) return;
        instance.feed = "{}";
        instance.apk = null;
    }

    private ReleaseServer() throws Exception {
        certificates();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "tls.p12"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/static/downloads/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            File served = apk;
            byte[] body = null;
            if (path.endsWith("/pos-update.json") && host.startsWith("invoice.pos-vendor.example")) {
                body = feed.getBytes(StandardCharsets.UTF_8);
            } else if (served != null && path.endsWith("/" + served.getName())
                    && host.startsWith("updates.posprint.example")) {
                body = Files.readAllBytes(served.toPath());
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** Offers this app at version code / name: the APK, its feed, and its package info. */
    public void offer(int code, String name) throws Exception {
        File built = new File(DIR, "release-" + code + ".apk");
        File project = new File(System.getProperty("user.dir")), manifest = new File(DIR, "AndroidManifest.xml");
        built.delete();
        Files.writeString(manifest.toPath(), Files.readString(new File(project, "src/main/AndroidManifest.xml").toPath())
                .replaceFirst("android:versionCode=\"[^\"]*\"", "android:versionCode=\"" + code + "\"")
                .replaceFirst("android:versionName=\"[^\"]*\"", "android:versionName=\"" + name + "\""));
        run(project, "aapt", "package", "-f", "-M", manifest.getPath(), "-S", "src/main/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", built.getPath());
        run(DIR, "jarsigner", "-keystore", "release.p12", "-storepass", PASSWORD,
                "-sigalg", "SHA256withRSA", "-digestalg", "SHA-256", built.getPath(), "release");
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInfo parsed = pm.getPackageArchiveInfo(built.getPath(), 0);
        parsed.signatures = signatures(built);
        File download = new File(app.getFilesDir(), "updates/release-" + code + ".apk");
        // Android's package manager reads an archive's signatures itself. Here the info is
        // registered under the path that the app's download takes in files/updates, with
        // certificates from the v1 block only, so it is found only at that path.
        shadowOf(pm).setPackageArchiveInfo(download.getAbsolutePath(), parsed);
        byte[] bytes = Files.readAllBytes(built.toPath());
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", b));
        apk = built;
        feed = new JSONObject()
                .put("schema_version", 1)
                .put("package_name", parsed.packageName)
                .put("version_code", code)
                .put("version_name", name)
                .put("min_sdk", 24)
                .put("size_bytes", bytes.length)
                .put("sha256", sha.toString())
                .put("apk_url", "https://updates.posprint.example/static/downloads/" + built.getName())
                .toString();
    }

    /** The certificates of the APK's v1 signature block, verified by JarFile. */
    private static Signature[] signatures(File apk) throws IOException {
        try (JarFile jar = new JarFile(apk, true)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream in = jar.getInputStream(manifest)) {
                in.readAllBytes();
            }
            Certificate[] certificates = manifest.getCertificates();
            if (certificates == null) return null;
            return Arrays.stream(certificates).map(certificate -> {
                try {
                    return new Signature(certificate.getEncoded());
                } catch (Exception error) {
                    throw new IllegalStateException(error);
                }
            }).toArray(Signature[]::new);
        }
    }

    private void signInstalledApp() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "release.p12"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // On Android the installed app's signatures come from its own signing. Here they are set
        // to the release key's certificate, so an APK that offer signs matches it.
        installed.signatures = new Signature[] {new Signature(keys.getCertificate("release").getEncoded())};
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        run(DIR, command);
    }

    private static void run(File directory, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + ": " + output);
    }
}
