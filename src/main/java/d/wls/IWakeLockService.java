/*
 * Defines a Binder interface for registering state listeners and reading typed values (boolean,
 * float, double, int, long, text, string, Bundle) by string key, plus a count. The nested stub's
 * onTransact is the receiving side: it picks a branch by transaction code, checks the interface
 * token, reads the key or listener binder from the incoming parcel, calls the matching abstract
 * method that a subclass implements, and writes the result into the reply. A listener passed to
 * register or unregister arrives as a binder and is turned back into an
 * IWakeLockServiceEventListener before the call.
 */
package d.wls;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

public interface IWakeLockService extends IInterface{

  public boolean registerListener(IWakeLockServiceEventListener listener) throws RemoteException;

  public boolean unregisterListener(IWakeLockServiceEventListener listener) throws RemoteException;

  public int getCount() throws RemoteException;

  public boolean getBoolean(String key) throws RemoteException;

  public float getFloat(String key) throws RemoteException;

  public double getDouble(String key) throws RemoteException;

  public int getInt(String key) throws RemoteException;

  public long getLong(String key) throws RemoteException;

  public CharSequence getCharSequence(String key) throws RemoteException;

  public String getString(String key) throws RemoteException;

  public Bundle getBundle(String key) throws RemoteException;

  /**
   * Subclasses supply the real implementations. The base class only unmarshals calls and marshals
   * replies, so both ends must agree on the codes and parcel layouts below.
   */
  abstract class WakeLockServiceStub extends Binder implements IWakeLockService{

    /**
     * These codes are the wire contract. A caller that sends, say, 4 gets getBoolean, so
     * renumbering any of them silently routes old callers to the wrong method.
     */
    static final int
      TRANSACTION_unregisterListener = 1,
      TRANSACTION_registerListener = 2,
      TRANSACTION_getCount = 3,
      TRANSACTION_getBoolean = 4,
      TRANSACTION_getFloat = 5,
      TRANSACTION_getDouble = 6,
      TRANSACTION_getInt = 7,
      TRANSACTION_getLong = 8,
      TRANSACTION_getCharSequence = 9,
      TRANSACTION_getString = 10,
      TRANSACTION_getBundle = 11;

    /**
     * Binding this object to the descriptor lets queryLocalInterface with the same string return
     * it directly, so same-process callers skip parceling.
     */
    public WakeLockServiceStub(){ this.attachInterface(this, "d.wls.IWakeLockService"); }

    @Override public IBinder asBinder(){ return this; }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException{
      switch(code){
        // Answers the standard descriptor query with the same string the other branches enforce.
        case INTERFACE_TRANSACTION:{
          reply.writeString("d.wls.IWakeLockService");
          return true;
        }
        case TRANSACTION_unregisterListener:{
          // enforceInterface throws SecurityException when the caller's interface token differs
          // from this descriptor, so a mismatched client never reaches the implementation.
          data.enforceInterface("d.wls.IWakeLockService");
          // A null binder yields a null listener. A binder from this process yields the listener
          // object itself, and any other binder is wrapped in a proxy.
          final IWakeLockServiceEventListener _arg0 = IWakeLockServiceEventListener.EventListenerStub.
            asInterface(data.readStrongBinder());
          final boolean _result = this.unregisterListener(_arg0);
          // The exception header must come before the result, because the caller reads it first.
          // An exception thrown by the implementation skips this line and propagates out of
          // onTransact instead.
          reply.writeNoException();
          // Booleans travel as an int, 1 for true and 0 for false.
          reply.writeInt(((_result) ? 1 : 0));
          return true;
        }
        case TRANSACTION_registerListener:{
          data.enforceInterface("d.wls.IWakeLockService");
          final IWakeLockServiceEventListener _arg0 = IWakeLockServiceEventListener.EventListenerStub.
            asInterface(data.readStrongBinder());
          final boolean _result = this.registerListener(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result) ? 1 : 0));
          return true;
        }
        case TRANSACTION_getCount:{
          data.enforceInterface("d.wls.IWakeLockService");
          final int _result = this.getCount();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_getBoolean:{
          data.enforceInterface("d.wls.IWakeLockService");
          final String _arg0;
          _arg0 = data.readString();
          final boolean _result = this.getBoolean(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result) ? 1 : 0));
          return true;
        }
        case TRANSACTION_getFloat:{
          data.enforceInterface("d.wls.IWakeLockService");
          final String _arg0;
          _arg0 = data.readString();
          final float _result = this.getFloat(_arg0);
          reply.writeNoException();
          reply.writeFloat(_result);
          return true;
        }
        case TRANSACTION_getDouble:{
          data.enforceInterface("d.wls.IWakeLockService");
          final String _arg0;
          _arg0 = data.readString();
          final double _result = this.getDouble(_arg0);
          reply.writeNoException();
          reply.writeDouble(_result);
          return true;
        }
        case TRANSACTION_getInt:{
          data.enforceInterface("d.wls.IWakeLockService");
          final String _arg0;
          _arg0 = data.readString();
          final int _result = this.getInt(_arg0);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_getLong:{
          data.enforceInterface("d.wls.IWakeLockService");
          final String _arg0;
          _arg0 = data.readString();
          final long _result = this.getLong(_arg0);
          reply.writeNoException();
          reply.writeLong(_result);
          return true;
        }
        case TRANSACTION_getCharSequence:{
          data.enforceInterface("d.wls.IWakeLockService");
          final String _arg0;
          _arg0 = data.readString();
          final CharSequence _result = this.getCharSequence(_arg0);
          reply.writeNoException();
          // A leading 1 or 0 marks whether text follows. TextUtils.writeToParcel keeps span
          // information, which a plain writeString would drop.
          if(_result!=null){
            reply.writeInt(1);
            TextUtils.writeToParcel(_result, reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
            else{reply.writeInt(0);}
          return true;
        }
        case TRANSACTION_getString:{
          data.enforceInterface("d.wls.IWakeLockService");
          final String _arg0;
          _arg0 = data.readString();
          final String _result = this.getString(_arg0);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getBundle:{
          data.enforceInterface("d.wls.IWakeLockService");
          final String _arg0;
          _arg0 = data.readString();
          final Bundle _result = this.getBundle(_arg0);
          reply.writeNoException();
          // The same presence flag is used here: 1 is followed by the Bundle's parcel data, and 0
          // means null.
          if(_result!=null){
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
            else{reply.writeInt(0);}
          return true;
        }
        default:
          // Unknown codes go to Binder, which handles the system-defined codes and returns false
          // for anything else.
          return super.onTransact(code, data, reply, flags);
      }
    }

  }

}
