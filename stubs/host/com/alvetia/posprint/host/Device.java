/*
 * Stand-in for the phone, on Robolectric: runs one of the app's activities as Android would and
 * plays the user, the system and the web POS page from script lines (see the README). After each
 * line it lets the app settle: it idles the main looper until the printer SDK's threads, the
 * stand-in printer and the updater's worker have nothing left to do.
 */
package com.alvetia.posprint.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.alvetia.posprint.PosLauncherActivity;
import com.alvetia.posprint.PrinterTestActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

public final class Device {
    private static final String[] BLUETOOTH = {
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN
    };

    private final Class<? extends Activity> app;
    private final Consumer<String> out;
    private final Queue<String> events = new ConcurrentLinkedQueue<>();
    private final Set<BluetoothDevice> paired = new HashSet<>();
    private final Map<String, Intent> pendingResults = new HashMap<>();
    private final Application application = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ActivityController<? extends Activity> controller;
    private ShadowActivity.PermissionsRequest permissionRequest;
    private AlertDialog dialog;
    private boolean resumed;
    private int toasts;

    public Device(String app, Consumer<String> out) throws Exception {
        ReleaseServer.certificates();
        ReleaseServer.withdraw();
        this.app = activity(app);
        this.out = out;
        PosPage.sink = events::add;
        StandInPrinter.sink = events::add;
        StandInPrinter.PAIRED.clear();
        StandInPrinter.mode = "ok";
        StandInPrinter.RECEIVED.reset();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>());
        shadowOf(application).grantPermissions(BLUETOOTH);
    }

    private static Class<? extends Activity> activity(String name) {
        if ("pos".equals(name)) return PosLauncherActivity.class;
        if ("printer-test".equals(name)) return PrinterTestActivity.class;
        throw new IllegalArgumentException("app must be pos or printer-test: " + name);
    }

    public Activity activity() {
        return controller == null ? null : controller.get();
    }

    /** Runs one script line; blank lines and # comments do nothing. */
    public void run(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case "pair": pair(rest); break;
            case "bluetooth":
                shadowOf(adapter).setEnabled(on(rest, "on", "off"));
                answer(BluetoothAdapter.ACTION_REQUEST_ENABLE, adapter.isEnabled());
                break;
            case "permissions": permissions(on(rest, "grant", "deny")); break;
            case "printer": StandInPrinter.setMode(rest); break;
            case "launch":
                close();
                Class<? extends Activity> launched = rest.isEmpty() ? app : activity(rest);
                controller = Robolectric.buildActivity(launched);
                controller.create().start().resume();
                resumed = true;
                break;
            case "pause": controller.pause(); resumed = false; break;
            case "resume": controller.resume(); resumed = true; break;
            case "destroy": close(); break;
            case "ready": out.accept("ready -> " + bridge().ready()); break;
            case "post": {
                // JavaScript bridge calls arrive on a thread of the WebView's own.
                PosLauncherActivity.WebPrinterInterface bridge = bridge();
                Thread page = new Thread(() -> bridge.postMessage(rest), "JavaBridge");
                page.start();
                page.join();
                break;
            }
            case "navigate": navigate(rest); break;
            case "back": activity().onBackPressed(); break;
            case "tap": tap(rest); break;
            case "choose": shadowOf(dialog).clickOnItem(Integer.parseInt(rest) - 1); break;
            case "screen": out.accept("screen: " + screen()); break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                        (long) (Double.parseDouble(rest) * 1000)));
                break;
            case "release": {
                String[] release = rest.split("\\s+", 2);
                ReleaseServer.instance().offer(Integer.parseInt(release[0]), release[1]);
                break;
            }
            case "installs":
                shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(
                        on(rest, "allow", "deny"));
                answer(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        application.getPackageManager().canRequestPackageInstalls());
                break;
            default: throw new IllegalArgumentException("unknown command: " + line);
        }
        settle();
        report();
    }

    private void close() {
        pendingResults.clear();
        permissionRequest = null;
        if (controller == null || controller.get().isDestroyed()) return;
        if (resumed) controller.pause();
        controller.stop().destroy();
        resumed = false;
    }

    private static boolean on(String value, String yes, String no) {
        if (!value.equals(yes) && !value.equals(no)) {
            throw new IllegalArgumentException("expected " + yes + " or " + no + ": " + value);
        }
        return value.equals(yes);
    }

    private void pair(String rest) {
        int split = rest.lastIndexOf(' ');
        String name = rest.substring(0, split).trim(), address = rest.substring(split + 1);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        paired.add(device);
        shadowOf(adapter).setBondedDevices(new HashSet<>(paired));
        StandInPrinter.PAIRED.put(address.toUpperCase(), new StandInPrinter(name));
    }

    private void permissions(boolean grant) {
        if (grant) shadowOf(application).grantPermissions(BLUETOOTH);
        else shadowOf(application).denyPermissions(BLUETOOTH);
        ShadowActivity.PermissionsRequest request = permissionRequest;
        if (request == null) return;
        permissionRequest = null;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity().checkSelfPermission(request.requestedPermissions[i]);
        }
        // On Android the user answers each permission in a system dialog. Here the results are
        // read back from the permission state just set, so every requested permission gets the
        // same answer.
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Delivers the answer to a system screen that the app started for a result. */
    private void answer(String action, boolean ok) {
        Intent request = pendingResults.remove(action);
        if (request == null) return;
        shadowOf(activity()).receiveResult(request,
                ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    private PosLauncherActivity.WebPrinterInterface bridge() {
        return (PosLauncherActivity.WebPrinterInterface) shadowOf(webView()).getJavascriptInterface("AndroidPOS");
    }

    private WebView webView() {
        return (WebView) find(activity().getWindow().getDecorView(), WebView.class, null);
    }

    private void navigate(String url) {
        WebView view = webView();
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // On Android the WebView calls shouldOverrideUrlLoading itself when the page navigates.
        // Here the script calls it directly and loads the URL only when it is not blocked.
        boolean blocked = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request);
        if (!blocked) view.loadUrl(url);
        out.accept("navigate " + url + ": " + (blocked ? "blocked" : "allowed"));
    }

    private void tap(String label) {
        View target = null;
        if (dialog != null && dialog.isShowing()) {
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                    AlertDialog.BUTTON_NEUTRAL}) {
                Button button = dialog.getButton(which);
                if (button != null && label.contentEquals(button.getText())) target = button;
            }
        }
        if (target == null) target = find(activity().getWindow().getDecorView(), Button.class, label);
        if (target == null) throw new IllegalArgumentException("no button " + label);
        // On Android a tap on a disabled button does nothing visible. Here it prints a line so
        // scripts can see it.
        if (!target.isEnabled()) out.accept("tap: " + label + " is disabled");
        else target.performClick();
    }

    private static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private String screen() {
        Activity activity = activity();
        if (activity == null || activity.isFinishing()) return "(app closed)";
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof WebView) texts.add("web page " + ((WebView) view).getUrl());
        else if (view instanceof Button) {
            texts.add("[" + ((Button) view).getText() + "]" + (view.isEnabled() ? "" : " disabled"));
        } else if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString().replace("\n", " / "));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Idles the main looper until no task is due and no app or stand-in thread is running. */
    private void settle() throws InterruptedException {
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 60_000;
        int quiet = 0;
        while (quiet < 8 && System.currentTimeMillis() < deadline) {
            looper.idle();
            quiet = busy(looper) ? 0 : quiet + 1;
            Thread.sleep(20);
        }
        looper.idle();
    }

    private static boolean busy(ShadowPausedLooper looper) {
        if (!looper.isIdle()) return true;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if (thread.getState() == Thread.State.RUNNABLE && (name.startsWith("printer-")
                    || name.startsWith("pool-") || name.startsWith("stand-in"))) {
                return true;
            }
        }
        return false;
    }

    /** Tells what the app showed, started or asked for since the last line. */
    private void report() {
        for (String event; (event = events.poll()) != null; ) out.accept(event);
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        if (latest != null && latest != dialog && latest.isShowing()) {
            dialog = latest;
            out.accept("dialog: " + describe(latest));
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.accept("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Activity activity = activity();
        if (activity == null) return;
        ShadowActivity shadow = shadowOf(activity);
        for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; ) {
            Intent intent = started.intent;
            String shown = intent.getData() == null ? "" : " " + intent.getData();
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                permissionRequest = shadow.getLastRequestedPermission();
                shown = " " + String.join(", ", permissionRequest.requestedPermissions);
            } else if (started.requestCode >= 0) {
                pendingResults.put(intent.getAction(), intent);
            }
            out.accept("intent: " + intent.getAction() + shown);
        }
    }

    private static String describe(AlertDialog dialog) {
        ShadowAlertDialog shadow = shadowOf(dialog);
        StringBuilder text = new StringBuilder(String.valueOf(shadow.getTitle()));
        if (shadow.getMessage() != null && shadow.getMessage().length() > 0) text.append(" | ").append(shadow.getMessage());
        if (dialog.getListView() != null) {
            List<String> items = new ArrayList<>();
            for (CharSequence item : shadow.getItems()) items.add(item.toString().replace("\n", " "));
            text.append(" | items: ").append(String.join("; ", items));
        }
        List<String> buttons = new ArrayList<>();
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE) buttons.add("[" + button.getText() + "]");
        }
        return text.append(" | ").append(String.join(" ", buttons)).toString();
    }
}
