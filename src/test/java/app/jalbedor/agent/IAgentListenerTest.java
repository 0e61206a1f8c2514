/*
 * Checks the IAgentListener proxy against its stub through a binder that only forwards
 * transactions. Each proxy call must reach the stub, which records it as a string, with the same
 * arguments and in the order made.
 */
package app.jalbedor.agent;

import static org.junit.Assert.assertEquals;

import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A call through the proxy reaches the stub with the same arguments. */
@RunWith(RobolectricTestRunner.class)
public class IAgentListenerTest {

    @Test
    public void proxyCallsReachTheStub() throws Exception {
        ListenerRecord stub = new ListenerRecord();
        // a remote binder: no local interface, transact forwards to the stub
        Binder remote = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // The proxy's parcel is positioned after what it wrote, so it is rewound for the
                // stub to read the token and arguments from the start.
                data.setDataPosition(0);
                return stub.transact(code, data, reply, flags);
            }
        };
        IAgentListener proxy = IAgentListener.Stub.asInterface(remote);
        proxy.onVideoSize(136, 200);
        proxy.onPhoneCall(3, true);
        proxy.onClipboard("héllo");
        // next returns the recorded calls in the order the proxy made them.
        assertEquals("size 136x200", stub.next(0));
        assertEquals("call 3 true", stub.next(0));
        assertEquals("clipboard héllo", stub.next(0));
    }
}
