/*
 * Builds TSPL label commands as text lines, each ending in CR LF. It stores them through an
 * EscCommand, so they become GB18030 bytes in call order. The small enums carry the numbers or
 * font name written into each line. getCommand hands back the same vector the EscCommand holds.
 */
package com.quadeto.tools;

import java.util.Vector;

//TSPL 标签指令, 每条指令一行, 以 CR LF 结尾
public class LabelCommand {
    public enum DIRECTION {
        BACKWARD(1);
        final int value;
        DIRECTION(int value) { this.value = value; }
    }

    public enum MIRROR {
        NORMAL(0);
        final int value;
        MIRROR(int value) { this.value = value; }
    }

    public enum FONTTYPE {
        SIMPLIFIED_CHINESE("TSS24.BF2");
        final String value;
        FONTTYPE(String value) { this.value = value; }
    }

    public enum ROTATION {
        ROTATION_0(0);
        final int value;
        ROTATION(int value) { this.value = value; }
    }

    public enum FONTMUL {
        MUL_1(1);
        final int value;
        FONTMUL(int value) { this.value = value; }
    }

    private final EscCommand command = new EscCommand();

    private void addLine(String line) {
        // For example, addSize(40, 30) appends the bytes of "SIZE 40 mm,30 mm" followed by CR LF.
        command.addText(line + "\r\n");
    }

    public void addSize(int width, int height) {
        addLine("SIZE " + width + " mm," + height + " mm");
    }

    public void addGap(int gap) {
        addLine("GAP " + gap + " mm,0 mm");
    }

    public void addDirection(DIRECTION direction, MIRROR mirror) {
        addLine("DIRECTION " + direction.value + "," + mirror.value);
    }

    public void addReference(int x, int y) {
        addLine("REFERENCE " + x + "," + y);
    }

    public void addTear(EscCommand.ENABLE enable) {
        // Writes the enum's name, so ON gives "SET TEAR ON".
        addLine("SET TEAR " + enable.name());
    }

    public void addCls() {
        addLine("CLS");
    }

    public void addText(int x, int y, FONTTYPE font, ROTATION rotation, FONTMUL xScale, FONTMUL yScale, String text) {
        // Font name and text are wrapped in double quotes. With x 20, y 10, the simplified Chinese
        // font, rotation 0 and both scales 1, the line starts TEXT 20,10,"TSS24.BF2",0,1,1,
        // followed by the quoted text.
        addLine("TEXT " + x + "," + y + ",\"" + font.value + "\"," + rotation.value + "," + xScale.value + "," + yScale.value + ",\"" + text + "\"");
    }

    public void addPrint(int m, int n) {
        addLine("PRINT " + m + "," + n);
    }

    public void addSound(int level, int interval) {
        addLine("SOUND " + level + "," + interval);
    }

    public Vector<Byte> getCommand() {
        return command.getCommand();
    }
}
