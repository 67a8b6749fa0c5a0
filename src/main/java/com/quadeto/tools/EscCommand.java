/*
 * Builds an ESC/POS byte sequence by appending each command's bytes to one growing vector, with
 * text encoded as GB18030. The result is read back with getCommand, and GpUtils.ByteTo_byte can
 * flatten it into a byte array.
 */
package com.quadeto.tools;

import java.nio.charset.Charset;
import java.util.Vector;

//ESC/POS 小票指令
public class EscCommand {
    private static final Charset GB18030 = Charset.forName("GB18030");

    public enum ENABLE { OFF, ON }

    public enum FONT {
        FONTB(0x01);
        final int value;
        FONT(int value) { this.value = value; }
    }

    public enum JUSTIFICATION {
        CENTER(1);
        final int value;
        JUSTIFICATION(int value) { this.value = value; }
    }

    /**
     * Bytes in call order; nothing clears them, so one instance builds one job.
     */
    private final Vector<Byte> command = new Vector<Byte>();

    private void add(byte... bytes) {
        for (byte b : bytes) command.add(b);
    }

    // ESC a n
    public void addSelectJustification(JUSTIFICATION justification) {
        add((byte) 0x1B, (byte) 'a', (byte) justification.value);
    }

    // ESC ! n: bit 0 font B, bit 3 emphasized, bit 4 double height, bit 5 double width, bit 7 underline
    public void addSelectPrintModes(FONT font, ENABLE emphasized, ENABLE doubleHeight, ENABLE doubleWidth, ENABLE underline) {
        // Starts from the font bit and ORs in each enabled flag. For example, FONTB with
        // emphasized and double height on gives 0x01 | 0x08 | 0x10 = 0x19.
        int n = font.value;
        if (emphasized == ENABLE.ON) n |= 0x08;
        if (doubleHeight == ENABLE.ON) n |= 0x10;
        if (doubleWidth == ENABLE.ON) n |= 0x20;
        if (underline == ENABLE.ON) n |= 0x80;
        add((byte) 0x1B, (byte) '!', (byte) n);
    }

    public void addText(String text) {
        // All text goes through GB18030, including the CR LF lines that LabelCommand passes in.
        add(text.getBytes(GB18030));
    }

    public void addPrintAndLineFeed() {
        add((byte) 0x0A);
    }

    public Vector<Byte> getCommand() {
        // Returns the live vector, not a copy, so later adds also show in it.
        return command;
    }
}
