/*
 * Checks the exact bytes of the receipt and label samples, and how Common.chunkString turns
 * comma-separated numbers into rows of twenty bytes.
 */
package com.quadeto.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import org.junit.Test;

public class PrintTestTest {
    private static final Charset GB18030 = Charset.forName("GB18030");

    @Test
    public void piaoIsCentredFontBTextAndLineFeed() throws Exception {
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Centre justification (ESC a 1), then print mode 1, which is font B with every other flag
        // off.
        expected.write(new byte[]{0x1B, 'a', 1, 0x1B, '!', 1});
        expected.write("Sample佳博\n".getBytes(GB18030));
        expected.write(0x0A);
        assertArrayEquals(expected.toByteArray(), PrintTest.piao());
    }

    @Test
    public void tagIsNineTsplLines() {
        String expected = "SIZE 40 mm,30 mm\r\nGAP 2 mm,0 mm\r\nDIRECTION 1,0\r\nREFERENCE 0,0\r\nSET TEAR ON\r\nCLS\r\n"
                + "TEXT 20,10,\"TSS24.BF2\",0,1,1,\"4厘米等于多\"\r\nPRINT 1,1\r\nSOUND 2,100\r\n";
        assertArrayEquals(expected.getBytes(GB18030), PrintTest.tag());
    }

    @Test
    public void chunkStringFillsRowsOfTwenty() {
        StringBuilder values = new StringBuilder("200");
        // 200 plus 1 to 44 makes 45 values, so the rows hold 20, 20 and 5, with the last row
        // padded by 15 zeros. 200 does not fit a signed byte and becomes 200 - 256 = -56.
        for (int i = 1; i < 45; i++) values.append(',').append(i);
        byte[][] rows = Common.chunkString(values.toString());
        assertEquals(3, rows.length);
        assertEquals(-56, rows[0][0]);
        assertEquals(44, rows[2][4]);
        assertArrayEquals(new byte[15], java.util.Arrays.copyOfRange(rows[2], 5, 20));
    }

    @Test(expected = NumberFormatException.class)
    public void chunkStringRejectsABlankEntry() {
        Common.chunkString("1,,3");
    }
}
