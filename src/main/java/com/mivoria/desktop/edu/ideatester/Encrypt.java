package com.mivoria.desktop.edu.ideatester;

import java.math.BigInteger;

public class Encrypt {

    public static int[] z = new int[52];
    public static int round;
    public static int y1;
    public static int y2;
    public static int y3;
    public static int y4;

    public static void encryptAll(int x1, int x2, int x3, int x4, String key) {
        round=0;
        getKeys(key);
        roundModule(x1,x2,x3,x4);
        round++;
        while(round<8){roundModule(y1,y2,y3,y4);
            round++;}

        trafo(y1,y2,y3,y4);

    }
    /**
     * x2 and x3 are crossed here because each round leaves its middle words swapped.
     */
    private static void trafo(int x1, int x2, int x3, int x4) {
        y1=mulOp(x1, z[48]);
        y2=addop(x3, z[49]);
        y3=addop(x2, z[50]);
        y4=mulOp(x4, z[51]);
    }
    /**
     * Reads a hex key of at most 128 bits, zero-padded, into 52 subkeys: six per round plus four
     * for trafo.
     */
    private static void getKeys(String encryptKey) {
        BigInteger tempKey=new BigInteger(encryptKey, 16);
        String keyBin=tempKey.toString(2);
        while (keyBin.length()!=128) {keyBin="0".concat(keyBin);}
        for(int i=0; i<8; i++){
            if(i%8==0){ z[i]=Integer.parseInt(keyBin.substring(0,16),2);
            }else{z[i]=Integer.parseInt(keyBin.substring(16*(i%8),16*(i%8+1)),2);}
        }
        for(int i=8; i<52; i++){
            // every 8 subkeys the 128-bit key is rotated left by 25 bits
            if(i%8==0){
                String schluesselschnipsel= keyBin.substring(0,25);
                String schluesselrest= keyBin.substring(25,128);
                keyBin= schluesselrest.concat(schluesselschnipsel);
            }
            if(i%8==0){ z[i]=Integer.parseInt(keyBin.substring(0,16),2);
            }else{z[i]=Integer.parseInt(keyBin.substring(16*(i%8),16*(i%8+1)),2);
            }
        }
    }

    /**
     * Multiplication modulo 65537 with an input of 0 standing for 65536. Because 65536 ≡ -1, x*y
     * mod 65537 is the low 16 bits minus the high bits, and 65537 is added if that difference is
     * negative. Example: 0*0 → 65536*65536 gives low 0 and high 65536, so the result is 1. On the
     * output side too 65536 is written as 0, so the result is always a 16-bit word.
     */
    public static int mulOp(long x, long y) {
        long result;
        if (x == 0) {
            x = 65536;
        }
        if (y == 0) {
            y = 65536;
        }
        long xymod = (x * y) % 65536;
        long xydiv = (x * y) / 65536;
        if (xymod < xydiv) {
            result = xymod - xydiv + 65537;
        } else {
            result = xymod - xydiv;
        }
        return (int) (result & 0xffff);
    }
    public static int addop(int a, int b) { return ((a + b) & 0xffff); }
    public static int xor(int a, int b) { return (a ^ b) & 0xffff; }
    /**
     * Subkeys are picked by the static round, and the result is left in y1..y4.
     */
    private static void roundModule(int x1, int x2, int x3, int x4){
        int temp = mulOp(x1, z[round * 6]);
        int temp2 = addop(x2, z[1 + round * 6]);
        int temp3 = addop(x3, z[2 + round * 6]);
        int temp4 = mulOp(x4, z[3 + round * 6]);

        int temp5 = xor(temp, temp3);
        int temp6 = xor(temp2, temp4);

        int temp7 = mulOp(temp5, z[4 + round * 6]);
        int temp8 = mulOp(z[5 + round * 6], addop(temp7, temp6));

        y1 = xor(temp, temp8);
        y2 = xor(temp3, temp8);
        y3 = xor(temp2, addop(temp7, temp8));
        y4 = xor(temp4, addop(temp7, temp8));

    }




}
