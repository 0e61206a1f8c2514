/*
 * Runs as its own app_process and repeatedly hands an AgentService binder to the app through its
 * ContentProvider call method, doing all work on the main Looper. handOff is the single repeating
 * step: it checks that the APK still exists, waits until a process named after the package runs,
 * then calls the provider. It links to the returned owner binder so that the owner's death
 * schedules the next handOff. A missing APK leads to relaunching from the reinstalled path or to
 * exiting, and startup first kills older agents for the same package.
 */
package app.jalbedor.agent;

import android.content.AttributionSource;
import android.content.IContentProvider;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.ixdelin.scrcpy.util.Ln;
import com.ixdelin.scrcpy.wrappers.ServiceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

// 앱의 ContentProvider.call로 에이전트 바인더를 넘기고, 앱이 돌려준 owner 바인더가
// 죽으면 다시 넘기는 독립 에이전트 프로세스.
public final class SelfAgentMain {

    public static final String METHOD = "neul_self_agent";
    public static final String EXTRA_AGENT = "agent";
    public static final String EXTRA_OWNER = "owner";
    /**
     * Delay before every handOff retry, whether waiting for the app or the APK, after a failed
     * call, or after the owner binder dies.
     */
    private static final long RETRY_MS = 3000;
    /**
     * After launching the replacement agent, this process exits at the latest this long
     * afterwards.
     */
    private static final long RESPAWN_GRACE_MS = 10_000;
    // APK 파일이 없을 때 pm path로 재설치 여부를 다시 확인하는 횟수.
    private static final int MAX_MISSING_APK_CHECKS = 10;
    // 앱이 떠 있는데 이만큼 연달아 인계에 실패하면 에이전트를 끝낸다.
    private static final int MAX_FAILED_HANDOFFS = 100;

    private final String packageName;
    private final String authority;
    private final String apkPath;
    private final AgentService service;
    private final Binder token = new Binder();
    private final Handler handler;
    /**
     * These counters change only inside handOff, which always runs on the main Looper through
     * handler, so they need no locking.
     */
    private int failedHandoffs;
    private int missingApkChecks;

    private SelfAgentMain(String packageName, String authority, String apkPath) {
        this.packageName = packageName;
        this.authority = authority;
        this.apkPath = apkPath;
        this.service = new AgentService();
        this.handler = new Handler(Looper.getMainLooper());
    }

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: SelfAgentMain <package> <authority>");
            System.exit(2);
        }
        // Prepared only when absent, because preparing the main Looper a second time throws.
        if (Looper.getMainLooper() == null) {
            Looper.prepareMainLooper();
        }
        // CLASSPATH의 첫 항목을 이 에이전트가 돌고 있는 APK의 경로로 본다.
        String classpath = System.getenv("CLASSPATH");
        // "/a/base.apk:/b.jar" gives "/a/base.apk". With CLASSPATH unset, apkPath is empty and
        // handOff skips the APK existence check entirely.
        String apkPath = classpath == null ? "" : classpath.split(":")[0];
        // Older agents for the same package are killed before this one starts handing off.
        endOtherAgents(args[0]);
        SelfAgentMain main = new SelfAgentMain(args[0], args[1], apkPath);
        main.handler.post(() -> main.handOff());
        // Blocks for the life of the process, and all further work arrives as posted handOff
        // calls.
        Looper.loop();
    }

    private void handOff() {
        if (!apkPath.isEmpty() && !new File(apkPath).exists()) {
            // APK가 사라졌으면 몇 번 재확인한 뒤, 재설치됐으면 새 APK로 다시 띄우고
            // 정말 삭제된 경우에만 끝낸다.
            String installedApk = currentApk(packageName);
            // missingApkChecks keeps counting across calls. With a limit of 10, the first nine
            // failed pm lookups retry after 3 s, and the tenth falls through to exit.
            if (installedApk == null && ++missingApkChecks < MAX_MISSING_APK_CHECKS) {
                handler.postDelayed(this::handOff, RETRY_MS);
                return;
            }
            if (installedApk == null) {
                Ln.i("[neul] 앱이 지워져 에이전트를 끝냅니다");
                System.exit(0);
            }
            Ln.i("[neul] 앱이 업데이트돼 새 APK로 에이전트를 다시 띄웁니다 (" + packageName + ")");
            try {
                // The new agent's endOtherAgents also matches this process, so this process may be
                // killed before the grace period ends. The delayed exit covers the case where it
                // is not killed.
                new ProcessBuilder("/system/bin/sh", "-c",
                        launchCommand(installedApk, packageName, authority)).start().waitFor();
            } catch (Exception e) {
                Ln.w("[neul] 새 에이전트를 띄우지 못했습니다", e);
            }
            // 새 에이전트가 뜰 시간을 준 뒤 이 프로세스는 끝낸다.
            handler.postDelayed(() -> System.exit(0), RESPAWN_GRACE_MS);
            return;
        }
        // The app must have a running process before its provider is called, so the check repeats
        // every RETRY_MS until it does.
        if (!isAppRunning()) {
            handler.postDelayed(this::handOff, RETRY_MS);
            return;
        }
        try {
            IContentProvider provider =
                    ServiceManager.getActivityManager().getContentProviderExternal(authority, token);
            if (provider == null) {
                throw new IllegalStateException("provider not found: " + authority);
            }
            Bundle extra = new Bundle();
            extra.putBinder(EXTRA_AGENT, service);
            Bundle reply;
            try {
                reply = call(provider, authority, METHOD, extra);
            } finally {
                // The provider is needed for this one call, so its external reference is released.
                ServiceManager.getActivityManager().removeContentProviderExternal(authority, token);
            }
            IBinder owner = reply == null ? null : reply.getBinder(EXTRA_OWNER);
            if (owner == null) {
                throw new IllegalStateException("no owner binder in reply");
            }
            // Only consecutive failures count toward MAX_FAILED_HANDOFFS, and a success resets
            // them. With 3 s retries, 100 failures in a row take about five minutes.
            failedHandoffs = 0;
            // The death callback runs off the main thread, so it only posts the next handOff to
            // handler.
            owner.linkToDeath(() -> handler.postDelayed(this::handOff, RETRY_MS), 0);
            Ln.i("[neul] 에이전트 바인더를 앱에 넘겼습니다 (" + packageName + ")");
        } catch (Throwable e) {
            if (++failedHandoffs >= MAX_FAILED_HANDOFFS) {
                Ln.w("[neul] 앱이 떠 있는데 바인더를 계속 넘기지 못해 에이전트를 끝냅니다", e);
                System.exit(1);
            }
            Ln.w("[neul] 바인더를 넘기지 못했습니다, 다시 시도합니다", e);
            handler.postDelayed(this::handOff, RETRY_MS);
        }
    }

    private static String currentApk(String packageName) {
        try {
            Process process = new ProcessBuilder("pm", "path", packageName)
                    .redirectErrorStream(true)
                    .start();
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader =
                         new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                }
            }
            process.waitFor();
            String path = apkFromPmPath(output.toString());
            // The path is returned only if that file exists, so a path that is not present counts
            // as not installed.
            return path != null && new File(path).exists() ? path : null;
        } catch (Exception e) {
            Ln.w("[neul] pm path 실패", e);
            return null;
        }
    }

    /**
     * Picks the first line starting with "package:", so "package:/data/app/x/base.apk" yields
     * "/data/app/x/base.apk". Output without such a line yields null.
     */
    public static String apkFromPmPath(String output) {
        for (String line : output.split("\n")) {
            line = line.trim();
            if (line.startsWith("package:")) {
                return line.substring("package:".length());
            }
        }
        return null;
    }

    // 주어진 APK로 이 클래스를 백그라운드 app_process로 띄우는 셸 명령.
    public static String launchCommand(String apkPath, String packageName, String authority) {
        apkPath = quote(apkPath);
        packageName = quote(packageName);
        authority = quote(authority);
        // The parentheses and trailing & run app_process in a background subshell, so waitFor in
        // handOff returns once the subshell exits instead of waiting on the new agent.
        return "(CLASSPATH=" + apkPath
                + " nohup app_process / " + SelfAgentMain.class.getName()
                + " " + packageName + " " + authority
                + " </dev/null >/dev/null 2>&1 &)";
    }

    static String quote(String value) {
        // Wraps the value in single quotes and turns each inner quote into '\'' so the shell reads
        // it literally: a'b becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    // 같은 패키지를 맡은 다른 SelfAgentMain 프로세스를 끝낸다.
    static void endOtherAgents(String packageName) {
        int self = android.os.Process.myPid();
        File[] procs = new File("/proc").listFiles();
        if (procs == null) {
            return;
        }
        for (File dir : procs) {
            String name = dir.getName();
            // Only numeric /proc entries are process directories. Names that start with a digit
            // but do not parse are skipped below.
            if (name.isEmpty() || !Character.isDigit(name.charAt(0))) {
                continue;
            }
            int pid;
            try {
                pid = Integer.parseInt(name);
            } catch (NumberFormatException e) {
                continue;
            }
            if (pid == self
                    || !isAgentFor(readCmdline(new File(dir, "cmdline")), packageName)) {
                continue;
            }
            Ln.i("[neul] 예전 에이전트를 끝냅니다 (pid " + pid + ")");
            android.os.Process.killProcess(pid);
        }
    }

    static boolean isAgentFor(String[] args, String packageName) {
        // Looks for the class name followed directly by the package, matching the argument order
        // launchCommand produces and main reads.
        for (int i = 0; i + 1 < args.length; i++) {
            if (SelfAgentMain.class.getName().equals(args[i])) {
                return packageName.equals(args[i + 1]);
            }
        }
        return false;
    }

    private static String[] readCmdline(File file) {
        // Only the first 512 bytes of cmdline are read, so arguments past that point are not seen.
        byte[] buf = new byte[512];
        try (FileInputStream in = new FileInputStream(file)) {
            int n = in.read(buf);
            if (n <= 0) {
                return new String[0];
            }
            return new String(buf, 0, n).split("\0");
        } catch (Exception e) {
            return new String[0];
        }
    }

    private boolean isAppRunning() {
        return isRunning(packageName);
    }

    static boolean isRunning(String packageName) {
        File[] procs = new File("/proc").listFiles();
        if (procs == null) {
            // Treating an unreadable /proc as running lets handOff try the provider instead of
            // waiting forever.
            return true; // 못 읽으면 실행 중으로 본다
        }
        byte[] buf = new byte[256];
        for (File dir : procs) {
            String name = dir.getName();
            if (name.isEmpty() || !Character.isDigit(name.charAt(0))) {
                continue;
            }
            try (FileInputStream in = new FileInputStream(new File(dir, "cmdline"))) {
                int n = in.read(buf);
                int end = 0;
                // Only the first NUL-terminated cmdline entry is compared, so a process named
                // "pkg:remote" does not count as "pkg".
                while (end < n && buf[end] != 0) {
                    end++;
                }
                if (end > 0 && packageName.equals(new String(buf, 0, end))) {
                    return true;
                }
            } catch (Exception ignored) {
                // 읽을 수 없는 프로세스는 건너뛴다
            }
        }
        return false;
    }

    // shell(uid 2000) 신원의 AttributionSource.
    private static AttributionSource shellAttribution() {
        return new AttributionSource.Builder(android.os.Process.SHELL_UID)
                .setPackageName("com.android.shell")
                .build();
    }

    // 플랫폼 버전마다 다른 IContentProvider.call 오버로드를 차례로 시도한다.
    static Bundle call(IContentProvider provider, String authority, String method, Bundle extra)
            throws ReflectiveOperationException {
        Class<?> cls = provider.getClass();
        // Overloads are tried in order: the AttributionSource form on Android 12 and later, then
        // String forms with six, five and four parameters. A NoSuchMethodException from the last
        // lookup propagates to handOff, which retries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                Method m = cls.getMethod("call", AttributionSource.class,
                        String.class, String.class, String.class, Bundle.class);
                return (Bundle) m.invoke(
                        provider, shellAttribution(), authority, method, null, extra);
            } catch (NoSuchMethodException ignored) {
                // fall through to the String overloads
            }
        }
        String pkg = "com.android.shell";
        try {
            Method m6 = cls.getMethod("call", String.class, String.class, String.class,
                    String.class, String.class, Bundle.class);
            return (Bundle) m6.invoke(provider, pkg, null, authority, method, null, extra);
        } catch (NoSuchMethodException ignored) {
            // fall through
        }
        try {
            Method m5 = cls.getMethod("call", String.class, String.class, String.class,
                    String.class, Bundle.class);
            return (Bundle) m5.invoke(provider, pkg, authority, method, null, extra);
        } catch (NoSuchMethodException ignored) {
            // fall through
        }
        Method m4 = cls.getMethod("call", String.class, String.class, String.class, Bundle.class);
        return (Bundle) m4.invoke(provider, pkg, method, null, extra);
    }
}
