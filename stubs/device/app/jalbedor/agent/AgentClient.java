/*
 * Device stand-in: the app's proxy for the AgentService binder it received, one method per
 * transaction, written as the app calls them (typed Parcelables, interface token first).
 */
package app.jalbedor.agent;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.Surface;

public final class AgentClient {

    private final IBinder agent;

    public AgentClient(IBinder agent) {
        this.agent = agent;
    }

    private interface Writer {
        void write(Parcel data);
    }

    private static void writeTyped(Parcel data, Parcelable value) {
        if (value == null) {
            data.writeInt(0);
        } else {
            data.writeInt(1);
            // a file descriptor is closed as written, the parcel keeping its own (Robolectric hands it on only then)
            value.writeToParcel(data, value instanceof ParcelFileDescriptor ? Parcelable.PARCELABLE_WRITE_RETURN_VALUE : 0);
        }
    }

    /** Calls code and returns the reply, read past its exception header; the caller recycles it. */
    private Parcel call(int code, Writer writer) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(AgentService.DESCRIPTOR);
            writer.write(data);
            agent.transact(code, data, reply, 0);
            reply.setDataPosition(0);
            reply.readException();
            return reply;
        } finally {
            data.recycle();
        }
    }

    private void callVoid(int code, Writer writer) throws RemoteException {
        call(code, writer).recycle();
    }

    private boolean callBoolean(int code) throws RemoteException {
        Parcel reply = call(code, data -> { });
        boolean result = reply.readInt() != 0;
        reply.recycle();
        return result;
    }

    public void openSession(Surface surface, int maxSize, IAgentListener listener, String clipboardTag,
            boolean clipAuto) throws RemoteException {
        callVoid(AgentService.TRANSACTION_openSession, data -> {
            writeTyped(data, surface);
            data.writeInt(maxSize);
            data.writeStrongBinder(listener == null ? null : listener.asBinder());
            data.writeString(clipboardTag);
            data.writeInt(clipAuto ? 1 : 0);
        });
    }

    public void control(byte[] message) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(AgentService.DESCRIPTOR);
            data.writeByteArray(message);
            agent.transact(AgentService.TRANSACTION_control, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    public void closeSession() throws RemoteException {
        callVoid(AgentService.TRANSACTION_closeSession, data -> { });
    }

    /** Hands out out; the app's own copy is closed once written into the call. */
    public void startAudio(ParcelFileDescriptor out, int mode) throws RemoteException {
        callVoid(AgentService.TRANSACTION_startAudio, data -> {
            writeTyped(data, out);
            data.writeInt(mode);
        });
    }

    public void stopAudio() throws RemoteException {
        callVoid(AgentService.TRANSACTION_stopAudio, data -> { });
    }

    public boolean isPhoneCallSupported() throws RemoteException {
        return callBoolean(AgentService.TRANSACTION_isPhoneCallSupported);
    }

    public void startPhoneCall(ParcelFileDescriptor downlink, ParcelFileDescriptor uplink) throws RemoteException {
        callVoid(AgentService.TRANSACTION_startPhoneCall, data -> {
            writeTyped(data, downlink);
            writeTyped(data, uplink);
        });
    }

    public void stopPhoneCall() throws RemoteException {
        callVoid(AgentService.TRANSACTION_stopPhoneCall, data -> { });
    }

    public boolean answerCall() throws RemoteException {
        return callBoolean(AgentService.TRANSACTION_answerCall);
    }

    public boolean hangUpCall() throws RemoteException {
        return callBoolean(AgentService.TRANSACTION_hangUpCall);
    }

    public void watchPhoneCall(IAgentListener listener) throws RemoteException {
        callVoid(AgentService.TRANSACTION_watchPhoneCall,
                data -> data.writeStrongBinder(listener == null ? null : listener.asBinder()));
    }

    public String getFocusedPackage() throws RemoteException {
        Parcel reply = call(AgentService.TRANSACTION_getFocusedPackage, data -> { });
        String result = reply.readString();
        reply.recycle();
        return result;
    }
}
