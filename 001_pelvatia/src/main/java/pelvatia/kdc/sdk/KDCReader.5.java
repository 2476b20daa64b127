package pelvatia.kdc.sdk;

import android.annotation.SuppressLint;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx, KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener {
    private KDCDeviceInfo _kdcDeviceInfo;
    private GetStoredDataSingleThread getStoredDataThread;
    public KDCConstants.BluetoothAutoPowerOnDelay GetBluetoothAutoPowerOnDelay() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTO0"));
        return KDCConstants.BluetoothAutoPowerOnDelay.GetBluetoothAutoPowerOnDelay(KDCConverter.ToInt(cmdResult.getRawResult()));
    }

    public boolean SetBluetoothAutoPowerOnDelay(KDCConstants.BluetoothAutoPowerOnDelay bluetoothAutoPowerOnDelay) {
        // The enum ordinal is sent as text, so reordering BluetoothAutoPowerOnDelay constants
        // changes what the device receives.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTO1", "" + bluetoothAutoPowerOnDelay.ordinal()));
        return cmdResult.getStatus();
    }

    public String GetBluetoothFirmwareVersion() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTV"));
        return cmdResult.getResult();
    }

    public boolean EnableBluetoothWakeupNull(boolean BTWakeupNullON) {
        // The on/off state is carried as the last character of the command string rather than as a
        // separate argument.
        KDCCommandResult cmdResult = execCommand(new KDCCommand(BTWakeupNullON ? "bTW1" : "bTW0"));
        return cmdResult.getStatus();
    }

    public boolean IsWakeupNullsEnabled() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bT0"));
        // Wakeup-null and toggle states share the single "bT0" reply and are told apart only by
        // the mask, 128 here and 1 in IsBluetoothToggleEnabled.
        return KDCConverter.ToBoolean(cmdResult.getRawResult(), (128));
    }

    public boolean EnableBluetoothToggle(boolean isEnable) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTHA", isEnable));
        return cmdResult.getStatus();
    }

    public boolean IsBluetoothToggleEnabled() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(cmdResult.getRawResult(), (1));
    }

    public boolean EnableBluetoothDisconnectButton(boolean isEnable) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTdS", isEnable));
        return cmdResult.getStatus();
    }

    public boolean IsBluetoothDisconnectButtonEnabled() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTdG"));
        return KDCConverter.ToBoolean(cmdResult.getRawResult());
    }

    public int GetMinimumBarcodeLength() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("l"));
        return KDCConverter.ToInt32(cmdResult.getRawResult());
    }

    public boolean SetMinimumBarcodeLength(int minimumBarcodeLength) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("L", minimumBarcodeLength));
        return cmdResult.getStatus();
    }

    public int GetNumberOfStoredBarcode() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("N"));
        return KDCConverter.ToInt32(cmdResult.getRawResult());
    }

    public void GetStoredDataSingle() {
        // Same as the listener overload with no progress listener.
        GetStoredDataSingle(null);
    }

    /**
     * Reads the stored barcodes on a background thread, cancelling any earlier reading thread first.
     */
    public void GetStoredDataSingle(KDCProgressListener kdcProgressEventListener) {
        LogUtils.LOGD("KDCReader", "GetStoredDataSingle");
        // Only one stored-data thread is tracked. The earlier one is interrupted if still alive
        // and cancelled either way before its reference is overwritten, after which it can no
        // longer be reached from here.
        if (getStoredDataThread != null) {
            if (getStoredDataThread.isAlive())
                getStoredDataThread.interrupt();

            getStoredDataThread.cancel();
        }

        getStoredDataThread = new GetStoredDataSingleThread(this, kdcProgressEventListener);
        getStoredDataThread.start();
    }


    public KDCBarcodeOption GetBarcodeOption() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("o"));
        KDCBarcodeOption option = new KDCBarcodeOption(cmdResult.getRawResult());
        // The device info is built lazily from the serial number on the first options or symbology
        // read, then reused by every later call on this reader.
        if (_kdcDeviceInfo == null) {
            _kdcDeviceInfo = new KDCDeviceInfo(getSerialNumber());
        }
        option.Initialize(_kdcDeviceInfo);

        return option;
    }


    public boolean SetBarcodeOption(KDCBarcodeOption barcodeOption, KDCDeviceInfo kdcDeviceInfo) {
        // The command payload depends on the device info passed in, not on the cached
        // _kdcDeviceInfo.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("O", barcodeOption.GetCommand(kdcDeviceInfo), 5000));
        return cmdResult.getStatus();
    }

    public boolean DisableAllOptions() {
        byte bytes[] = new byte[8];
        Arrays.fill(bytes, (byte) 0);
        // Sends nothing and returns false until GetBarcodeOption or GetSymbology has run once,
        // because _kdcDeviceInfo is only created there. The && short-circuits, so SetBarcodeOption
        // is not called.
        return (_kdcDeviceInfo != null) && SetBarcodeOption(new KDCBarcodeOption(bytes), _kdcDeviceInfo);
    }

    public boolean EnableAllOptions() {
        byte bytes[];
        if (IsModel2D()) {
            // ByteBuffer is big-endian: the first putInt fills bytes 0..3, and the absolute putInt
            // at index 4 fills bytes 4..7. 2D models get an 8-byte mask, other models get 4 bytes.
            bytes = ByteBuffer.allocate(8).putInt(-2146435064).putInt(4, 71585379).array();
        } else {
            bytes = ByteBuffer.allocate(4).putInt(264830465).array();
        }
        return (_kdcDeviceInfo != null) && SetBarcodeOption(new KDCBarcodeOption(bytes), _kdcDeviceInfo);
    }

    public KDCSymbology GetSymbology() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("s"));
        KDCSymbology symbology = new KDCSymbology(cmdResult.getRawResult());
        if (_kdcDeviceInfo == null) {
            _kdcDeviceInfo = new KDCDeviceInfo(getSerialNumber());
        }
        symbology.Initialize(_kdcDeviceInfo);
        return symbology;
    }


    public boolean SetSymbology(KDCSymbology symbology, KDCDeviceInfo kdcDeviceModelID) {
        // The command is built for the device info supplied by the caller, which may differ from
        // the cached one.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("S", symbology.GetCommand(kdcDeviceModelID), 5000));
        return cmdResult.getStatus();
    }

    public boolean DisableAllSymbologies() {
        byte bytes[] = new byte[8];
        Arrays.fill(bytes, (byte) 0);
        return (_kdcDeviceInfo != null) && SetSymbology(new KDCSymbology(bytes), _kdcDeviceInfo);
    }

    public boolean EnableAllSymbologies() {
        byte bytes[];
        if (IsModel2D()) {
            // Same layout as the options mask: 0x01FFFFFF becomes bytes 01 FF FF FF at offsets
            // 0..3, and the second value fills offsets 4..7.
            bytes = ByteBuffer.allocate(8).putInt(0x01FFFFFF).putInt(0x4 , 2095103 ).array();
        } else {
            // 0x0FFFFF in a 4-byte big-endian buffer gives 00 0F FF FF.
            bytes = ByteBuffer.allocate(4).putInt( 0x0FFFFF).array();
        }
        // Like DisableAllSymbologies, this returns false without sending when no device info has
        // been cached yet.
        return (_kdcDeviceInfo != null) && SetSymbology(new KDCSymbology(bytes), _kdcDeviceInfo);
    }

    public int GetScanTimeout() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("t"));
        return KDCConverter.ToInt32(cmdResult.getRawResult());
    }


    public boolean SetScanTimeout(int scanTimeout) {
        // Out-of-range values are clamped rather than rejected, so the device only ever receives
        // 100..10000. For example, 50 is sent as 100, 20000 as 10000, and 2500 unchanged.
        scanTimeout = (scanTimeout < 100 ? 100 : (scanTimeout > 10000 ? 10000 : scanTimeout));
        KDCCommandResult cmdResult = execCommand(new KDCCommand("T", scanTimeout));
        return cmdResult.getStatus();
    }


    public boolean SetDataProcessMode(KDCConstants.DataProcess dataProcess) {
        // The value sent is the DataProcess ordinal, which ties the enum's constant order to the
        // device protocol.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("U", "" + dataProcess.ordinal()));
        return cmdResult.getStatus();
    }

    public KDCConstants.DataProcess GetDataProcessMode() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("u"));
        return KDCConstants.DataProcess.GetDataProcess(KDCConverter.ToInt32(cmdResult.getRawResult()));
    }

    boolean setDataFormat(KDCConstants.DataFormat dataFormat) {
        // The format is set with "w" but read back with "GnF".
        KDCCommandResult cmdResult = execCommand(new KDCCommand("w", dataFormat.ordinal()));
        // The cached format is refreshed by reading it back from the device rather than copying
        // dataFormat. That costs a second command, and it is skipped when no device info is
        // cached.
        if (_kdcDeviceInfo != null) {
            _kdcDeviceInfo.setDataFormat(GetDataFormat());
        }
        return cmdResult.getStatus();
    }

    public KDCConstants.DataFormat GetDataFormat() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GnF"));
        return KDCConstants.DataFormat.GetDataFormat(KDCConverter.ToInt32(cmdResult.getRawResult()));
    }


    public String GetDataPrefix() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GEGP"));
        return cmdResult.getResult();
    }

    public boolean SetDataPrefix(String prefix) {
        // The prefix length travels with the prefix, and the command is sent without a terminator.
        // A null prefix throws NullPointerException here before anything is sent.
        KDCCommandResult cmdResult = execCommandWoTerminator(new KDCCommand("GESP", prefix.length(), prefix));
        return cmdResult.getStatus();
    }


    public String GetDataSuffix() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GEGS"));
        return cmdResult.getResult();
    }


    public boolean SetDataSuffix(String suffix) {
        // Same framing as SetDataPrefix: length first, then the text, with no terminator.
        KDCCommandResult cmdResult = execCommandWoTerminator(new KDCCommand("GESS", suffix.length(), suffix));
        return cmdResult.getStatus();
    }


    public boolean SetAIMIDSetting(KDCConstants.AIMIDStatus position) {

        KDCCommandResult cmdResult = execCommand(new KDCCommand("GESA", position.GetAIMIDStatus()));
        return cmdResult.getStatus();

    }


    public KDCConstants.AIMIDStatus GetAIMIDSetting() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GEGA"));
        return KDCConstants.AIMIDStatus.GetAIMIDStatus(KDCConverter.ToInt32(cmdResult.getRawResult()));
    }


    public KDCPartialDataOptions GetBarcodePartialDataOption() {
        // Each part is read with its own device query, so the result is assembled from three
        // separate replies.
        return new KDCPartialDataOptions(GetPartialDataStartPosition(),
                GetPartialDataLength(),
                GetPartialDataAction());
    }


    /**
     * Three separate commands are sent in order, and each status is discarded. A failed step does
     * not stop the later ones, and the caller gets no indication of failure.
     */
    public void SetBarcodePartialDataOption(KDCPartialDataOptions barcodePartialDataOption) {
        SetPartialDataStartPosition(barcodePartialDataOption.GetStartingPosition());
        SetPartialDataLength(barcodePartialDataOption.GetLength());
        SetPartialDataAction(barcodePartialDataOption.GetDataAction());
    }


    public boolean SetPartialDataStartPosition(int positionValue) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GESO", positionValue));
        return cmdResult.getStatus();
    }

    public int GetPartialDataStartPosition() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GEGO"));
        return KDCConverter.ToInt32(cmdResult.getRawResult());

    }


    public boolean SetPartialDataLength(int lengthValue) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GESL", lengthValue));
        return cmdResult.getStatus();
    }

    public int GetPartialDataLength() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GEGL"));
        return KDCConverter.ToInt32(cmdResult.getRawResult());
    }


    public boolean SetPartialDataAction(KDCConstants.PartialDataAction actionFlag) {

        KDCCommandResult cmdResult = execCommand(new KDCCommand("GEST", actionFlag.ordinal()));
        return cmdResult.getStatus();

    }


    public KDCConstants.PartialDataAction GetPartialDataAction() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GEGT"));
        return KDCConstants.PartialDataAction.GetActionFlag(KDCConverter.ToInt32(cmdResult.getRawResult()));
    }


    public boolean IsDuplicateCheckEnabled() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GnDG"));
        return KDCConverter.ToBoolean(cmdResult.getRawResult());
    }

    public boolean EnableDuplicateCheck(boolean duplicateCheckON) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand(duplicateCheckON ? "GnDS1" : "GnDS0"));
        return cmdResult.getStatus();
    }

    public boolean IsAutoEraseEnabled() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GnEG"));
        return KDCConverter.ToBoolean(cmdResult.getRawResult());
    }

    public boolean EnableAutoErase(boolean autoEraseON) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand(autoEraseON ? "GnES1" : "GnES0"));
        return cmdResult.getStatus();
    }

    public boolean IsMSRErrorBeepEnabled() {
        // Only MSR-capable readers are queried, so false also means the feature is unsupported.
        if (this.IsMSRSupported()) {
            KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMBG"));
            return KDCConverter.ToBoolean(cmdResult.getRawResult());
        }
        return false;
    }

    public boolean EnableMSRErrorBeep(boolean enableMSRBeep) {
        // Returns false without sending when MSR is unsupported, the same value as a failed
        // command.
        if (this.IsMSRSupported()) {
            KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMBS", enableMSRBeep));
            return cmdResult.getStatus();
        }
        return false;
    }

    public KDCConstants.MSRDataType GetMSRDataType() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMDG"));
        return KDCConstants.MSRDataType.GetMSRDataType(KDCConverter.ToInt32(cmdResult.getRawResult()));
    }

    public boolean SetMSRDataType(KDCConstants.MSRDataType msrDataType) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMDS", msrDataType.ordinal()));
        return cmdResult.getStatus();
    }


    public KDCConstants.MSRDataEncryption GetMSRDataEncryption() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMEG"));
        return KDCConstants.MSRDataEncryption.GetMSRDataEncryption(KDCConverter.ToInt32(cmdResult.getRawResult()));
    }

    public boolean SetMSRDataEncryption(KDCConstants.MSRDataEncryption dataEncryption) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMES", dataEncryption.ordinal()));
        return cmdResult.getStatus();
    }


    public KDCConstants.MSRTrackSeparator GetMSRTrackSeparator() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMSG"));
        return KDCConstants.MSRTrackSeparator.GetMSRTrackSeparator(KDCConverter.ToInt32(cmdResult.getRawResult()));
    }

    public boolean SetMSRTrackSeparator(KDCConstants.MSRTrackSeparator trackSeparator) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMSS", trackSeparator.ordinal()));
        return cmdResult.getStatus();
    }

    public KDCMSRTrack GetMSRTrackSelection() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMTG"));
        return new KDCMSRTrack(cmdResult.getRawResult());
    }

    public boolean SetMSRTrackSelection(KDCMSRTrack msrTrack) {
        // Track selection is sent as a hex string built from the track value.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMTS", KDCConverter.ToHexString(msrTrack.GetTracks())));
        return cmdResult.getStatus();
    }

    public boolean FinishSynchronization() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GS0"));
        return cmdResult.getStatus();
    }

    public boolean StartSynchronization() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GS1"));
        return cmdResult.getStatus();
    }

    public boolean SetDataTerminator(KDCConstants.DataTerminator kdcDataTerminator) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GTS", kdcDataTerminator.ordinal()));
        return cmdResult.getStatus();
    }

    public KDCConstants.DataTerminator GetDataTerminator() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GTG"));
        // Parsed from the text result rather than the raw bytes, unlike the other getters here.
        return KDCConstants.DataTerminator.GetDataTerminator(cmdResult.getResult());
    }

    public KDCConstants.RereadDelay GetAutoTriggerRereadDelay() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GtGD"));
        return KDCConstants.RereadDelay.GetRereadDelay(KDCConverter.ToInt32(cmdResult.getRawResult()));
    }

    public boolean SetAutoTriggerRereadDelay(KDCConstants.RereadDelay rereadDelay) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GtSD", rereadDelay.ordinal()));
        return cmdResult.getStatus();
    }

    /**
     * Returns -1 when the reply is not exactly 4 bytes, so callers must tell -1 apart from the
     * decoded value; that is why the result is an int.
     */
    public int IsAutoTriggerEnabled() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GtGM"));
        // Any other reply length is reported as -1 instead of being decoded.
        return cmdResult.getRawResult().length != 4 ? (-1) : KDCConverter.ToInt(cmdResult.getRawResult());
    }

    public boolean EnableAutoTrigger(boolean autoTriggerON) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand(autoTriggerON ? "GtSM1" : "GtSM0"));
        return cmdResult.getStatus();
    }

    @SuppressLint("DefaultLocale")
    public boolean SetMenuPassword(String password) {
        // A null or "0" password goes out as GW0. Otherwise only a five-character password is
        // accepted, and any other length returns false without sending.
        if (password == null || password.equals("0")) {
            KDCCommandResult cmdResult = execCommand(new KDCCommand("GW0", password));
            return cmdResult.getStatus();
        } else if (password.length() == 5) {
            // The check and the command both use the upper-cased form, so "ab12c" is validated and
            // sent as "AB12C".
            String uppserCasePassword = password.toUpperCase();
            for (int index = 0; index < 5; index++) {
                // One character without a PasswordValue rejects the whole password before anything
                // is sent to the device.
                if (KDCConstantsPrivate.PasswordValue.GetPasswordValue(uppserCasePassword.charAt(index)) == null) {
                    return false;
                }
            }
            KDCCommandResult cmdResult = execCommand(new KDCCommand("GW1", uppserCasePassword));
            return cmdResult.getStatus();
        }
        return false;

    }


    public boolean EnableAutoMenuExit(boolean autoExitMenuON) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand(autoExitMenuON ? "GX1" : "GX0"));
        return cmdResult.getStatus();
    }

    public boolean IsAutoMenuExitEnabled() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GX2"));
        return KDCConverter.ToBoolean(cmdResult.getRawResult());
    }

    public boolean SetDisplayFormat(KDCConstants.DisplayFormat kdcDisplayFormat) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GY", kdcDisplayFormat.GetDisplayFormat()));
        return cmdResult.getStatus();

    }

    public boolean EnableGPSModulePower(boolean powerFlag) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GG1", powerFlag));
        return cmdResult.getStatus();
    }

    public boolean EnableGPSBypassDataMode(boolean byPassDataFlag ) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GG2", byPassDataFlag));
        return cmdResult.getStatus();
    }


    public boolean ResetGPSModule() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GG3"));
        return cmdResult.getStatus();
    }

    public boolean GPSAcquireTest() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GG4"));
        return cmdResult.getStatus();
    }


    public boolean EnableGPSAutoPowerOff(boolean autoPowerOffFlag) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GG5", autoPowerOffFlag));
        return cmdResult.getStatus();
    }

    public KDCConstants.GPSPowerMode GetGPSPowerMode() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GG6G"));
        return KDCConstants.GPSPowerMode.GetGPSPowerMode(KDCConverter.ToInt32(cmdResult.getRawResult()));
    }

    public boolean SetGPSPowerMode(KDCConstants.GPSPowerMode gpsPowerMode) {

        KDCCommandResult cmdResult = execCommand(new KDCCommand("GG6S", gpsPowerMode.GetGPSPowerMode()));
        return cmdResult.getStatus();

    }

    public int GetGPSAutoPowerOffTimeout() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GG7G"));
        return KDCConverter.ToInt32(cmdResult.getRawResult());
    }

    /**
     * Uses the same GG7G query as GetGPSAutoPowerOffTimeout, so both return the same value.
     */
    public int GetAutoPowerOffTimeout() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GG7G"));
        return KDCConverter.ToInt32(cmdResult.getRawResult());
    }

    public boolean SetGPSAutoPowerOffTimeout(int autoPowerOffTimeout) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GG7S", autoPowerOffTimeout));
        return cmdResult.getStatus();
    }

    public boolean SetAutoPowerOffTimeout(int autoPowerOffTimeout) {
        // Sends the same GG7S command as SetGPSAutoPowerOffTimeout.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GG7S", autoPowerOffTimeout));
        return cmdResult.getStatus();
    }

    /* NFC */
    public boolean SetNFCDataFormat(KDCConstants.NFCDataFormat nfcDataFormat) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GRDS", "" + nfcDataFormat.ordinal()));
        return cmdResult.getStatus();
    }

    public KDCConstants.NFCDataFormat GetNFCDataFormat() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GRDG"));
        return KDCConstants.NFCDataFormat.GetNFCDataFormat(KDCConverter.ToInt32(cmdResult.getRawResult()));
    }

    public boolean IsNFCPowerEnabled() {
        // Only NFC-capable readers are queried, so false also covers the unsupported case.
        if (this.IsNFCSupported()) {
            KDCCommandResult cmdResult = execCommand(new KDCCommand("GRNG"));
            return KDCConverter.ToBoolean(cmdResult.getRawResult());
        }
        return false;
    }

    public boolean EnableNFCPower(boolean enableNFCPower) {
        // Returns false without sending on readers without NFC.
        if (this.IsNFCSupported()) {
            KDCCommandResult cmdResult = execCommand(new KDCCommand("GRNS", enableNFCPower));
            return cmdResult.getStatus();
        }
        return false;
    }

    public boolean IsNFCUIDOnlyEnabled() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GRFG"));
        return KDCConverter.ToBoolean(cmdResult.getRawResult());
    }

    public boolean EnableNFCUIDOnly(boolean enableNFCUIDOnly) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GRFS", enableNFCUIDOnly));
        return cmdResult.getStatus();
    }

    public boolean IsNFCExtendedFormatEnabled() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GRfG"));
        return KDCConverter.ToBoolean(cmdResult.getRawResult());
    }

}
