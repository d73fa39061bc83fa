/*
 * Defines a one-method Binder callback that delivers an int state to a listener. The stub's
 * onTransact reads the state from the parcel and calls onStateChanged. asInterface maps a binder
 * to either the local listener or a proxy that parcels the state and sends it one-way. Nothing is
 * ever written to a reply in either direction.
 */
package d.wls;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWakeLockServiceEventListener extends IInterface{

  public void onStateChanged(int state) throws RemoteException;

  abstract class EventListenerStub extends Binder implements IWakeLockServiceEventListener{

    static final int TRANSACTION_onStateChanged = 1;

    public EventListenerStub(){ this.attachInterface(this, "d.wls.IWakeLockServiceEventListener"); }

    @Override public IBinder asBinder(){ return this; }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException{
      switch(code){
        case INTERFACE_TRANSACTION:{
          reply.writeString("d.wls.IWakeLockServiceEventListener");
          return true;
        }
        case TRANSACTION_onStateChanged:{
          data.enforceInterface("d.wls.IWakeLockServiceEventListener");
          // No reply is written, which matches the proxy's one-way send that passes no reply
          // parcel.
          this.onStateChanged(data.readInt());
          return true;
        }
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }

    /**
     * Used by the service stub to turn a received listener binder into a callable object. A null
     * binder gives null.
     */
    public static IWakeLockServiceEventListener asInterface(final IBinder binder){
      if(binder==null) return null;
      final IInterface local = binder.queryLocalInterface("d.wls.IWakeLockServiceEventListener");
      // When the binder lives in this process and was registered under this descriptor, the object
      // itself is returned and calls go straight to it without parceling.
      if(local!=null && local instanceof IWakeLockServiceEventListener)
        return (IWakeLockServiceEventListener)local;
      // Any other binder gets a new proxy on every call, so two lookups of one binder give
      // distinct proxy objects.
      return new EventListenerProxy(binder);
    }

    private static class EventListenerProxy implements IWakeLockServiceEventListener{

      private IBinder
        remote;

      EventListenerProxy(final IBinder remote){
        this.remote = remote;
      }

      @Override public IBinder asBinder(){ return remote; }

      @Override public void onStateChanged(int state) throws RemoteException{
        final Parcel data = Parcel.obtain();
        try{
          data.writeInterfaceToken("d.wls.IWakeLockServiceEventListener");
          data.writeInt(state);
          // One-way: the call returns without waiting and takes no reply parcel, so errors in the
          // listener are not reported back.
          remote.transact(TRANSACTION_onStateChanged, data, null, IBinder.FLAG_ONEWAY);
        }finally{
          // Recycling in finally returns the parcel to the pool even when transact throws.
          data.recycle();
        }
      }

    }

  }

}
