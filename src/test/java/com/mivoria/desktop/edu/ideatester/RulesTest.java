/*
 * Checks the hex helpers and Encrypt directly, with no window or port.
 */
package com.mivoria.desktop.edu.ideatester;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RulesTest {

    @Test
    public void utilsPadsAndReversesBytes() {
        assertEquals("3412", Utils.convertString("1234", 4));
        // "12" is padded to "0012", and its byte pairs are taken last first: "12", then "00".
        assertEquals("1200", Utils.convertString("12", 4));
        assertEquals("0f0e0d0c0b0a09080706050403020100",
                Utils.convertString("000102030405060708090a0b0c0d0e0f", 32));
        assertArrayEquals(new byte[] {(byte) 0xAB, 0x0C}, Utils.hexStringToByteArray("ab0C"));
        assertEquals("0aff", Utils.byteArrayToHexString(new byte[] {0x0A, (byte) 0xFF}));
    }

    @Test
    public void encryptWritesTheWord65536AsZero() {
        assertEquals(0, Encrypt.mulOp(0, 1));
        // encryptAll leaves its result in the static fields y1 to y4, which are read right after
        // the call.
        Encrypt.encryptAll(0x0000, 0x1A23, 0x0002, 0x0003, "00010002000300040005000600070008");
        assertArrayEquals(new int[] {0x0000, 0x6F97, 0x37D8, 0x7E05},
                new int[] {Encrypt.y1, Encrypt.y2, Encrypt.y3, Encrypt.y4});
    }
}
