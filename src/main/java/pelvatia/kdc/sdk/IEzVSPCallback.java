/*
 * Declares the two callbacks a scanner service makes to its client and carries them across
 * processes. Proxy writes each call's arguments into a parcel in a fixed order and blocks on
 * transact. Stub.onTransact reads them back in the same order and calls the client's
 * implementation. The transaction codes, the descriptor and that field order form the wire format,
 * so any change must be made on both sides at once.
 */
package pelvatia.kdc.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the scanner service hands state changes and received bytes back
 * to a client. Stub runs on the client side and Proxy on the service side, and each call is a
 * blocking transact.
 */
public abstract interface IEzVSPCallback
  extends IInterface
{
  /**
   * device may be null; the parcel carries a 0 or 1 flag before it.
   */
  public abstract void onConnectionChangedEx(KDCDevice device, int state)
    throws RemoteException;
  
  public abstract void onHandleReceivedData(byte[] data, int length)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements IEzVSPCallback
  {
    /**
     * Every Proxy call writes the interface token and every Stub case checks it, so this string
     * must be the same on both sides.
     */
    private static final String DESCRIPTOR = "pelvatia.kdc.sdk.IEzVSPCallback";
    /**
     * These equal IBinder.FIRST_CALL_TRANSACTION and the one after it, and must match the cases in
     * onTransact.
     */
    static final int TRANSACTION_onConnectionChangedEx = 1;
    static final int TRANSACTION_onHandleReceivedData = 2;
    
    public Stub()
    {
      // Registering under DESCRIPTOR lets queryLocalInterface find this object, which is how
      // asInterface skips the Proxy in the same process.
      attachInterface(this, DESCRIPTOR);
    }
    
    /**
     * Returns null for a null binder, and the local object itself when it lives in this process.
     * Any other binder is wrapped in a Proxy.
     */
    public static IEzVSPCallback asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if ((localInterface != null) && ((localInterface instanceof IEzVSPCallback))) {
        return (IEzVSPCallback)localInterface;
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
        // Unknown codes fall back to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
      case IBinder.INTERFACE_TRANSACTION: 
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_onConnectionChangedEx: 
      {
        // enforceInterface throws a SecurityException when the caller's token differs from
        // DESCRIPTOR.
        data.enforceInterface(DESCRIPTOR);
        KDCDevice device;
        // A 0 flag means the service passed null.
        if (data.readInt() != 0) {
          device = KDCDevice.CREATOR.createFromParcel(data);
        } else {
          device = null;
        }
        onConnectionChangedEx(device, data.readInt());
        // Lets the Proxy's readException return normally.
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_onHandleReceivedData: 
      {
        data.enforceInterface(DESCRIPTOR);
        // The array is read before the length, matching Proxy's write order.
        byte[] bytes = data.createByteArray();
        onHandleReceivedData(bytes, data.readInt());
        reply.writeNoException();
        return true;
      }
      }
    }
    
    /**
     * Service-side stub that sends each call as a parcel to the client's binder.
     */
    private static class Proxy
      implements IEzVSPCallback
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
      
      public void onConnectionChangedEx(KDCDevice device, int state)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          if (device != null)
          {
            data.writeInt(1);
            // Flags 0: written as an argument, not as a return value.
            device.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          data.writeInt(state);
          // Flags 0 makes the call synchronous: the service thread waits until the client's
          // onTransact returns.
          this.mRemote.transact(TRANSACTION_onConnectionChangedEx, data, reply, 0);
          // Rethrows on this side an exception the client wrote into the reply.
          reply.readException();
          return;
        }
        finally
        {
          // Recycled in finally so both parcels go back to the pool even when transact throws.
          reply.recycle();
          data.recycle();
        }
      }
      
      public void onHandleReceivedData(byte[] bytes, int length)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // A null array is written as length -1 and arrives as null through createByteArray;
          // length travels separately from it.
          data.writeByteArray(bytes);
          data.writeInt(length);
          this.mRemote.transact(TRANSACTION_onHandleReceivedData, data, reply, 0);
          reply.readException();
          return;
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
