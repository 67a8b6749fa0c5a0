/*
 * Builds two fixed test print jobs and returns them as byte arrays through GpUtils. One is a
 * centered receipt line built with EscCommand. The other is a 40 by 30 label built with
 * LabelCommand, with one line of text and a beep after printing. Each method creates its own
 * builder, so the two can be called in any order.
 */
package com.quadeto.tools;

//小票，标签打印测试
public class PrintTest {
    public static byte[] piao() {
        EscCommand esc = new EscCommand();
        esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
        esc.addSelectPrintModes(EscCommand.FONT.FONTB,
                EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF,
                EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
        esc.addText("Sample佳博\n");
        esc.addPrintAndLineFeed();
        return GpUtils.ByteTo_byte(esc.getCommand());
    }
    public static byte[] tag() {
        LabelCommand tsc = new LabelCommand();
        tsc.addSize(40, 30); // 设置标签尺寸，按照实际尺寸设置
        tsc.addGap(2); // 设置标签间隙，按照实际尺寸设置，如果为无间隙纸则设置为0
        tsc.addDirection(LabelCommand.DIRECTION.BACKWARD, LabelCommand.MIRROR.NORMAL);// 设置打印方向
        tsc.addReference(0, 0);// 设置原点坐标
        tsc.addTear(EscCommand.ENABLE.ON); // 撕纸模式开启
        // The buffer is cleared after size, gap, direction and origin are set and before text is
        // drawn, so the text lands on an empty buffer.
        tsc.addCls();// 清除打印缓冲区
        // 绘制简体中文
        tsc.addText(20, 10, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE, LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
                "4厘米等于多");
        tsc.addPrint(1,1); // 打印标签
        tsc.addSound(2, 100); // 打印标签后 蜂鸣器响
        return GpUtils.ByteTo_byte(tsc.getCommand());
    }
}
