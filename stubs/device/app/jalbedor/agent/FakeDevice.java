/*
 * Device stand-in: the system services that Robolectric lacks, registered as their AIDL
 * interfaces (activity: content providers reached from outside an app; activity_task: the focused
 * task), and the shell's identity (uid 2000 owning com.android.shell).
 */
package app.jalbedor.agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityTaskManager;
import android.app.ContentProviderHolder;
import android.app.IActivityManager;
import android.app.IActivityTaskManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

public final class FakeDevice {

    /** Providers by authority, as the activity manager hands them out. */
    static final Map<String, ContentProvider> providers = new HashMap<>();
    /** The top activity of the focused task; null for no focused task. */
    public static volatile ComponentName focused;
    /** Makes the activity task manager fail, as a broken service would. */
    public static volatile boolean taskServiceFails;

    private FakeDevice() {
    }

    /** External provider references taken and not yet released. */
    public static volatile int externalReferences;

    /** What the fake activity manager answers; its methods mirror IActivityManager's. */
    public static final class ActivityService {
        public ContentProviderHolder getContentProviderExternal(String name, int userId, IBinder token, String tag) {
            ContentProvider provider = providers.get(name);
            if (provider == null) {
                return null;
            }
            externalReferences++;
            ContentProviderHolder holder = new ContentProviderHolder(null);
            holder.provider = provider.getIContentProvider();
            return holder;
        }

        public void removeContentProviderExternalAsUser(String name, IBinder token, int userId) {
            externalReferences--;
        }
    }

    /** What the fake activity task manager answers; its methods mirror IActivityTaskManager's. */
    public static final class ActivityTaskService {
        public ActivityTaskManager.RootTaskInfo getFocusedRootTaskInfo() {
            if (taskServiceFails) {
                throw new IllegalStateException("activity_task is broken");
            }
            if (focused == null) {
                return null;
            }
            ActivityTaskManager.RootTaskInfo info = new ActivityTaskManager.RootTaskInfo();
            info.topActivity = focused;
            return info;
        }
    }

    /** Registers the services and the shell identity on the device. */
    public static void boot() {
        providers.clear();
        focused = null;
        taskServiceFails = false;
        ShadowServiceManager.addBinderService("activity", IActivityManager.class,
                ReflectionHelpers.createDelegatingProxy(IActivityManager.class, new ActivityService()));
        ShadowServiceManager.addBinderService("activity_task", IActivityTaskManager.class,
                ReflectionHelpers.createDelegatingProxy(IActivityTaskManager.class, new ActivityTaskService()));
        PackageInfo shell = new PackageInfo();
        shell.packageName = "com.android.shell";
        shell.applicationInfo = new ApplicationInfo();
        shell.applicationInfo.packageName = shell.packageName;
        shell.applicationInfo.uid = android.os.Process.SHELL_UID;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(shell);
        ShadowBinder.setCallingUid(android.os.Process.SHELL_UID);
    }

    /** Installs the app's provider for authority. */
    public static AppProvider installApp(String authority) {
        AppProvider provider = Robolectric.setupContentProvider(AppProvider.class, authority);
        providers.put(authority, provider);
        return provider;
    }
}
