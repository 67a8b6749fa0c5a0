/*
 * Exercises USBPrint against the fake USB devices in UsbPrinter, whose shadows replace
 * Robolectric's UsbManager and UsbDeviceConnection. One printer and one keyboard are attached, the
 * static shadow state is reset, and init is called with a callback that collects events. The tests
 * answer the permission request and broadcast attach and detach. They print by id or by serial
 * number, and make the printer fail to open or to take the bytes. A final test reads a string
 * descriptor.
 */
package com.quadeto.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.zalbefen.rider.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbPrinter.Manager.class, UsbPrinter.Connection.class})
public class USBPrintTest {
    // The two devices differ in interface class (7 and 3) and in serial number; only the printer
    // should be asked for permission.
    private final UsbDevice printer = UsbPrinter.device("/dev/bus/usb/001/002", 7, UsbPrinter.SERIAL);
    private final UsbDevice keyboard = UsbPrinter.device("/dev/bus/usb/001/003", 3, "KB-1");
    private final Page.Callback events = new Page.Callback();
    private Page page;
    private USBPrint usb;
    private UsbManager manager;

    @Before
    public void setUp() throws Exception {
        page = new Page();
        manager = page.activity.getSystemService(UsbManager.class);
        shadowOf(manager).addOrUpdateUsbDevice(printer, false);
        shadowOf(manager).addOrUpdateUsbDevice(keyboard, false);
        // The shadows keep their state in static fields, so each test resets them first.
        UsbPrinter.Manager.asked.clear();
        UsbPrinter.Connection.received.reset();
        UsbPrinter.Connection.offline = false;
        UsbPrinter.Manager.opens = true;
        UsbPrinter.Manager.open = 0;
        usb = page.module(USBPrint.class);
        usb.init(new JSONObject(), events);
    }

    private JSONObject print(String options) throws Exception {
        Page.Callback callback = new Page.Callback();
        usb.print(JSONObject.parseObject(options), callback);
        // Returns the first result, which holds the event name.
        return (JSONObject) callback.next();
    }

    private void broadcast(String action) {
        page.activity.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, printer));
        // Broadcast receivers run on the main looper, so it is idled for them to handle the
        // intent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initAsksPrintersOnlyAndReportsPermissionAttachAndDetach() throws Exception {
        // Only the printer was asked, during the init call in setUp.
        assertEquals(java.util.Collections.singleton(printer), UsbPrinter.Manager.asked.keySet());
        // Grants permission by sending the PendingIntent that the app handed to requestPermission.
        UsbPrinter.reply(page.activity, printer, true);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject permission = (JSONObject) events.got.poll();
        assertEquals("ACTION_USB_PERMISSION", permission.getString("event"));
        // The granted printer is reported with id 0, which print uses below.
        assertEquals(0, (int) permission.getInteger("id"));
        assertEquals("/dev/bus/usb/001/002", permission.getString("deviceName"));
        assertEquals("GP-58", permission.getString("productName"));
        assertEquals(UsbPrinter.SERIAL, permission.getString("serialNumber"));
        assertTrue(permission.getBoolean("state"));

        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Attach and detach events carry only the event name and the serial number.
        assertEquals(JSONObject.parseObject("{\"event\":\"ACTION_USB_DEVICE_ATTACHED\",\"serialNumber\":\"GP-58-001\"}"), events.got.poll());
        assertEquals(JSONObject.parseObject("{\"event\":\"ACTION_USB_DEVICE_DETACHED\",\"serialNumber\":\"GP-58-001\"}"), events.got.poll());
    }

    @Test
    public void printSendsTheBytesByIdOrSerialNumber() throws Exception {
        UsbPrinter.reply(page.activity, printer, true);
        shadowOf(Looper.getMainLooper()).idle();
        // "27,64,255" becomes 27, 64, -1, since 255 - 256 = -1. The second call finds the same
        // printer by serial number.
        assertEquals("TRANSFER_COMPLETED", print("{\"id\":0,\"bytes\":\"27,64,255\"}").getString("event"));
        assertEquals("TRANSFER_COMPLETED", print("{\"serialNumber\":\"GP-58-001\",\"bytes\":\"-1,10\"}").getString("event"));
        // Both jobs reach the connection in order.
        assertArrayEquals(new byte[]{27, 64, -1, -1, 10}, UsbPrinter.Connection.received.toByteArray());
        // Each print opens a connection and closes it again, so the open count is back to 0.
        assertEquals(0, UsbPrinter.Manager.open);
    }

    @Test
    public void printReportsAPrinterThatFailsToOpenOrToTakeTheBytes() throws Exception {
        UsbPrinter.reply(page.activity, printer, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Opening succeeds, but every bulk transfer returns -1.
        UsbPrinter.Connection.offline = true;
        assertEquals("TRANSFER_FAILED", print("{\"id\":0,\"bytes\":\"27,64\"}").getString("event"));
        // openDevice now returns null.
        UsbPrinter.Manager.opens = false;
        assertEquals("DEVICE_OPEN_FAILED", print("{\"serialNumber\":\"GP-58-001\",\"bytes\":\"27,64\"}").getString("event"));
    }

    @Test
    public void printToAnUnknownOrUnnamedDeviceSendsNothing() throws Exception {
        // No permission reply is sent in this test, and both id 0 and an unknown serial number are
        // reported as not existing.
        assertEquals("DEVICE_NOT_EXISTS", print("{\"id\":0,\"bytes\":\"1\"}").getString("event"));
        assertEquals("DEVICE_NOT_EXISTS", print("{\"serialNumber\":\"nope\",\"bytes\":\"1\"}").getString("event"));

        Page.Callback callback = new Page.Callback();
        // Neither id nor serial number is given: the result is only a toast, with no callback
        // result and no bytes sent.
        usb.print(JSONObject.parseObject("{\"bytes\":\"1\"}"), callback);
        assertEquals("请传入USB设备序列号或者设备Id", ShadowToast.getTextOfLatestToast());
        assertNull(callback.got.poll());
        assertEquals(0, UsbPrinter.Connection.received.size());
    }

    @Test
    public void getStringDescriptorReadsTheTextOrGivesEmpty() {
        // Index 3 is answered with the serial number; index 2 gets -1 from controlTransfer and
        // comes back as an empty string.
        assertEquals(UsbPrinter.SERIAL, USBPrint.getStringDescriptor(manager.openDevice(printer), 3));
        assertEquals("", USBPrint.getStringDescriptor(manager.openDevice(printer), 2));
    }
}
