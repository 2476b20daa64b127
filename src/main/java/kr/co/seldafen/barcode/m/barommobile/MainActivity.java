/*
 * Shows the portal's mobile web app in a WebView and connects it to device hardware: a KDC
 * Bluetooth barcode reader, a Bixolon Bluetooth label printer, the ZXing camera scanner and the
 * camera or gallery for file inputs. Page JavaScript calls the WebAppInterface methods registered
 * as "ANDROID", and the app answers by running loadUrl("javascript:...") calls such as setBarcode,
 * setScannerStatus and setPrintStatus, which the page must define. Reader connection work runs on
 * a background HandlerThread, and printer library events arrive through mHandler on the main
 * thread. onCreate must run first because it creates mKDCReader and mPrinter, which every bridge
 * status and print method uses, and onDestroy releases them.
 */
package kr.co.seldafen.barcode.m.barommobile;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.bixolon.labelprinter.BixolonLabelPrinter;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import pelvatia.kdc.sdk.KDCBarcodeDataReceivedListener;
import pelvatia.kdc.sdk.KDCConnectionListener;
import pelvatia.kdc.sdk.KDCConstants;
import pelvatia.kdc.sdk.KDCData;
import pelvatia.kdc.sdk.KDCDataReceivedListener;
import pelvatia.kdc.sdk.KDCReader;

/**
 * The activity is itself the KDC listener: it is passed to the KDCReader constructor, which then
 * calls BarcodeDataReceived, DataReceived and ConnectionChanged here; each of those moves to the
 * UI thread before touching mWv.
 */
public class MainActivity extends AppCompatActivity implements KDCBarcodeDataReceivedListener, KDCConnectionListener, KDCDataReceivedListener {

    // Main variable
    AudioManager aManager;
    WebView mWv;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Time in milliseconds of the last back press that did not exit; starting at 0 makes the first
     * press always fall outside the 2000 ms window.
     */
    long backKeyPressTime = 0;

    /**
     * Created with a limit of one stream, so a second play cuts off the first; errorSound holds
     * the sample id returned by load and is played by error_ring.
     */
    SoundPool sPool;
    int errorSound;

    // 현재 App Version
    private static final String APK_VERSION = "V1.6";
    // Only the portal's own pages, fetched over TLS, are shown with the ANDROID bridge.
    private static final String PORTAL_URL = "https://exp.cargo-portal.example/";

    // fileUpload Image(FileChooser) Variable
    private final static int INPUT_FILE_REQUEST_CODE = 1;
    private final static int INPUT_FILE_REQUEST_KITKAT_CODE = 2388;
    private static final String TYPE_IMAGE = "image/*";
    /**
     * "file:" URI string of the temp photo made for the last chooser; getResultUri falls back to
     * it when the result intent carries no data, as happens after a camera capture.
     */
    private String mCameraPhotoPath;
    /**
     * Pending WebView callback for API 21+ file inputs; each one must be answered once with
     * onReceiveValue (a Uri array or null), which is why it is nulled after every answer.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Pending single-Uri callback used by the older openFileChooser paths, answered in the
     * non-Lollipop branch of onActivityResult.
     */
    private ValueCallback<Uri> mUploadMessage;

    // Debug Code
    private final static String TAG = "MainActivity";

    // KDC Variable
    private final static int REQUEST_CONNECT_DEVICE = 3;
    private final static int REQUEST_ENABLE_BT = 2;
    /**
     * Created in onCreate and used both on the main thread and on handler's thread by
     * BondedConnectRunnable; onDestroy disconnects and disposes it.
     */
    private KDCReader mKDCReader;
    private static final String AES_CUSTOM_KEY = "YOUR_AES_KEY";

    private static final int INPUT_SCAN_REQUEST_CODE = 4;

    // intent 내 Data Format
    private static final byte[] TYPE_BT_OOB = "application/vnd.bluetooth.ep.oob".getBytes();

    // KDC Handler
    private Handler handler;
    /**
     * Background looper for reader connects, so a blocking Connect call never runs on the UI
     * thread; both fields are nulled in onDestroy, which BondedConnectRunnable checks.
     */
    private HandlerThread handlerThread;

    // KDC Bluetooth Service
    private BluetoothAdapter mBlueAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Filled by bondedBluetoothList; dialog entry i+1 maps to mBlueDevice.get(i), because entry 0
     * is the auto-connect choice.
     */
    private ArrayList<BluetoothDevice> mBlueDevice = new ArrayList<>();

    // KDC Dialog Select
    private int itemSelected = -1;

    /**
     * Static, so every onCreate replaces the single shared printer instance with one bound to the
     * new activity's mHandler.
     */
    static BixolonLabelPrinter mPrinter;
    private String mConnectedPrintName = null;

    /**
     * Created during construction on the main thread, so the no-argument Handler binds to the main
     * looper and handleMessage may update mWv and show dialogs directly; it is given to
     * BixolonLabelPrinter in onCreate.
     */
    private final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            switch (msg.what)
            {
                // Bluetooth printer discovery result
                case 7:
                    // A null obj means there is nothing to list, so only a toast is shown.
                    if(msg.obj == null)
                    {
                        Toast.makeText(getApplicationContext(), "No paired device",
                                Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // The unchecked cast relies on the library placing a Set of
                        // BluetoothDevice in obj for this message.
                        showBluetoothDialog(MainActivity.this, (Set<BluetoothDevice>)msg.obj);
                    }

                    break;
                // printer state: connected once its model is known
                case 1:
                    // Only arg1 equal to 2 updates the page; other values of this message are
                    // ignored.
                    if(msg.arg1 == 2) {
                        mWv.loadUrl("javascript:setPrintStatus('p_con')");
                    }
                    break;
            }
        }
    };
    

//Bluetooth Beacon !!!!! Bluetooth Beacon !!!!! Bluetooth Beacon !!!!! Bluetooth Beacon
    public ArrayList<BluetoothDevice> m_LeDevices;
    public Handler m_hHandler 	= null;

    public BluetoothAdapter m_BluetoothAdapter 							= null;
    public BluetoothLeScanner mLEScanner 								= null;
    public ScanSettings settings 										= null;
    public List<ScanFilter> filters;

    public ArrayAdapter<String> adapter = null;
//Bluetooth Beacon !!!!! Bluetooth Beacon !!!!! Bluetooth Beacon !!!!! Bluetooth Beacon


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        // SoundPool.load is asynchronous, so the sample may not be ready the instant this returns.
        errorSound = sPool.load(this, R.raw.error_ring, 0);

        // WebView Setting
        mWv = findViewById(R.id.webview);
        // Passing true also removes cached files on disk, so each launch fetches the portal pages
        // again.
        mWv.clearCache(true);  // Cache Clear

        // Setting WebViewClient
        mWv.setWebChromeClient(new WebChromeClient() {

            // Builds a system chooser that offers the image content picker plus, when a photo file
            // could be prepared, a camera capture that writes into that file; the pick comes back
            // to onActivityResult under INPUT_FILE_REQUEST_CODE.
            private void imageChooser() // Allow user to take a photo or select from gallery
            {
                // Create the Camera Intent
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                    } catch (IOException iex) {
                        Log.e(getClass().getName(), "Unable to Create Image File", iex);
                    }

                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // Stored with the "file:" scheme so getResultUri can turn it straight into
                        // a Uri when the camera returns no data.
                        mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, android.net.Uri.fromFile(photoFile));
                    }
                    else {
                        // If the temp file could not be made the camera entry is dropped, leaving
                        // only the content picker in the chooser.
                        takePictureIntent = null;
                    }
                }

                // Create File Chooser Intent
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType(TYPE_IMAGE);

                // Create Chooser Intent
                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Choose");
                // EXTRA_INITIAL_INTENTS puts the camera option beside the picker targets; an empty
                // array leaves just the picker.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                // Run Chooser Intent
                startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
            }

            //-- 아래의 메소드 3개를 오버라이드해주고 각 버전 별 파일 업로드 인풋설정을 해주시면 됩니다.
            // For Android 5.0+
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallBack, FileChooserParams fileChooserParams) {
                System.out.println("OpenShowFileChooser 5.0+ : " + Build.VERSION.SDK_INT + "\t onSFC(MV,VCUB,FCP), n=3");

                // An earlier request still waiting is answered with null first, so at most one
                // file callback is pending at a time.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallBack;
                imageChooser();
                // Returning true tells WebView the app has taken the request and will answer the
                // callback later.
                return true;
            }

            // For Android 4.1
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                Log.d(getClass().getName(), "OpenFileChooser 4.1 ~ 4.9 : " + acceptType + "/" + capture);
                System.out.println("OpenShowFileChooser 4.1 ~ 4.9 : " + Build.VERSION.SDK_INT + "\t onSFC(MV,VCUB,FCP), n=3");

                // Older WebViews call this overload instead of onShowFileChooser; acceptType and
                // capture are only logged, and the same image chooser is shown.
                mUploadMessage = uploadMsg;
                imageChooser();
            }

            // For Android 3.0+
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                System.out.println("OpenShowFileChooser 3.0 ~ 4.0 : " + Build.VERSION.SDK_INT + "\t onFC(VCU,aT), n=2");
                // Forwards with an empty capture value so both older overloads share one path.
                openFileChooser(uploadMsg, acceptType, "");
            }

            // For Android 2.2 - 3.0
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                // The oldest path skips the camera option and opens the content picker directly.
                mUploadMessage = uploadMsg;

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(TYPE_IMAGE);
                startActivityForResult(intent, INPUT_FILE_REQUEST_CODE);
            }

            // Page alerts become native dialogs; setCancelable(false) forces the OK button, so
            // result.confirm always runs and the waiting page script resumes.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("MESSAGE:")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            }

            // OK maps to result.confirm (window.confirm returns true) and Cancel to result.cancel
            // (false); the dialog cannot be dismissed any other way.
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("CONFRIM")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                // When the page calls window.close, the whole activity finishes, not only a popup.
                finish();
            }

            // Windows opened by JavaScript are shown in the same WebView.
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                // The new window reuses the same WebView, so the popup's page replaces the current
                // one; these settings are set again on that view before it is handed over.
                WebSettings settings = view.getSettings();
                settings.setDomStorageEnabled(true);
                settings.setJavaScriptEnabled(true);
                settings.setAllowFileAccess(true);
                settings.setAllowContentAccess(true);

                view.setWebChromeClient(this);

                // The transport in resultMsg receives the target WebView, and sendToTarget hands
                // it back so WebView can finish opening the window.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(view);
                resultMsg.sendToTarget();

                return false;
            }
        });

        mWv.setWebViewClient(new WebViewClient() {
            // API Level 23 이상일 경우
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Redirect to deprecated method, so you can use it in all SDK versions
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String desc, String failUrl) {
                super.onReceivedError(view, errorCode, desc, failUrl);

                // Only ERROR_FILE_NOT_FOUND switches to the bundled 404 page; other errors keep
                // WebView's default error display.
                switch(errorCode) {
                    case WebViewClient.ERROR_FILE_NOT_FOUND:
                        view.loadUrl("file:///android_asset/error_404.html");
                        break;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(PORTAL_URL)) {
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                // Returns true on both branches because the load, in-app or external, has already
                // been started here.
                return true;
            }
        });

        // WebView Option 설정
        WebSettings wvSetting = mWv.getSettings();
        wvSetting.setJavaScriptEnabled(true);
        wvSetting.setDomStorageEnabled(true);
        // Lets script call window.open without a user gesture, which reaches onCreateWindow above.
        wvSetting.setJavaScriptCanOpenWindowsAutomatically(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21+ WebView blocks HTTP subresources on HTTPS pages by default; this mode
            // lets the portal's pages load them.
            wvSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        final String url = PORTAL_URL + "mobile/login.do";

        // Registered before the first loadUrl so the login page already sees window.ANDROID; on
        // API 17+ only methods marked @JavascriptInterface are callable from script.
        mWv.addJavascriptInterface(new WebAppInterface(this), "ANDROID");
        mWv.loadUrl(url);

        // KDC Bluetooth Driver 시작!!
        if (handlerThread == null) {
            // The thread is started before configureKDCReader posts to handler, which would do
            // nothing while handler is still null.
            handlerThread = new HandlerThread("KdcHandlerThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        // The activity is passed as the listener, so reader callbacks come back to the three
        // listener methods below.
        mKDCReader = new KDCReader(null, this, null, null, null, this, false);

        if(mKDCReader.IsConnected()) { mKDCReader.SoftwareTrigger(); }

        // The auto-connect is only queued on the background thread, while configureSyncOptions
        // runs at once on the main thread, possibly before the connection completes.
        configureKDCReader();
        configureSyncOptions();

        // Giving mHandler to the printer routes its discovery and state messages into
        // handleMessage above.
        mPrinter = new BixolonLabelPrinter(this, mHandler, null);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // On API 24+ this removes every StrictMode thread-policy check for the main thread, so
            // blocking calls made there are neither reported nor penalised.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Run Permission
        TedPermission.with(this)
                .setRationaleMessage("Requires subordinate privileges.")
                .setPermissionListener(new PermissionListener() {
                    // Granting needs no further action, and a denial only shows a toast; the app
                    // keeps running either way.
                    @Override
                    public void onPermissionGranted() {
                        // 해당 퍼미션을 갖고 있는 경우!!
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        showLongToast("Permission Denied");
                    }
                })
                .setPermissions(Manifest.permission.INTERNET,
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_SETTINGS,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.VIBRATE)
                .check();

    }


    @Override
    protected void onDestroy() {
        // Pending connect runnables are dropped before the thread stops, so none start after
        // teardown.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;

        if ( handlerThread != null && handlerThread.isAlive() ) {
            // A connect already in progress finishes on its own; when it returns,
            // BondedConnectRunnable sees handlerThread null and releases the reader.
            handlerThread.interrupt();
            handlerThread.quit();
        }
        handlerThread = null;

        if(mKDCReader.IsConnected()) { mKDCReader.Disconnect(); }
        mKDCReader.Dispose();

        // After release, error_ring's play call has no pool to use, so page calls must not arrive
        // after onDestroy.
        sPool.release();

        if(mPrinter.isConnected()) {
            mPrinter.disconnect();
            mPrinter.clearBuffer();
        }

        super.onDestroy();
    }

    // view 내의 event Listener
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // QR코드 스캔 Process!!
        if(requestCode == IntentIntegrator.REQUEST_CODE) {
            // The ZXing helper turns the result into contents text; null contents are replaced
            // with an empty string so setBarcode always receives a string.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            if (scanResult != null) {
                String sValue   = scanResult.getContents();

                if(sValue == "null" || sValue == null) { sValue = ""; }

                // escapeJs keeps the scanned text inside the single-quoted literal; for example,
                // O'Neil is sent as O\'Neil.
                mWv.loadUrl("javascript:setBarcode('"+ escapeJs(sValue) +"')");
            } else {
                showLongToast("FAIL SCAN");
            }
        }

        // openFileChooser 기능 Image Process!!
        if(requestCode == INPUT_FILE_REQUEST_CODE && resultCode == RESULT_OK) {
            // Android 5.0++
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // With no pending callback the result is only passed to super, and the return
                // skips the KDC switch below.
                if (mFilePathCallback == null) {
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }

                // Always a one-element array, so even a multi-select picker returns a single image
                // to the page.
                Uri[] results = {getResultUri(intent)};

                mFilePathCallback.onReceiveValue(results);
                // Cleared so the next onShowFileChooser does not answer an already used callback.
                mFilePathCallback = null;
            } else {
                if (mUploadMessage == null) {
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }

                // Below API 21 the single Uri comes from the same getResultUri fallback logic.
                Uri result = getResultUri(intent);
                Log.d(getClass().getName(), "openFileChooser : " + result);
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        } else {
            // This branch runs for every other request code and for any non-OK result, including
            // ZXing scans; any pending file callback gets null, which the page sees as a cancelled
            // chooser.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }

            mFilePathCallback = null;
            mUploadMessage = null;

            super.onActivityResult(requestCode, resultCode, intent);
        }

        // KDC Bluetooth Process!!
        switch (requestCode) {
            // Only a cancelled enable-Bluetooth result gives user feedback; the other cases just
            // fall through.
            case REQUEST_CONNECT_DEVICE:
                // ACTIVITY_CONNECT_DEVICE DataSet!!

                break;
            case REQUEST_ENABLE_BT:
                // ACTIVITY_ENABLE_BT DataSet!!
                if (resultCode == RESULT_OK) {
                    // ACTION_REQUEST_CONN --> request success!!
                } else if(resultCode == RESULT_CANCELED) {
                    showLongToast("You Haven't Connect This Bluetooth Device Then Can't Used!");
                }
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }

    }

    // Escape text so it stays inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        // Backslashes are doubled first: otherwise the backslash added before a quote would itself
        // be doubled, turning it's into it\\'s and ending the string early instead of giving
        // it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
    }

    /**
     * Gives the picked image as a Uri: with no data string the camera photo path is used (null if
     * no photo file was made); otherwise API 21+ passes the content URI as is, and older versions
     * resolve it to a file path via RealPathUtil and add the "file:" scheme.
     */
    private Uri getResultUri(Intent intent) {
        Uri result = null;
        if (intent == null || TextUtils.isEmpty(intent.getDataString())) {
            // If there is not data, then we may have taken a photo
            if (mCameraPhotoPath != null) {
                result = Uri.parse(mCameraPhotoPath);
            }
        } else {
            String filePath = "";

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                filePath = intent.getDataString();
            } else {
                filePath = "file:" + RealPathUtil.getRealPath(this, intent.getData());
            }
            result = Uri.parse(filePath);
        }

        return result;
    }

    // '뒤로'버튼을 눌렀을 경우 이벤트 - !!!!!
    @Override
    public void onBackPressed() {
        // 2번 클릭시 Finish 되도록 Event 설계!!
        long now = System.currentTimeMillis();
        // Presses at 10,000 ms and 11,500 ms give 1,500, so the second one exits; at 10,000 and
        // 12,500 the gap is 2,500, so the toast shows and the time resets.
        long intervalTime = now - backKeyPressTime;

        // A negative interval, after the clock was set back, counts as a first press rather than
        // an exit.
        if (0 <= intervalTime && 2000 >= intervalTime) {
            super.onBackPressed();
        }
        else {
            backKeyPressTime = now;

            showLongToast("Press the Back Button once to exit.");
        }


    }

    // toast Messages Show!!
    public void showLongToast(String msg) {
        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
    }

    // default image file 생성!! (TimeStamp defalut)
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name is JPEG_ plus a yyyyMMdd_HHmmss stamp plus an underscore; createTempFile then
        // adds random digits and .jpg, so two photos in the same second still get separate files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Throws IOException when the public Pictures directory cannot be written; imageChooser
        // catches it and leaves the camera option out.
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    // KDC Driver Setting!! Handler!!
    private void configureKDCReader() {
        // handler is null after onDestroy, so nothing is queued then.
        if (handler != null) {
            handler.post(new BondedConnectRunnable(0));
        }
    }

    /**
     * Runs on handler's thread: -1 means no dialog choice and does nothing, 0 calls the auto
     * Connect(), and n > 0 connects mBlueDevice.get(n-1); an existing connection is dropped first
     * so only one is open.
     */
    private class BondedConnectRunnable implements Runnable {
        private int selected = 0;
        BondedConnectRunnable(int selected) {
            this.selected = selected;
        }

        @Override
        public void run() {
            if (selected != -1) {
                if (mKDCReader.IsConnected()) {
                    mKDCReader.Disconnect();
                }

                if (selected == 0) {
                    // Auto Connect
                    mKDCReader.Connect();
                } else {
                    // Bonded Device
                    BluetoothDevice btDevice = mBlueDevice.get(selected - 1);
                    mKDCReader.Connect(btDevice);
                }

                // Checked after the blocking connect returns: if onDestroy ran meanwhile, the
                // reader is disconnected and disposed so it is not left open.
                if (handlerThread == null || handlerThread.isInterrupted()) {
                    mKDCReader.Disconnect();
                    mKDCReader.Dispose();
                }

            }
        }
    }

    /**
     * Every record gets type, serial number, timestamp and location attached, with fields
     * separated by semicolons and records by CR LF; DataReceived passes that whole formatted
     * record to setBarcode.
     */
    private void configureSyncOptions() {
        mKDCReader.EnableAttachType(true);
        mKDCReader.EnableAttachSerialNumber(true);
        mKDCReader.EnableAttachTimestamp(true);
        mKDCReader.EnableAttachLocation(true);
        mKDCReader.SetDataDelimiter(KDCConstants.DataDelimiter.SEMICOLON);
        mKDCReader.SetRecordDelimiter(KDCConstants.RecordDelimiter.CRnLF);
    }

    private void scanBarcode() {
        if (mKDCReader.IsConnected()) {
            mKDCReader.SoftwareTrigger();
        }
    }

    private void synchronize() {
        if (mKDCReader.IsConnected()) {
            mKDCReader.GetStoredDataSingle();
        }
    }

    /**
     * Writes the key and a 128-bit length to the reader and turns on MSR encryption, then reads
     * both back and enables local decryption with them; the success toast goes through
     * runOnUiThread, and a null key or failed enable only logs.
     */
    private void enableAES() {
        if (mKDCReader.IsConnected())
        {
            mKDCReader.SetAESKey(AES_CUSTOM_KEY);
            mKDCReader.SetAESKeyLength(KDCConstants.AESBitLengths.AES_128_BITS);
            mKDCReader.SetMSRDataEncryption(KDCConstants.MSRDataEncryption.AES);


            String key = mKDCReader.GetAESKey();
            KDCConstants.AESBitLengths length = mKDCReader.GetAESKeyLength();

            if(key != null && mKDCReader.EnableDecryptMSRData(true, key, length))
            {
                runOnUiThread(
                        new Runnable()
                        {
                            public void run()
                            {
                                Toast.makeText(getApplicationContext(), "Encrypted MSR Data from KDC device will be decrypted from now.", Toast.LENGTH_LONG).show();
                            }
                        }
                );
            }
            else
            {
                Log.d(TAG, "Error");
            }
        }
    }

    /**
     * Does nothing when no reader is connected; otherwise clears the reader's display and shows
     * the text at position 0,0 for the given duration.
     */
    private void displayText() {
        if (mKDCReader.IsConnected()) {
            mKDCReader.ClearDisplay();
            mKDCReader.SetDisplayMessageDuration(20);
            mKDCReader.SetDisplayPosition(0,0);
            mKDCReader.SetDisplayMessage("OK." + "\r");
        }
    }

    private void disableAES() {
        if (mKDCReader.IsConnected())
        {
            mKDCReader.SetMSRDataEncryption(KDCConstants.MSRDataEncryption.NONE);
        }
    }

    // Bluetooth Device Pair 기능!!
    private void pickBondedDevice() {
        // Show the Pick Bonded Device Dialog
        itemSelected = -1;
        // itemSelected was reset to -1 just above, so OK without a choice posts -1, which
        // BondedConnectRunnable ignores.
        AlertDialog connectDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.SelectKDC)
                .setSingleChoiceItems(bondedBluetoothList(), -1,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Records the tapped row; the connect happens only when OK is pressed.
                        itemSelected = which;
                    }
                })
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The connect is queued on the background thread rather than run inside
                        // the click handler.
                        if (handler != null) handler.post(new BondedConnectRunnable(itemSelected));
                    }
                })
                .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false)
                .create();

        connectDialog.show();
    }


    // Bluetooth Device Pair 기능!!
    private CharSequence[] bondedBluetoothList()
    {
        // Replaces mBlueDevice, so the indices later used by BondedConnectRunnable refer to this
        // latest list.
        mBlueDevice = KDCReader.GetAvailableDeviceList();
        final int N = mBlueDevice.size();

        // One extra slot for the auto-connect entry at index 0; with two devices the array has
        // three names, and the third maps to mBlueDevice.get(1).
        final CharSequence[] names = new CharSequence[N + 1];
        names[0] = getString(R.string.AutoConnectKDC);
        for(int i = 0; i < N; i++)
        {
            names[i + 1] = mBlueDevice.get(i).getName() + " - " + mBlueDevice.get(i).getAddress();
        }

        return names;
    }

    // Interface IMPLEMENT for KDCReader!!!
    public void BarcodeDataReceived(final KDCData barcodeData) {
        // If GetBarcodeData throws, data stays empty and an empty setBarcode call is still sent to
        // the page.
        String data = "";
        Log.d(TAG, "BarcodeDataReceived:" + barcodeData.GetDataBytesLength());

        try { data = barcodeData.GetBarcodeData(); }
        catch(Exception e) { Log.d(TAG, "data = " + barcodeData + "\n"); }

        // WebView methods must be called on the UI thread, so the page update is posted with
        // runOnUiThread.
        runOnUiThread(new addMsgRunnable(data));
    }

    public void DataReceived(KDCData data)
    {
        Log.d(TAG, "DataReceived:" + data.GetDataBytesLength());

        // Sends the whole delimited record set up in configureSyncOptions; a null record is
        // dropped by addMsgRunnable.
        String record = data.GetRecord();
        runOnUiThread(new addMsgRunnable(record));
    }

    public void ConnectionChanged(BluetoothDevice bluetoothDevice, final int state) {
        String device = "";
        String status = "";

        // With no device the name stays empty, giving texts such as "Connecting " followed by
        // nothing.
        if(bluetoothDevice != null) { device = bluetoothDevice.getName(); }

        // Only the disconnected and connection-lost states show a toast to the user.
        switch(state){
            case 3: // connected
                status = device + " Connected";
                break;
            case 0: // disconnected
                status = "Disconnected";
                runOnUiThread(
                        new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Connection Closed", Toast.LENGTH_LONG).show();
                            }
                        }
                );
                break;
            case 2: // connecting
                status = "Connecting " + device;
                break;
            case 8: // initializing failed
                status = "Initializing Failed.";
                break;
            case 7: // initializing
                status = "Initializing " + device;
                break;
            case 4: // connection lost
                status = "Connection Lost";
                runOnUiThread(
                        new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Connection Lost", Toast.LENGTH_LONG).show();
                            }
                        }
                );
                break;
            case 5: // connection failed
                status = "Connection Failed";
                break;
            case 1: // listening
                status = "Listening for a Connection";
                break;
        }

        final String tvStatus = status;
        runOnUiThread(
                new Runnable() {
                    public void run() {
                        if(!tvStatus.equals("")) {

                        }
                    }
                }
        );
    }

    /**
     * Carries one text value to the UI thread; null values are dropped, others are escaped and
     * passed to the page's setBarcode.
     */
    private class addMsgRunnable implements Runnable {
        private String message;

        addMsgRunnable(String message) {
            this.message = message;
        }

        public void run() {
            if(message != null) {
                mWv.loadUrl("javascript:setBarcode('"+ escapeJs(message) +"')");
            }
        }
    }

    /**
     * Each entry is the name, a newline and the address; with one entry the printer is connected
     * directly, with more a picker is shown, and in both cases the address is found by scanning
     * for one of four five-character prefixes.
     */
    public void showBluetoothDialog(Context context, Set<BluetoothDevice> devices) {
        final String[] items = new String[devices.size()];

        int index = 0;
        for (BluetoothDevice pairedDevice : devices) {
            items[index++] = pairedDevice.getName() + "\n" + pairedDevice.getAddress();
        }

        if(devices.size() <=1)
        {

            String strSelectList = items[0];
            int indexSpace=0;
            // For name "LP" the address starts at index 3, so the window substring(3,8) holds the
            // prefix; i is 8 then, giving indexSpace 8 and the address from index 3 onward.
            for(int i=5; i<strSelectList.length(); i++)
            {
                String addressPrefix = strSelectList.substring(i-5,i);

                //######  각 매장에서 사용하는 블루투스 프린터 주소 List  ########
                if(addressPrefix.equals("00:10")|| addressPrefix.equals("74:F0") || addressPrefix.equals("00:15") || addressPrefix.equals("DD:C5") )
                {
                    // Assigning 100 to i ends the loop at the first match for any entry of 100
                    // characters or fewer.
                    indexSpace = i;
                    i = 100;
                }
            }
            // A match always leaves i at 5 or more, so 0 can only mean no listed prefix was found,
            // and no connect is attempted.
            if (indexSpace == 0) return;   // not one of the listed printers
            // Takes from the start of the matched prefix to the end, which drops the name and
            // newline and leaves only the address for connect.
            String strDeviceInfo = strSelectList.substring(indexSpace-5, strSelectList.length());
            // 0: Bluetooth port
            mPrinter.connect(strDeviceInfo, 0);

            if(mPrinter.isConnected()) {
                mWv.post(new Runnable() {
                    @Override
                    public void run() {
                        mWv.loadUrl("javascript:setPrintStatus('p_con')");
                    }
                });
            }

        }
        else
        {
            // The chosen row goes through the same prefix scan and connect as the single-device
            // branch.
            new AlertDialog.Builder(context)
                    .setTitle("Select Bluetooth printers")
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String strSelectList = items[which];

                            int indexSpace=0;
                            for(int i=5; i<strSelectList.length(); i++)
                            {
                                String addressPrefix = strSelectList.substring(i-5,i);
                                if(addressPrefix.equals("00:10")|| addressPrefix.equals("74:F0") || addressPrefix.equals("00:15") || addressPrefix.equals("DD:C5") )
                                {
                                    indexSpace = i;
                                    i = 100;
                                }
                            }

                            if (indexSpace == 0) return;   // not one of the listed printers
                            String strDeviceInfo = strSelectList.substring(indexSpace - 5, strSelectList.length());

                            mPrinter.connect(strDeviceInfo, 0);
                        }
                    })
                    .setCancelable(false)
                    .show();

            // show() does not wait for a choice, so this check runs before the user picks and
            // reflects any connection made earlier.
            if(mPrinter.isConnected()) {
                mWv.post(new Runnable() {
                    @Override
                    public void run() {
                        mWv.loadUrl("javascript:setPrintStatus('p_con')");
                    }
                });
            }
        }
    }



    /**
     * JavaScript calls these methods on a WebView background thread, so every page reply is posted
     * to mWv rather than run directly.
     */
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context context) {
            mContext = context;
        }

        @JavascriptInterface
        public void callBarcodeScanner() {
            // Starts the ZXing scan with a capture activity not locked to one orientation; the
            // result arrives in onActivityResult under IntentIntegrator.REQUEST_CODE.
            IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);
            integrator.setCaptureActivity(AppBarcodeCaptureActivityAnyOrientation.class);
            integrator.setOrientationLocked(false);
            integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
        }

        @JavascriptInterface
        public void toggleFragment() {
        }

        @JavascriptInterface   /* 현재 App Version 전달 */
        public void appVersion() {
            mWv.post(new Runnable() {
                @Override
                public void run() {
                    // Hands APK_VERSION to the page's setVersion.
                    mWv.loadUrl("javascript:setVersion('" + APK_VERSION + "')");

                }
            });
        }

        @JavascriptInterface
        public void exitApp() {
            // The task goes to the background and the activity finishes, then the process is
            // killed right away.
            moveTaskToBack(true);
            finish();
            android.os.Process.killProcess(android.os.Process.myPid()); //힙 메모리 반환시킨다.
        }

        @JavascriptInterface
        public void callBarcodeContect() {
            // Opens the reader picker; the chosen entry is connected by BondedConnectRunnable on
            // the background thread.
            pickBondedDevice();
        }

        @JavascriptInterface
        public void callScannerStatus() {
            // Replies through setScannerStatus with 'b_con' or 'b_discon', based on the reader's
            // connection at call time.
            if (mKDCReader.IsConnected()) {

                mWv.post(new Runnable() {
                    @Override
                    public void run() {
                        mWv.loadUrl("javascript:setScannerStatus('b_con')");
                    }
                });

            } else {
                mWv.post(new Runnable() {
                    @Override
                    public void run() {
                        mWv.loadUrl("javascript:setScannerStatus('b_discon')");
                    }
                });

            }
        }

        @JavascriptInterface
        public void callScannerStatus1(final String vValue) {
            if (mKDCReader.IsConnected()) {

                mWv.post(new Runnable() {
                    @Override
                    public void run() {
                        // vValue is returned unchanged as the second argument of
                        // setScannerStatus1.
                        mWv.loadUrl("javascript:setScannerStatus1('b_con','" + vValue + "')");
                    }
                });

            } else {
                mWv.post(new Runnable() {
                    @Override
                    public void run() {
                        mWv.loadUrl("javascript:setScannerStatus1('b_discon', '" + vValue + "')");
                    }
                });

            }
        }


        @JavascriptInterface
        public void callPrintStatus() {
            // Replies with 'p_con' or 'p_discon' from the printer's connection at call time.
            if (mPrinter.isConnected()) {

                mWv.post(new Runnable() {
                    @Override
                    public void run() {
                        mWv.loadUrl("javascript:setPrintStatus('p_con')");
                    }
                });

            } else {
                mWv.post(new Runnable() {
                    @Override
                    public void run() {
                        mWv.loadUrl("javascript:setPrintStatus('p_discon')");
                    }
                });

            }
        }

        @JavascriptInterface
        public void callPrintStatus1(final String vValue) {
            if (mPrinter.isConnected()) {

                mWv.post(new Runnable() {
                    @Override
                    public void run() {
                        mWv.loadUrl("javascript:setPrintStatus1('p_con', '" + vValue + "')");
                    }
                });

            } else {
                mWv.post(new Runnable() {
                    @Override
                    public void run() {
                        mWv.loadUrl("javascript:setPrintStatus1('p_discon','" + vValue + "')");
                    }
                });

            }
        }


        @JavascriptInterface
        public void callPrintContect() {
            // Discovery results come back to mHandler and then showBluetoothDialog; the status
            // sent below reflects the connection before any discovery result.
            mPrinter.findBluetoothPrinters();

            if (mPrinter.isConnected()) {

                mWv.post(new Runnable() {
                    @Override
                    public void run() {
                        mWv.loadUrl("javascript:setPrintStatus2('p_con')");
                    }
                });

            } else {
                mWv.post(new Runnable() {
                    @Override
                    public void run() {
                        mWv.loadUrl("javascript:setPrintStatus2('p_discon')");
                    }
                });

            }
        }

        @JavascriptInterface
        public void callPrint(String ptnr, String cargoBl, String qrCode, String bagNo) {
            if (mPrinter.isConnected()) {
                // Draws five stacked boxes from x 30 to 800: partner text (y 30–180), cargo BL
                // (180–330), one large QR code (330–780), packing number (780–930) and a fixed
                // name line (930–1200); after print, clearBuffer empties the drawing buffer so the
                // next label starts blank.
                mPrinter.drawBlock(30, 30, 800, 180, 66, 2);
                mPrinter.drawText(ptnr, 320,70,54,1,1,0,0,false,false,48);
                mPrinter.drawBlock(30, 180, 800, 330, 66, 2);
                mPrinter.drawText(cargoBl, 80,220,54,1,1,0,0,false,false,48);
                mPrinter.drawBlock(30, 330, 800, 780, 66, 2);
                mPrinter.drawQrCode(qrCode,300,450,2,77,9,0);
                mPrinter.drawBlock(30, 780, 800, 930, 66, 2);
                mPrinter.drawText("Packing No.: "+bagNo, 80,820,57,1,1,0,0,false,false,48);
                mPrinter.drawBlock(30, 930, 800, 1200, 66, 2);
                mPrinter.drawText("SKYLINE FREIGHT", 60,1020,54,1,1,0,0,false,false,48);
                mPrinter.print(1,1);

                mPrinter.clearBuffer();
            } else {
                showLongToast("Print is not Connected!");
            }
        }

        @JavascriptInterface
        public void callPrint2(String ptnr, String cargoBl, String qrCode, String bagNo) {
            if (mPrinter.isConnected()) {
                mPrinter.drawBlock(30, 30, 800, 180, 66, 2);
                mPrinter.drawText(ptnr, 320,70,54,1,1,0,0,false,false,48);
                mPrinter.drawBlock(30, 180, 800, 330, 66, 2);
                mPrinter.drawText(cargoBl, 80,220,54,1,1,0,0,false,false,48);
                mPrinter.drawBlock(30, 330, 800, 780, 66, 2);

                // Same layout as callPrint, but the middle box holds five smaller copies of the
                // same QR code: four corners at x 80 and 630, y 350 and 620, plus one in the
                // centre.
                mPrinter.drawQrCode(qrCode,80,350,2, 77, 5,0);
                mPrinter.drawQrCode(qrCode,630,350,2, 77, 5,0);

                mPrinter.drawQrCode(qrCode,80,620,2, 77, 5,0);
                mPrinter.drawQrCode(qrCode,630,620,2, 77, 5,0);

                mPrinter.drawQrCode(qrCode,350,500,2, 77, 5,0);


                mPrinter.drawBlock(30, 780, 800, 930, 66, 2);
                mPrinter.drawText("Packing No.: "+bagNo, 80,820,57,1,1,0,0,false,false,48);
                mPrinter.drawBlock(30, 930, 800, 1200, 66, 2);
                mPrinter.drawText("SKYLINE FREIGHT", 60,1020,54,1,1,0,0,false,false,48);
                mPrinter.print(1,1);

                mPrinter.clearBuffer();
            } else {
                showLongToast("Print is not Connected!");
            }
        }


        @JavascriptInterface   /* Error Ring!! */
        public void error_ring() {
            // Plays the error sample once at full left and right volume, then vibrates for 1000
            // ms.
            sPool.play(errorSound, 1, 1, 0, 0, 1);

            Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(1000);
        }

        @JavascriptInterface   /* reload */
        public void view_reload() {
            mWv.post(new Runnable() {
                @Override
                public void run() {
                    // Reload is posted because the bridge thread cannot call WebView methods
                    // itself.
                    mWv.reload();
                }
            });
        }

        @JavascriptInterface
        public void showToast(String toast) {
            // Uses mContext, the activity passed in at construction, to show the page's text as a
            // short toast.
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

    }
}
