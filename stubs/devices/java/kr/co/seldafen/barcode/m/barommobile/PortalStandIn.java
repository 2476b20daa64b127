/*
 * Stand-in for the cargo portal's web page, which can't be had here, and for the host that runs
 * the app: MainActivity starts under Robolectric with the KDC reader and label printer stand-ins
 * bonded. Each line of standard input is either a call the page makes on the ANDROID bridge
 * ("appVersion", "callPrint ACME BL-1 QR-1 7"; an argument with spaces goes in double quotes), or
 * an act of the user or a device:
 *   scan TEXT             the reader scans a barcode (CODE128)
 *   reader-off            the reader is switched off
 *   camera TEXT | camera-cancel      the capture screen returns a result
 *   upload                the page's file input opens the chooser
 *   pick URI | pick-cancel           the chooser returns
 *   alert TEXT | confirm TEXT        the page calls alert() / confirm()
 *   missing-file          the page asks for a file that isn't there
 *   choose N | ok | cancel           the user taps row N, OK or Cancel of the open dialog
 *   grant | deny          the user's answer on the open system screen: the permission request,
 *                         or the write-settings screen
 *   back | wait MS | quit
 * It prints what the app shows the page and the user: each URL the WebView loads, each toast,
 * each dialog with its title and rows, each screen it starts, sound and vibration, the page's
 * file-upload result, and the end of the app. The devices' answers (serial, firmware, printer
 * model) come from the system properties the start command sets. The app starts as newly
 * installed: no run-time permission granted, and no leave to write the system settings.
 */
package kr.co.seldafen.barcode.m.barommobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.bixolon.labelprinter.PrinterStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pelvatia.kdc.sdk.KDCReaderStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalStandIn.ReaderLink.class)
public class PortalStandIn {
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private PrinterStandIn printer;
    private int printed;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private int toastsShown, dialogsShown, soundsPlayed, reloads;
    private long vibrated;
    private ShadowActivity.IntentForResult capture, chooser, writeSettings;
    private ShadowActivity.PermissionsRequest asked, lastAsked;
    private ValueCallback<Uri[]> upload;
    private JsResult js;
    private String jsKind;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(PortalStandIn.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The reader's link (the app asks for an insecure socket): each connection gets a socket of
     * its own, apart from the printer's, with a new reader stand-in on it that answers the serial
     * number and firmware its driver set here.
     */
    @Implements(BluetoothDevice.class)
    public static class ReaderLink extends ShadowBluetoothDevice {
        public static volatile String serial, firmware;
        public static volatile KDCReaderStandIn reader;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            KDCReaderStandIn standIn = new KDCReaderStandIn(socket);
            standIn.setSerialNumber(serial);
            standIn.setReply("V", firmware + "@");
            reader = standIn;
            return socket;
        }
    }

    @Test
    public void run() throws Exception {
        ReaderLink.serial = System.getProperty("reader.serial");
        ReaderLink.firmware = System.getProperty("reader.firmware");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        writeSettings(AppOpsManager.MODE_DEFAULT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice readerDevice = bond(System.getProperty("reader.name"), System.getProperty("reader.address"));
        BluetoothDevice printerDevice = bond(System.getProperty("printer.name"), System.getProperty("printer.address"));
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(readerDevice, printerDevice)));
        printer = new PrinterStandIn(printerDevice, System.getProperty("printer.model") + "\r\n");
        printer.start();

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        settle(1500);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            List<String> words = words(line);
            if (words.isEmpty()) continue;
            System.out.println("> " + line.trim());
            if (words.get(0).equals("quit")) break;
            act(words.get(0), words.subList(1, words.size()));
            settle(words.get(0).equals("wait") ? Long.parseLong(words.get(1)) : 1500);
            if (activity.isFinishing() || ShadowProcess.wasKilled(android.os.Process.myPid())) {
                System.out.println("app: ended");
                return;
            }
        }
        controller.pause().stop().destroy();
        settle(500);
        System.out.println("app: shut down");
    }

    /** Whether the app may write the system settings: the write-settings screen's switch. */
    static void writeSettings(int mode) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** The user's answer on the system's permission request: all granted, or all denied. */
    static void answer(Activity activity, ShadowActivity.PermissionsRequest request, boolean grant) {
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The user's answer on the write-settings screen: the switch turned on or left off, then Back. */
    static void answer(Activity activity, ShadowActivity.IntentForResult screen, boolean grant) {
        if (grant) writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
    }

    private static BluetoothDevice bond(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        Matcher m = WORD.matcher(line);
        while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2));
        return words;
    }

    private void act(String verb, List<String> args) throws Exception {
        String text = String.join(" ", args);
        if (verb.startsWith("scan") || verb.startsWith("reader")) {
            if (ReaderLink.reader == null) { System.out.println("(no reader has been linked)"); return; }
        }
        switch (verb) {
            case "scan":
                ReaderLink.reader.sendScan(0x06, text.getBytes(StandardCharsets.UTF_8), new byte[4]);
                break;
            case "reader-off":
                ReaderLink.reader.switchOff();
                break;
            case "camera":
            case "camera-cancel":
                if (capture == null) { System.out.println("(no capture screen is open)"); break; }
                // The format extra is always QR_CODE, whatever text was scanned, while a real
                // capture screen reports the format of the code it decoded.
                Intent scanned = new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
                shadowOf(activity).receiveResult(capture.intent, verb.equals("camera") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, scanned);
                capture = null;
                break;
            case "upload":
                upload = value -> System.out.println("page: file upload " + (value == null ? "cancelled" : Arrays.toString(value)));
                // The chooser parameters go in as null, while a real WebView always passes
                // FileChooserParams carrying the input's accept types and mode, so the app sees
                // none of them here.
                shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, upload, null);
                break;
            case "pick":
            case "pick-cancel":
                if (chooser == null) { System.out.println("(no chooser is open)"); break; }
                Intent picked = verb.equals("pick") ? new Intent().setData(Uri.parse(text)) : null;
                shadowOf(activity).receiveResult(chooser.intent, verb.equals("pick") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, picked);
                chooser = null;
                break;
            case "alert":
                // The client's return value is ignored. When the app's client returns false, a
                // real WebView shows its own dialog, but here no dialog appears.
                shadowOf(webView).getWebChromeClient().onJsAlert(webView, webView.getUrl(), text, jsResult("alert"));
                break;
            case "confirm":
                shadowOf(webView).getWebChromeClient().onJsConfirm(webView, webView.getUrl(), text, jsResult("confirm"));
                break;
            case "missing-file":
                shadowOf(webView).getWebViewClient().onReceivedError(webView, -14, "File not found", text);
                break;
            case "choose":
                clickRow(Integer.parseInt(args.get(0)));
                break;
            case "ok":
            case "cancel":
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                dialog.getButton(verb.equals("ok") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                break;
            case "grant":
            case "deny":
                if (asked != null) answer(activity, asked, verb.equals("grant"));
                else if (writeSettings != null) answer(activity, writeSettings, verb.equals("grant"));
                else System.out.println("(no permission request or write-settings screen is open)");
                asked = null;
                writeSettings = null;
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "wait":
                break;
            default:
                callBridge(verb, args);
        }
    }

    /**
     * The page's call. A WebView makes it on its JavaBridge thread; here it is made on the main
     * thread, where Robolectric keeps the dialogs and toasts it records.
     */
    private void callBridge(String name, List<String> args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("ANDROID");
        // Any public method with that name and argument count is called, inherited ones included,
        // while a real WebView exposes only methods marked @JavascriptInterface. Every argument is
        // a String, so a parameter of another type throws IllegalArgumentException here, where the
        // bridge would convert a JavaScript number.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.size()) {
                method.invoke(bridge, args.toArray());
                return;
            }
        }
        System.out.println("(the bridge has no " + name + " with " + args.size() + " arguments)");
    }

    private void clickRow(int row) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ShadowAlertDialog alert = Shadow.extract(dialog);
        alert.clickOnItem(row);
    }

    /** The page's answer to alert() or confirm(); Robolectric's JsResult only records a cancel. */
    private JsResult jsResult(final String kind) {
        jsKind = kind;
        js = new JsResult(result -> {
            System.out.println("page: " + kind + " confirmed");
            js = null;
        });
        return js;
    }

    /** Lets the app and its devices work for a while, printing what it shows as it comes. */
    private void settle(long millis) throws InterruptedException, IOException {
        long end = System.nanoTime() + millis * 1_000_000L;
        do {
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            while (!main.isIdle()) {
                main.runOneTask();
                report();
            }
            // Each pass moves the main looper's clock on by 20 ms and also sleeps 20 ms of real
            // time, so looper time runs no faster than real time and falls behind by however long
            // the tasks took. For example, settle(1500) advances it by about 1.5 s at most, so a
            // delayed post may fire later in wall time than it would on a device.
            main.idleFor(Duration.ofMillis(20));
            report();
            Thread.sleep(20);
        } while (System.nanoTime() < end);
    }

    private void report() throws IOException {
        if (js != null && shadowOf(js).wasCancelled()) {
            System.out.println("page: " + jsKind + " cancelled");
            js = null;
        }
        String received = printer.received();
        for (String line : received.substring(printed).split("\r\n")) {
            if (!line.isEmpty()) System.out.println("printer: " + line);
        }
        printed = received.length();
        String url = shadowOf(webView).getLastLoadedUrl();
        if (url != null) {
            System.out.println("webview: " + url);
            ReflectionHelpers.setField(shadowOf(webView), "lastUrl", null);
        }
        for (; reloads < shadowOf(webView).getReloadInvocations(); reloads++) System.out.println("webview: reload");
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsShown < dialogs.size(); dialogsShown++) {
            if (!(dialogs.get(dialogsShown) instanceof AlertDialog)) continue;
            ShadowAlertDialog alert = Shadow.extract(dialogs.get(dialogsShown));
            StringBuilder shown = new StringBuilder("dialog: \"" + alert.getTitle() + "\"");
            if (alert.getMessage() != null && alert.getMessage().length() > 0) shown.append(" ").append(alert.getMessage());
            CharSequence[] items = ((AlertDialog) dialogs.get(dialogsShown)).getListView() == null ? null : alert.getItems();
            for (int i = 0; items != null && i < items.length; i++) {
                shown.append("\n  ").append(i).append(") ").append(String.valueOf(items[i]).replace("\n", " "));
            }
            System.out.println(shown);
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != lastAsked) asked = lastAsked = request;
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                chooser = started;
                System.out.println("screen: chooser \"" + intent.getStringExtra(Intent.EXTRA_TITLE) + "\"");
            } else {
                if (started.requestCode == 49374) capture = started;
                if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(intent.getAction())) writeSettings = started;
                System.out.println("screen: " + intent.getAction()
                        + (intent.getComponent() == null ? "" : " (" + intent.getComponent().getShortClassName() + ")"));
            }
        }
        int sounds = shadowOf(activity.sPool).getResourcePlaybacks(R.raw.error_ring).size();
        for (; soundsPlayed < sounds; soundsPlayed++) System.out.println("sound: error_ring");
        ShadowVibrator vibrator = shadowOf((android.os.Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE));
        if (vibrator.getMilliseconds() != vibrated) {
            vibrated = vibrator.getMilliseconds();
            System.out.println("vibration: " + vibrated + " ms");
        }
    }
}
