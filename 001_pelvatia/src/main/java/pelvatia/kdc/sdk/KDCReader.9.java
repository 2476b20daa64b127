package pelvatia.kdc.sdk;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Every command method follows the same rule. If checkExecCondition returns non-zero, that code is
 * returned unchanged and nothing is sent. Otherwise the device's result code is returned.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx,
        KDCConnectionObserver.HandleDataListener,
        KDCConnectionObserver.ScanListener,
        KDCConnectionObserver.ErrorListener {

    public int InitiateEMVTransaction_POS(short pinblockFormat, short maxDigit, short transType, int amount, int otherAmount, short additionalOperation)
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            // 12 bytes: format, max digits, type, amount at 3-6, other amount at 7-10, additional
            // operation at 11. Each short keeps only its low byte, so 0x0123 goes as 0x23.
            byte[] paramByte = new byte[12];

            paramByte[0] = (byte)(pinblockFormat & 0x00FF);
            paramByte[1] = (byte)(maxDigit & 0x00FF);
            paramByte[2] = (byte)(transType & 0x00FF);

            System.arraycopy(KDCConverter.To4ByteArray(amount), 0, paramByte, 3, 4);
            System.arraycopy(KDCConverter.To4ByteArray(otherAmount), 0, paramByte, 7, 4);

            paramByte[11] = (byte)(additionalOperation & 0x00FF);


            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x500F), paramByte));

            rtn = res.getResultCode();
        }

        return rtn;
    }

    public int SelectApplicationAndInitiateEMVTransaction_POS(short pinblockFormat, short maxDigit, short aid, short transType, int amount, int otherAmount, short additionalOperation)
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            // Same as InitiateEMVTransaction_POS, except the aid byte is inserted at offset 3.
            // Every field after it moves up by one: amount at 4-7, other amount at 8-11,
            // additional operation at 12.
            byte[] paramByte = new byte[13];

            paramByte[0] = (byte)(pinblockFormat & 0x00FF);
            paramByte[1] = (byte)(maxDigit & 0x00FF);
            paramByte[2] = (byte)(aid & 0x00FF);
            paramByte[3] = (byte)(transType & 0x00FF);

            System.arraycopy(KDCConverter.To4ByteArray(amount), 0, paramByte, 4, 4);
            System.arraycopy(KDCConverter.To4ByteArray(otherAmount), 0, paramByte, 8, 4);

            paramByte[12] = (byte)(additionalOperation & 0x00FF);

            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x5009), paramByte));

            rtn = res.getResultCode();

        }

        return rtn;
    }

    public int ReplyEMVTransaction_POS(KPOSEMVTagList tag_list)
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            short sendTLVsLength = 0;

            // A null list sends a two-byte payload with length 0 and no TLV data.
            if (tag_list != null)
                sendTLVsLength = (short) tag_list.GetLength();

            // Payload is a two-byte big-endian length followed by the TLV bytes. For example, 300
            // bytes of TLVs gives a 302-byte array that starts 0x01, 0x2C.
            byte[]  paramByte = new byte[sendTLVsLength + 2];

            paramByte[0] = (byte)((sendTLVsLength >> 8) & 0x00FF);
            paramByte[1] = (byte)((sendTLVsLength) & 0x00FF);

            if (sendTLVsLength > 0)
                System.arraycopy(tag_list.GetTLVs(), 0, paramByte, 2, sendTLVsLength);

            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x500A), paramByte));

            rtn = res.getResultCode();
        }

        return rtn;
    }

    /**
     * EnterPIN
     * @param pan plain first 6 digits and last 4 digits of card number
     * @param pinblockFormat
     * @param maxDigit
     * @param timeout
     * @return 0x0000: success 0x0001: fail 0x0002: in use 0x0005: not in use
     */
    public int EnterPIN_POS(String pan, short pinblockFormat, short maxDigit, short timeout)
    {
        int rtn = checkExecCondition();

        if (rtn == 0) {
            int panLength = 0;
            if (pan != null) panLength = pan.length();

            // Layout: format, max digits, timeout (two bytes, big-endian), PAN length, then the
            // PAN as ASCII from offset 5. A null or empty PAN sends just the 5 header bytes with
            // length 0.
            byte[] paramByte = new byte[5 + panLength];

            Arrays.fill(paramByte , (byte)0x00);

            paramByte[0] = (byte)(pinblockFormat & 0x00FF);
            paramByte[1] = (byte)(maxDigit & 0x00FF);
            paramByte[2] = (byte)((timeout >> 8) & 0x00FF);
            paramByte[3] = (byte)(timeout & 0x00FF);

            paramByte[4] = (byte)panLength;

            if (panLength != 0)
            {
                byte[] panAsciiByte = null;

                try
                {
                    panAsciiByte = pan.getBytes("US-ASCII");
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    // If ASCII encoding throws, zeros of the same length are sent in place of the
                    // PAN. This keeps the length byte and the payload size in agreement.
                    panAsciiByte = new byte[panLength];
                    Arrays.fill(panAsciiByte , (byte) 0x00);
                }

                System.arraycopy(panAsciiByte, 0, paramByte, 5, panAsciiByte.length);
            }

            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x5005), paramByte));

            rtn = res.getResultCode();
        }

        return rtn;
    }

    /**
     * CancelEnterPIN_POS
     * @return 0x0000: success 0x0001: fail 0x0002: in use 0x0005: not in use
     */
    public int CancelEnterPIN_POS()
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x5006)));

            rtn = res.getResultCode();
        }

        return rtn;
    }

    /**
     * GetDeviceStatus_POS
     * - current reader status
     * @return 0x0000: success<br>
     *  0x0001: fail<br>
     *  0x0002: in use<br>
     *  0x0005: not in use
     *
     * @see KPOSResult
     * @see KPOSResult#GetResultCode()
     * @see KPOSResult#GetLoaderVersion()
     * @see KPOSResult#GetBluetoothVersion()
     * @see KPOSResult#GetBarcodeType()
     * @see KPOSResult#GetBatteryStatus()
     * @see KPOSResult#GetNumOfEMVBatchData()
     */

    public KPOSResult GetDeviceStatus_POS() {

        KPOSResult rtn = new KPOSResult();

        // do/while(false) runs once, so break can leave early with the condition code already
        // stored in the result.
        do {
            int ret = checkExecCondition();
            if (ret != 0) {
                rtn.setResultCode(ret);
                break;
            }

            KDCCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4620)));


            byte[] respMessage = res.getRawResult();

            if (respMessage != null) {
                // A null reply, or one shorter than the 12 bytes that hold the status code, is
                // reported as 1 (fail).
                if (respMessage.length >= 12) {
                    rtn.setResultCode(respMessage, 10);

                    if (rtn.GetResultCode() == 0) {
                        // Fields are filled only when the status code is 0 and the message reaches
                        // each length step. A short but successful reply still returns success,
                        // with the fields left unset.
                        if (respMessage.length >= 87) {
                            byte bVersion[] = new byte[13];

                            // Response layout used here: status code at offsets 10-11, then serial
                            // number 12-21, loader version 22-33, firmware 34-45, application
                            // 46-57 and Bluetooth version 70-81. Offsets 58-69 and 83 are skipped.
                            // One 13-byte buffer is reused for every version field, and byte 12
                            // stays zero.
                            System.arraycopy(respMessage, 12, bVersion, 0, 10);
                            bVersion[12] = 0x00;
                            rtn.setSerialNumber(bVersion);

                            System.arraycopy(respMessage, 22, bVersion, 0, 12);
                            bVersion[12] = 0x00;
                            rtn.setLoaderVersion(bVersion);

                            System.arraycopy(respMessage, 34, bVersion, 0, 12);
                            bVersion[12] = 0x00;
                            rtn.setFirmwareVersion(bVersion);

                            System.arraycopy(respMessage, 46, bVersion, 0, 12);
                            bVersion[12] = 0x00;
                            rtn.setApplicationVersion(bVersion);

                            System.arraycopy(respMessage, 70, bVersion, 0, 12);
                            bVersion[12] = 0x00;

                            rtn.setBluetoothVersion(bVersion);

                            rtn.setBarcodeType((short) respMessage[82]);
                            rtn.setBatteryStatus((short) respMessage[84]);

                            // The EMV batch count is read from offset 85. The Bluetooth name comes
                            // from 87-100 (14 bytes plus a zero terminator), and the card enable
                            // status from 101.
                            if (respMessage.length >= 108) {
                                rtn.setNumOfEMVBatchData(respMessage, 85);

                                byte[] bName = new byte[15];

                                System.arraycopy(respMessage, 87, bName, 0, 14);
                                bName[14] = 0x00;
                                rtn.setBTName(bName);

                                rtn.setCardEnableStatus((short) respMessage[101]);

                                if (respMessage.length >= 109) {
                                    rtn.setKeypadMenuEntryEnabled((short) respMessage[106]);
                                }

                            }
                        }
                    }
                } else {
                    rtn.setResultCode(1);
                }
            } else {
                rtn.setResultCode(1);
            }

        } while (false);
        return rtn;
    }

    /**
     * SetBeepSound_POS
     * - To set beep sound level.
     * @param keytoneVolume
     * @param beepVolume
     * @param enableBeepSound
     * @param enableBeepPowerOnEvent
     * @param enableBeepBarcodeScanEvent
     * @param enableBeepConnectionEvent
     * @return 0x0000: success 0x0001: fail 0x0002: in use 0x0005: not in use
     */
    public int SetBeepSound_POS(short keytoneVolume, short beepVolume, boolean enableBeepSound, boolean enableBeepPowerOnEvent, boolean enableBeepBarcodeScanEvent, boolean enableBeepConnectionEvent)
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            // Volumes are sent as their low byte. Each enable flag becomes 0x01 or 0x00, in the
            // parameter order.
            byte[] paramByte = new byte[6];

            paramByte[0] = (byte)(keytoneVolume & 0x00FF);
            paramByte[1] = (byte)(beepVolume & 0x00FF);

            paramByte[2] = (byte)(enableBeepSound ? 0x01 : 0x00);
            paramByte[3] = (byte)(enableBeepPowerOnEvent ? 0x01 : 0x00);
            paramByte[4] = (byte)(enableBeepBarcodeScanEvent ? 0x01 : 0x00);
            paramByte[5] = (byte)(enableBeepConnectionEvent ? 0x01 : 0x00);

            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4621), paramByte));

            rtn = res.getResultCode();
        }

        return rtn;
    }

    /**
     * GetBeepSound_POS
     * - get the current settings of beeper information
     * @return 0x0000: success 0x0001: fail 0x0002: in use 0x0005: not in use
     * @see KPOSResult
     * @see KPOSResult#GetResultCode()
     * @see KPOSResult#GetKeytoneVolume()
     * @see KPOSResult#IsBeepSound()
     * @see KPOSResult#IsBeepOnPowerOnEvent()
     * @see KPOSResult#IsBeepOnBarcodeScanEvent()
     * @see KPOSResult#IsBeepOnConnectionEvent()
     */

    public KPOSResult GetBeepSound_POS()  {
        KPOSResult rtn = new KPOSResult();

        do {
            int ret = checkExecCondition();
            if (ret != 0) {
                rtn.setResultCode(ret);
                break;
            }

            KDCCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4622)));

            byte[] respMessage = res.getRawResult();

            if (respMessage != null) {
                // The status code is at offsets 10-11. The beeper settings are at 12-17: keytone
                // volume, beep volume, beep flag, then the power-on, barcode-scan and connection
                // event flags.
                if (respMessage.length >= 12) {
                    rtn.setResultCode(respMessage, 10);

                    if (rtn.GetResultCode() == 0) {
                        if (respMessage.length >= 18) {
                            rtn.setKeytoneVolume((short) respMessage[12]);
                            rtn.setBeepVolume((short) respMessage[13]);

                            rtn.setBeepSoundFlag((short) respMessage[14]);
                            rtn.setBeepOnPowerOnEvent((short) respMessage[15]);
                            rtn.setBeepOnBarcodeScanEvent((short) respMessage[16]);
                            rtn.setBeepOnConnectionEvent((short) respMessage[17]);
                        }
                    }
                } else {
                    rtn.setResultCode(1);
                }
            } else {
                rtn.setResultCode(1);
            }

        } while (false);
        return rtn;
    }

    /**
     * SetKeypadMenuEntry_POS
     * - enable/disable keypad menu entry
     * @param enableKeypadEntry
     * @see KPOSResult
     * @return 0x0000: success 0x0001: fail 0x0002: in use 0x0005: not in use
     */
    public int SetKeypadMenuEntry_POS(boolean enableKeypadEntry)
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            byte[] paramByte = new byte[1];

            paramByte[0] = (byte)(enableKeypadEntry ? 0x01 : 0x00);

            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4628), paramByte));

            rtn = res.getResultCode();
        }

        return rtn;
    }

    public int SyncDateTime_POS()
    {
        // Calendar.getInstance() uses the JVM default time zone, so the reader gets local
        // wall-clock time.
        Calendar cal = Calendar.getInstance();

        return setDateTime_POS(cal);
    }

    /**
     * Sends six one-byte fields: year minus 2000, month, day, hour, minute, second. A year outside
     * 2000-2099 returns 0x0202 and sends nothing, because only 0-99 fits the year byte.
     */
    private int setDateTime_POS(Calendar cal)
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {

            byte[] paramByte = new byte[6];

            int idx = 0;

            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DATE);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            int second = cal.get(Calendar.SECOND);

            if (year < 2000 || year > 2099)
            {
                rtn = 0x0202;
            }
            else
            {
                year -= 2000;

                paramByte[idx++] = (byte)(year & 0x00FF);
                // Calendar.MONTH is zero-based, so January (0) is sent as 1.
                paramByte[idx++] = (byte)((month + 1) & 0x00FF);
                paramByte[idx++] = (byte)(day & 0x00FF);
                paramByte[idx++] = (byte)(hour & 0x00FF);
                paramByte[idx++] = (byte)(minute & 0x00FF);
                paramByte[idx++] = (byte)(second & 0x00FF);
            }

            if (rtn == 0)
            {
                KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x462D), paramByte));

                rtn = res.getResultCode();
            }
        }

        return rtn;
    }

    public KPOSResult GetDateTime_POS()
    {
        KPOSResult rtn = new KPOSResult();

        do
        {

            int ret = checkExecCondition();

            if (ret != 0)
            {
                rtn.setResultCode(ret);
                break;
            }

            KDCCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x462E)));

            byte[] respMessage = res.getRawResult();

            if (respMessage != null)
            {
                if (respMessage.length >= 12)
                {
                    rtn.setResultCode(respMessage, 10);

                    if (rtn.GetResultCode() == 0)
                    {
                        // Date fields come one byte each from offsets 12-17, in the same order
                        // SyncDateTime_POS sends them.
                        if (respMessage.length >= 18) {
                            int year = (int)(respMessage[12]);
                            int month = (int)(respMessage[13]);
                            int day = (int)(respMessage[14]);
                            int hour = (int)(respMessage[15]);
                            int minute = (int)(respMessage[16]);
                            int second = (int)(respMessage[17]);

                            rtn.setDateTime(year, month, day, hour, minute, second);
                        }
                    }
                }
                else
                    rtn.setResultCode(1);
            }
            else
                rtn.setResultCode(1);

        } while (false);

        return rtn;
    }

    /**
     * EnableBatteryAlarm_POS
     * - start battery status update.
     * @param checkInterval
     * @param batteryReportLevel
     * @return 0x0000: success 0x0001: fail 0x0002: in use 0x0005: not in use
     */
    public int EnableBatteryAlarm_POS(short checkInterval, short batteryReportLevel)
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            // Only 1-3600 is accepted. Anything else returns 0x0202 without sending. The reader
            // condition is checked first, so a busy or disconnected reader reports that code, not
            // 0x0202.
            if (checkInterval <= 0 || checkInterval > 3600)
            {
                rtn = 0x0202;
            }
            else {
                byte[] paramByte = new byte[3];

                // The interval goes big-endian, so 300 is sent as 0x01, 0x2C.
                paramByte[0] = (byte) ((checkInterval >> 8) & 0x00FF);
                paramByte[1] = (byte) (checkInterval & 0x00FF);
                paramByte[2] = (byte) (batteryReportLevel & 0x00FF);

                KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4607), paramByte));

                rtn = res.getResultCode();
            }
        }

        return rtn;
    }

    /**
     * DisableBatteryAlarm_POS
     * - stop battery status update.
     * @return 0x0000: success 0x0001: fail 0x0002: in use 0x0005: not in use
     */
    public int DisableBatteryAlarm_POS()
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4608)));

            rtn = res.getResultCode();
        }

        return rtn;
    }

    /**
     * ReadData_POS
     * @param titleID
     * @param target
     * @param timeout
     * @param maxDigit
     * @param shouldBlackMask
     * @return 0x0000: success 0x0001: fail 0x0002: in use 0x0005: not in use
     */
    public int ReadData_POS(short titleID, short target, short timeout, short maxDigit, boolean shouldBlackMask)
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            byte[] paramByte = new byte[7];

            // titleID and timeout are sent as two big-endian bytes. target and maxDigit are sent
            // as one byte each. The mask flag goes last as 0 or 1.
            paramByte[0] = (byte)((titleID >> 8) & 0x00FF);
            paramByte[1] = (byte)(titleID & 0x00FF);

            paramByte[2] = (byte)(target & 0x00FF);

            paramByte[3] = (byte)((timeout >> 8) & 0x00FF);
            paramByte[4] = (byte)(timeout & 0x00FF);

            paramByte[5] = (byte)(maxDigit & 0x00FF);

            paramByte[6] = (byte)(shouldBlackMask ? 0x01 : 0x00);

            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4105), paramByte));

            rtn = res.getResultCode();
        }

        return rtn;
    }

    /**
     * CancelReadData_POS
     * @return 0x0000: success 0x0001: fail 0x0002: in use 0x0005: not in use
     */
    public int CancelReadData_POS()
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4106)));

            rtn = res.getResultCode();
        }

        return rtn;
    }

    /**
     * @param playCount
     * @return 0x0000: success 0x0001: fail 0x0002: in use 0x0005: not in use
     */
    public int FindMyKDC_POS(short playCount)
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            byte[] paramByte = new byte[1];

            // Only the low byte of playCount is sent, so 256 goes as 0.
            paramByte[0] = (byte)(playCount & 0x00FF);

            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x410a), paramByte));

            rtn = res.getResultCode();
        }

        return rtn;
    }

    public int SetDisplayMessage_POS(String line1_msg, String line2_msg, String line3_msg, String line4_msg, short timeoutInSeconds)
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            // 58 bytes: two timeout bytes, then whatever the four setMessageParam calls write.
            // Each call starts at the index returned by the one before, so the lines must stay in
            // this order.
            byte[] paramByte = new byte[58];

            int idx = 0;

            paramByte[idx++] = (byte)((timeoutInSeconds >> 8) & 0x00FF);
            paramByte[idx++] = (byte)(timeoutInSeconds & 0x00FF);

            idx = setMessageParam(line1_msg, 0, paramByte, idx, null);
            idx = setMessageParam(line2_msg, 0, paramByte, idx, null);
            idx = setMessageParam(line3_msg, 0, paramByte, idx, null);
            idx = setMessageParam(line4_msg, 0, paramByte, idx, null);

            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x410c), paramByte));

            rtn = res.getResultCode();
        }

        return rtn;
    }

    public int ClearDisplay_POS()
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4102)));

            rtn = res.getResultCode();
        }

        return rtn;
    }

    public int EnableKeypad_POS(short line, short maxDigit, boolean shouldClear, boolean shouldBlackMask, short timeoutInSeconds)
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            // line must be 1-4 and maxDigit at most 13, otherwise 0x0202 is returned and nothing
            // is sent.
            if (line < 1 || line > 4)
                rtn = 0x0202;
            else if (maxDigit > 13)
                rtn = 0x0202;
            else
            {

                byte[] paramByte = new byte[6];
                int idx = 0;

                paramByte[idx++] = (byte)(line & 0x00FF);
                paramByte[idx++] = (byte)(maxDigit & 0x00FF);
                paramByte[idx++] = (byte)(shouldClear ? 0x01 : 0x00);
                paramByte[idx++] = (byte)(shouldBlackMask ? 0x01 : 0x00);

                // Timeout goes as two big-endian bytes after the four one-byte fields.
                paramByte[idx++] = (byte)((timeoutInSeconds >> 8) & 0x00FF);
                paramByte[idx++] = (byte)(timeoutInSeconds & 0x00FF);

                KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x410d), paramByte));

                rtn = res.getResultCode();
            }
        }

        return rtn;
    }

    public int EnableKeypadEventOnly_POS()
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x410e)));

            rtn = res.getResultCode();
        }

        return rtn;
    }

    public int DisableKeypad_POS(boolean shouldClear)
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {

            byte[] paramByte = new byte[1];

            paramByte[0] = (byte)(shouldClear ? 0x01 : 0x00);

            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x410f), paramByte));

            rtn = res.getResultCode();
        }

        return rtn;
    }

    /**
     *
     * @param pinblockFormat
     * @param maxDigit
     * @param transType
     * @param amount
     * @param otherAmount
     * @param onlinePINSupport
     * @param timeout
     * @return 0x0000: success 0x0001: fail 0x0002: in use 0x0005: not in use
     */
    public int ReadEmvCLCard_POS(short pinblockFormat, short maxDigit, short transType, int amount, int otherAmount, short onlinePINSupport, short timeout)
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            // 16 bytes: timeout first (big-endian), then format, max digits and type, amount at
            // 5-8, other amount at 9-12, online PIN support at 13, and two fixed zero bytes.
            byte[] paramByte = new byte[16];
            int idx = 0;

            paramByte[idx++] = (byte)((timeout >> 8) & 0x00FF);
            paramByte[idx++] = (byte)(timeout & 0x00FF);

            paramByte[idx++] = (byte)(pinblockFormat & 0x00FF);
            paramByte[idx++] = (byte)(maxDigit & 0x00FF);
            paramByte[idx++] = (byte)(transType & 0x00FF);

            System.arraycopy(KDCConverter.To4ByteArray(amount), 0, paramByte, idx, 4);
            idx += 4;
            System.arraycopy(KDCConverter.To4ByteArray(otherAmount), 0, paramByte, idx, 4);
            idx += 4;

            paramByte[idx++] = (byte)(onlinePINSupport & 0x00FF);
            paramByte[idx++] = 0x00; // Pinbypassoff
            paramByte[idx++] = 0x00; // Emvstartoff

            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x500b), paramByte));

            rtn = res.getResultCode();
        }

        return rtn;
    }

    /**
     * StopEmvCLTransaction_POS
     * - to stop emvCL transaction.
     * @return 0x0000: success 0x0001: fail 0x0002: in use 0x0005: not in use
     */
    public int StopEmvCLTransaction_POS()
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x500d)));

            rtn = res.getResultCode();
        }

        return rtn;
    }

    /**
     * BeginRKLMode_POS
     * - to enable RKL transmission.
     * @param invoker
     * @return 0x0000: success 0x0001: fail 0x0002: in use 0x0005: not in use
     */
    public int BeginRKLMode_POS(short invoker)
    {
        int rtn = 0;
        // Unlike the other commands, the invoker is validated before the reader condition. Any
        // value other than 1 or 2 returns 0x0202 even when the reader is unavailable.
        if(invoker == 1 || invoker == 2){
            rtn = checkExecCondition();

            if (rtn == 0)
            {
                byte[] paramByte = new byte[1];

                paramByte[0] = (byte)(invoker & 0x00FF);

                KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4701), paramByte));

                rtn  = res.getResultCode();
            }
        }
        else{
            rtn = 0x0202;
        }
        return rtn;
    }

    public int EndRKLMode_POS()
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4702)));

            rtn = res.getResultCode();
        }

        return rtn;
    }

    public KPOSResult GetRKLSerialNumberAndSignature_POS()
    {
        KPOSResult rtn = new KPOSResult();

        do
        {

            int ret = checkExecCondition();

            if (ret != 0)
            {
                rtn.setResultCode(ret);
                break;
            }

           KDCCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4703)));

            byte[] respMessage = res.getRawResult();

            if (respMessage != null)
            {
                if (respMessage.length >= 12)
                {
                    rtn.setResultCode(respMessage, 10);

                    if (rtn.GetResultCode() == 0)
                    {
                        // Serial number is taken from offsets 12-17 and the signature from the 512
                        // bytes starting at offset 18.
                        byte[] bSn = new byte[6];

                        System.arraycopy(respMessage, 12, bSn, 0, 6);

                        rtn.setRKLSerialNumber(bSn, 6);

                        byte[] bSig = new byte[512];

                        System.arraycopy(respMessage, 18, bSig, 0, 512);

                        rtn.setRKLSerialNumberSignature(bSig);
                    }
                }
                else
                    rtn.setResultCode(1);
            }
            else
                rtn.setResultCode(1);

        } while (false);

        return rtn;
    }

}
