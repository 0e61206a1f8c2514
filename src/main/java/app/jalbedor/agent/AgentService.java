/*
 * The agent's side of the app's binder calls, written in the manner of IAgentListener.Stub: the
 * interface token is enforced and each transaction code, from FIRST_CALL_TRANSACTION up, reaches
 * one of the session, sound, phone-call and focused-app classes. One of each runs at a time, and
 * starting one stops the one before.
 */
package app.jalbedor.agent;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.view.Surface;

import com.ixdelin.scrcpy.wrappers.ServiceManager;

import java.io.IOException;

/**
 * A local binder that decodes each call from the parcel, takes its action and writes the reply.
 * The session, sound capture, phone-call bridge and call watcher are replaced or cleared only
 * inside the synchronized helpers, so two start calls cannot interleave their stop-then-start
 * steps.
 */
final class AgentService extends Binder {

    /**
     * The same string is returned for INTERFACE_TRANSACTION and demanded by enforceInterface. A
     * caller must write exactly this token before its arguments.
     */
    static final String DESCRIPTOR = "app.jalbedor.agent.AgentService";

    /**
     * The codes are consecutive from FIRST_CALL_TRANSACTION, and onTransact's range check uses the
     * first and the last. A code added beyond TRANSACTION_getFocusedPackage goes to Binder's own
     * handling unless that bound moves too.
     */
    static final int TRANSACTION_openSession = FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_control = FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_closeSession = FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_startAudio = FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_stopAudio = FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_isPhoneCallSupported = FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_startPhoneCall = FIRST_CALL_TRANSACTION + 6;
    static final int TRANSACTION_stopPhoneCall = FIRST_CALL_TRANSACTION + 7;
    static final int TRANSACTION_answerCall = FIRST_CALL_TRANSACTION + 8;
    static final int TRANSACTION_hangUpCall = FIRST_CALL_TRANSACTION + 9;
    static final int TRANSACTION_watchPhoneCall = FIRST_CALL_TRANSACTION + 10;
    static final int TRANSACTION_getFocusedPackage = FIRST_CALL_TRANSACTION + 11;

    /**
     * Volatile because the control transaction reads it without the lock. Only the synchronized
     * openSession and closeSession write it.
     */
    private volatile AgentSession session;
    private AgentAudio audio;
    /**
     * Volatile because the watcher's supplier reads it outside the lock. startPhoneCall and
     * stopPhoneCall change it under the lock.
     */
    private volatile AgentPhoneCall phoneCall;
    private AgentPhoneCall.Watcher watcher;

    AgentService() {
        // With a null owner, queryLocalInterface returns no local object for this descriptor,
        // while getInterfaceDescriptor still answers DESCRIPTOR.
        attachInterface(null, DESCRIPTOR);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Answered before the token check, because this call carries no token in its data.
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        if (code < TRANSACTION_openSession || code > TRANSACTION_getFocusedPackage) {
            return super.onTransact(code, data, reply, flags);
        }
        // A token that differs from DESCRIPTOR makes enforceInterface throw, and none of the calls
        // below runs.
        data.enforceInterface(DESCRIPTOR);
        switch (code) {
            case TRANSACTION_openSession: {
                // The argument order must match the writer: a presence int (0 means a null
                // Surface, anything else means a Surface follows), maxSize, the listener binder,
                // clipboardTag, and a clipAuto int where any non-zero value counts as true.
                Surface surface = data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null;
                int maxSize = data.readInt();
                IAgentListener listener = IAgentListener.Stub.asInterface(data.readStrongBinder());
                String clipboardTag = data.readString();
                boolean clipAuto = data.readInt() != 0;
                // An IOException from opening is sent back as an IllegalStateException in the
                // reply, so the caller's readException rethrows it. The early return skips the
                // no-exception header at the end. By that point openSession has already closed the
                // previous session.
                try {
                    openSession(surface, maxSize, listener, clipboardTag, clipAuto);
                } catch (IOException e) {
                    reply.writeException(new IllegalStateException(e.getMessage(), e));
                    return true;
                }
                break;
            }
            case TRANSACTION_control: {
                byte[] message = data.createByteArray();
                // The field is read once, so a concurrent closeSession cannot null it between the
                // check and the call. With no open session, the message is dropped.
                AgentSession current = session;
                if (current != null) {
                    current.control(message);
                }
                return true; // one-way
            }
            case TRANSACTION_closeSession:
                closeSession();
                break;
            case TRANSACTION_startAudio: {
                // Layout: a file-descriptor presence int and the descriptor, then the mode int.
                ParcelFileDescriptor out = readFileDescriptor(data);
                startAudio(out, data.readInt());
                break;
            }
            case TRANSACTION_stopAudio:
                stopAudio();
                break;
            case TRANSACTION_isPhoneCallSupported:
                // The reply is a no-exception header followed by 1 or 0.
                boolean supported = AgentPhoneCall.isSupported();
                reply.writeNoException();
                reply.writeInt(supported ? 1 : 0);
                return true;
            case TRANSACTION_startPhoneCall: {
                // The downlink descriptor comes before the uplink one; swapping them on either
                // side would cross the two streams.
                ParcelFileDescriptor downlink = readFileDescriptor(data);
                ParcelFileDescriptor uplink = readFileDescriptor(data);
                startPhoneCall(downlink, uplink);
                break;
            }
            case TRANSACTION_stopPhoneCall:
                stopPhoneCall();
                break;
            case TRANSACTION_answerCall:
            case TRANSACTION_hangUpCall:
                // Both codes share one reply shape: 1 when the static call returned true, 0
                // otherwise.
                boolean done = code == TRANSACTION_answerCall ? AgentPhoneCall.answer() : AgentPhoneCall.hangUp();
                reply.writeNoException();
                reply.writeInt(done ? 1 : 0);
                return true;
            case TRANSACTION_watchPhoneCall:
                // A null binder only ends the current watcher and does not start a new one.
                watchPhoneCall(data.readStrongBinder());
                break;
            // The range check above leaves getFocusedPackage as the only code that reaches this
            // branch. The reply string can be null.
            default: // TRANSACTION_getFocusedPackage
                String focused = ServiceManager.getActivityTaskManager().getFocusedPackage();
                reply.writeNoException();
                reply.writeString(focused);
                return true;
        }
        // Shared success reply for the calls that break out of the switch without a result.
        reply.writeNoException();
        return true;
    }

    private static ParcelFileDescriptor readFileDescriptor(Parcel data) {
        // A 0 flag means null and nothing more is read; any other value means a
        // ParcelFileDescriptor follows.
        return data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
    }

    private synchronized void openSession(Surface surface, int maxSize, IAgentListener listener,
            String clipboardTag, boolean clipAuto) throws IOException {
        // The old session is closed first. If AgentSession.open then throws, the field stays null
        // rather than pointing at the closed session.
        closeSession();
        session = AgentSession.open(surface, maxSize, listener, clipboardTag, clipAuto);
    }

    private synchronized void closeSession() {
        if (session != null) {
            session.close();
            session = null;
        }
    }

    private synchronized void startAudio(ParcelFileDescriptor out, int mode) {
        // Replaces any running capture, so at most one AgentAudio writes at a time.
        stopAudio();
        audio = AgentAudio.start(out, mode);
    }

    private synchronized void stopAudio() {
        if (audio != null) {
            audio.stop();
            audio = null;
        }
    }

    private synchronized void startPhoneCall(ParcelFileDescriptor downlink, ParcelFileDescriptor uplink) {
        // Stops the previous bridge before starting the next one, as with the session and the
        // sound.
        stopPhoneCall();
        phoneCall = AgentPhoneCall.start(downlink, uplink);
    }

    private synchronized void stopPhoneCall() {
        if (phoneCall != null) {
            phoneCall.stop();
            phoneCall = null;
        }
    }

    private synchronized void watchPhoneCall(IBinder listener) {
        if (watcher != null) {
            watcher.finish();
            watcher = null;
        }
        if (listener != null) {
            // The supplier reads the phoneCall field each time it is called, so the watcher sees
            // bridges started or stopped after it was created.
            watcher = new AgentPhoneCall.Watcher(IAgentListener.Stub.asInterface(listener), () -> phoneCall);
            watcher.start();
        }
    }
}
