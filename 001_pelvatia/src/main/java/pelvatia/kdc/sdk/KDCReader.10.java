package pelvatia.kdc.sdk;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * The POS methods share one pattern. A nonzero checkExecCondition value is returned unchanged and
 * nothing is sent. A missing reply or one shorter than its fields gives result code 1. In replies,
 * the result code sits at offset 10 and the payload starts at offset 12.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx,
		KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener,
		KDCConnectionObserver.ErrorListener
{
	public KPOSResult GetKDCPublicKeyAndSignature_POS()
	{
		KPOSResult result = new KPOSResult();

    	int ret = checkExecCondition();
    	if (ret != 0)
    	{
    		result.setResultCode(ret);
    		return result;
		}

		KDCCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)18180)));
		byte[] resultMessage = cmdResult.getRawResult();

		if (resultMessage == null)
    	{
    		result.setResultCode(1);
		}
		else
		{
	    	if (resultMessage.length >= 12)
	    	{
	    		result.setResultCode(resultMessage, 10);

				if(result.GetResultCode() == 0)
				{
					int paramIndex = 12, lenKDCPublicKey;
					// This check guards the two length bytes read next.
					if (resultMessage.length < paramIndex + 2)
					{
						result.setResultCode(1);
						return result;
					}
					byte lenBytes[] = new byte[2];
					lenBytes[0] = resultMessage[paramIndex++];
					lenBytes[1] = resultMessage[paramIndex++];
					lenKDCPublicKey = KDCConverter.ToInt(lenBytes);

					// The reply must hold the key plus a fixed 512-byte signature after the 2-byte
					// length. For example, a key length of 270 needs at least 14 + 270 + 512 = 796
					// bytes. A zero length is accepted and leaves only the signature.
					if ((lenKDCPublicKey < 0) || (resultMessage.length - paramIndex < lenKDCPublicKey + 512))
					{
						result.setResultCode(1);
						return result;
					}

					if (lenKDCPublicKey > 0)
					{
						byte[] pk = new byte[lenKDCPublicKey];
						System.arraycopy(resultMessage, paramIndex, pk, 0, lenKDCPublicKey);
						result.setKDCPublicKey(pk, lenKDCPublicKey);
						paramIndex += lenKDCPublicKey;
					}

					byte[] signature = new byte[512];
					System.arraycopy(resultMessage, paramIndex, signature, 0, 512);
					result.setKDCPublicKeySignature(signature);
				}
			}
	    	else
	    	{
	    		result.setResultCode(1);
	    	}
		}

		return result;
	}

	public int LoadHSMPublicKeyAndSignature_POS(byte[] hsmPublicKey, byte[] signature)
	{
		int retCode = 514;

    	if (hsmPublicKey == null)
    		return retCode;
    	if (signature == null)
    		return retCode;
    	// Argument checks run before checkExecCondition, so bad input returns 514 without touching
    	// the device.
    	if (signature.length != 256)
    		return retCode;

    	int ret = checkExecCondition();
    	if (ret != 0)
    		return ret;

    	// ASCII hex encoding
    	byte[] encodedHsmPublicKey = KDCConverter.HexArray2ASCIIHexArray(hsmPublicKey, KPOSConstants.SEQUENCE_HEADER.length, hsmPublicKey.length - KPOSConstants.SEQUENCE_HEADER.length); //SEQUENCE_HEADER skip
		byte[] encodedSignature = KDCConverter.HexArray2ASCIIHexArray(signature, 0, signature.length);

		byte[] bytesForCmd = new byte[encodedHsmPublicKey.length + encodedSignature.length + 2]; //2byte for hsmPublicKey length
		int cp = 0;

		// Both bytes are taken from the int length, so keys over 65535 bytes lose their high bits.
		bytesForCmd[cp++] = (byte)((hsmPublicKey.length >> 8) & 0xff);
		bytesForCmd[cp++] = (byte)((hsmPublicKey.length) & 0xff);
		System.arraycopy(encodedHsmPublicKey, 0, bytesForCmd, cp, encodedHsmPublicKey.length);
		cp += encodedHsmPublicKey.length;
		System.arraycopy(encodedSignature, 0, bytesForCmd, cp, encodedSignature.length);

		KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)18181), bytesForCmd));
		retCode = cmdResult.getResultCode();

    	return retCode;
	}

	public KPOSResult GetKDCRandomNumber_POS()
    {
        KPOSResult result = new KPOSResult();

    	int ret = checkExecCondition();
    	if (ret != 0)
    	{
    	    result.setResultCode(ret);
            return result;

    	}

        KDCCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)18182)));
        byte[] resultMessage = cmdResult.getRawResult();

        if (resultMessage == null)
        {
            result.setResultCode(1);
        }
        else
        {
            if (resultMessage.length >= 12)
            {
                result.setResultCode(resultMessage, 10);

    	        if (result.GetResultCode() == 0) {
                    int cp = 12;
                    // The random number is a fixed 6 bytes, so the reply needs at least 18 bytes.
                    if (resultMessage.length < cp + 6)
                    {
                        result.setResultCode(1);
                        return result;
                    }
                    byte[] rn = new byte[6];
                    System.arraycopy(resultMessage, cp, rn, 0, 6);
                    result.setRandomNumber(rn, 6);
                }
            }
            else
            {
                result.setResultCode(1);
            }
        }

        return result;
    }

	public int LoadDUKPTKeyWithRSAkey_POS(byte[] encryptedBDK, byte[] ksn)
    {
		int retCode;

    	if ((encryptedBDK == null) || (ksn == null))
    		return 514;

    	int result = checkExecCondition();
    	if (result != 0)
    		return result;

    	byte[] bytesForCmd = new byte[encryptedBDK.length + ksn.length + 2];//2byte for encryptedBDK length
		int cp = 0;

		// Only the low 16 bits of the length are sent. The ksn has no length prefix and fills the
		// rest of the buffer.
		bytesForCmd[cp++] = (byte)((encryptedBDK.length >> 8) & 0xff);
		bytesForCmd[cp++] = (byte)((encryptedBDK.length) & 0xff);
		System.arraycopy(encryptedBDK, 0, bytesForCmd, cp, encryptedBDK.length);
		cp += encryptedBDK.length;
		System.arraycopy(ksn, 0, bytesForCmd, cp, ksn.length);

    	KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)18183), bytesForCmd));
    	retCode = cmdResult.getResultCode();

        return retCode;
    }

	public int LoadFixedKeyWithRSAkey_POS(byte[] encryptedKey)
	{
		int retCode;

		if (encryptedKey == null)
			return 514;

		int result = checkExecCondition();
    	if (result != 0)
    		return result;

    	byte[] bytesForCmd = new byte[encryptedKey.length + 2];//2byte for encryptedKey length
		int cp = 0;

		// Only the low 16 bits of the length are sent, high byte first.
		bytesForCmd[cp++] = (byte)((encryptedKey.length >> 8) & 0xff);
		bytesForCmd[cp++] = (byte)((encryptedKey.length) & 0xff);
		System.arraycopy(encryptedKey, 0, bytesForCmd, cp, encryptedKey.length);

    	KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)18184), bytesForCmd));
    	retCode = cmdResult.getResultCode();

        return retCode;
	}

	public KPOSResult GetKTCHardwareModelNumber_POS()
    {
        KPOSResult result = new KPOSResult();

		int ret = checkExecCondition();
		if (ret != 0)
		{
			result.setResultCode(ret);
			return result;
		}

     	KDCCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)17963)));
        byte[] resultMessage = cmdResult.getRawResult();

        if (resultMessage == null)
        {
            result.setResultCode(1);
        }
        else
        {
            if (resultMessage.length >= 12)
            {
            	result.setResultCode(resultMessage, 10);

				if (result.GetResultCode() == 0) {
                	result.setKTCHWModelNumber(resultMessage, 12);
				}
            }
            else
            {
                result.setResultCode(1);
            }
        }

        return result;
    }

	public int SetSSGEncryptSeedPAN_POS(byte[] ssgEncrypSeedPAN)
    {
		int retCode = 514;

    	if (ssgEncrypSeedPAN == null)
    		return retCode;
    	// Exactly 16 bytes are required; any other length returns 514 before the device state is
    	// checked.
    	if (ssgEncrypSeedPAN.length != 16)
    		return retCode;

		int ret = checkExecCondition();
		if (ret != 0)
			return ret;

		byte[] paramForCmd = new byte[ssgEncrypSeedPAN.length];
    	System.arraycopy(ssgEncrypSeedPAN, 0, paramForCmd, 0, ssgEncrypSeedPAN.length);

    	KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)17964), paramForCmd));
    	retCode = cmdResult.getResultCode();

        return retCode;
    }

	//region IC Cash
	public int ReadICCash_POS(short timeout, boolean pinFlag)
	{
		int retCode;

		int ret = checkExecCondition();
    	if (ret != 0)
    		return ret;

    	byte[] paramForCmd = new byte[3];

		// The timeout goes out as two bytes, high byte first.
		paramForCmd[0] = (byte)((timeout >> 8) & 0xff);
		paramForCmd[1] = (byte)(timeout & 0xff);
		// The flag is inverted on the wire: true sends 0x00 and false sends 0x01.
		paramForCmd[2] = (byte)(pinFlag? 0x00 : 0x01);

		KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)20497), paramForCmd));
    	retCode = cmdResult.getResultCode();

    	return retCode;
	}

	public int SelectICCashAccount_POS(short accountIndex)
	{
		int retCode;

		int ret = checkExecCondition();
    	if (ret != 0)
    		return ret;

    	byte[] paramForCmd = new byte[1];
		// Only the low byte is sent, so for example an index of 256 selects account 0.
		paramForCmd[0] = (byte)(accountIndex & 0xff);

		KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)20498), paramForCmd));
    	retCode = cmdResult.getResultCode();

    	return retCode;
	}
	//endregion

	public int LoadKICCPINEncryptionKey_POS(byte[] encryptedKey, short encryptedKeyLen)
	{
		int retCode = 514;

		if (encryptedKey == null)
			return retCode;

		int ret = checkExecCondition();
		if (ret != 0)
			return ret;

		// Only the low byte of encryptedKeyLen is sent, so lengths above 255 wrap. encryptedKeyLen
		// must lie between 0 and encryptedKey.length, or the allocation or arraycopy throws.
		byte[] bytesForCmd = new byte[1 + encryptedKeyLen];
		int cp = 0;

		bytesForCmd[cp++] = (byte)(encryptedKeyLen & 0xff);
		System.arraycopy(encryptedKey, 0, bytesForCmd, cp, encryptedKeyLen);

		KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)16897), bytesForCmd));
		retCode = cmdResult.getResultCode();

		return retCode;
	}

	public KPOSResult GetKICCSessionKeyForIPEKPublicKey_POS()
	{
		KPOSResult result = new KPOSResult();

		int ret = checkExecCondition();
		if (ret != 0)
		{
			result.setResultCode(ret);
			return result;
		}

		KDCCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)16898)));
		byte[] resultMessage = cmdResult.getRawResult();

		if (resultMessage == null)
		{
			result.setResultCode(1);
		}
		else
		{
			if (resultMessage.length >= 12)
			{
				result.setResultCode(resultMessage, 10);

				if (result.GetResultCode() == 0) {
					int cp = 12;
					byte lenBytes[] = new byte[2];
					int keyLen;

					// This check guards the two length bytes read next.
					if (resultMessage.length < cp + 2) {
						result.setResultCode(1);
						return result;
					}

					lenBytes[0] = resultMessage[cp++];
					lenBytes[1] = resultMessage[cp++];
					keyLen = KDCConverter.ToInt(lenBytes);

					// Only an overlong length is rejected. Zero or negative leaves no key set
					// while the result code stays 0, and bytes after the key are ignored.
					if (keyLen > resultMessage.length - cp) {
						result.setResultCode(1);
						return result;
					}

					if (keyLen > 0) {
						byte[] encryptedKey = new byte[keyLen];
						System.arraycopy(resultMessage, cp, encryptedKey, 0, keyLen);

						result.setKICCSessionKeyBytes(encryptedKey, keyLen);
					}
				}
			}
			else
			{
				result.setResultCode(1);
			}
		}

		return result;
	}

	public int LoadKICCIPEKPublicKey_POS(byte[] ipekPublicKey, short ipekPublicKeyLen)
	{
		int retCode = 514;

		if (ipekPublicKey == null)
			return retCode;

		int ret = checkExecCondition();
		if (ret != 0)
			return ret;

		// ipekPublicKeyLen must lie between 0 and ipekPublicKey.length, or the allocation or
		// arraycopy throws. The length goes out high byte first.
		byte[] bytesForCmd = new byte[2 + ipekPublicKeyLen];
		int cp = 0;

		bytesForCmd[cp++] = (byte)((ipekPublicKeyLen >> 8) & 0xff);
		bytesForCmd[cp++] = (byte)(ipekPublicKeyLen & 0xff);
		System.arraycopy(ipekPublicKey, 0, bytesForCmd, cp, ipekPublicKeyLen);

		KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)16899), bytesForCmd));
		retCode = cmdResult.getResultCode();

		return retCode;
	}

	public KPOSResult GetKICCSessionKeyForIPEK_POS()
	{
		KPOSResult result = new KPOSResult();

		int ret = checkExecCondition();
		if (ret != 0)
		{
			result.setResultCode(ret);
			return result;
		}

		KDCCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)16900)));
		byte[] resultMessage = cmdResult.getRawResult();

		if (resultMessage == null)
		{
			result.setResultCode(1);
		}
		else
		{
			if (resultMessage.length >= 12)
			{
				result.setResultCode(resultMessage, 10);

				if (result.GetResultCode() == 0) {
					int cp = 12;
					byte lenBytes[] = new byte[2];
					int keyLen;

					// This check guards the two length bytes read next.
					if (resultMessage.length < cp + 2) {
						result.setResultCode(1);
						return result;
					}

					lenBytes[0] = resultMessage[cp++];
					lenBytes[1] = resultMessage[cp++];
					keyLen = KDCConverter.ToInt(lenBytes);

					// Only an overlong length is rejected. Zero or negative leaves no key set
					// while the result code stays 0, and bytes after the key are ignored.
					if (keyLen > resultMessage.length - cp) {
						result.setResultCode(1);
						return result;
					}

					if (keyLen > 0) {
						byte[] encryptedKey = new byte[keyLen];
						System.arraycopy(resultMessage, cp, encryptedKey, 0, keyLen);

						result.setKICCSessionKeyBytes(encryptedKey, keyLen);
					}
				}
			}
			else
			{
				result.setResultCode(1);
			}
		}

		return result;
	}

	public int LoadKICCIPEK_POS(byte[] ipekPublicKey, short ipekPublicKeyLen)
	{
		int retCode = 514;

		if (ipekPublicKey == null)
			return retCode;

		int ret = checkExecCondition();
		if (ret != 0)
			return ret;

		// ipekPublicKeyLen must lie between 0 and ipekPublicKey.length, or the allocation or
		// arraycopy throws. The length goes out high byte first.
		byte[] bytesForCmd = new byte[2 + ipekPublicKeyLen];
		int cp = 0;

		bytesForCmd[cp++] = (byte)((ipekPublicKeyLen >> 8) & 0xff);
		bytesForCmd[cp++] = (byte)(ipekPublicKeyLen & 0xff);
		System.arraycopy(ipekPublicKey, 0, bytesForCmd, cp, ipekPublicKeyLen);

		KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)16901), bytesForCmd));
		retCode = cmdResult.getResultCode();

		return retCode;
	}

	//region KTC Terminal Command
	public int CheckKTCDeviceIntegrity_POS()
    {
    	int retCode;

    	int ret = checkExecCondition();
    	if (ret != 0)
    		return ret;

		KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)17667)));
    	retCode = cmdResult.getResultCode();

        return retCode;
    }

	public int VerifyKTCPOSTerminal_POS(String authenticationData)
    {
		int retCode = 514;

		if (authenticationData == null)
			return retCode;

		int ret = checkExecCondition();
		if (ret != 0)
			return ret;

		// zero padded to 16 bytes, longer data is cut off
		byte[] paramForCmd = new byte[16];
		Arrays.fill(paramForCmd, (byte)0);
		// The bytes follow the platform default charset, so non-ASCII data may encode to a
		// different length on different systems.
		byte[] authData = authenticationData.getBytes();
		if(authData.length > 16)
			System.arraycopy(authData, 0, paramForCmd, 0, 16);
		else
			System.arraycopy(authData, 0, paramForCmd, 0, authData.length);

		KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)17668), paramForCmd));
    	retCode = cmdResult.getResultCode();

        return retCode;
    }
	//endregion

	public KPOSResult GetKICCKCVs_POS()
	{
		KPOSResult result = new KPOSResult();

		int ret = checkExecCondition();
		if (ret != 0)
		{
			result.setResultCode(ret);
			return result;
		}

		KDCCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)17968)));
		byte[] resultMessage = cmdResult.getRawResult();

		if (resultMessage == null)
		{
			result.setResultCode(1);
		}
		else
		{
			if (resultMessage.length >= 12)
			{
				result.setResultCode(resultMessage, 10);

				if (result.GetResultCode() == 0) {
					int cp = 12;
					if (resultMessage.length < cp + 1) {
						result.setResultCode(1);
						return result;
					}
					short kcvCount = (short)(resultMessage[cp++] & 0xff);

					// Each entry is 8 bytes: slot 1, code 4, check value 3. For example, a count
					// of 3 needs 24 bytes after the count byte, so a reply of at least 37 bytes. A
					// count of 0 succeeds with no list set.
					if (resultMessage.length - cp < kcvCount * (1 + 4 + 3)) {
						result.setResultCode(1);
						return result;
					}

					if (kcvCount > 0) {
						KPOSKeyCheckValue[] kcvList = new KPOSKeyCheckValue[kcvCount];
						for (short i = 0; i < kcvCount; i++) {
							short slotNumber = (short)(resultMessage[cp++] & 0xff);

							byte[] vanCode = new byte[4];
							System.arraycopy(resultMessage, cp, vanCode, 0, vanCode.length);
							cp += vanCode.length;

							byte[] kcv = new byte[3];
							System.arraycopy(resultMessage, cp, kcv, 0, kcv.length);
							cp += kcv.length;

							kcvList[i] = new KPOSKeyCheckValue(slotNumber, vanCode, kcv);
						}

						result.setKeyCheckValueList(kcvList);
					}
				}
			}
			else
			{
				result.setResultCode(1);
			}
		}

		return result;
	}

	public KPOSResult GetSupportedLocales_POS()
	{
		KPOSResult result = new KPOSResult();

		int ret = checkExecCondition();
		if (ret != 0)
		{
			result.setResultCode(ret);
			result = null;
			return result;
		}

		KDCCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)20993)));
		byte[] resultMessage = cmdResult.getRawResult();

		if (resultMessage == null)
		{
			result.setResultCode(1);
		}
		else
		{
			if (resultMessage.length >= 12)
			{
				result.setResultCode(resultMessage, 10);

				// A successful reply without byte 12 keeps code 0 and sets no locales.
				if ((result.GetResultCode() == 0) && (resultMessage.length >= 13)) {
					int cp = 12;
					result.setSupportedLocales(resultMessage[cp]);
				}
			}
			else
			{
				result.setResultCode(1);
			}
		}

		return result;
	}

	/*
	 * Writes one length byte followed by a fixed 13-byte message field and returns the next position.
	 * srcPos is not used.
	 */
	private int setMessageParam(String line, int srcPos, byte[] params, int cp, KPOSConstants.KPOSLocale encLocale)
	{
		byte[] msgByte = null;
		int len = 0;

		if (line != null) {
			if (encLocale == null) {
				msgByte = line.getBytes();
			} else {
				try {
					msgByte = line.getBytes(encLocale.getEncoding());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		// A null line or an unsupported encoding sends length 0 and leaves the 13-byte field
		// zeroed. Text longer than 13 encoded bytes is cut at 13 bytes.
		if (msgByte != null) // msgByte stays null when the encoding is not supported
			len = Math.min(13, msgByte.length);
		params[cp++] = (byte) len;

		if (msgByte != null)
			System.arraycopy(msgByte, 0, params, cp, len);
		cp += 13;
		return cp;
	}

	public int SetDisplayMessage_POS(String line1Message, String line2Message, String line3Message, String line4Message, KPOSConstants.KPOSLocale lang, short onDisplayTime)
	{
		int retCode;

		int ret = checkExecCondition();
		if (ret != 0)
			return ret;

		// A null locale selects ENGLISH for both the locale id byte and the text encoding.
		if (lang == null)
			lang = KPOSConstants.KPOSLocale.ENGLISH;

		// The layout is 2 bytes of display time, 1 locale id, then four lines of 14 bytes each (1
		// length + 13 text). That gives 59 bytes, and each setMessageParam call advances cp by 14.
		byte[] encParams = new byte[1+2+56];
		int cp = 0;

		encParams[cp++] = (byte)((onDisplayTime >> 8) & 0xff);
		encParams[cp++] = (byte)(onDisplayTime & 0xff);

		encParams[cp++] = lang.getId();

		cp = setMessageParam(line1Message, 0, encParams, cp, lang);
		cp = setMessageParam(line2Message, 0, encParams, cp, lang);
		cp = setMessageParam(line3Message, 0, encParams, cp, lang);
		cp = setMessageParam(line4Message, 0, encParams, cp, lang);

		KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)20994), encParams));
		retCode = cmdResult.getResultCode();
		return retCode;
	}

	public int SetDisplayMessageAndReadKeypad_POS(short line1Id, short line2Id, short line3Id, short line4Id, KPOSConstants.KPOSLocale lang,
												  short keypadType, boolean enableMask, short keyInputLineNumber, KPOSConstants.KPOSAlign keyInputAlign,
												  short maxDigit, short timeout)
	{
		int retCode;

		int ret = checkExecCondition();
		if (ret != 0)
			return ret;

		// A null locale falls back to ENGLISH.
		if (lang == null)
			lang = KPOSConstants.KPOSLocale.ENGLISH;

		// These range checks run after checkExecCondition, so a device-state error is reported
		// before a 514 argument error.
		if ((keypadType != 0) && (keypadType != 1))
			return 514;
		if ((keyInputLineNumber < 1) || (keyInputLineNumber > 4))
			return 514;
		if ((maxDigit < 1) || (maxDigit > 13))
			return 514;

		// The layout is 2 timeout + 1 locale + 4×2 line ids + 5 single-byte fields = 16 bytes. All
		// shorts go out high byte first.
		byte[] encParams = new byte[16];
		int cp = 0;

		encParams[cp++] = (byte)((timeout >> 8) & 0xff);
		encParams[cp++] = (byte)(timeout & 0xff);

		encParams[cp++] = lang.getId();

		encParams[cp++] = (byte)((line1Id >> 8) & 0xff);
		encParams[cp++] = (byte)(line1Id & 0xff);

		encParams[cp++] = (byte)((line2Id >> 8) & 0xff);
		encParams[cp++] = (byte)(line2Id & 0xff);

		encParams[cp++] = (byte)((line3Id >> 8) & 0xff);
		encParams[cp++] = (byte)(line3Id & 0xff);

		encParams[cp++] = (byte)((line4Id >> 8) & 0xff);
		encParams[cp++] = (byte)(line4Id & 0xff);

		encParams[cp++] = (byte)(keypadType & 0xff);
		encParams[cp++] = (byte)(enableMask? 0x01:0x00);
		encParams[cp++] = (byte)(keyInputLineNumber & 0xff);
		// keyInputAlign has no default and must not be null.
		encParams[cp++] = keyInputAlign.value();
		encParams[cp++] = (byte)(maxDigit & 0xff);

		KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)20995), encParams));
		retCode = cmdResult.getResultCode();
		return retCode;
	}
}
