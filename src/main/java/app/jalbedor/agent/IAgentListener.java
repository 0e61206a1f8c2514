/*
 * Defines a Binder interface through which the agent pushes events to a listener in another
 * process. A receiver extends `Stub`, whose `onTransact` decodes each parcel and calls the
 * matching method. A sender obtains a `Proxy` via `asInterface`, and it marshals arguments in
 * exactly the order the stub reads them. Only `onVideoSize` is synchronous and waits for a reply;
 * the other three are one-way. Transaction codes, argument order and `DESCRIPTOR` must agree on
 * both sides, or calls misdecode or are rejected.
 */
package app.jalbedor.agent;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Listener callbacks from the agent.
 */
public interface IAgentListener extends IInterface {
    /**
     * The proxy writes this as the interface token and the stub enforces it, so both sides must
     * use the identical string.
     */
    String DESCRIPTOR = "app.jalbedor.agent.IAgentListener";

    void onVideoSize(int width, int height) throws RemoteException;

    /**
     * Called when the device clipboard changed.
     */
    void onClipboard(String text) throws RemoteException;

    void onStopped(String reason) throws RemoteException;

    /**
     * Phone-call state push: {@code state} and whether another app is recording the call.
     */
    void onPhoneCall(int state, boolean otherRecording) throws RemoteException;

    /**
     * No-op implementation; `asBinder` returns null, so it cannot be sent across processes.
     */
    class Default implements IAgentListener {
        @Override
        public void onVideoSize(int width, int height) throws RemoteException {
        }

        @Override
        public void onClipboard(String text) throws RemoteException {
        }

        @Override
        public void onStopped(String reason) throws RemoteException {
        }

        @Override
        public void onPhoneCall(int state, boolean otherRecording) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }


    abstract class Stub extends Binder implements IAgentListener {
        /**
         * Codes 1 to 4 equal `FIRST_CALL_TRANSACTION` plus 0 to 3; renumbering breaks peers built
         * against the current values.
         */
        static final int TRANSACTION_onVideoSize = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onClipboard = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onStopped = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onPhoneCall = FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registering this object lets `queryLocalInterface` return it to same-process
            // callers.
            attachInterface(this, DESCRIPTOR);
        }

        public static IAgentListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Same-process callers get the object itself and skip parceling; a remote binder is
            // wrapped in a Proxy instead.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IAgentListener) {
                return (IAgentListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                // Throws if the parcel's interface token differs from `DESCRIPTOR`, so foreign
                // transactions never reach the handlers.
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onVideoSize: {
                    // Read order must match the proxy's write order: width, then height.
                    int width = data.readInt();
                    int height = data.readInt();
                    this.onVideoSize(width, height);
                    // Pairs with `readException` in the proxy, which is blocked waiting for this
                    // reply.
                    reply.writeNoException();
                    return true;
                }
                // The proxy sends this one-way with no reply parcel, so nothing is written back.
                case TRANSACTION_onClipboard: {
                    String text = data.readString();
                    this.onClipboard(text);
                    // No reply needed
                    return true;
                }
                case TRANSACTION_onStopped: {
                    String reason = data.readString();
                    this.onStopped(reason);
                    // No reply needed
                    return true;
                }
                case TRANSACTION_onPhoneCall: {
                    int state = data.readInt();
                    // The boolean travels as an int: the proxy writes 1 or 0, and any nonzero
                    // value reads as true.
                    boolean otherRecording = data.readInt() != 0;
                    this.onPhoneCall(state, otherRecording);
                    // No reply needed
                    return true;
                }
                default: {
                    // Unknown codes fall through to Binder's default handling, which reports them
                    // as unhandled.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IAgentListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onVideoSize(int width, int height) throws RemoteException {
                Parcel _data = Parcel.obtain();
                // A reply parcel is needed only here, because this is the one synchronous call.
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    _data.writeInt(width);
                    _data.writeInt(height);
                    // Flags 0 block until the remote `onTransact` returns; `readException` then
                    // rethrows any exception the remote recorded.
                    mRemote.transact(Stub.TRANSACTION_onVideoSize, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even if `transact`
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onClipboard(String text) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    _data.writeString(text);
                    // `FLAG_ONEWAY` returns without waiting, so exceptions thrown by the listener
                    // are never reported to this caller.
                    mRemote.transact(Stub.TRANSACTION_onClipboard, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onStopped(String reason) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    _data.writeString(reason);
                    mRemote.transact(Stub.TRANSACTION_onStopped, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onPhoneCall(int state, boolean otherRecording) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    _data.writeInt(state);
                    // Encoded as 1 or 0 to match the stub's nonzero test.
                    _data.writeInt(otherRecording ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onPhoneCall, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
