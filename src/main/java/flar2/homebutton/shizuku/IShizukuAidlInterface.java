/*
 * Defines a three-method Binder interface along with both ends of it. ShizukuAidlStub is
 * subclassed by the object that does the work and decodes incoming transactions in onTransact.
 * ShizukuAidlProxy turns each call into a Parcel sent through a remote IBinder. asInterface
 * returns the local object when the binder lives in this process and wraps any other binder in a
 * proxy. Both sides must agree on the descriptor token and on the transaction codes.
 */
package flar2.homebutton.shizuku;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IShizukuAidlInterface extends IInterface {

    void destroy();

    void exit();

    /**
     * The only method that lets RemoteException reach the caller; the proxy's destroy and exit
     * swallow it.
     */
    String exec2(String cmd) throws RemoteException;

    abstract class ShizukuAidlStub extends Binder implements IShizukuAidlInterface {
        private static final String DESCRIPTOR = "flar2.homebutton.shizuku.IShizukuAidlInterface";
        static final int TRANSACTION_exit = (16777115);
        static final int TRANSACTION_destroy = 2;
        static final int TRANSACTION_exec2 = 3;

        /**
         * attachInterface is what lets queryLocalInterface in asInterface find this object within
         * the same process.
         */
        public ShizukuAidlStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IShizukuAidlInterface asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IShizukuAidlInterface))) {
                return ((IShizukuAidlInterface) iin);
            }
            return new ShizukuAidlProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every call in the user transaction range must carry this interface's token.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                // All three transaction codes fall inside this range, so each call is checked;
                // enforceInterface throws SecurityException when the token differs.
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                // Answers the framework's descriptor query, whose code lies outside the checked
                // range.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return (true);
                }
                case TRANSACTION_exit: {
                    this.exit();
                    reply.writeNoException();
                    return (true);
                }
                case TRANSACTION_destroy: {
                    this.destroy();
                    reply.writeNoException();
                    return (true);
                }
                case TRANSACTION_exec2: {
                    String _arg0;
                    // Arguments are read in the order the proxy wrote them: first the token,
                    // consumed above, then the command string.
                    _arg0 = data.readString();
                    String _result = this.exec2(_arg0);
                    // The exception header goes first because the proxy calls readException before
                    // readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return (true);
                }
            }
            // Any other code falls back to Binder's default handling.
            return (super.onTransact(code, data, reply, flags));
        }

        public static class ShizukuAidlProxy implements IShizukuAidlInterface {
            public IBinder remote;

            public ShizukuAidlProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return (remote);
            }

            @Override
            public void destroy() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a blocking call that waits for the reply.
                    this.remote.transact(TRANSACTION_destroy, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    // The remote process is gone; nothing left to stop.
                } finally {
                    // Both Parcels go back to the pool in finally, even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void exit() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_exit, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    // The remote process is gone; nothing left to stop.
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String exec2(String cmd) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(cmd);
                    this.remote.transact(TRANSACTION_exec2, data, reply, 0);
                    // readException rethrows any exception the remote side wrote into the reply,
                    // before the result string is read.
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return (result);
            }

        }

    }
}
