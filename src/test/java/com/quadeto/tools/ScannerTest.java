/*
 * Checks Scanner through a test Page that hosts the module on an activity, with one fake input
 * device named Scan Gun registered with the input manager. The tests list devices, start scanning
 * and type barcodes from that device, then stop scanning. Start and stop are checked through the
 * window's FLAG_ALT_FOCUSABLE_IM flag and through what reaches the callback.
 */
package com.quadeto.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalbefen.rider.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputDevice;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private Page page;
    private Scanner scanner;
    private InputDevice gun;

    @Before
    public void setUp() throws Exception {
        page = new Page();
        scanner = page.module(Scanner.class);
        // The vendor and product ids are set only to be compared back in the device list.
        gun = ShadowInputDevice.makeInputDeviceNamed("Scan Gun");
        shadowOf(gun).setVendorId(0x0c2e);
        shadowOf(gun).setProductId(0x0b61);
        shadowOf(page.activity.getSystemService(InputManager.class)).addInputDevice(gun);
    }

    @Test
    public void devicesListsEveryInputDevice() throws Exception {
        Page.Callback callback = new Page.Callback();
        scanner.devices(new JSONObject(), callback);
        JSONArray devices = (JSONArray) callback.next();
        // The test expects the gun it added to be the last entry.
        JSONObject device = devices.getJSONObject(devices.size() - 1);
        assertEquals("Scan Gun", device.getString("name"));
        assertEquals(0x0c2e, (int) device.getInteger("vendor_id"));
        assertEquals(0x0b61, (int) device.getInteger("product_id"));
        // These other fields need only be present; their values are not checked.
        assertTrue(device.keySet().containsAll(java.util.Arrays.asList("keyboard_type", "descriptor", "controller_number")));
    }

    @Test
    public void startDeliversEachBarcodeWithItsDevice() throws Exception {
        Page.Callback callback = new Page.Callback();
        scanner.start(new JSONObject(), callback);
        int flags = page.activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM) != 0);

        // The message below holds that ENTER alone reports nothing, so the first result must be
        // Ab12.
        page.type(gun, "");
        page.type(gun, "Ab12");
        JSONObject first = (JSONObject) callback.next();
        assertEquals("ENTER alone reports nothing", "Ab12", first.getString("barcode"));
        // Each result also carries a description of the device that typed it.
        assertEquals("Scan Gun", first.getJSONObject("device").getString("name"));
        page.type(gun, "690123");
        assertEquals("690123", ((JSONObject) callback.next()).getString("barcode"));
    }

    @Test
    public void stopGivesTheKeyboardBackAndEndsDelivery() throws Exception {
        Page.Callback callback = new Page.Callback();
        scanner.start(new JSONObject(), callback);
        scanner.stop(new JSONObject(), new Page.Callback());
        int flags = page.activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        page.type(gun, "777");
        // After stop, typing from the gun delivers nothing.
        assertNull(callback.got.poll());
    }
}
