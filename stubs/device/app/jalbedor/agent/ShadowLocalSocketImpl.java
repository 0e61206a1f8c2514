/*
 * Device stand-in for local sockets (android.net.LocalSocketImpl under LocalSocket/LocalServerSocket):
 * a name is a Unix-domain socket file in the folder -Djalbedor.sockets (else a new temp folder,
 * handed to AppProcess children), appearing once listening; a lock file marks a live holder.
 */
package app.jalbedor.agent;

import android.net.LocalSocketAddress;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketOptions;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.locks.LockSupport;

/**
 * Backs each socket with NIO Unix-domain channels. bind takes the lock file, binds a temporary
 * path and moves it onto the name. connect and accept open a non-blocking channel whose reads wait
 * on a selector for SO_TIMEOUT ms, or without limit when that is 0.
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {

    static final String DIR = "jalbedor.sockets";

    private FileChannel lock;
    private ServerSocketChannel server;
    private SocketChannel channel;
    private Selector readable;
    private volatile int timeout;

    static synchronized Path dir() throws IOException {
        if (System.getProperty(DIR) == null) {
            System.setProperty(DIR, Files.createTempDirectory("jalbedor-sockets").toString());
        }
        return Path.of(System.getProperty(DIR));
    }

    /**
     * Only the name is used and the address namespace is ignored, so abstract and filesystem names
     * alike become files in dir(), unlike Android, where a LocalSocketAddress built from a name
     * alone is in the abstract namespace.
     */
    private static Path path(LocalSocketAddress name) throws IOException {
        return dir().resolve(name.getName());
    }

    @Implementation
    protected void listen(int backlog) {
    }

    @Implementation
    protected void bind(LocalSocketAddress name) throws IOException {
        FileChannel file = FileChannel.open(Path.of(path(name) + ".lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock held = null;
        try {
            held = file.tryLock();
        } catch (OverlappingFileLockException inThisProcess) {
        }
        if (held == null) {
            file.close();
            throw new IOException("Address already in use");
        }
        lock = file;
        Path bound = Path.of(path(name) + ".new");
        Files.deleteIfExists(bound);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(bound));
        Files.move(bound, path(name), StandardCopyOption.REPLACE_EXISTING);
    }

    @Implementation
    protected void connect(LocalSocketAddress name, int timeoutMs) throws IOException {
        open(SocketChannel.open(UnixDomainSocketAddress.of(path(name))));
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object accepted) throws IOException {
        ((ShadowLocalSocketImpl) Shadow.extract(accepted)).open(server.accept());
    }

    private void open(SocketChannel opened) throws IOException {
        opened.configureBlocking(false);
        channel = opened;
        readable = Selector.open();
        channel.register(readable, SelectionKey.OP_READ);
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                int n;
                while ((n = channel.read(buffer)) == 0 && len > 0) {
                    if (readable.select(timeout) == 0 && timeout > 0) {
                        throw new SocketTimeoutException("Try again");
                    }
                    readable.selectedKeys().clear();
                }
                return n;
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    if (channel.write(buffer) == 0) {
                        LockSupport.parkNanos(1_000_000);
                    }
                }
            }
        };
    }

    @Implementation
    protected void setOption(int option, Object value) {
        if (option == SocketOptions.SO_TIMEOUT) {
            timeout = (Integer) value;
        }
    }

    /** The selector first: a channel still registered with one is not really closed (no EOF). */
    @Implementation
    protected void close() throws IOException {
        for (Closeable c : new Closeable[] {readable, channel, server, lock}) {
            if (c != null) {
                c.close();
            }
        }
    }
}
