/* Stand-in for the vendored mirroring server's audio capture failure, written from its callers here. */
package com.ixdelin.scrcpy.audio;

public class AudioCaptureException extends Exception {
}
