/*
 * Robolectric tests of the IWakeLockService and IWakeLockServiceEventListener stubs at the Parcel
 * level. Service answers each getter with a value derived from its key, and Listener records the
 * states it is sent. remote() wraps a stub in a bare Binder so that asInterface must build a
 * proxy, and call() writes a request the way a proxy would. The tests check how each result is
 * laid out in the reply: booleans travel as ints, and nullable objects sit behind a 0 or 1 flag.
 * They also check that a wrong interface token or an unknown code is refused.
 */
package d.wls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WakeLockBinderTest {

    /**
     * Interface token the stub checks on every transaction; any other token makes the call throw,
     * as the second test shows.
     */
    private static final String DESCRIPTOR = "d.wls.IWakeLockService";

    static class Listener extends IWakeLockServiceEventListener.EventListenerStub {
        final List<Integer> states = new ArrayList<>();
        /**
         * States are kept in the order they arrive, so index 0 is the first callback.
         */
        @Override public void onStateChanged(int state) { states.add(state); }
    }

    /** A service that tells each new listener its state, 1, and answers by key. */
    static class Service extends IWakeLockService.WakeLockServiceStub {
        IWakeLockServiceEventListener listener;
        /**
         * Calls back at once with state 1, so the listener holds a state before the register call
         * has returned.
         */
        @Override public boolean registerListener(IWakeLockServiceEventListener l) throws RemoteException {
            listener = l;
            l.onStateChanged(1);
            return true;
        }
        @Override public boolean unregisterListener(IWakeLockServiceEventListener l) {
            // Binders are compared rather than the interface objects, since two calls with the
            // same binder can each arrive as a separate wrapper object.
            boolean known = listener != null && l != null && listener.asBinder() == l.asBinder();
            // The listener is cleared whether or not it matched, so getCount drops to 0 either
            // way.
            listener = null;
            return known;
        }
        @Override public int getCount() { return listener == null ? 0 : 1; }
        @Override public boolean getBoolean(String key) { return "on".equals(key); }
        @Override public float getFloat(String key) { return 0.5f; }
        @Override public double getDouble(String key) { return 0.25; }
        @Override public int getInt(String key) { return key.length(); }
        @Override public long getLong(String key) { return 1L << 40; }
        /**
         * An empty key yields null here and in getBundle, which exercises the null marker in the
         * reply.
         */
        @Override public CharSequence getCharSequence(String key) { return key.isEmpty() ? null : "cs:" + key; }
        @Override public String getString(String key) { return "s:" + key; }
        @Override public Bundle getBundle(String key) {
            if (key.isEmpty()) return null;
            Bundle b = new Bundle();
            b.putString("key", key);
            return b;
        }
    }

    /** A binder in front of another, as a remote one looks: no local interface, calls parcelled. */
    private static IBinder remote(Binder target) {
        // No attachInterface call is made, so queryLocalInterface on this binder returns null and
        // every call is parcelled through transact.
        return new Binder() {
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return target.transact(code, data, reply, flags);
            }
        };
    }

    /** What a proxy of IWakeLockService sends: the token, then the argument. */
    private static Parcel call(Service service, int code, String token, Object arg) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token comes first, then at most one argument: an IBinder as a strong binder, a
        // String as a string, and nothing for null.
        data.writeInterfaceToken(token);
        if (arg instanceof IBinder) data.writeStrongBinder((IBinder) arg);
        else if (arg != null) data.writeString((String) arg);
        // transact reports whether the code was handled; each code used here must be known to the
        // stub.
        assertTrue(service.transact(code, data, reply, 0));
        data.recycle();
        // readException throws whatever exception the stub wrote into the reply, and otherwise
        // leaves the reply positioned at the result.
        reply.readException();
        return reply;
    }

    @Test
    public void listenerRegisteredThroughProxyReceivesStateAndValuesTravel() throws Exception {
        Service service = new Service();
        Listener listener = new Listener();
        IBinder listenerBinder = remote(listener);
        // Wrapping the listener in remote() yields a proxy rather than the listener itself, so the
        // register call below really goes through parcels; the bare stub is returned unchanged.
        assertNotSame(listener, IWakeLockServiceEventListener.EventListenerStub.asInterface(listenerBinder));
        assertSame(listener, IWakeLockServiceEventListener.EventListenerStub.asInterface(listener));

        // A true boolean comes back as int 1.
        assertEquals(1, call(service, IWakeLockService.WakeLockServiceStub.TRANSACTION_registerListener, DESCRIPTOR, listenerBinder).readInt());
        assertEquals(1, (int) listener.states.get(0));
        assertEquals(1, call(service, IWakeLockService.WakeLockServiceStub.TRANSACTION_getCount, DESCRIPTOR, null).readInt());

        assertEquals(1, call(service, IWakeLockService.WakeLockServiceStub.TRANSACTION_getBoolean, DESCRIPTOR, "on").readInt());
        assertEquals(1L << 40, call(service, IWakeLockService.WakeLockServiceStub.TRANSACTION_getLong, DESCRIPTOR, "k").readLong());
        assertEquals("s:k", call(service, IWakeLockService.WakeLockServiceStub.TRANSACTION_getString, DESCRIPTOR, "k").readString());
        Parcel cs = call(service, IWakeLockService.WakeLockServiceStub.TRANSACTION_getCharSequence, DESCRIPTOR, "k");
        // A nullable CharSequence is preceded by a flag int: 1 followed by the text, or 0 alone
        // when the empty key gives null.
        assertEquals(1, cs.readInt());
        assertEquals("cs:k", TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(cs).toString());
        assertEquals(0, call(service, IWakeLockService.WakeLockServiceStub.TRANSACTION_getCharSequence, DESCRIPTOR, "").readInt());
        Parcel bundle = call(service, IWakeLockService.WakeLockServiceStub.TRANSACTION_getBundle, DESCRIPTOR, "k");
        // A Bundle uses the same flag scheme, 1 followed by its contents.
        assertEquals(1, bundle.readInt());
        assertEquals("k", Bundle.CREATOR.createFromParcel(bundle).getString("key"));

        // Unregistering with the same binder matches, so it returns 1 and the count falls to 0.
        assertEquals(1, call(service, IWakeLockService.WakeLockServiceStub.TRANSACTION_unregisterListener, DESCRIPTOR, listenerBinder).readInt());
        assertEquals(0, call(service, IWakeLockService.WakeLockServiceStub.TRANSACTION_getCount, DESCRIPTOR, null).readInt());
    }

    @Test
    public void wrongTokenIsRefusedAndUnknownCodeNotHandled() throws Exception {
        Service service = new Service();
        try {
            // The stub rejects the foreign token with a SecurityException, so reaching fail()
            // means the check was skipped.
            call(service, IWakeLockService.WakeLockServiceStub.TRANSACTION_getCount, "other.Interface", null);
            fail();
        } catch (SecurityException expected) {
        }
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        // Code 99 matches no transaction of the stub, which returns false rather than throwing.
        assertFalse(service.transact(99, data, Parcel.obtain(), 0));
    }
}
