/*
 * Device stand-in: the app's side of the hand-off. Its ContentProvider answers neul_self_agent by
 * keeping the agent binder and replying with an owner binder whose death the host can signal.
 */
package app.jalbedor.agent;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class AppProvider extends ContentProvider {

    /** Agent binders in the order the app received them. */
    public final LinkedBlockingQueue<IBinder> agents = new LinkedBlockingQueue<>();
    public volatile Owner owner;

    /** An owner binder that does not die by itself: the host calls die(). */
    public static final class Owner extends Binder {
        private final List<DeathRecipient> recipients = new ArrayList<>();

        @Override
        public synchronized void linkToDeath(DeathRecipient recipient, int flags) {
            recipients.add(recipient);
        }

        @Override
        public synchronized boolean unlinkToDeath(DeathRecipient recipient, int flags) {
            return recipients.remove(recipient);
        }

        public synchronized void die() {
            for (DeathRecipient recipient : recipients) {
                recipient.binderDied();
            }
            recipients.clear();
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!SelfAgentMain.METHOD.equals(method) || extras == null) {
            return null;
        }
        agents.add(extras.getBinder(SelfAgentMain.EXTRA_AGENT));
        owner = new Owner();
        Bundle reply = new Bundle();
        reply.putBinder(SelfAgentMain.EXTRA_OWNER, owner);
        return reply;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
