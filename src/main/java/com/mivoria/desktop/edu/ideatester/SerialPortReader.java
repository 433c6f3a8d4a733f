package com.mivoria.desktop.edu.ideatester;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

/**
 * Collects incoming bytes into 8-byte replies and passes each complete reply to IdeaTester as
 * upper-case hex.
 */
public class SerialPortReader implements SerialPortEventListener {
    private IdeaTester tester;
    private SerialPort serialPort;
    private byte[] rx;
    private int index;


    public SerialPortReader(IdeaTester tester) {
        this.tester = tester;
        // Copies the port reference, so the tester's port must be assigned before this is
        // constructed.
        this.serialPort = tester.getSerialPort();
        rx = new byte[8];
        index = 0;
    }

    public void serialEvent(SerialPortEvent event) {
        if (event.isRXCHAR()) {// If data has come
            try {
                int len = event.getEventValue();
                byte[] cipher = serialPort.readBytes(len);
                // Copies at most what completes the 8-byte frame at a time. With index 6 and len
                // 4, two bytes complete this frame and the other two start the next one.
                for (int offset = 0; offset < len; ) {
                    int numBytesCopy = len - offset;
                    if (numBytesCopy > (8 - index)) {
                        numBytesCopy = 8 - index;
                    }
                    System.arraycopy(cipher, offset, rx, index, numBytesCopy);
                    index += numBytesCopy;
                    offset += numBytesCopy;
                    if (index == 8) {
                        tester.updateUIAfterReceiveData(Utils.byteArrayToHexString(rx).toUpperCase());
                        index = 0;
                    }
                }
            } catch (SerialPortException ex) {
                System.out.println(ex);
            }
        } else if (event.isCTS()) {// If CTS line has changed state
            if (event.getEventValue() == 1) {// If line is ON
            }
        } else if (event.isDSR()) {// If DSR line has changed state
            if (event.getEventValue() == 1) {// If line is ON
            }
        } else if (event.isBREAK() || event.isERR() || event.isRING() ||
                event.isRLSD() || event.isRXFLAG() || event.isTXEMPTY()) {
        }
    }
}
