/*
 * Plain JUnit tests, without Robolectric, of the bytes that ControlMessages builds. Each message
 * is decoded with the scrcpy ControlMessageReader, and read() also requires that no byte is left
 * over, so a wrong length fails even when the fields decode. Other tests cover clamping in the
 * float-to-fixed-point conversion, the cut of long UTF-8 text at a character boundary,
 * DeviceMessageParser keeping only clipboard texts, and VideoConstraints' sizing.
 */
package app.jalbedor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixdelin.scrcpy.control.ControlMessage;
import com.ixdelin.scrcpy.control.ControlMessageReader;
import com.ixdelin.scrcpy.control.DeviceMessage;
import com.ixdelin.scrcpy.control.DeviceMessageWriter;
import com.ixdelin.scrcpy.video.VideoConstraints;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The bytes of control and device messages, fixed-point bounds and the video size. */
public class SessionRulesTest {

    private static ControlMessage read(byte[] bytes) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        ControlMessage msg = new ControlMessageReader(in).read();
        // Nothing left in the stream means the reader took exactly the bytes that were built, no
        // fewer.
        assertEquals("whole message read", 0, in.available());
        return msg;
    }

    @Test
    public void controlMessagesDecodeToTheSameMessage() throws IOException {
        // The meta state 0x41 comes back as 65.
        ControlMessage key = read(ControlMessages.keycode(1, 66, 2, 0x41));
        assertEquals("0 1 66 2 65", key.getType() + " " + key.getAction() + " " + key.getKeycode() + " "
                + key.getRepeat() + " " + key.getMetaState());
        assertEquals("héllo", read(ControlMessages.text("héllo")).getText());
        // A negative pointer id such as -2 comes back unchanged, and pressure 0.5 is expected back
        // as exactly 0.5.
        ControlMessage touch = read(ControlMessages.touch(2, -2L, 10, 20, 136, 200, 0.5f, 1, 3));
        assertEquals("2 2 -2 10 20 136 200 0.5 1 3", touch.getType() + " " + touch.getAction() + " "
                + touch.getPointerId() + " " + touch.getX() + " " + touch.getY() + " " + touch.getScreenWidth() + " "
                + touch.getScreenHeight() + " " + touch.getPressure() + " " + touch.getActionButton() + " "
                + touch.getButtons());
        ControlMessage scroll = read(ControlMessages.scroll(5, 6, 120, 200, -4f, 8f, 1));
        assertEquals("3 5 6 120 200 -4.0 8.0 1", scroll.getType() + " " + scroll.getX() + " " + scroll.getY() + " "
                + scroll.getScreenWidth() + " " + scroll.getScreenHeight() + " " + scroll.getHScroll() + " "
                + scroll.getVScroll() + " " + scroll.getButtons());
        assertEquals(1, read(ControlMessages.backOrScreenOn(1)).getAction());
        // Types 5 to 7 are built from the type alone, and read() proves the reader expects no
        // payload after them.
        for (int type = 5; type <= 7; type++) {
            assertEquals(type, read(ControlMessages.empty(type)).getType());
        }
        assertEquals(2, read(ControlMessages.getClipboard(2)).getCopyKey());
        ControlMessage set = read(ControlMessages.setClipboard(7, "hello", true));
        assertEquals("9 7 true hello", set.getType() + " " + set.getSequence() + " " + set.getPaste() + " "
                + set.getText());
        assertEquals(false, read(ControlMessages.setDisplayPower(false)).getOn());
        assertEquals(true, read(ControlMessages.setDisplayPower(true)).getOn());
        // An unknown type byte makes the reader throw instead of returning a message.
        assertThrows(IOException.class, () -> read(new byte[] {42}));
    }

    @Test
    public void fixedPointIsClampedToItsRange() {
        // The unsigned form clamps to 0..0xFFFF. -1 gives 0, 0.5 gives 0.5 * 65536 = 0x8000, and 1
        // would give 65536, so it clamps to 0xFFFF, as 3 does.
        assertEquals(0, ControlMessages.floatToU16FixedPoint(-1f));
        assertEquals((short) 0x8000, ControlMessages.floatToU16FixedPoint(0.5f));
        assertEquals((short) 0xFFFF, ControlMessages.floatToU16FixedPoint(1f));
        assertEquals((short) 0xFFFF, ControlMessages.floatToU16FixedPoint(3f));
        // The signed form clamps to -0x8000..0x7FFF. -0.25 gives -0.25 * 32768 = -0x2000, and 1
        // gives 0x7FFF, not 0x8000.
        assertEquals(-0x8000, ControlMessages.floatToI16FixedPoint(-1f));
        assertEquals(-0x8000, ControlMessages.floatToI16FixedPoint(-3f));
        assertEquals(-0x2000, ControlMessages.floatToI16FixedPoint(-0.25f));
        assertEquals(0x7FFF, ControlMessages.floatToI16FixedPoint(1f));
        assertEquals(0x7FFF, ControlMessages.floatToI16FixedPoint(3f));
    }

    @Test
    public void textIsCutBeforeASplitCharacter() throws IOException {
        String a299 = "a".repeat(299);
        assertEquals(a299, read(ControlMessages.text(a299 + "é")).getText()); // é would end at byte 301
        // 298 'a' plus the two-byte é is exactly 300 bytes, so nothing is cut.
        assertEquals(a299.substring(1) + "é", read(ControlMessages.text(a299.substring(1) + "é")).getText());
        assertEquals(a299 + "a", read(ControlMessages.text(a299 + "a€")).getText()); // 3-byte € cut at 300
    }

    @Test
    public void deviceMessagesPassOnlyClipboard() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeviceMessageWriter writer = new DeviceMessageWriter(out);
        // The stream mixes a clipboard message, a clipboard ack, raw UHID output and a second
        // clipboard message. Only the two texts reach the listener, so the parser must skip the
        // other two by their lengths.
        writer.write(DeviceMessage.createClipboard("a"));
        writer.write(DeviceMessage.createAckClipboard(7));
        out.write(new byte[] {2, 0, 1, 0, 3, 9, 9, 9}); // UHID output: id 1, 3 bytes
        writer.write(DeviceMessage.createClipboard("bé"));
        List<String> clips = new ArrayList<>();
        new DeviceMessageParser(new ByteArrayInputStream(out.toByteArray())).readAll(clips::add);
        assertEquals(List.of("a", "bé"), clips);

        // The same bytes plus a trailing type 3 make readAll throw, with the type named in the
        // message.
        out.write(3);
        IOException e = assertThrows(IOException.class,
                () -> new DeviceMessageParser(new ByteArrayInputStream(out.toByteArray())).readAll(clips::add));
        assertTrue(e.getMessage().contains("type: 3"));
    }

    @Test
    public void videoSizeKeepsRatioUnderMaxSizeWithEvenSides() {
        // 470 is scaled to 200 and 320 * 200 / 470 = 136.2 becomes 136. The swapped display gives
        // the swapped size.
        assertEquals("136x200", new VideoConstraints(200, 2, null).computeVideoSize(320, 470).toString());
        assertEquals("200x136", new VideoConstraints(200, 2, null).computeVideoSize(470, 320).toString());
        // A max size of 0 sets no limit, yet the odd sides 321x471 still become the even 320x470.
        assertEquals("320x470", new VideoConstraints(0, 2, null).computeVideoSize(321, 471).toString());
        // A max size above both sides leaves the size unchanged.
        assertEquals("320x470", new VideoConstraints(1920, 2, null).computeVideoSize(320, 470).toString());
    }
}
