/*
 * Lets the user choose a paired Bluetooth device, remembers its address and name in shared
 * preferences, connects to it through the thermal printer library, and sends a bitmap test
 * receipt. onCreate builds the whole screen in code, creates the printer object, registers as a
 * library observer, and then checks permissions, which can auto-connect to a saved printer.
 * Connection news arrives from both the ConnectListener and the observer callback; each hops to
 * the UI thread and goes through showConnected or showDisconnected so button states stay
 * consistent. The printPending flag is shared by the print, write-completion, disconnect and
 * failure paths. The nested renderer draws the receipt into a 576-dot bitmap, which is wrapped in
 * ESC commands and written asynchronously.
 */
package com.alvetia.posprint;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.rt.printerlibrary.bean.BluetoothEdrConfigBean;
import com.rt.printerlibrary.bean.PrinterStatusBean;
import com.rt.printerlibrary.cmd.EscCmd;
import com.rt.printerlibrary.cmd.EscFactory;
import com.rt.printerlibrary.connect.PrinterInterface;
import com.rt.printerlibrary.enumerate.BmpPrintMode;
import com.rt.printerlibrary.enumerate.ConnectStateEnum;
import com.rt.printerlibrary.factory.connect.BluetoothFactory;
import com.rt.printerlibrary.factory.printer.ThermalPrinterFactory;
import com.rt.printerlibrary.observer.PrinterObserver;
import com.rt.printerlibrary.observer.PrinterObserverManager;
import com.rt.printerlibrary.printer.RTPrinter;
import com.rt.printerlibrary.setting.BitmapSetting;
import com.rt.printerlibrary.setting.CommonSetting;
import com.rt.printerlibrary.utils.ConnectListener;
import com.rt.printerlibrary.utils.PrintListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implementing PrinterObserver lets the global observer manager deliver connect and read
 * callbacks; the registration in initializeSdkPrinter is undone in onDestroy.
 */
public final class PrinterTestActivity extends Activity implements PrinterObserver {
    /**
     * An empty or missing address means no printer is chosen; hasStoredPrinter,
     * refreshSelectedPrinter and connectSelectedPrinter all rely on that.
     */
    private static final String PREFS = "printer_settings";
    private static final String PREF_ADDRESS = "printer_address";
    private static final String PREF_NAME = "printer_name";
    /**
     * Request codes tell the permission result apart from the enable-Bluetooth result; any other
     * code is ignored by the callbacks.
     */
    private static final int REQUEST_BLUETOOTH_CONNECT = 1001;
    private static final int REQUEST_ENABLE_BLUETOOTH = 1002;

    // Width of the rendered receipt bitmap in printer dots.
    private static final int RECEIPT_WIDTH_DOTS = 576;

    private SharedPreferences preferences;
    /**
     * Null on hardware without Bluetooth; every Bluetooth path checks for null before using it.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Created once in onCreate; its printer interface is replaced on every connect attempt and
     * again by the observer callback.
     */
    private RTPrinter<Object> rtPrinter;
    private PrinterInterface printerInterface;
    /**
     * True from the moment print bytes are queued until the write completes, the link drops or the
     * print fails; while set, a second print is refused and Test Print stays disabled.
     */
    private boolean printPending;

    private TextView selectedPrinterView;
    private TextView connectionView;
    private TextView resultView;
    private Button connectButton;
    private Button testPrintButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        setContentView(buildScreen());
        // The views must exist before refreshSelectedPrinter fills them, and the printer must
        // exist before ensureBluetoothPermission may auto-connect, so these three calls cannot be
        // reordered.
        initializeSdkPrinter();
        refreshSelectedPrinter();
        // With permission already held, a saved printer is connected at launch; otherwise a
        // request is made and onRequestPermissionsResult does the connect.
        ensureBluetoothPermission(true);
    }

    private View buildScreen() {
        // Spacing is given in dp and converted to pixels, e.g. 16 at density 2.0 gives 32 px.
        int gap = dp(16);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(gap, gap, gap, gap);

        root.addView(text("ArtInHome POS Print", 24, Typeface.BOLD), matchWrap());
        TextView description = text(
            "Bluetooth receipt test: Rongta RPP320 / Xprinter XP-P326B (ESC/POS)",
            16,
            Typeface.NORMAL
        );
        description.setPadding(0, dp(8), 0, dp(18));
        root.addView(description, matchWrap());

        root.addView(text("Selected printer", 14, Typeface.BOLD), matchWrap());
        selectedPrinterView = text("Not configured", 18, Typeface.NORMAL);
        selectedPrinterView.setPadding(0, dp(4), 0, dp(12));
        root.addView(selectedPrinterView, matchWrap());

        Button selectButton = button("Select paired printer");
        selectButton.setOnClickListener(source -> showPairedPrinters());
        root.addView(selectButton, matchWrapWithTop(dp(4)));

        connectButton = button("Connect");
        connectButton.setOnClickListener(source -> connectSelectedPrinter());
        root.addView(connectButton, matchWrapWithTop(dp(10)));

        Button disconnectButton = button("Disconnect");
        disconnectButton.setOnClickListener(source -> disconnectPrinter());
        root.addView(disconnectButton, matchWrapWithTop(dp(10)));

        root.addView(text("Connection state", 14, Typeface.BOLD), matchWrapWithTop(dp(22)));
        connectionView = text("Disconnected", 18, Typeface.BOLD);
        connectionView.setTextColor(Color.rgb(160, 35, 35));
        connectionView.setPadding(0, dp(4), 0, dp(12));
        root.addView(connectionView, matchWrap());

        testPrintButton = button("Test Print");
        testPrintButton.setEnabled(false);
        testPrintButton.setMinHeight(dp(58));
        testPrintButton.setTextSize(20);
        testPrintButton.setOnClickListener(source -> printTestReceipt());
        root.addView(testPrintButton, matchWrapWithTop(dp(10)));

        root.addView(text("Last result", 14, Typeface.BOLD), matchWrapWithTop(dp(22)));
        resultView = text("No print attempted", 16, Typeface.NORMAL);
        resultView.setPadding(0, dp(4), 0, dp(12));
        root.addView(resultView, matchWrap());

        TextView instructions = text(
            "The test receipt is 576 dots wide, has a dynamic content height, uses two final line feeds, and sends no cutter command.",
            14,
            Typeface.NORMAL
        );
        instructions.setPadding(0, dp(18), 0, dp(8));
        root.addView(instructions, matchWrap());

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(root, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        return scrollView;
    }

    private void initializeSdkPrinter() {
        rtPrinter = new ThermalPrinterFactory().create();
        // Registration is what makes printerObserverCallback and printerReadMsgCallback reach this
        // activity.
        PrinterObserverManager.getInstance().add(this);
    }

    /**
     * Called on every connect attempt, just before connect, so the new interface's first callbacks
     * are not missed; callbacks come from library threads and each moves to the UI thread before
     * touching views.
     */
    private void installSdkListeners() {
        rtPrinter.setConnectListener(new ConnectListener() {
            @Override
            public void onPrinterConnected(Object address) {
                runOnUiThread(() -> showConnected("Connected"));
            }

            @Override
            public void onPrinterDisconnect(Object address) {
                runOnUiThread(() -> showDisconnected("Disconnected"));
            }

            @Override
            public void onPrinterWritecompletion(Object address) {
                // Write completion is reported for any write, so it only counts when this activity
                // queued a print; a completion after a disconnect or cancel finds the flag cleared
                // and is ignored.
                runOnUiThread(() -> {
                    if (!printPending) {
                        return;
                    }
                    printPending = false;
                    testPrintButton.setEnabled(true);
                    resultView.setText("Receipt data sent successfully");
                    Toast.makeText(PrinterTestActivity.this, "Test receipt sent", Toast.LENGTH_SHORT).show();
                });
            }
        });

        rtPrinter.setPrintListener(new PrintListener() {
            @Override
            public void onPrinterStatus(PrinterStatusBean status) {
                runOnUiThread(() -> showSdkPrinterStatus(status));
            }
        });
    }

    private boolean hasBluetoothPermission() {
        // Below API 31 Bluetooth needs no runtime grant, so the check passes at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        return checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
            && checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * connectAfterGrant matters only when permission is already held; when it is missing, the
     * request result path connects whenever a printer is stored, whatever was passed here.
     */
    private void ensureBluetoothPermission(boolean connectAfterGrant) {
        if (!hasBluetoothPermission()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                requestPermissions(
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                    REQUEST_BLUETOOTH_CONNECT
                );
            }
            return;
        }
        if (connectAfterGrant && hasStoredPrinter()) {
            connectSelectedPrinter();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_BLUETOOTH_CONNECT) {
            return;
        }
        // An interrupted request delivers empty arrays and grants nothing.
        boolean granted = grantResults.length > 0 && grantResults.length == permissions.length;
        // Each result is ANDed in, e.g. [GRANTED, DENIED] gives false, and a length mismatch has
        // already made it false.
        for (int result : grantResults) {
            granted = granted && result == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) {
            showDisconnected("Nearby devices permission is required");
            return;
        }
        refreshSelectedPrinter();
        if (hasStoredPrinter()) {
            connectSelectedPrinter();
        }
    }

    private boolean hasStoredPrinter() {
        // Defaulting to an empty string makes a missing key count as no printer.
        return !preferences.getString(PREF_ADDRESS, "").isEmpty();
    }

    private void refreshSelectedPrinter() {
        String address = preferences.getString(PREF_ADDRESS, "");
        String name = preferences.getString(PREF_NAME, "");
        selectedPrinterView.setText(address.isEmpty() ? "Not configured" : displayName(name, address));
    }

    private void showPairedPrinters() {
        if (!hasBluetoothPermission()) {
            ensureBluetoothPermission(false);
            return;
        }
        if (bluetoothAdapter == null) {
            showDisconnected("Bluetooth is not supported on this tablet");
            return;
        }

        final List<BluetoothDevice> devices;
        try {
            // The bonded set is copied into a list so it can be sorted and indexed by dialog
            // position; the SecurityException covers a permission revoked between the check and
            // this call.
            devices = new ArrayList<>(bluetoothAdapter.getBondedDevices());
        } catch (SecurityException error) {
            showDisconnected("Bluetooth permission is unavailable");
            return;
        }
        // Sorted case-insensitively by shown name, so nameless devices sort together under their
        // placeholder text.
        Collections.sort(devices, Comparator.comparing(device -> safeDeviceName(device).toLowerCase()));
        // With nothing paired, the dialog only offers the system Bluetooth settings; the user must
        // come back and tap select again.
        if (devices.isEmpty()) {
            new AlertDialog.Builder(this)
                .setTitle("No paired printers")
                .setMessage("Pair RPP320 or XP-P326B in Android Bluetooth settings, then return here.")
                .setPositiveButton("Bluetooth settings", (dialog, which) ->
                    startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)))
                .setNegativeButton("Cancel", null)
                .show();
            return;
        }

        String[] labels = new String[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            BluetoothDevice device = devices.get(i);
            labels[i] = displayName(safeDeviceName(device), device.getAddress());
        }

        // The click index points into the same sorted list used to build the labels, so the two
        // must keep the same order.
        new AlertDialog.Builder(this)
            .setTitle("Select paired printer")
            .setItems(labels, (dialog, which) -> selectPrinter(devices.get(which)))
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * The choice is saved before connecting; apply updates the in-memory preferences at once, so
     * connectSelectedPrinter reads the new address even before the disk write ends.
     */
    private void selectPrinter(BluetoothDevice device) {
        String name = safeDeviceName(device);
        // Another printer replaces the current connection, so the old one is closed first.
        if (!device.getAddress().equals(preferences.getString(PREF_ADDRESS, ""))) disconnectPrinter();
        preferences.edit()
            .putString(PREF_ADDRESS, device.getAddress())
            .putString(PREF_NAME, name)
            .apply();
        refreshSelectedPrinter();
        connectSelectedPrinter();
    }

    /**
     * Checks run in order: permission, adapter, Bluetooth on, saved address, already connected;
     * each failure ends with a status message or a follow-up request, which is why the permission,
     * enable and selection callbacks can all re-enter here.
     */
    private void connectSelectedPrinter() {
        if (!hasBluetoothPermission()) {
            ensureBluetoothPermission(true);
            return;
        }
        if (bluetoothAdapter == null) {
            showDisconnected("Bluetooth is not supported on this tablet");
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            showDisconnected("Bluetooth is off");
            // The answer comes back in onActivityResult, which retries only on RESULT_OK.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
            return;
        }
        String address = preferences.getString(PREF_ADDRESS, "");
        if (address.isEmpty()) {
            // With no saved address the picker opens, and picking a device comes back here through
            // selectPrinter.
            showPairedPrinters();
            return;
        }
        if (rtPrinter.getConnectState() == ConnectStateEnum.Connected) {
            showConnected("Connected");
            return;
        }

        try {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            BluetoothEdrConfigBean config = new BluetoothEdrConfigBean(device);
            // A fresh interface is configured with the device before it is attached to the
            // printer, and listeners are installed before connect is called.
            printerInterface = new BluetoothFactory().create();
            printerInterface.setConfigObject(config);
            rtPrinter.setPrinterInterface(printerInterface);
            installSdkListeners();
            connectionView.setText("Connecting…");
            connectionView.setTextColor(Color.rgb(180, 110, 0));
            // The Connect button stays disabled while the attempt runs; showDisconnected enables
            // it again on failure or loss.
            connectButton.setEnabled(false);
            rtPrinter.connect(config);
        } catch (Exception error) {
            // Any exception, e.g. a malformed stored address rejected by getRemoteDevice, resets
            // the screen to disconnected.
            showDisconnected("Connection failed: " + readableError(error));
        }
    }

    private void disconnectPrinter() {
        // Cleared first so a write completion arriving during teardown is not reported as success.
        printPending = false;
        try {
            // Before the first connect attempt no interface is attached, so there is nothing to
            // disconnect.
            if (rtPrinter != null && rtPrinter.getPrinterInterface() != null) {
                rtPrinter.disConnect();
            }
        } catch (RuntimeException error) {
            resultView.setText("Disconnect failed: " + readableError(error));
        }
        // The screen is reset even if disconnect threw; the failure text stays in the result view.
        showDisconnected("Disconnected");
    }

    private void printTestReceipt() {
        if (rtPrinter == null || rtPrinter.getConnectState() != ConnectStateEnum.Connected) {
            showDisconnected("Connect the selected printer before printing");
            return;
        }
        // Repeated taps while a print is in flight are silently ignored.
        if (printPending) {
            return;
        }

        try {
            Bitmap receipt = ReceiptRenderer.render();
            // The command stream is header, common setting with alignment 1, the bitmap limited to
            // 576 dots, then two line feeds, joined into one byte array.
            EscCmd commands = new EscFactory().create();
            commands.append(commands.getHeaderCmd());
            CommonSetting commonSetting = new CommonSetting();
            commonSetting.setAlign(1);
            commands.append(commands.getCommonSettingCmd(commonSetting));

            BitmapSetting bitmapSetting = new BitmapSetting();
            bitmapSetting.setBmpPrintMode(BmpPrintMode.MODE_SINGLE_FAST);
            bitmapSetting.setBimtapLimitWidth(RECEIPT_WIDTH_DOTS);
            commands.append(commands.getBitmapCmd(bitmapSetting, receipt));

            // Two line feeds end the receipt; no cutter command is sent.
            commands.append(commands.getLFCRCmd());
            commands.append(commands.getLFCRCmd());

            // All bytes are built before any state changes, so an exception while rendering or
            // building leaves printPending false.
            byte[] data = commands.getAppendCmds();
            // The flag is set before the async write so a fast completion callback already sees
            // it.
            printPending = true;
            testPrintButton.setEnabled(false);
            resultView.setText("Sending " + receipt.getWidth() + " × " + receipt.getHeight() + " dot receipt…");
            // The size is read for the message before recycling; the bitmap must not be touched
            // after this.
            receipt.recycle();
            rtPrinter.writeMsgAsync(data);
        } catch (Exception error) {
            printPending = false;
            testPrintButton.setEnabled(true);
            resultView.setText("Print failed: " + readableError(error));
        }
    }

    private void showSdkPrinterStatus(PrinterStatusBean status) {
        if (status == null) {
            return;
        }
        // Checked in priority order and the first match wins, e.g. paper out with the lid open
        // shows only out of paper; a ready or printing printer with no flag set leaves the result
        // text unchanged.
        if (status.blNoPaper) {
            resultView.setText("Printer reports: out of paper");
        } else if (status.blLidOpened) {
            resultView.setText("Printer reports: cover open");
        } else if (status.blOverHeated) {
            resultView.setText("Printer reports: overheated");
        } else if (status.blPrintSucc) {
            resultView.setText("Printer reports: print successful");
        } else if (!status.blPrintReady && !status.blPrinting) {
            resultView.setText("Printer reports an error state");
        }
    }

    private void showConnected(String message) {
        connectionView.setText(message);
        connectionView.setTextColor(Color.rgb(20, 125, 55));
        connectButton.setEnabled(false);
        // A reconnect notice during a pending print keeps Test Print disabled.
        testPrintButton.setEnabled(!printPending);
    }

    private void showDisconnected(String message) {
        // Any disconnect cancels the pending print, so a later write completion is ignored.
        printPending = false;
        connectionView.setText(message);
        connectionView.setTextColor(Color.rgb(160, 35, 35));
        connectButton.setEnabled(true);
        testPrintButton.setEnabled(false);
    }

    @Override
    public void printerObserverCallback(PrinterInterface callbackPrinter, int state) {
        runOnUiThread(() -> {
            if (state == 1) {
                printerInterface = callbackPrinter;
                rtPrinter.setPrinterInterface(callbackPrinter);
                showConnected("Connected");
            } else if (state == 0) {
                // The interrupted message must be set before showDisconnected, which clears the
                // flag.
                if (printPending) {
                    resultView.setText("Print failed: printer connection was interrupted");
                }
                showDisconnected("Disconnected");
            }
        });
    }

    @Override
    public void printerReadMsgCallback(PrinterInterface callbackPrinter, byte[] data) {
        // Empty reads are dropped; only the byte count is shown and the bytes are not parsed.
        if (data == null || data.length == 0) {
            return;
        }
        runOnUiThread(() -> resultView.setText("Printer returned " + data.length + " status byte(s)"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refused enable request leaves the Bluetooth is off message in place.
        if (requestCode == REQUEST_ENABLE_BLUETOOTH && resultCode == RESULT_OK) {
            connectSelectedPrinter();
        }
    }

    @Override
    protected void onDestroy() {
        // Removed first so observer callbacks stop reaching this activity before the disconnect
        // runs.
        PrinterObserverManager.getInstance().remove(this);
        try {
            if (rtPrinter != null && rtPrinter.getPrinterInterface() != null) {
                rtPrinter.disConnect();
            }
        } catch (RuntimeException ignored) {
            // The activity is already being destroyed.
        }
        super.onDestroy();
    }

    /**
     * A null or blank name and a SecurityException both yield placeholder text, so sorting and
     * labels never see null.
     */
    private String safeDeviceName(BluetoothDevice device) {
        try {
            String name = device.getName();
            return name == null || name.trim().isEmpty() ? "Unnamed Bluetooth device" : name;
        } catch (SecurityException error) {
            return "Bluetooth device";
        }
    }

    private static String displayName(String name, String address) {
        // Two-line label, name above address, used both in the picker and the selected printer
        // view.
        return name + "\n" + address;
    }

    private static String readableError(Throwable error) {
        String message = error.getMessage();
        // Falls back to the class name when the message is null or blank, e.g. a
        // NullPointerException with no message shows NullPointerException.
        return message == null || message.trim().isEmpty() ? error.getClass().getSimpleName() : message;
    }

    private TextView text(String value, int sizeSp, int style) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(Color.rgb(30, 30, 30));
        view.setTypeface(Typeface.DEFAULT, style);
        return view;
    }

    private Button button(String value) {
        Button button = new Button(this);
        button.setText(value);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(50));
        return button;
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
    }

    private LinearLayout.LayoutParams matchWrapWithTop(int top) {
        LinearLayout.LayoutParams params = matchWrap();
        params.topMargin = top;
        return params;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel, e.g. 10 dp at density 1.75 is 17.5, which becomes 18.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Renders the test receipt with explicit StaticLayout drawing so each
     * section can have its own alignment and text-direction policy.
     */
    private static final class ReceiptRenderer {
        /**
         * Text is laid out 540 dots wide and shifted by 18, so 18 + 540 + 18 fills the 576-dot
         * width exactly.
         */
        private static final int WIDTH = RECEIPT_WIDTH_DOTS;
        private static final int CONTENT_WIDTH = 540;
        private static final int HORIZONTAL_PADDING = 18;

        /**
         * Sections are added top to bottom; each one records its own height so the bitmap can be
         * sized before anything is drawn.
         */
        static Bitmap render() {
            ReceiptComposition composition = new ReceiptComposition();

            // The last argument is the gap in pixels left below the block.
            composition.addText("INVOICE", paint(34, true), Layout.Alignment.ALIGN_CENTER, TextDirectionHeuristics.LTR, 4);
            composition.addText("2609220301", paint(34, true), Layout.Alignment.ALIGN_CENTER, TextDirectionHeuristics.LTR, 14);
            composition.addRule(10);

            composition.addText("Date & time: 2026-09-22 20:30", paint(23, false), Layout.Alignment.ALIGN_NORMAL, TextDirectionHeuristics.LTR, 8);
            composition.addText("Customer: test", paint(23, false), Layout.Alignment.ALIGN_NORMAL, TextDirectionHeuristics.LTR, 14);
            composition.addRule(10);

            composition.addText("Item / Service", paint(23, true), Layout.Alignment.ALIGN_NORMAL, TextDirectionHeuristics.LTR, 8);
            // The English line is left-aligned and the Arabic line is right-aligned.
            composition.addText("English Test Service", paint(26, true),
                Layout.Alignment.ALIGN_NORMAL, TextDirectionHeuristics.FIRSTSTRONG_LTR, 5);
            composition.addText("فك أو تركيب الشادر", paint(28, true),
                Layout.Alignment.ALIGN_NORMAL, TextDirectionHeuristics.FIRSTSTRONG_RTL, 14);
            composition.addText("Qty: 1", paint(23, false), Layout.Alignment.ALIGN_NORMAL, TextDirectionHeuristics.LTR, 4);
            composition.addRule(14);

            composition.addText("Thank you for your business.", paint(22, false), Layout.Alignment.ALIGN_CENTER, TextDirectionHeuristics.LTR, 8);
            return composition.draw();
        }

        private static TextPaint paint(float size, boolean bold) {
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextSize(size);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL));
            return paint;
        }

        /**
         * height covers the block plus its gap; the draw loop moves down by it after drawing at
         * top, so blocks never overlap.
         */
        private interface DrawOperation {
            int height();

            void draw(Canvas canvas, int top);
        }

        private static final class ReceiptComposition {
            private final List<DrawOperation> operations = new ArrayList<>();
            // Starts with the top margin of the receipt.
            private int contentHeight = 22;

            void addText(
                String text,
                TextPaint textPaint,
                Layout.Alignment alignment,
                TextDirectionHeuristic direction,
                int bottomGap
            ) {
                // Text wraps at 540 px, font padding is left out, and lines get 5% extra spacing;
                // the layout is built once and captured, so height and contentHeight always agree.
                StaticLayout layout = StaticLayout.Builder
                    .obtain(text, 0, text.length(), textPaint, CONTENT_WIDTH)
                    .setAlignment(alignment)
                    .setTextDirection(direction)
                    .setIncludePad(false)
                    .setLineSpacing(0.0f, 1.05f)
                    .build();

                operations.add(new DrawOperation() {
                    @Override
                    public int height() {
                        return layout.getHeight() + bottomGap;
                    }

                    @Override
                    public void draw(Canvas canvas, int top) {
                        canvas.save();
                        canvas.translate(HORIZONTAL_PADDING, top);
                        layout.draw(canvas);
                        canvas.restore();
                    }
                });
                // The running total always equals the sum of every operation's height, e.g. a
                // block 30 px tall with gap 8 adds 38.
                contentHeight += layout.getHeight() + bottomGap;
            }

            void addRule(int bottomGap) {
                operations.add(new DrawOperation() {
                    @Override
                    public int height() {
                        // 2 px for the stroke plus the gap.
                        return bottomGap + 2;
                    }

                    @Override
                    public void draw(Canvas canvas, int top) {
                        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
                        line.setColor(Color.BLACK);
                        line.setStrokeWidth(2.0f);
                        // Integer division puts the line in the middle of the gap, e.g. gap 10
                        // gives top + 5, and gap 11 also gives top + 5.
                        float y = top + bottomGap / 2;
                        // Spans x 18 to 558, the same inset as the text.
                        canvas.drawLine(HORIZONTAL_PADDING, y, WIDTH - HORIZONTAL_PADDING, y, line);
                    }
                });
                contentHeight += bottomGap + 2;
            }

            Bitmap draw() {
                // A 22-px bottom margin matches the top one, e.g. operations totalling 400 px give
                // 22 + 400 + 22 = 444 rows.
                int totalHeight = contentHeight + 22;
                Bitmap bitmap = Bitmap.createBitmap(WIDTH, totalHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // A new bitmap is transparent, so it is filled white before drawing.
                canvas.drawColor(Color.WHITE);
                // Starting at the 22-px top margin, like contentHeight, makes the final top equal
                // contentHeight.
                int top = 22;
                for (DrawOperation operation : operations) {
                    operation.draw(canvas, top);
                    top += operation.height();
                }
                return bitmap;
            }
        }
    }
}
