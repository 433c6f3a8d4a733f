/*
 * Swing window that sends four 16-bit hex inputs and a 128-bit hex key over a serial port, then
 * checks the 8-byte reply against reference outputs computed locally. Each key release in an input
 * or the key field calls updateReference, which runs Encrypt.encryptAll and shows its static
 * results as four padded hex words. Sending needs the port opened through handlePort, which
 * creates the SerialPort, registers a SerialPortReader and applies the line settings. sendData
 * then purges the port, checks CTS, validates the fields and writes one 48-digit hex frame. The
 * reader assembles the reply into 8-byte frames and calls updateUIAfterReceiveData, which
 * byte-swaps each word, shows it and colours the status panel green on a match or red otherwise.
 * In loopback mode a fixed all-F key slot is sent, and the reply is compared with the inputs
 * instead of the reference outputs.
 */
package com.mivoria.desktop.edu.ideatester;

import java.awt.Color;
import java.awt.EventQueue;

import javax.swing.JOptionPane;
import javax.swing.text.MaskFormatter;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

/**
 * One window holds all the state: the open port, the line settings, the loopback flag and the
 * Swing fields. The fields both carry the input and show the results, so every handler reads and
 * writes them directly instead of passing values around.
 */
public class IdeaTester extends javax.swing.JFrame {

    /**
     * This is null until the first open, and handlePort replaces it with a new instance on every
     * open. SerialPortReader reads it once, through getSerialPort, in its constructor, so it must
     * be assigned before that reader is created.
     */
    private SerialPort serialPort;
    /**
     * Holds the list entry chosen at the most recent open.
     */
    private String portName;
    /**
     * These values go to setParams unchanged.
     */
    private int baudRate = SerialPort.BAUDRATE_19200;
    /**
     * Together with baudRate these give 19200 baud, 8 data bits, 1 stop bit and odd parity.
     * handlePort applies them only after the port is open and the listener is registered.
     */
    private int dataBits = SerialPort.DATABITS_8;
    private int stopBits = SerialPort.STOPBITS_1;
    private int parity = SerialPort.PARITY_ODD;
    /**
     * jCheckBoxLoopbackActionPerformed copies the checkbox state into this flag. sendData reads it
     * to choose the key slot, while isReturnedValueCorrect reads it only when a reply arrives.
     * Toggling it between a send and the reply therefore changes which comparison is applied to
     * that reply.
     */
    private boolean loopback;

    // Variables declaration - do not modify
    private javax.swing.JButton buttonPortOC;
    private javax.swing.JButton buttonSend;
    /**
     * The background colour of colourPanel is the pass/fail indicator. It is orange when built,
     * red while a reply is pending or does not match, and green on a match.
     */
    private javax.swing.JPanel colourPanel;
    private javax.swing.JLabel inputLabel;
    private javax.swing.JCheckBox jCheckBoxLoopback;
    /**
     * Holds the key as 32 hex characters. It is passed untrimmed to Encrypt.encryptAll but trimmed
     * before it is sent.
     */
    private javax.swing.JFormattedTextField keyField;
    private javax.swing.JLabel keyLabel;
    private javax.swing.JLabel labelPort;
    private javax.swing.JList listPorts;
    private javax.swing.JScrollPane portListScrollPane;
    private javax.swing.JLabel receivedOutputLabel;
    private javax.swing.JLabel referenceOutputLabel;
    /**
     * Each of the four inputs is masked to exactly four hex characters, which is one 16-bit word.
     */
    private javax.swing.JFormattedTextField x1Field;
    private javax.swing.JFormattedTextField x2Field;
    private javax.swing.JFormattedTextField x3Field;
    private javax.swing.JFormattedTextField x4Field;
    /**
     * The yN fields show the locally computed reference outputs. The yNFieldReceived fields show
     * the reply as decoded by updateUIAfterReceiveData.
     */
    private javax.swing.JTextField y1Field;
    private javax.swing.JTextField y1FieldReceived;
    private javax.swing.JTextField y2Field;
    private javax.swing.JTextField y2FieldReceived;
    private javax.swing.JTextField y3Field;
    private javax.swing.JTextField y3FieldReceived;
    private javax.swing.JTextField y4Field;
    private javax.swing.JTextField y4FieldReceived;
    // End of variables declaration

    public IdeaTester() {
        // The widgets must exist before the next two calls, which read the port list model and the
        // x, key and y fields.
        initComponents();
        // Replaces the first-entry selection made in initComponents with the last port in the
        // list.
        listPorts.setSelectedIndex(listPorts.getModel().getSize() - 1);
        // Fills the reference outputs from the default inputs and key. No reply exists yet, so the
        // received fields are empty and the comparison fails, which turns the panel from orange to
        // red.
        updateReference();
        // The field already defaults to false, so the comparison inside updateReference above was
        // made against the reference outputs.
        loopback = false;
    }

    /**
     * Creates every widget, connects each listener to its handler method and lays out the window
     * with GroupLayout. The window is not resizable, and pack sizes it from the preferred sizes.
     */
    private void initComponents() {

        inputLabel = new javax.swing.JLabel();
        keyLabel = new javax.swing.JLabel();
        y1Field = new javax.swing.JTextField();
        y2Field = new javax.swing.JTextField();
        y3Field = new javax.swing.JTextField();
        y4Field = new javax.swing.JTextField();
        referenceOutputLabel = new javax.swing.JLabel();
        buttonSend = new javax.swing.JButton();
        buttonPortOC = new javax.swing.JButton();
        receivedOutputLabel = new javax.swing.JLabel();
        y1FieldReceived = new javax.swing.JTextField();
        y2FieldReceived = new javax.swing.JTextField();
        y3FieldReceived = new javax.swing.JTextField();
        y4FieldReceived = new javax.swing.JTextField();
        colourPanel = new javax.swing.JPanel();
        portListScrollPane = new javax.swing.JScrollPane();
        listPorts = new javax.swing.JList<>();
        labelPort = new javax.swing.JLabel();
        // Each 'H' in a MaskFormatter accepts one hex character. Unfilled positions show the
        // formatter's default placeholder, a space, which is what checkField and parseInt later
        // run into.
        x1Field = new javax.swing.JFormattedTextField(createFormatter("HHHH"));
        x2Field = new javax.swing.JFormattedTextField(createFormatter("HHHH"));
        x3Field = new javax.swing.JFormattedTextField(createFormatter("HHHH"));
        x4Field = new javax.swing.JFormattedTextField(createFormatter("HHHH"));
        // Thirty-two 'H' positions give 32 hex digits, which is 128 bits of key.
        keyField = new javax.swing.JFormattedTextField(createFormatter("HHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHH"));
        jCheckBoxLoopback = new javax.swing.JCheckBox();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("IdeaTester");
        setResizable(false);

        inputLabel.setText("Inputs (Hexadecimal)");

        keyLabel.setText("128-bit Key (Hexadecimal)");

        // The field is disabled so the user cannot edit a computed value. The black disabled-text
        // colour keeps the value readable.
        y1Field.setDisabledTextColor(Color.BLACK);
        y1Field.setEnabled(false);

        y2Field.setDisabledTextColor(Color.BLACK);
        y2Field.setEnabled(false);

        y3Field.setDisabledTextColor(Color.BLACK);
        y3Field.setEnabled(false);

        y4Field.setDisabledTextColor(Color.BLACK);
        y4Field.setEnabled(false);

        referenceOutputLabel.setText("Reference Outputs (Hexadecimal)");

        buttonSend.setText("Send Data");
        buttonSend.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonSendActionPerformed(evt);
            }
        });

        buttonPortOC.setText("Open Port");
        buttonPortOC.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonPortOCActionPerformed(evt);
            }
        });

        receivedOutputLabel.setText("Received Outputs (Hexadecimal)");

        // The received fields are read-only in the same way. Only updateUIAfterReceiveData writes
        // to them.
        y1FieldReceived.setDisabledTextColor(Color.BLACK);
        y1FieldReceived.setEnabled(false);

        y2FieldReceived.setDisabledTextColor(Color.BLACK);
        y2FieldReceived.setEnabled(false);

        y3FieldReceived.setDisabledTextColor(Color.BLACK);
        y3FieldReceived.setEnabled(false);

        y4FieldReceived.setDisabledTextColor(Color.BLACK);
        y4FieldReceived.setEnabled(false);

        colourPanel.setBackground(Color.ORANGE);

        // The panel contains no components. Its layout only gives it a 147-pixel preferred width,
        // and its height follows the port label row in the vertical group.
        javax.swing.GroupLayout colourPanelLayout = new javax.swing.GroupLayout(colourPanel);
        colourPanel.setLayout(colourPanelLayout);
        colourPanelLayout.setHorizontalGroup(
                colourPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGap(0, 147, Short.MAX_VALUE)
        );
        colourPanelLayout.setVerticalGroup(
                colourPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGap(0, 0, Short.MAX_VALUE)
        );

        portListScrollPane.setName("Ports");

        // Port names are read only once, when this model is created. A port attached later appears
        // in the list only after the program is restarted.
        listPorts.setModel(new javax.swing.AbstractListModel() {
            String[] ports = SerialPortList.getPortNames();

            public int getSize() {
                return ports.length;
            }

            public Object getElementAt(int i) {
                return ports[i];
            }
        });
        // This selection is provisional, because the constructor later selects the last entry
        // instead.
        listPorts.setSelectedIndex(0);
        portListScrollPane.setViewportView(listPorts);

        labelPort.setText("Ports (Port not opened)");

        // The default inputs must be full four-digit hex values. The constructor's call to
        // updateReference does not catch NumberFormatException.
        x1Field.setText("0000");
        x1Field.setCursor(new java.awt.Cursor(java.awt.Cursor.TEXT_CURSOR));
        x1Field.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                x1FieldActionPerformed(evt);
            }
        });
        // Every key release, including one in the middle of an edit, recomputes the reference
        // outputs through x1FieldKeyReleased.
        x1Field.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                x1FieldKeyReleased(evt);
            }
        });

        x2Field.setText("0001");
        x2Field.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                x2FieldKeyReleased(evt);
            }
        });

        x3Field.setText("0002");
        x3Field.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                x3FieldKeyReleased(evt);
            }
        });

        x4Field.setText("0003");
        x4Field.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                x4FieldKeyReleased(evt);
            }
        });

        keyField.setText("00010002000300040005000600070008");
        keyField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                keyFieldActionPerformed(evt);
            }
        });
        keyField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                keyFieldKeyReleased(evt);
            }
        });

        // The checkbox drives the loopback flag through jCheckBoxLoopbackActionPerformed.
        jCheckBoxLoopback.setText("Enable Loopback Mode");
        jCheckBoxLoopback.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxLoopbackActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally everything sits in one column, with the rows of input and output fields
        // each 80 pixels wide. The checkbox gets its own row at the bottom.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                                .addComponent(buttonPortOC, javax.swing.GroupLayout.PREFERRED_SIZE, 93, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addComponent(buttonSend))
                                                        .addComponent(portListScrollPane)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addComponent(labelPort)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addComponent(colourPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                                        .addComponent(keyField)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                                        .addGroup(layout.createSequentialGroup()
                                                                                .addComponent(y1Field, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                                .addComponent(y2Field, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                                .addComponent(y3Field, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                                .addComponent(y4Field, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE))
                                                                        .addComponent(receivedOutputLabel)
                                                                        .addGroup(layout.createSequentialGroup()
                                                                                .addComponent(y1FieldReceived, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                                .addComponent(y2FieldReceived, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                                .addComponent(y3FieldReceived, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                                .addComponent(y4FieldReceived, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE))
                                                                        .addComponent(referenceOutputLabel)
                                                                        .addComponent(inputLabel)
                                                                        .addComponent(keyLabel)
                                                                        .addGroup(layout.createSequentialGroup()
                                                                                .addComponent(x1Field, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                                .addComponent(x2Field, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                                .addComponent(x3Field, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                                .addComponent(x4Field, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)))
                                                                .addGap(0, 0, Short.MAX_VALUE)))
                                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jCheckBoxLoopback)
                                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
        );

        // This call gives both buttons the same width, and the next call does the same for the
        // four input fields.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {buttonPortOC, buttonSend});

        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {x1Field, x2Field, x3Field, x4Field});

        // From top to bottom: the port label beside the status panel, a 91-pixel port list, the
        // inputs, the key, the reference outputs, the received outputs, the checkbox, and then the
        // two buttons.
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                                        .addComponent(labelPort, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(colourPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(portListScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 91, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(inputLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(x1Field, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(x2Field, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(x3Field, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(x4Field, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(keyLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(keyField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(referenceOutputLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(y1Field, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(y2Field, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(y3Field, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(y4Field, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(receivedOutputLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(y1FieldReceived, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(y2FieldReceived, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(y3FieldReceived, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(y4FieldReceived, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jCheckBoxLoopback)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(buttonSend)
                                        .addComponent(buttonPortOC))
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sets the name that screen readers announce for the checkbox, which differs from its
        // visible text.
        jCheckBoxLoopback.getAccessibleContext().setAccessibleName("Loopback Mode");

        // Sizes the frame to the preferred sizes of the layout. It must run after the layout
        // groups are set.
        pack();
    }

    /**
     * The ParseException is swallowed, so a rejected mask yields null. The masks passed in from
     * initComponents are fixed strings of 'H'.
     */
    protected MaskFormatter createFormatter(String s) {
        MaskFormatter formatter = null;
        try {
            formatter = new MaskFormatter(s);
        } catch (java.text.ParseException exc) {
        }
        return formatter;
    }


    /**
     * SerialPortReader calls this in its constructor. Before the first open it returns null.
     */
    public SerialPort getSerialPort() {
        return serialPort;
    }

    /**
     * Toggles the port and treats the button text as the open/closed state, where "Open Port"
     * means closed. Opening needs a selected list entry and creates a new SerialPort. On success
     * it switches the button, disables the list so the selection cannot change while open, and
     * registers the reader.
     */
    private void handlePort() {
        if (buttonPortOC.getText().equalsIgnoreCase("Open Port")) {
            // The selected value is null when the list is empty or nothing is selected. In that
            // case a dialog is shown and nothing changes.
            Object val = this.listPorts.getSelectedValue();
            if (val == null) {
                JOptionPane.showMessageDialog(null, "No ports available", "Error!", JOptionPane.ERROR_MESSAGE);
                return;
            }
            portName = val.toString();
            serialPort = new SerialPort(portName);
            try {
                if (serialPort.openPort()) {
                    buttonPortOC.setText("Close Port");
                    listPorts.setEnabled(false);
                    // The reader is built here, after serialPort has been assigned above, because
                    // its constructor captures the port through getSerialPort. The mask requests
                    // received-character, flag, CTS, DSR and RLSD events, but the reader acts only
                    // on received characters.
                    serialPort.addEventListener(new SerialPortReader(this),
                            SerialPort.MASK_RXCHAR | SerialPort.MASK_RXFLAG |
                                    SerialPort.MASK_CTS | SerialPort.MASK_DSR |
                                    SerialPort.MASK_RLSD);
                    labelPort.setText("Ports (Port opened)");
                    // The line settings are applied after the listener is registered and after the
                    // UI already shows the port as open.
                    serialPort.setParams(baudRate, dataBits, stopBits, parity);
                } else {
                    // If openPort returns false, the port is closed again and the UI stays in its
                    // closed state.
                    serialPort.closePort();
                }
            } catch (SerialPortException ex) {
                // The dialog shows the exception type text from jSSC. If the exception came from
                // addEventListener or setParams, the UI has already switched to the opened state.
                JOptionPane.showMessageDialog(null, ex.getExceptionType(), "Error!", JOptionPane.ERROR_MESSAGE);
                return;
            }
        } else {
            try {
                // Closing uses the same SerialPort instance. The button, the list and the label go
                // back to their closed state only when closePort reports success.
                if (serialPort.closePort()) {
                    buttonPortOC.setText("Open Port");
                    listPorts.setEnabled(true);
                    labelPort.setText("Ports (Port closed)");
                } else {
                    JOptionPane.showMessageDialog(null, "Unable to close port.", "Error!", JOptionPane.ERROR_MESSAGE);
                }
            } catch (SerialPortException ex) {
                JOptionPane.showMessageDialog(null, ex.getExceptionType(), "Error!", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * SerialPortReader calls this with each complete 8-byte reply as uppercase hex. invokeLater
     * moves the field and colour updates onto the Swing event thread. str must hold at least 16
     * characters, otherwise substring throws inside the Runnable.
     */
    public void updateUIAfterReceiveData(final String str) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Each 16-bit word arrives low byte first, so its two byte pairs are swapped. For
                // example, received bytes 34 12 give "3412", which is shown as "1234". The next
                // words start at offsets 4, 8 and 12.
                y1FieldReceived.setText(str.substring(2, 4).concat(str.substring(0, 2)));
                y2FieldReceived.setText(str.substring(6, 8).concat(str.substring(4, 6)));
                y3FieldReceived.setText(str.substring(10, 12).concat(str.substring(8, 10)));
                y4FieldReceived.setText(str.substring(14, 16).concat(str.substring(12, 14)));
                if (isReturnedValueCorrect()) {
                    colourPanel.setBackground(Color.GREEN);
                } else {
                    colourPanel.setBackground(Color.RED);
                }
            }
        });

    }

    /**
     * Compares the received words with the reference outputs, or in loopback mode with the inputs
     * as typed. The check is exact, case-sensitive string equality, which is why the reference
     * outputs and the reader's hex are both uppercased. Empty received fields never match the
     * four-digit reference outputs.
     */
    private boolean isReturnedValueCorrect() {
        boolean result;
        if (!loopback) {
            if (y1Field.getText().equals(y1FieldReceived.getText()) && y2Field.getText().equals(y2FieldReceived.getText()) && y3Field.getText().equals(y3FieldReceived.getText()) && y4Field.getText().equals(y4FieldReceived.getText())) {
                result = true;
            } else {
                result = false;
            }
        } else {
            if (x1Field.getText().equals(y1FieldReceived.getText()) && x2Field.getText().equals(y2FieldReceived.getText()) && x3Field.getText().equals(y3FieldReceived.getText()) && x4Field.getText().equals(y4FieldReceived.getText())) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Aborts pending reads and writes and clears both driver buffers. This drops bytes left from
     * an earlier exchange before a new frame is written.
     */
    private void purgePort() throws SerialPortException {
        serialPort.purgePort(SerialPort.PURGE_RXABORT | SerialPort.PURGE_RXCLEAR | SerialPort.PURGE_TXABORT | SerialPort.PURGE_TXCLEAR);
    }

    /**
     * Rejects text that contains a space, which is what the mask leaves in unfilled positions, and
     * uses flag to name the field in the dialog. Callers trim the text first, so unfilled
     * positions at either end are removed instead of caught. Only an inner space, as in "1 23",
     * fails this check.
     */
    private boolean checkField(String field, String flag) {
        if (field.contains(" ")) {
            JOptionPane.showMessageDialog(null, "Space in " + flag, "Error!", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * The checks run in this order: port open, buffers purged, CTS asserted, then each field in
     * turn. Any failure shows a dialog and writes nothing. The frame is the four inputs in
     * four-digit slots followed by a 32-digit key slot, 48 hex digits in all, which is 24 bytes at
     * two digits per byte.
     */
    private void sendData() {
        try {
            if (serialPort.isOpened()) {
                purgePort();
                // When CTS is off, the user is told to connect the cable. The purge above has
                // already run by then.
                if (serialPort.isCTS()) {
                    String x1 = x1Field.getText().trim();
                    if (!checkField(x1, "x1")) {
                        return;
                    }
                    String x2 = x2Field.getText().trim();
                    if (!checkField(x2, "x2")) {
                        return;
                    }
                    String x3 = x3Field.getText().trim();
                    if (!checkField(x3, "x3")) {
                        return;
                    }
                    String x4 = x4Field.getText().trim();
                    if (!checkField(x4, "x4")) {
                        return;
                    }
                    String key = keyField.getText().trim();
                    if (!checkField(key, "key")) {
                        return;
                    }
                    String str = "";
                    str += Utils.convertString(x1, 4);
                    str += Utils.convertString(x2, 4);
                    str += Utils.convertString(x3, 4);
                    str += Utils.convertString(x4, 4);
                    // In loopback mode the key field is ignored, and 32 F digits fill the key
                    // slot.
                    if (!loopback) {
                        str += Utils.convertString(key, 32);
                    } else {
                        str += "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
                    }
                    // Any exception other than SerialPortException raised while building or
                    // writing the frame goes to the generic catch below, which shows it through
                    // toString.
                    byte[] data = Utils.hexStringToByteArray(str);
                    serialPort.writeBytes(data);
                } else {
                    JOptionPane.showMessageDialog(null, "Connect cable!", "Error!", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                JOptionPane.showMessageDialog(null, "Open port first!", "Error!", JOptionPane.ERROR_MESSAGE);
            }
        } catch (SerialPortException ex) {
            JOptionPane.showMessageDialog(null, ex.getExceptionType(), "Error!", JOptionPane.ERROR_MESSAGE);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(null, ex.toString(), "Error!", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Recomputes the reference outputs from the inputs and the key field. parseInt with radix 16
     * throws NumberFormatException on a partly filled field such as "12  ". That happens before
     * any output is written, so the previous outputs and panel colour stay. The key handlers catch
     * this exception, while the constructor relies on the defaults being valid.
     */
    private void updateReference() {
        int x1 = Integer.parseInt(x1Field.getText(), 16);
        int x2 = Integer.parseInt(x2Field.getText(), 16);
        int x3 = Integer.parseInt(x3Field.getText(), 16);
        int x4 = Integer.parseInt(x4Field.getText(), 16);
        // encryptAll leaves its results in Encrypt's static y1 to y4, which are read right after
        // it. This call must therefore come before those reads, with no other encryptAll call in
        // between.
        Encrypt.encryptAll(x1, x2, x3, x4, keyField.getText());
        String str;
        str = Integer.toHexString(Encrypt.y1).toUpperCase();
        // Left-pads the word to four digits. For example, 0x1F becomes "1f", then "1F", then
        // "001F". The loop only adds digits, so text already four or more long is kept as it is.
        for (; str.length() < 4; str = "0".concat(str)) ;
        y1Field.setText(str);
        str = Integer.toHexString(Encrypt.y2).toUpperCase();
        for (; str.length() < 4; str = "0".concat(str)) ;
        y2Field.setText(str);
        str = Integer.toHexString(Encrypt.y3).toUpperCase();
        for (; str.length() < 4; str = "0".concat(str)) ;
        y3Field.setText(str);
        str = Integer.toHexString(Encrypt.y4).toUpperCase();
        for (; str.length() < 4; str = "0".concat(str)) ;
        y4Field.setText(str);
        // Checks the last received reply as updateUIAfterReceiveData does. Editing inputs after a
        // reply turns the panel red unless that reply still matches.
        if (isReturnedValueCorrect()) {
            colourPanel.setBackground(Color.GREEN);
        } else {
            colourPanel.setBackground(Color.RED);
        }
    }

    /**
     * The button text doubles as the open flag. The panel turns red before sending so an older
     * green result does not stay on screen. Only a matching reply turns it green again, and it
     * stays red if sending fails.
     */
    private void buttonSendActionPerformed(java.awt.event.ActionEvent evt) {
        if (buttonPortOC.getText().equalsIgnoreCase("Close Port")) {
            colourPanel.setBackground(Color.RED);
            sendData();
        } else {
            JOptionPane.showMessageDialog(null, "Open port first!", "Error!", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void buttonPortOCActionPerformed(java.awt.event.ActionEvent evt) {
        handlePort();
    }

    private void x1FieldActionPerformed(java.awt.event.ActionEvent evt) {

    }

    /**
     * A NumberFormatException here only means the field does not yet hold a full hex value, so the
     * last reference outputs stay on screen.
     */
    private void x1FieldKeyReleased(java.awt.event.KeyEvent evt) {
        try {
            updateReference();
        } catch (NumberFormatException ex) {
            // Do nothing
        }
    }

    /**
     * Handled the same way as x1FieldKeyReleased, for edits to the second input.
     */
    private void x2FieldKeyReleased(java.awt.event.KeyEvent evt) {
        try {
            updateReference();
        } catch (NumberFormatException ex) {
            // Do nothing
        }
    }

    private void x3FieldKeyReleased(java.awt.event.KeyEvent evt) {
        try {
            updateReference();
        } catch (NumberFormatException ex) {
            // Do nothing
        }
    }

    private void x4FieldKeyReleased(java.awt.event.KeyEvent evt) {
        try {
            updateReference();
        } catch (NumberFormatException ex) {
            // Do nothing
        }
    }

    /**
     * Handled the same way as the input handlers, for edits to the key. The key text reaches
     * encryptAll untrimmed.
     */
    private void keyFieldKeyReleased(java.awt.event.KeyEvent evt) {
        try {
            updateReference();
        } catch (NumberFormatException ex) {
            // Do nothing
        }
    }

    private void keyFieldActionPerformed(java.awt.event.ActionEvent evt) {

    }

    /**
     * Only the flag changes here, and the panel colour is not rechecked. The new mode takes effect
     * at the next reply or the next edit to an input or the key.
     */
    private void jCheckBoxLoopbackActionPerformed(java.awt.event.ActionEvent evt) {
        if (jCheckBoxLoopback.isSelected()) {
            loopback = true;
        } else {
            loopback = false;
        }
    }

    /**
     * Selects the Nimbus look and feel when it is installed and otherwise keeps the default. Any
     * failure is logged at SEVERE level and startup continues.
     */
    public static void main(String args[]) {

        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(IdeaTester.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(IdeaTester.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(IdeaTester.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(IdeaTester.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        // The frame is created and shown on the Swing event thread, so the constructor's widget
        // setup and updateReference run there too.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new IdeaTester().setVisible(true);
            }
        });
    }
}
