/*
 * Sends IME commands as broadcasts that carry an op and optional text, delivered only to one
 * target package. setTarget must succeed before send does anything, and until then every command
 * is dropped with a warning.
 */
package app.jalbedor.agent;

import android.content.Intent;

import com.ixdelin.scrcpy.util.Ln;
import com.ixdelin.scrcpy.wrappers.ServiceManager;

import java.util.regex.Pattern;

// 대상 IME 패키지로 텍스트 입력 명령을 브로드캐스트로 넘기는 통로.
public final class ImeBridge {

    public static final String ACTION = "app.jalbedor.ime.COMMAND";
    public static final String EXTRA_OP = "op";
    public static final String EXTRA_TEXT = "text";

    public static final String OP_COMPOSE = "compose";
    public static final String OP_COMMIT = "commit";
    public static final String OP_FINISH = "finish";

    /**
     * Needs at least two dot-separated segments, each starting with a letter: "com.example"
     * matches, but "example" and "1a.b" do not.
     */
    private static final Pattern PACKAGE_NAME =
            Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");

    private String targetPackage;

    static boolean isValidPackageName(String value) {
        return value != null && value.length() <= 255 && PACKAGE_NAME.matcher(value).matches();
    }

    /**
     * An invalid name is rejected without clearing the target, so an earlier valid target stays in
     * use.
     */
    public void setTarget(String packageName) {
        if (!isValidPackageName(packageName)) {
            Ln.w("[neul] invalid IME target package: " + packageName);
            return;
        }
        targetPackage = packageName;
    }

    public void send(String op, String text) {
        if (targetPackage == null) {
            Ln.w("[neul] IME target not set, dropping " + op);
            return;
        }
        Intent intent = new Intent(ACTION);
        // Restricting the intent to the target package means no other app receives the typed text.
        intent.setPackage(targetPackage);
        intent.putExtra(EXTRA_OP, op);
        if (text != null) {
            intent.putExtra(EXTRA_TEXT, text);
        }
        ServiceManager.getActivityManager().sendBroadcast(intent);
    }
}
