package pelvatia.kdc.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface to the scanner service. Stub runs on the service side and Proxy on the client
 * side, and each call is a blocking transact.
 */
public abstract interface IEzVSPService
  extends IInterface
{
  public abstract boolean connect(KDCDevice device)
    throws RemoteException;
  
  public abstract void enableSecureSocket(boolean secureSocket)
    throws RemoteException;
  
  public abstract KDCDeviceInfo getCachedKDCDeviceInfo()
    throws RemoteException;
  
  public abstract KDCDevice getDevice()
    throws RemoteException;
  
  public abstract boolean isConnected()
    throws RemoteException;
  
  public abstract boolean isSecureSocket()
    throws RemoteException;
  
  public abstract boolean isWakeupNeeded()
    throws RemoteException;
  
  public abstract boolean registerCallback(String packageName, IEzVSPCallback callback)
    throws RemoteException;
  
  public abstract void setCachedKDCDeviceInfo(KDCDeviceInfo deviceInfo)
    throws RemoteException;
  
  public abstract void start()
    throws RemoteException;
  
  public abstract void stop(boolean isUserRequest)
    throws RemoteException;
  
  public abstract boolean unregisterCallback(IEzVSPCallback callback)
    throws RemoteException;
  
  public abstract boolean writeCommand(byte[] command, boolean withDelay)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements IEzVSPService
  {
    /**
     * Every Proxy call writes the interface token and every Stub case checks it, so this string
     * must be the same on both sides.
     */
    private static final String DESCRIPTOR = "pelvatia.kdc.sdk.IEzVSPService";
    /**
     * Transaction codes do not follow declaration order. Stub and Proxy must agree on each number,
     * or a call reaches the wrong method.
     */
    static final int TRANSACTION_connect = 6;
    static final int TRANSACTION_enableSecureSocket = 10;
    static final int TRANSACTION_getCachedKDCDeviceInfo = 13;
    static final int TRANSACTION_getDevice = 1;
    static final int TRANSACTION_isConnected = 7;
    static final int TRANSACTION_isSecureSocket = 9;
    static final int TRANSACTION_isWakeupNeeded = 11;
    static final int TRANSACTION_registerCallback = 2;
    static final int TRANSACTION_setCachedKDCDeviceInfo = 12;
    static final int TRANSACTION_start = 4;
    static final int TRANSACTION_stop = 5;
    static final int TRANSACTION_unregisterCallback = 3;
    static final int TRANSACTION_writeCommand = 8;
    
    public Stub()
    {
      // Registering this object under the descriptor lets queryLocalInterface find it, so
      // same-process callers skip the Proxy.
      attachInterface(this, "pelvatia.kdc.sdk.IEzVSPService");
    }
    
    /**
     * Returns null for a null binder, and the local object itself when it lives in this process,
     * so no parceling happens there. Any other binder is wrapped in a Proxy.
     */
    public static IEzVSPService asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("pelvatia.kdc.sdk.IEzVSPService");
      if ((localInterface != null) && ((localInterface instanceof IEzVSPService))) {
        return (IEzVSPService)localInterface;
      }
      return new Proxy(binder);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default: 
        // Unknown codes fall through to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
      // This is IBinder.INTERFACE_TRANSACTION, which asks for the descriptor and needs no
      // interface token.
      case 1598968902: 
        reply.writeString("pelvatia.kdc.sdk.IEzVSPService");
        return true;
      case 1: 
      {
        // enforceInterface throws when the request's token does not name this interface, so the
        // method is never called for a foreign parcel.
        data.enforceInterface("pelvatia.kdc.sdk.IEzVSPService");
        KDCDevice device = getDevice();
        reply.writeNoException();
        // A nullable parcelable is prefixed by 1 (present) or 0 (null), and Proxy reads the same
        // flag. Flag 1 marks the write as a return value.
        if (device != null)
        {
          reply.writeInt(1);
          device.writeToParcel(reply, 1);
          return true;
        }
        reply.writeInt(0);
        return true;
      }
      case 2: 
      {
        data.enforceInterface("pelvatia.kdc.sdk.IEzVSPService");
        String packageName = data.readString();
        // A null binder from the caller arrives here as a null callback.
        IEzVSPCallback callback = IEzVSPCallback.Stub.asInterface(data.readStrongBinder());
        boolean result = registerCallback(packageName, callback);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case 3: 
      {
        data.enforceInterface("pelvatia.kdc.sdk.IEzVSPService");
        IEzVSPCallback callback = IEzVSPCallback.Stub.asInterface(data.readStrongBinder());
        boolean result = unregisterCallback(callback);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case 4: 
        data.enforceInterface("pelvatia.kdc.sdk.IEzVSPService");
        start();
        reply.writeNoException();
        return true;
      case 5: 
        data.enforceInterface("pelvatia.kdc.sdk.IEzVSPService");
        // Booleans travel as ints, and any nonzero value counts as true.
        stop(data.readInt() != 0);
        reply.writeNoException();
        return true;
      case 6: 
      {
        data.enforceInterface("pelvatia.kdc.sdk.IEzVSPService");
        KDCDevice device;
        // A 0 flag means the caller passed null, and connect receives null.
        if (data.readInt() != 0) {
          device = KDCDevice.CREATOR.createFromParcel(data);
        } else {
          device = null;
        }
        boolean result = connect(device);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case 7: 
      {
        data.enforceInterface("pelvatia.kdc.sdk.IEzVSPService");
        boolean result = isConnected();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case 8: 
      {
        data.enforceInterface("pelvatia.kdc.sdk.IEzVSPService");
        // The array is read before the delay flag, matching Proxy's write order. A null array
        // written by the caller comes back as null.
        byte[] command = data.createByteArray();
        boolean result = writeCommand(command, data.readInt() != 0);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case 9: 
      {
        data.enforceInterface("pelvatia.kdc.sdk.IEzVSPService");
        boolean result = isSecureSocket();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case 10: 
        data.enforceInterface("pelvatia.kdc.sdk.IEzVSPService");
        enableSecureSocket(data.readInt() != 0);
        reply.writeNoException();
        return true;
      case 11: 
      {
        data.enforceInterface("pelvatia.kdc.sdk.IEzVSPService");
        boolean result = isWakeupNeeded();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case 12: 
      {
        data.enforceInterface("pelvatia.kdc.sdk.IEzVSPService");
        KDCDeviceInfo deviceInfo;
        if (data.readInt() != 0) {
          deviceInfo = KDCDeviceInfo.CREATOR.createFromParcel(data);
        } else {
          deviceInfo = null;
        }
        setCachedKDCDeviceInfo(deviceInfo);
        reply.writeNoException();
        return true;
      }
      case 13: 
      {
        data.enforceInterface("pelvatia.kdc.sdk.IEzVSPService");
        KDCDeviceInfo deviceInfo = getCachedKDCDeviceInfo();
        reply.writeNoException();
        if (deviceInfo != null)
        {
          reply.writeInt(1);
          deviceInfo.writeToParcel(reply, 1);
          return true;
        }
        reply.writeInt(0);
        return true;
      }
      }
    }
    
    /**
     * Client-side stub that sends each call as a parcel to the remote binder and decodes the
     * reply.
     */
    private static class Proxy
      implements IEzVSPService
    {
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      public boolean connect(KDCDevice device)
        throws RemoteException
      {
        // Both parcels come from a pool and are recycled in finally, even when transact or
        // readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("pelvatia.kdc.sdk.IEzVSPService");
          if (device != null)
          {
            data.writeInt(1);
            // Requests are written with flags 0. Only the Stub's replies use the return-value
            // flag.
            device.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          // Flags 0 makes the call synchronous, so it blocks until the service has filled the
          // reply.
          this.mRemote.transact(6, data, reply, 0);
          // Rethrows any exception the service wrote with its reply. This must run before reading
          // the result, because the result follows the exception header.
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void enableSecureSocket(boolean secureSocket)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("pelvatia.kdc.sdk.IEzVSPService");
          data.writeInt(secureSocket ? 1 : 0);
          this.mRemote.transact(10, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public KDCDeviceInfo getCachedKDCDeviceInfo()
        throws RemoteException
      {
        KDCDeviceInfo deviceInfo = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("pelvatia.kdc.sdk.IEzVSPService");
          this.mRemote.transact(13, data, reply, 0);
          reply.readException();
          // The service writes 0 when it has no cached info, so this method then returns null.
          if (reply.readInt() != 0) {
            deviceInfo = KDCDeviceInfo.CREATOR.createFromParcel(reply);
          }
          return deviceInfo;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public KDCDevice getDevice()
        throws RemoteException
      {
        KDCDevice device = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("pelvatia.kdc.sdk.IEzVSPService");
          this.mRemote.transact(1, data, reply, 0);
          reply.readException();
          if (reply.readInt() != 0) {
            device = KDCDevice.CREATOR.createFromParcel(reply);
          }
          return device;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Not declared in IEzVSPService; it just reports the descriptor the requests use.
       */
      public String getInterfaceDescriptor()
      {
        return "pelvatia.kdc.sdk.IEzVSPService";
      }
      
      public boolean isConnected()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("pelvatia.kdc.sdk.IEzVSPService");
          this.mRemote.transact(7, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean isSecureSocket()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("pelvatia.kdc.sdk.IEzVSPService");
          this.mRemote.transact(9, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean isWakeupNeeded()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("pelvatia.kdc.sdk.IEzVSPService");
          this.mRemote.transact(11, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean registerCallback(String packageName, IEzVSPCallback callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("pelvatia.kdc.sdk.IEzVSPService");
          data.writeString(packageName);
          // A null callback is sent as a null binder, which the Stub turns back into null.
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          this.mRemote.transact(2, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void setCachedKDCDeviceInfo(KDCDeviceInfo deviceInfo)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("pelvatia.kdc.sdk.IEzVSPService");
          if (deviceInfo != null)
          {
            data.writeInt(1);
            deviceInfo.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.mRemote.transact(12, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void start()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("pelvatia.kdc.sdk.IEzVSPService");
          this.mRemote.transact(4, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void stop(boolean isUserRequest)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("pelvatia.kdc.sdk.IEzVSPService");
          data.writeInt(isUserRequest ? 1 : 0);
          this.mRemote.transact(5, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean unregisterCallback(IEzVSPCallback callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("pelvatia.kdc.sdk.IEzVSPService");
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          this.mRemote.transact(3, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean writeCommand(byte[] command, boolean withDelay)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("pelvatia.kdc.sdk.IEzVSPService");
          // The array is written before the delay flag because the Stub's case 8 reads them in
          // that order.
          data.writeByteArray(command);
          data.writeInt(withDelay ? 1 : 0);
          this.mRemote.transact(8, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
