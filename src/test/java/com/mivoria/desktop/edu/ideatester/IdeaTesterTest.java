/*
 * Opens the application window before each test, finds it among the open frames, and drives its
 * fields and buttons as a user would, reading IdeaTester's private components by reflection. The
 * type helper sets each text field and sends it a key release. The click helper closes any message
 * dialog and returns its text. Serial tests open the port, send, wait for the received fields to
 * fill, then compare them with the reference fields or the inputs. After each test the port is
 * closed if it is open, and the window is disposed.
 */
package com.mivoria.desktop.edu.ideatester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the window that IdeaTester.main opens. The serial tests need the device's stand-in, so
 * this runs under stubs/with-device and Xvfb (see README).
 */
public class IdeaTesterTest {

    /**
     * The window found in start; every helper reads its private components from it.
     */
    private IdeaTester tester;

    @Before
    public void start() throws Exception {
        IdeaTester.main(new String[0]);
        // The search runs on the event thread after tasks already queued there; frames disposed by
        // earlier tests stay in getFrames, so isDisplayable keeps only the live one.
        EventQueue.invokeAndWait(() -> {
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof IdeaTester && frame.isDisplayable()) {
                    tester = (IdeaTester) frame;
                }
            }
        });
    }

    @After
    public void stop() throws Exception {
        // The button reads Close Port only while the port is open, so the port is released before
        // the next test opens it again.
        if (button("buttonPortOC").getText().equals("Close Port")) {
            click("buttonPortOC");
        }
        EventQueue.invokeAndWait(tester::dispose);
    }

    @Test
    public void startsWithReferenceForDefaults() throws Exception {
        String[] ports = SerialPortList.getPortNames();
        assertEquals("IdeaTester", tester.getTitle());
        // The default selection is expected to be the last port name the system lists.
        assertEquals(ports[ports.length - 1], this.<JList<?>>field("listPorts").getSelectedValue());
        assertEquals("11FB ED2B 0198 6DE5", texts("y1Field", "y2Field", "y3Field", "y4Field"));
    }

    @Test
    public void referenceFollowsTyping() throws Exception {
        type("1234", "ABCD", "FFFF", "0F0F", "2B7E151628AED2A6ABF7158809CF4F3C");
        assertEquals("0700 9EE2 C609 CA73", texts("y1Field", "y2Field", "y3Field", "y4Field"));
        type("12", "ABCD", "FFFF", "0F0F", "00010002000300040005000600070008");
        assertEquals("0700 9EE2 C609 CA73", texts("y1Field", "y2Field", "y3Field", "y4Field"));
    }

    @Test
    public void opensAndClosesThePort() throws Exception {
        // null means the click opened no dialog.
        assertNull(click("buttonPortOC"));
        assertEquals("Close Port", button("buttonPortOC").getText());
        assertEquals("Ports (Port opened)", this.<JLabel>field("labelPort").getText());
        assertFalse(this.<JList<?>>field("listPorts").isEnabled());
        assertNull(click("buttonPortOC"));
        assertEquals("Open Port", button("buttonPortOC").getText());
        assertEquals("Ports (Port closed)", this.<JLabel>field("labelPort").getText());
        assertTrue(this.<JList<?>>field("listPorts").isEnabled());
    }

    @Test
    public void deviceReplyMatchesReference() throws Exception {
        type("1234", "ABCD", "FFFF", "0F0F", "2B7E151628AED2A6ABF7158809CF4F3C");
        click("buttonPortOC");
        assertNull(click("buttonSend"));
        awaitReply();
        assertEquals(texts("y1Field", "y2Field", "y3Field", "y4Field"), received());
        assertEquals(Color.GREEN, this.<JPanel>field("colourPanel").getBackground());
    }

    @Test
    public void loopbackReplyEqualsInputs() throws Exception {
        type("1234", "ABCD", "FFFF", "0F0F", "2B7E151628AED2A6ABF7158809CF4F3C");
        click("jCheckBoxLoopback");
        click("buttonPortOC");
        assertNull(click("buttonSend"));
        awaitReply();
        assertEquals("1234 ABCD FFFF 0F0F", received());
        assertEquals(Color.GREEN, this.<JPanel>field("colourPanel").getBackground());
        // a key release that changes nothing keeps the echo correct
        type("1234", "ABCD", "FFFF", "0F0F", "2B7E151628AED2A6ABF7158809CF4F3C");
        assertEquals(Color.GREEN, this.<JPanel>field("colourPanel").getBackground());
    }

    @Test
    public void readKeepsBytesBeyondItsFrame() throws Exception {
        click("buttonPortOC");
        SerialPort port = tester.getSerialPort();
        // Removing the port's listener leaves the input bytes for the reader built below, so the
        // test controls how many each event asks for.
        port.removeEventListener();
        String key = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
        // Two frames are written, each of 8 word bytes and 16 key bytes; the wait polls at most
        // 100 times 50 ms for 16 bytes to arrive.
        port.writeBytes(Utils.hexStringToByteArray("1111222233334444" + key + "5555666677778888" + key));
        for (int i = 0; i < 100 && port.getInputBufferBytesCount() < 16; i++) {
            Thread.sleep(50);
        }
        // one read brings the first reply and the start of the second
        SerialPortReader reader = new SerialPortReader(tester);
        // The counts 12 and 4 add to 16; the second reply shows up only if bytes read past the
        // first reply are kept for the next event.
        reader.serialEvent(new SerialPortEvent(port, SerialPortEvent.RXCHAR, 12));
        reader.serialEvent(new SerialPortEvent(port, SerialPortEvent.RXCHAR, 4));
        // An empty task flushes the field updates the reader queued on the event thread.
        EventQueue.invokeAndWait(() -> { });
        assertEquals("5555 6666 7777 8888", received());
    }

    @Test
    public void sendingChecksPortAndFields() throws Exception {
        // Send with the port closed answers with this message.
        assertEquals("Open port first!", click("buttonSend"));
        click("buttonPortOC");
        // trim keeps a gap between the digits, as deleting the second digit leaves it
        JTextField x1Field = field("x1Field");
        EventQueue.invokeAndWait(() -> {
            try {
                x1Field.getDocument().remove(1, 1);
            } catch (javax.swing.text.BadLocationException ex) {
                throw new IllegalStateException(ex);
            }
        });
        assertEquals("Space in x1", click("buttonSend"));
        // The pause gives any reply time to arrive, so blank received fields show that nothing was
        // sent.
        Thread.sleep(500);
        assertTrue(received().isBlank());
    }

    /**
     * Reads a private field of the current window by name; the unchecked cast fails only where the
     * caller uses the value as the wrong type.
     */
    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        Field field = IdeaTester.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(tester);
    }

    private AbstractButton button(String name) throws Exception {
        return field(name);
    }

    /**
     * Joins with single spaces to match expected strings such as "1234 ABCD FFFF 0F0F".
     */
    private String texts(String... names) throws Exception {
        String[] texts = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            texts[i] = this.<JTextField>field(names[i]).getText();
        }
        return String.join(" ", texts);
    }

    private String received() throws Exception {
        return texts("y1FieldReceived", "y2FieldReceived", "y3FieldReceived", "y4FieldReceived");
    }

    /**
     * Types into the inputs and the key, then sends the key release that the key field listens
     * for.
     */
    private void type(String x1, String x2, String x3, String x4, String key) throws Exception {
        // The key field comes last, so when it gets its release the four inputs already hold their
        // new text.
        String[] names = {"x1Field", "x2Field", "x3Field", "x4Field", "keyField"};
        String[] values = {x1, x2, x3, x4, key};
        for (int i = 0; i < names.length; i++) {
            JTextField field = field(names[i]);
            String value = values[i];
            EventQueue.invokeAndWait(() -> {
                field.setText(value);
                field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED,
                        System.currentTimeMillis(), 0, KeyEvent.VK_0, '0'));
            });
        }
    }

    /**
     * Clicks on the event thread without waiting on a modal dialog: returns the message of the
     * dialog the click opened, after closing it, or null when none opened.
     */
    private String click(String name) throws Exception {
        AbstractButton button = button(name);
        CountDownLatch done = new CountDownLatch(1);
        // invokeLater keeps the test thread free: a modal dialog blocks doClick, and invokeAndWait
        // would block the test with it.
        EventQueue.invokeLater(() -> {
            button.doClick();
            done.countDown();
        });
        String[] message = {null};
        // Polls every 50 ms until a message is caught or the click returns.
        while (message[0] == null && !done.await(50, TimeUnit.MILLISECONDS)) {
            EventQueue.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        // Every dialog here is taken to hold a JOptionPane as its first content
                        // component.
                        JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                        message[0] = pane.getMessage().toString();
                        window.dispose();
                    }
                }
            });
        }
        // Disposing the dialog lets doClick return; the wait is capped at 5 s and its result is
        // not checked.
        done.await(5, TimeUnit.SECONDS);
        return message[0];
    }

    private void awaitReply() throws Exception {
        // Up to 100 polls of 50 ms, ending once any received field has text; the empty task then
        // lets the remaining field updates land.
        for (int i = 0; i < 100 && received().isBlank(); i++) {
            Thread.sleep(50);
        }
        EventQueue.invokeAndWait(() -> { });
    }
}
