/*
 * Drives MainActivity under Robolectric through the JavaScript bridge it registers on its WebView,
 * and through its WebView clients, permission flow, back handling and lifecycle. Every test first
 * calls start. It resets the static state of PortalStandIn.ReaderLink, sets the shadow adapter's
 * bonded devices and starts a PrinterStandIn before building the activity, so whatever the
 * activity connects to at creation is already in place. Bridge calls answer by loading javascript:
 * URLs, so tests idle the main looper and read the view's last loaded URL. Bluetooth work finishes
 * on other threads and is waited for with await, which polls. tearDown destroys the activity
 * unless a test already has.
 */
package kr.co.seldafen.barcode.m.barommobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bixolon.labelprinter.PrinterStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.function.BooleanSupplier;

/** MainActivity's jobs, with the reader and printer stand-ins bonded as the start command bonds them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalStandIn.ReaderLink.class)
public class MainActivityTest {
    /**
     * Listed in the order given to start; the pickers show bonded devices in that order, and the
     * printer picker test relies on the reader being item 0 and the printer item 1.
     */
    private final BluetoothDevice reader = device("KDC410", "00:19:01:00:00:01");
    private final BluetoothDevice printer = device("Label Printer", "74:F0:7D:00:00:02");
    /**
     * Kept to drive the lifecycle to destroy, both in tearDown and in the shutdown test.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    /**
     * The object MainActivity registers under the name ANDROID; tests call its methods as the
     * page's script would.
     */
    private MainActivity.WebAppInterface page;
    private PrinterStandIn printerDevice;

    private static BluetoothDevice device(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Called once at the top of each test; with no arguments nothing is bonded, so no reader or
     * printer can connect.
     */
    private void start(BluetoothDevice... bonded) throws Exception {
        // ReaderLink's fields are static and outlive a test, so they are reset here; clearing
        // reader lets awaits tell when the new activity has opened its link.
        PortalStandIn.ReaderLink.serial = "KD04100001";
        PortalStandIn.ReaderLink.firmware = "V1.00";
        PortalStandIn.ReaderLink.reader = null;
        // Granted before setup because the activity looks at bonded devices and connects while it
        // is being created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // LinkedHashSet keeps the argument order, which fixes the order of the items in the
        // pickers.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(bonded)));
        // Started before the activity is built so it is ready when the activity connects.
        printerDevice = new PrinterStandIn(printer, "LP-4\r\n");
        printerDevice.start();
        // setup runs the activity from create through resume and makes it visible, so the startup
        // page load and permission dialog have happened when it returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        // The bridge is fetched from the shadow view by its registered name; the first test checks
        // that it is not null.
        page = (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("ANDROID");
    }

    @After
    public void tearDown() {
        // activity stays null if start never built one; the shutdown test destroys the activity
        // itself, and isDestroyed skips a second destroy.
        if (activity != null && !activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /** Runs the main looper until the condition holds, for at most 5 s. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // 250 passes of 20 ms give the 5 s limit; the main looper is idled on every pass so
        // callbacks and toasts posted from background threads get to run.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a timeout fails the test instead of returning
        // quietly.
        assertTrue(condition.getAsBoolean());
    }

    private String loaded() {
        // Bridge methods may post their loadUrl to the main thread, so pending work is run before
        // the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    private void awaitLoaded(String url) throws InterruptedException {
        // Polls rather than reading once because the URL is set after data arrives on another
        // thread.
        await(() -> url.equals(shadowOf(webView).getLastLoadedUrl()));
    }

    @Test
    public void startsThePortalWithItsBridgeAndAsksForPermissions() throws Exception {
        start();
        // Nothing is granted yet, so startup shows the rationale dialog; no denial toast appears
        // before the user answers.
        assertEquals("https://exp.cargo-portal.example/mobile/login.do", loaded());
        assertNotNull(page);
        assertEquals("Requires subordinate privileges.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(ShadowToast.showedToast("Permission Denied"));
    }

    @Test
    public void onlyThePortalsOwnLinksOpenInTheViewWithTheBridge() throws Exception {
        start();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A portal link is loaded into this view, so the page keeps the bridge.
        client.shouldOverrideUrlLoading(webView, "https://exp.cargo-portal.example/mobile/list.do");
        assertEquals("https://exp.cargo-portal.example/mobile/list.do", loaded());
        // A link to another host leaves the view on the previous page and goes to the system as an
        // ACTION_VIEW intent instead.
        client.shouldOverrideUrlLoading(webView, "http://elsewhere.example/");
        assertEquals("https://exp.cargo-portal.example/mobile/list.do", loaded());
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("http://elsewhere.example/"), outside.getData());
    }

    /** OK on the rationale, then the user's answer on the system's permission request. */
    private void answerPermissionRequest(boolean grant) {
        // The rationale's positive button triggers the system request; idling lets it be issued
        // before it is read back as the last requested permission.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // PortalStandIn.answer delivers the grant or denial to the activity as the system would.
        PortalStandIn.answer(activity, shadowOf(activity).getLastRequestedPermission(), grant);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void permissionsGrantedOnEachScreenPassTheCheck() throws Exception {
        // With the write-settings app op at MODE_DEFAULT the check that follows the runtime grant
        // fails, so the activity opens the system screen for it.
        PortalStandIn.writeSettings(AppOpsManager.MODE_DEFAULT);
        start();
        answerPermissionRequest(true);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Answering that screen as granted ends the flow with no fragment left attached and no
        // denial toast.
        PortalStandIn.answer(activity, settings, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        assertFalse(ShadowToast.showedToast("Permission Denied"));
    }

    @Test
    public void aDeniedPermissionRequestIsReportedOnce() throws Exception {
        start();
        answerPermissionRequest(false);
        // One request covers at least camera and fine location, so a single denial answers all of
        // them.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)));
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        // One toast for the whole request, not one per denied permission.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void theNineRuntimePermissionsAndWritableSettingsPassTheCheck() throws Exception {
        // WRITE_SETTINGS is asked of Settings.System.canWrite, which Robolectric answers true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.VIBRATE);
        // With everything granted up front, the check passes without a denial.
        start();
        assertFalse(ShadowToast.showedToast("Permission Denied"));
    }

    @Test
    public void readerConnectsAtStartAndItsScansReachThePage() throws Exception {
        start(reader, printer);
        // bTV is the reader's last setup command; a scan sent before its reply is read as a reply
        await(() -> PortalStandIn.ReaderLink.reader != null
                && PortalStandIn.ReaderLink.reader.commands().contains("bTV"));
        // Extra time for the reader's reply to bTV to be consumed after the command is first seen.
        Thread.sleep(200);
        // The connected form has no space after the comma, unlike the disconnected form checked in
        // the test without a reader.
        page.callScannerStatus1("7");
        await(() -> "javascript:setScannerStatus1('b_con','7')".equals(shadowOf(webView).getLastLoadedUrl()));

        // The single quote comes back escaped as \' so the JavaScript string literal in the URL is
        // not closed early.
        PortalStandIn.ReaderLink.reader.sendScan(0x06, "A'B".getBytes(), new byte[4]);
        awaitLoaded("javascript:setBarcode('A\\'B')");

        // Ending the link from the reader's side is reported by a toast, which shows once await
        // idles the main looper.
        PortalStandIn.ReaderLink.reader.switchOff();
        await(() -> ShadowToast.showedToast("Connection Lost"));
    }

    @Test
    public void readerPickerConnectsTheChosenReader() throws Exception {
        start(reader);
        // With one bonded reader the picker lists an auto-connect entry first, then each reader as
        // its name, a dash and its address.
        page.callBarcodeContect();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select KDC reader", shadowOf(dialog).getTitle());
        assertArrayEquals(new CharSequence[]{"Auto connect", "KDC410 - 00:19:01:00:00:01"}, shadowOf(dialog).getItems());
        // Item 1 picks the reader itself; the choice takes effect only on the positive button.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The status is asked again on each pass because each call reports the state at that
        // moment, and the connection finishes on another thread.
        await(() -> {
            page.callScannerStatus();
            return "javascript:setScannerStatus('b_con')".equals(loaded());
        });
    }

    @Test
    public void scannerStatusWithoutAReader() throws Exception {
        start();
        // Nothing was bonded, so both status calls report the disconnected state at once.
        page.callScannerStatus();
        assertEquals("javascript:setScannerStatus('b_discon')", loaded());
        page.callScannerStatus1("v");
        // The disconnected form carries a space after the comma; both spellings are pinned
        // exactly.
        assertEquals("javascript:setScannerStatus1('b_discon', 'v')", loaded());
    }

    @Test
    public void cameraScanResultReachesThePage() throws Exception {
        start();
        page.callBarcodeScanner();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(49374, scan.requestCode);
        assertEquals(AppBarcodeCaptureActivityAnyOrientation.class.getName(), scan.intent.getComponent().getClassName());
        // The SCAN_RESULT extra of the camera result goes to setBarcode with its quote escaped, as
        // a Bluetooth scan does.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "Q'1"));
        assertEquals("javascript:setBarcode('Q\\'1')", loaded());
    }

    @Test
    public void versionToastAlarmReloadAndExit() throws Exception {
        start();
        page.appVersion();
        assertEquals("javascript:setVersion('V1.6')", loaded());
        page.showToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // error_ring both plays the sound from the activity's sound pool and vibrates for 1000 ms.
        page.error_ring();
        assertTrue(shadowOf(activity.sPool).wasResourcePlayed(R.raw.error_ring));
        assertEquals(1000, shadowOf((android.os.Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());
        // the page calls the bridge on a thread of its own; the view is reloaded on the UI thread
        Thread bridge = new Thread(page::view_reload);
        bridge.start();
        bridge.join();
        // No reload yet shows that view_reload only posts to the main looper; idling runs it.
        assertEquals(0, shadowOf(webView).getReloadInvocations());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // exitApp both finishes the activity and kills the app's own process.
        page.exitApp();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void onePrinterConnectsAtOnceAndNoneIsToasted() throws Exception {
        start();
        // With no bonded device the page gets a toast and the p_discon state through
        // setPrintStatus2.
        page.callPrintContect();
        await(() -> ShadowToast.showedToast("No paired device"));
        assertEquals("javascript:setPrintStatus2('p_discon')", loaded());

        // A single bonded printer is connected without a picker; the status is asked again on each
        // pass until it reads connected.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(printer)));
        page.callPrintContect();
        await(() -> {
            page.callPrintStatus1("v");
            return "javascript:setPrintStatus1('p_con', 'v')".equals(loaded());
        });
        page.callPrintStatus();
        assertEquals("javascript:setPrintStatus('p_con')", loaded());
    }

    @Test
    public void severalDevicesOpenThePrinterPickerAndALabelIsPrinted() throws Exception {
        start(reader, printer);
        page.callPrint("ACME", "BL-1", "QR-1", "7");
        assertEquals("Print is not Connected!", ShadowToast.getTextOfLatestToast());

        page.callPrintContect();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // the reader: not a listed printer
        // Choosing the reader from the list leaves mPrinter unconnected.
        assertFalse(activity.mPrinter.isConnected());

        page.callPrintContect();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select Bluetooth printers", shadowOf(picker).getTitle());
        // A new picker opens on each call; item 1 is the printer, which connects and reports p_con
        // to the page.
        shadowOf(picker).clickOnItem(1);
        await(() -> activity.mPrinter.isConnected());
        awaitLoaded("javascript:setPrintStatus('p_con')");

        // Both labels go to the same printer, and received returns everything sent, so the checks
        // below may match text from either label.
        page.callPrint("ACME", "BL-1", "QR-1", "7");
        page.callPrint2("ACME", "BL-1", "QR-2", "8");
        String label = printerDevice.received();
        for (String text : new String[]{",ACME\r\n", ",BL-1\r\n", ",Packing No.: 7\r\n", ",SKYLINE FREIGHT\r\n",
                "QR 300,450,2,77,9,0,QR-1\r\n", "QR 350,500,2,77,5,0,QR-2\r\n", "PRINT 1,1\r\n"}) {
            assertTrue(text, label.contains(text));
        }
        // Counts matches by splitting: n matches give n+1 pieces, so six pieces mean five QR-2
        // strings, all from the second call since only it was given QR-2.
        assertEquals(5, label.split("QR-2").length - 1);
    }

    @Test
    public void uploadDialogsErrorPageBackAndShutdown() throws Exception {
        start(reader);
        // One-element arrays hold the results because the lambdas can capture only effectively
        // final locals.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("Image Choose", chooser.intent.getStringExtra(Intent.EXTRA_TITLE));
        // The chosen content URI is handed back to the page's callback as a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/1")}, chosen[0]);

        boolean[] confirmed = new boolean[1];
        // confirmed is set when the JsResult is confirmed, which the alert's positive button must
        // do.
        JsResult alert = new JsResult(result -> confirmed[0] = true);
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, null, "hi", alert);
        assertEquals("MESSAGE:", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
        JsResult confirm = new JsResult(result -> { });
        // For a confirm the negative button cancels the JsResult.
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, null, "sure?", confirm);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(confirm).wasCancelled());

        // A load error, here file not found, loads the packaged error_404 page.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_FILE_NOT_FOUND, "", "file:///x");
        assertEquals("file:///android_asset/error_404.html", loaded());

        // The first back press only warns; the second finishes the activity.
        activity.onBackPressed();
        assertEquals("Press the Back Button once to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Waits until the reader has received V, so there is an open link for destroy to close.
        await(() -> PortalStandIn.ReaderLink.reader != null
                && PortalStandIn.ReaderLink.reader.commands().contains("V"));
        // Destroying the activity closes the reader link, which is reported by the Connection
        // Closed toast.
        controller.pause().stop().destroy();
        await(() -> ShadowToast.showedToast("Connection Closed"));
    }
}
