/*
 * Marshals a device-service API across an Android Binder boundary. Callers get an IEzVSPService
 * from Stub.asInterface: in the service's own process they get the Stub object itself, and
 * elsewhere they get a Proxy. The Proxy writes each call's interface token and arguments into a
 * Parcel and sends it under a fixed transaction code. The service's Stub.onTransact checks the
 * token, reads the arguments in the same order, calls the abstract method and writes back an
 * exception header plus any result. A nullable Parcelable travels as an int marker (1 or 0)
 * followed by its contents only when present, so both sides must keep codes, field order and
 * markers identical.
 */
package pelvatia.kdc.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public abstract interface IEzVSPService
  extends IInterface
{
  /**
   * A null device is legal. The Proxy sends only a 0 marker, and the Stub hands null to the
   * implementation.
   */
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
  
  /**
   * On the service side the callback is rebuilt from its binder through
   * IEzVSPCallback.Stub.asInterface, so the implementation receives whatever that method returns
   * for the binder, including for a null one.
   */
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
  
  /**
   * The command bytes and the flag reach the service in the order they are written here: first the
   * array, then withDelay as an int.
   */
  public abstract boolean writeCommand(byte[] command, boolean withDelay)
    throws RemoteException;
  
  /**
   * Service-side base class. An implementation extends it, supplies the abstract methods and hands
   * this Binder to clients, which turn it back into an interface through asInterface.
   */
  public static abstract class Stub
    extends Binder
    implements IEzVSPService
  {
    /**
     * Every Proxy call writes this string as its interface token, and every Stub case checks it
     * with enforceInterface. Changing it breaks compatibility with any peer built with the old
     * value.
     */
    private static final String DESCRIPTOR = "pelvatia.kdc.sdk.IEzVSPService";
    /**
     * The transaction codes are the wire identity of each method and must match on both sides of
     * the process boundary. The thirteen values cover 1 through 13 with no duplicates, and the
     * order does not follow the declaration order.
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
      // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so callers in
      // the same process skip marshalling.
      attachInterface(this, DESCRIPTOR);
    }
    
    public static IEzVSPService asInterface(IBinder binder)
    {
      // A null binder, for example from a service that is not bound, yields null rather than a
      // Proxy.
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      // If the binder lives in this process, the real object is returned and calls become direct
      // method calls. Otherwise every call goes through a Proxy.
      if ((localInterface != null) && ((localInterface instanceof IEzVSPService))) {
        return (IEzVSPService)localInterface;
      }
      return new Proxy(binder);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    /**
     * Each case must read the arguments in exactly the order the matching Proxy method wrote them.
     * writeNoException must come before the result, because the Proxy calls readException before
     * reading anything else. Unknown codes fall through to Binder's default handling.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default: 
        return super.onTransact(code, data, reply, flags);
      // Answers the standard Binder query for the interface name without any token check.
      case IBinder.INTERFACE_TRANSACTION: 
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_getDevice: 
      {
        data.enforceInterface(DESCRIPTOR);
        KDCDevice device = getDevice();
        reply.writeNoException();
        // The int marker tells the Proxy whether a KDCDevice follows. 1 means a parcel follows,
        // and 0 means the Proxy returns null.
        if (device != null)
        {
          reply.writeInt(1);
          device.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        reply.writeInt(0);
        return true;
      }
      case TRANSACTION_registerCallback: 
      {
        data.enforceInterface(DESCRIPTOR);
        String packageName = data.readString();
        IEzVSPCallback callback = IEzVSPCallback.Stub.asInterface(data.readStrongBinder());
        boolean result = registerCallback(packageName, callback);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_unregisterCallback: 
      {
        data.enforceInterface(DESCRIPTOR);
        IEzVSPCallback callback = IEzVSPCallback.Stub.asInterface(data.readStrongBinder());
        boolean result = unregisterCallback(callback);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_start: 
        data.enforceInterface(DESCRIPTOR);
        start();
        reply.writeNoException();
        return true;
      case TRANSACTION_stop: 
        data.enforceInterface(DESCRIPTOR);
        // Booleans travel as ints, so any non-zero value is read as true. The Proxy sends 1 or 0.
        stop(data.readInt() != 0);
        reply.writeNoException();
        return true;
      case TRANSACTION_connect: 
      {
        data.enforceInterface(DESCRIPTOR);
        KDCDevice device;
        // Mirrors the marker written by Proxy.connect. The device is rebuilt from the parcel only
        // after a 1.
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
      case TRANSACTION_isConnected: 
      {
        data.enforceInterface(DESCRIPTOR);
        boolean result = isConnected();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_writeCommand: 
      {
        data.enforceInterface(DESCRIPTOR);
        // The array must be read before the flag int, because Proxy.writeCommand writes them in
        // that order. Swapping the reads would misparse both values.
        byte[] command = data.createByteArray();
        boolean result = writeCommand(command, data.readInt() != 0);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_isSecureSocket: 
      {
        data.enforceInterface(DESCRIPTOR);
        boolean result = isSecureSocket();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_enableSecureSocket: 
        data.enforceInterface(DESCRIPTOR);
        enableSecureSocket(data.readInt() != 0);
        reply.writeNoException();
        return true;
      case TRANSACTION_isWakeupNeeded: 
      {
        data.enforceInterface(DESCRIPTOR);
        boolean result = isWakeupNeeded();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_setCachedKDCDeviceInfo: 
      {
        data.enforceInterface(DESCRIPTOR);
        KDCDeviceInfo deviceInfo;
        // The same presence marker as in connect. A 0 passes null to setCachedKDCDeviceInfo.
        if (data.readInt() != 0) {
          deviceInfo = KDCDeviceInfo.CREATOR.createFromParcel(data);
        } else {
          deviceInfo = null;
        }
        setCachedKDCDeviceInfo(deviceInfo);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_getCachedKDCDeviceInfo: 
      {
        data.enforceInterface(DESCRIPTOR);
        KDCDeviceInfo deviceInfo = getCachedKDCDeviceInfo();
        reply.writeNoException();
        if (deviceInfo != null)
        {
          reply.writeInt(1);
          // The info is written after a 1 marker, and the Proxy reads it with
          // KDCDeviceInfo.CREATOR.
          deviceInfo.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        reply.writeInt(0);
        return true;
      }
      }
    }
    
    /**
     * Client-side implementation. Each method obtains a request and a reply Parcel, writes the
     * token and arguments, and transacts synchronously. It then rethrows any remote exception and
     * decodes the result. Both parcels are recycled in finally, so they go back to the pool even
     * when transact or readException throws.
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
        // Returns the remote binder, not this object, so passing the Proxy onward keeps pointing
        // at the service.
        return this.mRemote;
      }
      
      public boolean connect(KDCDevice device)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // Presence marker: 1 followed by the device's fields, or 0 alone for null. The Stub's
          // connect case depends on this layout.
          if (device != null)
          {
            data.writeInt(1);
            device.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          // Flags 0 makes this a blocking two-way call. The thread waits until the service has
          // filled reply.
          this.mRemote.transact(TRANSACTION_connect, data, reply, 0);
          // Must run before readInt. It consumes the exception header the Stub writes first and
          // throws if the service reported a failure.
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
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(secureSocket ? 1 : 0);
          this.mRemote.transact(TRANSACTION_enableSecureSocket, data, reply, 0);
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
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_getCachedKDCDeviceInfo, data, reply, 0);
          reply.readException();
          // The Stub wrote 0 for a null cached info, in which case deviceInfo stays null.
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
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_getDevice, data, reply, 0);
          reply.readException();
          // The same marker protocol as getCachedKDCDeviceInfo. A 0 means the service had no
          // device, and null is returned.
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
       * Returns the same token string the Stub checks, for callers that identify the interface by
       * name.
       */
      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      
      public boolean isConnected()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_isConnected, data, reply, 0);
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
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_isSecureSocket, data, reply, 0);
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
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_isWakeupNeeded, data, reply, 0);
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
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(packageName);
          // A null callback is sent as a null binder rather than being rejected here.
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          this.mRemote.transact(TRANSACTION_registerCallback, data, reply, 0);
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
          data.writeInterfaceToken(DESCRIPTOR);
          if (deviceInfo != null)
          {
            data.writeInt(1);
            deviceInfo.writeToParcel(data, 0);
          }
          else
          {
            // Sending 0 asks the service to store null as the cached info.
            data.writeInt(0);
          }
          this.mRemote.transact(TRANSACTION_setCachedKDCDeviceInfo, data, reply, 0);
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
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_start, data, reply, 0);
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
          data.writeInterfaceToken(DESCRIPTOR);
          // The boolean is encoded as 1 or 0 to match the Stub's non-zero check.
          data.writeInt(isUserRequest ? 1 : 0);
          this.mRemote.transact(TRANSACTION_stop, data, reply, 0);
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
          data.writeInterfaceToken(DESCRIPTOR);
          // Unregistration identifies the callback only by its binder. A different wrapper around
          // the same binder therefore refers to the same callback on the service side.
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          this.mRemote.transact(TRANSACTION_unregisterCallback, data, reply, 0);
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
          data.writeInterfaceToken(DESCRIPTOR);
          // Array first, then the flag, matching the read order in the Stub's writeCommand case.
          data.writeByteArray(command);
          data.writeInt(withDelay ? 1 : 0);
          this.mRemote.transact(TRANSACTION_writeCommand, data, reply, 0);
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
