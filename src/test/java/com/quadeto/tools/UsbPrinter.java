/*
 * Builds UsbDevice objects for tests and shadows UsbManager and UsbDeviceConnection with static
 * state that tests read and reset. requestPermission stores each PendingIntent in asked, so reply
 * can later send the answer. openDevice counts open connections and close counts them down. Bulk
 * transfers append to received unless offline is set. Because all of this is static, each test has
 * to reset it before use.
 */
package com.quadeto.tools;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * The device's part in the tests: USB devices as Robolectric plays them, the permission requests the app makes,
 * and a printer that keeps the bytes it receives and answers string descriptor 3 with its serial number.
 */
public class UsbPrinter {
    public static final String SERIAL = "GP-58-001";

    public static UsbDevice device(String name, int interfaceClass, String serial) {
        // One interface of the given class with one bulk endpoint at address 0x01. Its direction
        // bit is clear, so it is an OUT endpoint the app writes to.
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", interfaceClass, 1, 2);
        usbInterface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        // The serial goes both to the builder and to the serial reader below; the reader returns
        // it for any package name.
        return new UsbDevice.Builder(name, 0x0471, 0x0055, 0, 0, 0, "Gprinter", "GP-58", "1.0",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    /** Answers the permission request for the device as the system does. */
    public static void reply(Context context, UsbDevice device, boolean granted) throws Exception {
        // The device must already be in asked, or get returns null. The extras are the ones a
        // permission result carries.
        Manager.asked.get(device).send(context, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        /**
         * Insertion-ordered, keyed by device, holding the PendingIntent of that device's latest
         * request.
         */
        public static final Map<UsbDevice, PendingIntent> asked = new LinkedHashMap<>();
        /** Whether the printer can be opened, and how many connections to it are open. */
        public static boolean opens = true;
        public static int open;

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            // Simulates a printer that cannot be opened; no connection is counted.
            if (!opens) return null;
            open++;
            return super.openDevice(device);
        }

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            // Only records the request; the answer is sent later by reply.
            asked.put(device, pi);
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        /**
         * Collects the bytes of every successful bulk transfer across all connections.
         */
        public static final ByteArrayOutputStream received = new ByteArrayOutputStream();
        /** An offline printer times out on every bulk transfer. */
        public static boolean offline;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Returns -1 without recording anything.
            if (offline) return -1;
            received.write(buffer, 0, length);
            return length;
        }

        @Implementation
        protected void close() {
            // Pairs with open++ in openDevice, so a count of 0 means every opened connection was
            // closed.
            Manager.open--;
        }

        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            // value 3 << 8 | 3 = 0x0303 carries descriptor type 3 (string) in its high byte and
            // index 3 in its low byte. Any other value returns -1.
            if (value != (3 << 8 | 3)) return -1;
            byte[] text = SERIAL.getBytes(StandardCharsets.UTF_16LE);
            // String descriptor layout: a length byte, type 3, then the UTF-16LE text. SERIAL's 9
            // characters give 18 bytes, so the length is 20, and the caller's buffer must hold
            // that many bytes.
            buffer[0] = (byte) (text.length + 2);
            buffer[1] = 3;
            System.arraycopy(text, 0, buffer, 2, text.length);
            return text.length + 2;
        }
    }
}
