/*
 * Scans the server arguments for neul_-prefixed options. It starts the extension server with the
 * session scid and token only when neul_ext is true, listing mode is off and a non-empty token is
 * given. If a client name is supplied, it is first registered through UsbPresence, and a non-null
 * displaced value ends the process with NEUL_BUSY instead.
 */
package app.jalbedor.agent;

import com.ixdelin.scrcpy.Options;
import com.ixdelin.scrcpy.util.Ln;

// 서버 인자 중 `neul_` 접두사 옵션만 골라 읽고, 켜져 있으면 확장 채널을 연다.
public final class NeulAgent {

    private static final String OPTION_PREFIX = "neul_";

    private NeulAgent() {
    }

    public static void onOptionsParsed(Options options, String... args) {
        String token = null;
        String neulClient = null;
        String neulFrom = null;
        boolean neulExt = false;
        // Starts at index 1, so args[0] is never scanned. Each option splits at its first '=', and
        // a repeated key keeps its last value.
        for (int i = 1; i < args.length; ++i) {
            String arg = args[i];
            if (!arg.startsWith(OPTION_PREFIX)) continue;
            int eq = arg.indexOf('=');
            String key = eq == -1 ? arg : arg.substring(0, eq);
            String value = eq == -1 ? "" : arg.substring(eq + 1);
            if ("neul_ext".equals(key)) {
                // Boolean.parseBoolean accepts only "true" in any case, so a bare neul_ext or
                // neul_ext=1 leaves the channel off.
                neulExt = Boolean.parseBoolean(value);
            } else if ("neul_token".equals(key)) {
                token = value;
            } else if ("neul_client".equals(key)) {
                neulClient = UsbPresence.clean(value, 64);
            } else if ("neul_from".equals(key)) {
                neulFrom = UsbPresence.clean(value, 24);
            }
        }
        if (!neulExt || options.getList()) {
            return;
        }
        if (token == null || token.isEmpty()) {
            Ln.w("[neul] neul_token이 없어 확장 채널을 열지 않습니다");
            return;
        }
        // 다른 클라이언트가 이미 쓰고 있으면 NEUL_BUSY를 알리고 끝낸다.
        if (neulClient != null && !neulClient.isEmpty()) {
            String displaced = UsbPresence.start(neulClient, neulFrom);
            if (displaced != null) {
                Ln.i("NEUL_BUSY:" + displaced);
                System.exit(1);
                return;
            }
        }
        ExtensionServer.start(options.getScid(), token);
    }
}
