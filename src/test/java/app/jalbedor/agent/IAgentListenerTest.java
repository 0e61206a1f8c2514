package app.jalbedor.agent;

import static org.junit.Assert.assertEquals;

import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** J9: a call through the proxy reaches the stub with the same arguments. */
@RunWith(RobolectricTestRunner.class)
public class IAgentListenerTest {

    @Test
    public void proxyCallsReachTheStub() throws RemoteException {
        List<String> calls = new ArrayList<>();
        IAgentListener.Stub stub = new IAgentListener.Stub() {
            @Override
            public void onVideoSize(int width, int height) {
                calls.add("size " + width + "x" + height);
            }

            @Override
            public void onClipboard(String text) {
                calls.add("clip " + text);
            }

            @Override
            public void onStopped(String reason) {
                calls.add("stopped " + reason);
            }

            @Override
            public void onPhoneCall(int state, boolean incallShowing) {
                calls.add("call " + state + " " + incallShowing);
            }
        };
        // a remote binder: no local interface, transact forwards to the stub
        Binder remote = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                data.setDataPosition(0);
                return stub.transact(code, data, reply, flags);
            }
        };
        IAgentListener proxy = IAgentListener.Stub.asInterface(remote);
        proxy.onVideoSize(136, 200);
        proxy.onPhoneCall(3, true);
        proxy.onClipboard("héllo");
        assertEquals(List.of("size 136x200", "call 3 true", "clip héllo"), calls);
    }
}
