/*
 * Turns JSON print requests from the web page into Bluetooth receipt prints on a thermal printer,
 * and reports at most one result for each accepted request through the sender callback.
 * handleMessage validates a request and stores it as the single pending print. beginPrint then
 * checks permission and adapter state, picks a paired printer and starts a timeout. It either
 * prints on the existing connection or opens a new one. Connection, write and status callbacks
 * from the printer SDK are moved onto the main thread and filtered to the current connection. They
 * end in succeedPending or failPending, which clear the pending print and its timeout.
 */
package com.alvetia.posprint;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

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

import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONObject;

final class NativePrinterBridge implements PrinterObserver {
  private static final String PREFS = "printer_settings";
  private static final String PREF_ADDRESS = "printer_address";
  /**
   * A print that has neither succeeded nor failed 30 seconds after a printer was chosen is failed
   * with PRINT_TIMEOUT.
   */
  private static final long PRINT_TIMEOUT_MS = 30_000L;
  /**
   * Maximum bitmap width, in printer dots, given to the SDK when the receipt image is encoded.
   */
  private static final int RECEIPT_WIDTH_DOTS = 576;

  private final Activity activity;
  private final Consumer<String> sender;
  private final SharedPreferences preferences;
  private final BluetoothAdapter bluetoothAdapter;
  private final RTPrinter<Object> rtPrinter;
  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * The connection now in use; listener and observer callbacks compare against it to drop events
   * from a replaced connection.
   */
  private PrinterInterface printerInterface;
  /**
   * Only one print runs at a time; while this is non-null, new requests fail with PRINT_BUSY until
   * a result is sent.
   */
  private PendingPrint pending;
  private Runnable timeout;
  /**
   * Address of the printer last connected to, used with the SDK connect state to reuse an open
   * link.
   */
  private String connectedAddress = "";

  NativePrinterBridge(Activity activity, Consumer<String> sender) {
    this.activity = activity;
    this.sender = sender;
    this.preferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    this.rtPrinter = new ThermalPrinterFactory().create();
    // The bridge is registered as a global observer here and removed only in close.
    PrinterObserverManager.getInstance().add(this);
  }

  void handleMessage(String rawMessage) {
    try {
      JSONObject request = new JSONObject(rawMessage);
      // Messages with another version or action are ignored and get no reply.
      if (request.optInt("version", 0) != 1
          || !"print_invoice".equals(request.optString("action"))) {
        return;
      }
      String requestId = request.optString("request_id", "").trim();
      JSONObject invoice = request.optJSONObject("invoice");
      String invoiceClient = invoice == null ? "" : invoice.optString("client_uuid", "").trim();
      // The envelope client id defaults to the invoice's, so it may be omitted; if present it must
      // match exactly, and it is not trimmed, so extra spaces cause INVALID_REQUEST.
      String envelopeClient = request.optString("client_uuid", invoiceClient);
      if (requestId.isEmpty() || invoiceClient.isEmpty()
          || !invoiceClient.equals(envelopeClient) || invoice == null) {
        sendFailure(requestId, invoiceClient, "INVALID_REQUEST", "Invalid native print request");
        return;
      }
      // Checked after validation, so a malformed request still gets INVALID_REQUEST while another
      // print is running.
      if (pending != null) {
        sendFailure(requestId, invoiceClient, "PRINT_BUSY",
          "Another receipt is currently printing");
        return;
      }
      pending = new PendingPrint(
        requestId, invoiceClient, invoice, request.optBoolean("reprint", false));
      beginPrint();
    } catch (Exception error) {
      // Failures here come from reading the request, so the reply carries empty ids.
      sendFailure("", "", "INVALID_JSON", "The native print request is not valid JSON");
    }
  }

  private void beginPrint() {
    // Each precondition failure clears the pending print before any timeout is scheduled; the
    // order of checks only decides which code is reported.
    if (!hasBluetoothPermission()) {
      failPending("BLUETOOTH_PERMISSION", "Bluetooth permission is required");
      return;
    }
    if (bluetoothAdapter == null) {
      failPending("BLUETOOTH_UNAVAILABLE", "Bluetooth is unavailable on this device");
      return;
    }
    if (!bluetoothAdapter.isEnabled()) {
      failPending("BLUETOOTH_OFF", "Bluetooth is turned off");
      return;
    }
    try {
      Set<BluetoothDevice> paired = bluetoothAdapter.getBondedDevices();
      // The saved address is tried first; otherwise a single paired device with a supported model
      // name is chosen.
      String selected = preferences.getString(PREF_ADDRESS, "").trim();
      BluetoothDevice device = selectPairedPrinter(paired, selected);
      if (device == null) {
        failPending("NO_PAIRED_PRINTER",
          "Pair an RPP320 or XP-P326B printer in Android Bluetooth settings.");
        return;
      }
      String address = device.getAddress();
      // Saving the chosen address lets later prints pick the same printer first even when more
      // supported printers are paired.
      preferences.edit().putString(PREF_ADDRESS, address).apply();
      // The timeout starts before connecting, so it covers connection time as well as printing.
      scheduleTimeout();
      // The open link is reused only if it goes to the same address and the SDK still reports it
      // connected.
      if (address.equals(connectedAddress)
          && rtPrinter.getConnectState() == ConnectStateEnum.Connected) {
        sendPendingReceipt();
        return;
      }
      // Clearing the field before disConnect makes the old connection's callbacks fail their
      // identity check, so its disconnect event cannot fail the new request.
      if (printerInterface != null) {
        printerInterface = null;
        rtPrinter.disConnect();
      }
      // Set before connecting, so the next request can recognise this link once it is up.
      connectedAddress = address;
      BluetoothEdrConfigBean configuration = new BluetoothEdrConfigBean(device);
      printerInterface = new BluetoothFactory().create();
      printerInterface.setConfigObject(configuration);
      rtPrinter.setPrinterInterface(printerInterface);
      // Listeners capture this new interface; the connect listener or the observer then sends the
      // receipt.
      installListeners();
      rtPrinter.connect(configuration);
    } catch (SecurityException error) {
      failPending("BLUETOOTH_PERMISSION",
        "Bluetooth permission is required to read paired printers");
    } catch (IllegalStateException error) {
      // selectPairedPrinter reports an ambiguous choice through this exception message; any other
      // IllegalStateException counts as a connection failure.
      if ("MULTIPLE_PAIRED_PRINTERS".equals(error.getMessage())) {
        failPending("MULTIPLE_PAIRED_PRINTERS",
          "Multiple supported printers found. Select the intended printer in Printer Test, "
            + "or keep only the intended printer paired in Android Bluetooth settings.");
      } else {
        failPending("CONNECTION_FAILED", readable(error));
      }
    } catch (Exception error) {
      failPending("CONNECTION_FAILED", readable(error));
    }
  }

  /**
   * The first pass returns the device whose address equals the saved one, ignoring case. The
   * second pass accepts names that, trimmed and upper-cased, equal the first model name or start
   * with it plus an underscore. It also accepts names matching an optional XP prefix with an
   * optional -, _ or space, then the second model code, then either the end or a -, _ or space
   * separator; that code followed directly by X fails. Returns null when nothing matches, and
   * throws once a second device matches.
   */
  static BluetoothDevice selectPairedPrinter(Set<BluetoothDevice> paired, String selectedAddress) {
    for (BluetoothDevice device : paired) {
      if (device.getAddress().equalsIgnoreCase(selectedAddress)) return device;
    }
    BluetoothDevice selected = null;
    for (BluetoothDevice device : paired) {
      String name = device.getName();
      // Devices whose name cannot be read are skipped.
      if (name == null) continue;
      String normalizedName = name.trim().toUpperCase(Locale.ROOT);
      boolean rppModel = "RPP320".equals(normalizedName) || normalizedName.startsWith("RPP320_");
      boolean xpModel = normalizedName.matches("(?:XP[-_ ]?)?P326B(?:$|[-_ ].*)");
      if (!rppModel && !xpModel) continue;
      if (selected != null) throw new IllegalStateException("MULTIPLE_PAIRED_PRINTERS");
      selected = device;
    }
    return selected;
  }

  private void sendPendingReceipt() {
    // The sent flag stops a second connected event, from either the listener or the observer, from
    // writing the receipt twice.
    if (pending == null || pending.sent) return;
    try {
      Bitmap bitmap = ReceiptBitmapRenderer.render(pending.invoice, pending.reprint);
      EscCmd cmd = new EscFactory().create();
      // Command order: printer header, centre alignment, the image limited to the receipt width,
      // then two line feeds.
      cmd.append(cmd.getHeaderCmd());

      CommonSetting common = new CommonSetting();
      // centre alignment
      common.setAlign(1);
      cmd.append(cmd.getCommonSettingCmd(common));

      BitmapSetting bitmapSetting = new BitmapSetting();
      bitmapSetting.setBmpPrintMode(BmpPrintMode.MODE_SINGLE_FAST);
      bitmapSetting.setBimtapLimitWidth(RECEIPT_WIDTH_DOTS);
      cmd.append(cmd.getBitmapCmd(bitmapSetting, bitmap));
      cmd.append(cmd.getLFCRCmd());
      cmd.append(cmd.getLFCRCmd());
      // Marked before the write, so a connected callback arriving meanwhile cannot start a second
      // copy.
      pending.sent = true;
      byte[] command = cmd.getAppendCmds();
      // The bitmap is released once its bytes have been built into the command buffer.
      bitmap.recycle();
      // The pending print and its timeout stay in place until onPrinterWritecompletion, a status
      // fault or the timeout ends them.
      rtPrinter.writeMsgAsync(command);
    } catch (Exception error) {
      failPending("PRINT_COMMAND_FAILED", readable(error));
    }
  }

  private void installListeners() {
    // Captured so each callback can tell whether it belongs to the connection still in use; events
    // from a replaced connection are ignored.
    PrinterInterface connection = printerInterface;
    rtPrinter.setConnectListener(new ConnectListener() {
      @Override
      public void onPrinterConnected(Object connected) {
        // SDK callbacks are posted to the UI thread, so pending, printerInterface and the timeout
        // are read and changed there like the rest of the bridge state.
        activity.runOnUiThread(() -> {
          if (connection != printerInterface) return;
          sendPendingReceipt();
        });
      }

      @Override
      public void onPrinterDisconnect(Object disconnected) {
        activity.runOnUiThread(() -> {
          if (connection != printerInterface) return;
          failPending("PRINTER_DISCONNECTED", "Printer disconnected");
        });
      }

      @Override
      public void onPrinterWritecompletion(Object written) {
        activity.runOnUiThread(() -> {
          if (connection != printerInterface) return;
          // A finished write is the success signal, matching the result message that the SDK
          // accepted the data.
          succeedPending();
        });
      }
    });
    rtPrinter.setPrintListener(new PrintListener() {
      @Override
      public void onPrinterStatus(PrinterStatusBean status) {
        activity.runOnUiThread(() -> {
          if (connection != printerInterface) return;
          handleStatus(status);
        });
      }
    });
  }

  private void handleStatus(PrinterStatusBean status) {
    // Faults are checked in priority order: no paper, lid open, overheat. Only when none is set is
    // a status lacking the ready, printing and success flags reported as a generic error; any
    // other status leaves the print running.
    if (pending == null || status == null) return;
    if (status.blNoPaper) {
      failPending("OUT_OF_PAPER", "Printer is out of paper");
    } else if (status.blLidOpened) {
      failPending("COVER_OPEN", "Printer cover is open");
    } else if (status.blOverHeated) {
      failPending("PRINTER_OVERHEATED", "Printer is overheated");
    } else if (!status.blPrintReady && !status.blPrinting && !status.blPrintSucc) {
      failPending("PRINTER_ERROR", "Printer reported an error state");
    }
  }

  private void scheduleTimeout() {
    // Posted on the main handler; clearPending removes it, so it fires only if no result was sent
    // within the limit.
    timeout = () -> failPending(
      "PRINT_TIMEOUT", "Printer did not complete the request in time");
    handler.postDelayed(timeout, PRINT_TIMEOUT_MS);
  }

  private void succeedPending() {
    // Pending is cleared before the reply is sent, so later callbacks for the same request find
    // null and send nothing.
    PendingPrint completed = pending;
    if (completed == null) return;
    clearPending();
    sender.accept(PosLauncherActivity.message(
      "print_result", completed.requestId, completed.clientUuid, true, null,
      "Receipt data was accepted by the printer SDK"));
  }

  private void failPending(String code, String message) {
    PendingPrint failed = pending;
    if (failed == null) return;
    clearPending();
    sendFailure(failed.requestId, failed.clientUuid, code, message);
  }

  private void sendFailure(String requestId, String clientUuid, String code, String message) {
    sender.accept(PosLauncherActivity.message(
      "print_result", requestId, clientUuid, false, code, message));
  }

  private void clearPending() {
    pending = null;
    // Removing the callback stops a finished request's timeout from failing a later one.
    if (timeout != null) handler.removeCallbacks(timeout);
    timeout = null;
  }

  private boolean hasBluetoothPermission() {
    // Below Android 12, Bluetooth connect needs no runtime permission, so the check passes.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
    return activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
      == PackageManager.PERMISSION_GRANTED;
  }

  private static String readable(Exception error) {
    String message = error.getMessage();
    // For example, an exception with a null or blank message is reported by its simple class name,
    // such as NullPointerException.
    return message == null || message.trim().isEmpty() ? error.getClass().getSimpleName() : message;
  }

  /**
   * Drops any pending print without sending it a result, unregisters the observer and disconnects;
   * errors from disconnecting are ignored.
   */
  void close() {
    clearPending();
    PrinterObserverManager.getInstance().remove(this);
    try {
      if (rtPrinter.getPrinterInterface() != null) rtPrinter.disConnect();
    } catch (RuntimeException ignored) {
    }
  }

  @Override
  public void printerObserverCallback(PrinterInterface changed, int state) {
    activity.runOnUiThread(() -> {
      // Global observer events for other connections are ignored; states other than 1 and 0 are
      // ignored too.
      if (changed != printerInterface) return;
      // 1: connected, 0: connection lost
      if (state == 1) {
        // Sets the connected interface on the printer again before sending; the sent flag prevents
        // a second copy if the connect listener already sent it.
        printerInterface = changed;
        rtPrinter.setPrinterInterface(changed);
        sendPendingReceipt();
      } else if (state == 0) {
        failPending("CONNECTION_INTERRUPTED", "Printer connection was interrupted");
      }
    });
  }

  @Override
  public void printerReadMsgCallback(PrinterInterface source, byte[] data) {
  }

  /**
   * Request data kept for the single in-flight print; sent records whether its command bytes have
   * been written.
   */
  private static final class PendingPrint {
    final String requestId;
    final String clientUuid;
    final JSONObject invoice;
    final boolean reprint;
    boolean sent;

    PendingPrint(String requestId, String clientUuid, JSONObject invoice, boolean reprint) {
      this.requestId = requestId;
      this.clientUuid = clientUuid;
      this.invoice = invoice;
      this.reprint = reprint;
    }
  }
}
