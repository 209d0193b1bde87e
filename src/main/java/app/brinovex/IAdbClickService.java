/*
 * Defines a Binder interface whose calls can cross process boundaries: execArr sends a string
 * array and gets back one string, while destroy and exit take no arguments and return nothing.
 * Stub runs on the serving side and unpacks each incoming parcel into a call on its own
 * implementation. Proxy runs on the calling side and packs each call into a parcel for the remote
 * binder. Both sides must agree on DESCRIPTOR, on the transaction codes and on the order of the
 * parcel fields.
 */
package app.brinovex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAdbClickService extends IInterface {
    /**
     * Serves two purposes: it is the interface token written into every request, and it is the key
     * that queryLocalInterface uses to find an in-process implementation.
     */
    String DESCRIPTOR = "app.brinovex.IAdbClickService";

    String execArr(String[] args) throws RemoteException;
    void destroy() throws RemoteException;
    void exit() throws RemoteException;

    abstract class Stub extends Binder implements IAdbClickService {
        static final int TRANSACTION_execArr = 1;
        static final int TRANSACTION_destroy = 2;
        static final int TRANSACTION_exit = 3;

        public Stub() { attachInterface(this, DESCRIPTOR); }
        /**
         * A null binder gives null. A binder in the same process yields the Stub itself, so calls
         * skip parceling. Any other binder is wrapped in a new Proxy.
         */
        public static IAdbClickService asInterface(IBinder b) {
            if (b == null) return null;
            IInterface iface = b.queryLocalInterface(DESCRIPTOR);
            return (iface instanceof IAdbClickService) ? (IAdbClickService) iface : new Proxy(b);
        }
        @Override public IBinder asBinder() { return this; }
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws RemoteException {
            // Codes FIRST_CALL_TRANSACTION through LAST_CALL_TRANSACTION are the user call range;
            // each must carry the DESCRIPTOR token, and enforceInterface rejects a parcel whose
            // token differs before any argument is read.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) data.enforceInterface(DESCRIPTOR);
            // Answers the descriptor query without calling any service method.
            if (code == INTERFACE_TRANSACTION) { reply.writeString(DESCRIPTOR); return true; }
            switch (code) {
                case TRANSACTION_execArr:
                    // writeNoException must come before the result, because the Proxy calls
                    // readException before readString and would otherwise misread the reply.
                    String result = execArr(data.createStringArray());
                    reply.writeNoException(); reply.writeString(result); return true;
                case TRANSACTION_destroy: destroy(); reply.writeNoException(); return true;
                case TRANSACTION_exit: exit(); reply.writeNoException(); return true;
                // Any code other than 1 to 3 falls through to Binder's own default handling.
                default: return super.onTransact(code, data, reply, flags);
            }
        }
        private static class Proxy implements IAdbClickService {
            private IBinder mRemote;
            Proxy(IBinder remote) { mRemote = remote; }
            @Override public IBinder asBinder() { return mRemote; }
            public String getInterfaceDescriptor() { return DESCRIPTOR; }
            @Override public String execArr(String[] cmds) throws RemoteException {
                // Both parcels come from the shared pool, and the finally block returns them even
                // when transact or readException throws.
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    // The token must be written before the array, since that is the order in which
                    // the Stub reads them.
                    data.writeInterfaceToken(DESCRIPTOR); data.writeStringArray(cmds);
                    // Flags 0 make the call synchronous: it blocks until the remote side has
                    // written its reply.
                    mRemote.transact(TRANSACTION_execArr, data, reply, 0); reply.readException();
                    return reply.readString();
                } finally { reply.recycle(); data.recycle(); }
            }
            @Override public void destroy() throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    // Only the token is sent, and the reply holds only the exception header.
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_destroy, data, reply, 0); reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }
            @Override public void exit() throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_exit, data, reply, 0); reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }
        }
    }

    /**
     * A no-op implementation: execArr returns null and asBinder returns null, so it has no binder
     * that could be passed to another process.
     */
    class Default implements IAdbClickService {
        @Override public IBinder asBinder() { return null; }
        @Override public void destroy() throws RemoteException { }
        @Override public String execArr(String[] cmds) throws RemoteException { return null; }
        @Override public void exit() throws RemoteException { }
    }
}
