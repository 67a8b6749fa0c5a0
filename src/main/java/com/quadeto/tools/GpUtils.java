/*
 * Flattens a vector of boxed bytes into a byte array of the same length and order.
 */
package com.quadeto.tools;

import java.util.Vector;

//打印指令工具
public class GpUtils {
    public static byte[] ByteTo_byte(Vector<Byte> vector) {
        byte[] bytes = new byte[vector.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = vector.get(i);
        }
        return bytes;
    }
}
