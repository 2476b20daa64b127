/*
 * Holds a scanner's barcode-option bit set and lets callers read, toggle and serialise individual
 * options. The constructor stores up to two 4-byte option words in reversed byte order and picks a
 * bit mapping from their count. IsEnabled and Enable locate an option's bit through that mapping,
 * and GetCommand turns the bytes back into a hex command string. Initialize re-picks the mapping
 * from device info without touching the stored bits.
 */
package pelvatia.kdc.sdk;

import java.util.ArrayList;
import java.util.Iterator;

public class KDCBarcodeOption
{
  private final String TAG = "KDCBarcodeOption";
  /**
   * Always eight bytes. Bytes 0 to 3 hold the first word reversed, and bytes 4 to 7 hold the
   * second word reversed, or zeros when there is none.
   */
  private byte[] _baOptions = new byte[8];
  /**
   * Selects whether option bit numbers come from GetBitC (true) or GetBitL (false).
   */
  private boolean _isSymbology2D;
  ArrayList<KDCConstants.BarcodeOption> _barcodeOptions = new ArrayList<KDCConstants.BarcodeOption>();
  
  KDCBarcodeOption(byte[] options)
  {
    // An 8-byte value carries the second option word used by 2D models.
    boolean hasSecondWord = false;
    // Input of null or fewer than four bytes leaves all eight bytes zero and selects the L
    // mapping. Bytes beyond the eighth are ignored.
    if ((options != null) && (options.length >= 4))
    {
      // Each 4-byte word is stored in reverse byte order.
      this._baOptions[0] = options[3];
      // For input {a,b,c,d} this gives _baOptions {d,c,b,a}.
      this._baOptions[1] = options[2];
      this._baOptions[2] = options[1];
      this._baOptions[3] = options[0];
      if (options.length >= 8)
      {
        hasSecondWord = true;
        this._baOptions[4] = options[7];
        this._baOptions[5] = options[6];
        this._baOptions[6] = options[5];
        this._baOptions[7] = options[4];
      }
      else
      {
        this._baOptions[4] = 0;
        this._baOptions[5] = 0;
        this._baOptions[6] = 0;
        this._baOptions[7] = 0;
      }
    }
    else
    {
      this._baOptions[0] = 0;
      this._baOptions[1] = 0;
      this._baOptions[2] = 0;
      this._baOptions[3] = 0;
      this._baOptions[4] = 0;
      this._baOptions[5] = 0;
      this._baOptions[6] = 0;
      this._baOptions[7] = 0;
    }
    // The mapping follows the input length, not the device model. Initialize can later override
    // it.
    if (hasSecondWord)
    {
      InitBitsForC();
      return;
    }
    InitBitsForL();
  }
  
  private void InitBitsForC()
  {
    this._barcodeOptions = KDCConstants.BarcodeOption.GetAllBarcodeOptionsBitC();
    this._isSymbology2D = true;
  }
  
  private void InitBitsForL()
  {
    this._barcodeOptions = KDCConstants.BarcodeOption.GetAllBarcodeOptionsBitL();
    this._isSymbology2D = false;
  }
  
  /**
   * Only the mapping and the option list change. The stored bytes keep their meaning as raw bits,
   * so a model change can move which option each bit reports.
   */
  void Initialize(KDCDeviceInfo deviceInfo)
  {
    if ((deviceInfo != null) && (deviceInfo.IsModel2D()))
    {
      InitBitsForC();
      return;
    }
    InitBitsForL();
  }
  
  String GetCommand(KDCDeviceInfo deviceInfo)
  {
    StringBuilder builder = new StringBuilder();
    // Emits bytes 3 down to 0, undoing the constructor's reversal. Input {a,b,c,d} prints as hex
    // a, b, c, d.
    builder.append(KDCConverter.ToHexString(this._baOptions[3]));
    builder.append(KDCConverter.ToHexString(this._baOptions[2]));
    builder.append(KDCConverter.ToHexString(this._baOptions[1]));
    builder.append(KDCConverter.ToHexString(this._baOptions[0]));
    // The second word is appended after '#' only for 2D models, whatever mapping is active.
    if ((deviceInfo != null) && (deviceInfo.IsModel2D()))
    {
      builder.append("#");
      builder.append(KDCConverter.ToHexString(this._baOptions[7]));
      builder.append(KDCConverter.ToHexString(this._baOptions[6]));
      builder.append(KDCConverter.ToHexString(this._baOptions[5]));
      builder.append(KDCConverter.ToHexString(this._baOptions[4]));
    }
    return builder.toString().toUpperCase();
  }
  
  public boolean IsEnabled(KDCConstants.BarcodeOption barcodeOption)
  {
    int bitNumber;
    if (this._isSymbology2D) {
      bitNumber = barcodeOption.GetBitC();
    } else {
      bitNumber = barcodeOption.GetBitL();
    }
    // bitNumber / 8 selects the byte, so bit 10 is tested in byte 1. The mask from
    // MakeByteFromBitNumber selects the bit inside it.
    return KDCConverter.ByteToUnsignedInt((byte)(this._baOptions[(bitNumber / 8)] & KDCConverter.MakeByteFromBitNumber(bitNumber))) > 0;
  }
  
  public void Enable(KDCConstants.BarcodeOption barcodeOption, boolean enable)
  {
    int bitNumber;
    if (this._isSymbology2D) {
      bitNumber = barcodeOption.GetBitC();
    } else {
      bitNumber = barcodeOption.GetBitL();
    }
    int byteIndex = bitNumber / 8;
    // OR sets only the masked bit, and AND with the complement clears only it. All other options
    // stay unchanged.
    if (enable) {
      this._baOptions[byteIndex] = ((byte)(this._baOptions[byteIndex] | KDCConverter.MakeByteFromBitNumber(bitNumber)));
    } else {
      this._baOptions[byteIndex] = ((byte)(this._baOptions[byteIndex] & ~KDCConverter.MakeByteFromBitNumber(bitNumber)));
    }
  }
  
  public ArrayList<KDCConstants.BarcodeOption> GetAvailableBarcodeOptions()
  {
    return this._barcodeOptions;
  }
  
  /**
   * Keeps the order of the available list and includes only options whose bits are currently set.
   */
  public ArrayList<KDCConstants.BarcodeOption> GetSelectedBarcodeOptions()
  {
    ArrayList<KDCConstants.BarcodeOption> list = new ArrayList<KDCConstants.BarcodeOption>();
    Iterator<KDCConstants.BarcodeOption> iterator = this._barcodeOptions.iterator();
    while (iterator.hasNext())
    {
      KDCConstants.BarcodeOption barcodeOption = iterator.next();
      if (IsEnabled(barcodeOption)) {
        list.add(barcodeOption);
      }
    }
    return list;
  }
  
  byte[] GetBytes()
  {
    // Returns the internal array itself, so later Enable calls are visible to anyone holding it.
    return this._baOptions;
  }
}
