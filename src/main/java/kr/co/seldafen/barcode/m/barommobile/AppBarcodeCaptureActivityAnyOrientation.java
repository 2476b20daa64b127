package kr.co.seldafen.barcode.m.barommobile;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The zxing capture screen, declared in the manifest with an orientation that follows the device.
 */
public class AppBarcodeCaptureActivityAnyOrientation extends CaptureActivity {
}
