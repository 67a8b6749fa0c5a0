/*
 * Weex module that lets JavaScript find USB printers and send raw bytes to them. init caches the
 * UsbManager, registers one receiver for permission replies and attach/detach broadcasts, and
 * requests permission for printer-class devices. Each permission reply appends the device to
 * mUsbDevices, and its index is reported to JavaScript as the id. print selects a device by serial
 * number or by that id. It writes the bytes to the first bulk OUT endpoint of interface 0 on a
 * worker thread and reports the result through the callback. Until init has run and replies have
 * arrived, the list is empty and print reports DEVICE_NOT_EXISTS.
 */
package com.quadeto.tools;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

public class USBPrint extends WXModule {
    //获取权限
    private static final String ACTION_USB_PERMISSION = "com.usb.printer.USB_PERMISSION";
    /**
     * Ordered by arrival of permission replies; a device's position is its id. init clears it, so
     * ids handed out before a later init no longer refer to the same devices.
     */
    private ArrayList<UsbDevice> mUsbDevices = new ArrayList<>();
    private UsbManager mUsbManager;
    public static int REQUEST_CODE = 1000;
    /**
     * Kept alive and invoked for every receiver event; each init replaces it.
     */
    private JSCallback mCallback;
    // USB 2.0 chapter 9 values that UsbConstants does not define
    private static final int USB_DT_STRING = 3;
    private static final int USB_REQ_GET_DESCRIPTOR = 6;

    /**
     * Reads a USB string descriptor with a standard GET_DESCRIPTOR control request in US English;
     * callers pass index 2 for the product name and 3 for the serial number.
     */
    public static String getStringDescriptor(UsbDeviceConnection connection, int index) {
        int requestType = UsbConstants.USB_DIR_IN;
        // High byte selects the descriptor type and low byte the string index, e.g. index 3 gives
        // (3 << 8) | 3 = 0x0303.
        int wValue = (USB_DT_STRING << 8) | index;
        // wIndex: 0409 is English
        int wIndex = 0x0409;
        byte[] rawDescriptor = new byte[254];
        int received = connection.controlTransfer(requestType, // requestType
                USB_REQ_GET_DESCRIPTOR, // request
                wValue, // value
                wIndex, // index
                rawDescriptor, // buffer
                rawDescriptor.length, // length
                0); // timeout msec
        // A failed transfer gives an empty string rather than null, so callers can compare it
        // without a null check.
        if (received < 0)
            return "";
        // Byte 0 is the descriptor length and byte 1 its type, so the text starts at offset 2;
        // masking with 0xfe makes the end even so only whole UTF-16 units are kept, e.g. length 18
        // gives bytes 2..17, 8 characters, and length 19 is cut to 18.
        byte[] slice = Arrays.copyOfRange(rawDescriptor, 2, 0xfe & rawDescriptor[0]);
        return new String(slice, StandardCharsets.UTF_16LE);
    }

    /**
     * @param id  设备ID
     * @param str 逗号分隔的字节数据
     */
    private void triggerPrint(int id, final String str, final JSCallback callback) {
        // Rejects negative ids and ids at or beyond the list size, e.g. id 2 with two devices.
        if (id < 0 || mUsbDevices.size() <= id) {
            Common.callbackEvent(callback, "DEVICE_NOT_EXISTS");
        } else {
            final UsbDevice usbDevice = mUsbDevices.get(id);

            // Only interface 0 is searched, and the loop stops at the first bulk OUT endpoint
            // whether or not the open succeeds; with no such endpoint no callback event is sent at
            // all.
            UsbInterface usbInterface = usbDevice.getInterface(0);
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    UsbDeviceConnection usbDeviceConnection = mUsbManager.openDevice(usbDevice);    //UsbDeviceConnection就是用于传输的对象
                    // When openDevice returns null, DEVICE_OPEN_FAILED is sent and nothing is printed.
                    if (usbDeviceConnection == null) {
                        Common.callbackEvent(callback, "DEVICE_OPEN_FAILED");
                    } else {
                        // Passing true forces the kernel driver off the interface so this
                        // connection can write to it.
                        usbDeviceConnection.claimInterface(usbInterface, true);
                        Thread thread = new Thread(new Runnable() {
                            public void run() {

                                // Starts with room for 4096 bytes and grows 10240 at a time.
                                Vector<Byte> data = new Vector<Byte>(4096, 1024 * 10);
                                // Tokens must be plain decimal integers: "255" becomes byte -1
                                // (0xFF) and "256" wraps to 0, while a token such as " 27" throws
                                // NumberFormatException on this thread, so no callback is sent.
                                String[] split = str.split(",");
                                for (String s : split) {
                                    data.add(Byte.valueOf((byte) Integer.parseInt(s)));
                                }
                                byte[] send = GpUtils.ByteTo_byte(data);
                                // Runs off the calling thread with a 5000 ms timeout. The interface
                                // and connection are released, and a negative result is TRANSFER_FAILED.
                                int sent = usbDeviceConnection.bulkTransfer(endpoint, send, send.length, 5000);
                                usbDeviceConnection.releaseInterface(usbInterface);
                                usbDeviceConnection.close();
                                // The callback is invoked from this worker thread, not the UI
                                // thread.
                                Common.callbackEvent(callback, sent < 0 ? "TRANSFER_FAILED" : "TRANSFER_COMPLETED");

                            }
                        });
                        thread.start();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Same transfer as triggerPrint, but the device is found by serial number, and getUsbDevice is
     * run twice, each time searching the list.
     */
    private void triggerSerialPrint(String deviceSerialNumber, final String str, final JSCallback callback) {
        if (getUsbDevice(deviceSerialNumber) == null) {
            Common.callbackEvent(callback, "DEVICE_NOT_EXISTS");
        } else {
            final UsbDevice usbDevice = getUsbDevice(deviceSerialNumber);

            UsbInterface usbInterface = usbDevice.getInterface(0);
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    UsbDeviceConnection usbDeviceConnection = mUsbManager.openDevice(usbDevice);    //UsbDeviceConnection就是用于传输的对象
                    if (usbDeviceConnection == null) {
                        Common.callbackEvent(callback, "DEVICE_OPEN_FAILED");
                    } else {
                        usbDeviceConnection.claimInterface(usbInterface, true);
                        Thread thread = new Thread(new Runnable() {
                            public void run() {

                                Vector<Byte> data = new Vector<Byte>(4096, 1024 * 10);
                                String[] split = str.split(",");
                                for (String s : split) {
                                    data.add(Byte.valueOf((byte) Integer.parseInt(s)));
                                }
                                byte[] send = GpUtils.ByteTo_byte(data);
                                int sent = usbDeviceConnection.bulkTransfer(endpoint, send, send.length, 5000);
                                usbDeviceConnection.releaseInterface(usbInterface);
                                usbDeviceConnection.close();
                                Common.callbackEvent(callback, sent < 0 ? "TRANSFER_FAILED" : "TRANSFER_COMPLETED");

                            }
                        });
                        thread.start();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns the first device in list order with a matching serial, or null; before Lollipop each
     * candidate is opened and its string descriptor at index 3 is read instead.
     */
    public UsbDevice getUsbDevice(String deviceSerialNumber) {
        UsbDevice targetDevice = null;
        for (UsbDevice usbDevice : mUsbDevices) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // deviceSerialNumber is the receiver of equals, so it must be non-null; print only
                // calls this path with a non-null serial.
                if (deviceSerialNumber.equals(usbDevice.getSerialNumber())) {
                    targetDevice = usbDevice;
                    break;
                }
            } else {
                UsbDeviceConnection connection = mUsbManager.openDevice(usbDevice);
                String serialNumber = getStringDescriptor(connection, 3);
                connection.close();
                if (deviceSerialNumber.equals(serialNumber)) {
                    targetDevice = usbDevice;
                    break;
                }
            }
        }
        return targetDevice;
    }

    /**
     * Must run before print, since it sets mUsbManager and mCallback, which the transfer and
     * receiver code use.
     */
    @JSMethod(uiThread = true)
    public void init(JSONObject options, final JSCallback callback) {

        Context context = mWXSDKInstance.getContext().getApplicationContext();
        mCallback = callback;
        mUsbDevices.clear();
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        //向 getDeviceList 获取 UsbDevice 列表，为打印机类设备申请权限

        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Attach and detach events arrive through the same receiver as the permission replies.
        // A receiver left from an earlier init is dropped first, so each event arrives once.
        try {
            context.unregisterReceiver(usbDeviceReceiver);
        } catch (IllegalArgumentException notRegistered) {
        }
        context.registerReceiver(usbDeviceReceiver, filter);
        Iterator<UsbDevice> iterator = mUsbManager.getDeviceList().values().iterator();
        while (iterator.hasNext()) {
            UsbDevice usbDevice = iterator.next();
            // Only the first interface's class is checked; devices whose printer interface is not
            // at index 0 are not asked for permission.
            UsbInterface usbInterface = usbDevice.getInterface(0);
            // Only USB printer-class devices are asked for permission.
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                mUsbManager.requestPermission(usbDevice, pi);
            }
        }
    }

    //广播接收器,获取权限
    private final BroadcastReceiver usbDeviceReceiver = new BroadcastReceiver() {

        // Permission replies add the device to the list; attach and detach events only report a
        // serial number and leave the list unchanged.
        public void onReceive(Context context, Intent intent) {
            //判断Sdk版本
            int sdkVersion = Build.VERSION.SDK_INT;
            String action = intent.getAction();
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Holding the class lock across the add and the size read keeps the reported id
                // equal to the index just added.
                synchronized (USBPrint.class) {
                    //添加设备到列表
                    mUsbDevices.add(usbDevice);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("event", "ACTION_USB_PERMISSION");
                    // Right after the add, size minus one is the new device's index, e.g. the
                    // third reply gets id 2.
                    jsonObject.put("id", mUsbDevices.size() - 1);
                    jsonObject.put("deviceName", usbDevice.getDeviceName());
                    if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                        jsonObject.put("productName", usbDevice.getProductName());
                        jsonObject.put("serialNumber", usbDevice.getSerialNumber());
                    } else {
                        // Before Lollipop the names come from string descriptors read through a
                        // temporary connection, closed right after.
                        UsbDeviceConnection connection = mUsbManager.openDevice(usbDevice);
                        jsonObject.put("productName", getStringDescriptor(connection, 2));
                        jsonObject.put("serialNumber", getStringDescriptor(connection, 3));
                        connection.close();
                    }
                    // The device is added even when permission was refused; state reports false
                    // then, and also when the extra is absent.
                    jsonObject.put("state", intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
                    mCallback.invokeAndKeepAlive(jsonObject);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // An attached device is neither added to the list nor asked for permission here;
                // only its serial number is reported.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("event", "ACTION_USB_DEVICE_ATTACHED");
                if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                    jsonObject.put("serialNumber", usbDevice.getSerialNumber());
                } else {
                    UsbDeviceConnection connection = mUsbManager.openDevice(usbDevice);
                    jsonObject.put("serialNumber", getStringDescriptor(connection, 3));
                    connection.close();
                }
                mCallback.invokeAndKeepAlive(jsonObject);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("event", "ACTION_USB_DEVICE_DETACHED");
                if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                    jsonObject.put("serialNumber", usbDevice.getSerialNumber());
                } else {
                    UsbDeviceConnection connection = mUsbManager.openDevice(usbDevice);
                    jsonObject.put("serialNumber", getStringDescriptor(connection, 3));
                    connection.close();
                }
                mCallback.invokeAndKeepAlive(jsonObject);
            }
        }
    };


    /**
     * Expects options like {"serialNumber": "…", "bytes": "27,64,10"} or {"id": 0, "bytes": "…"}.
     */
    @JSMethod(uiThread = true)
    public void print(JSONObject options, final JSCallback callback) {
        Log.d("打印序列号","print: ---->"+options.getString("serialNumber"));
        // A serial number takes precedence over an id when both are given.
        if (options.getString("serialNumber") != null) {
            triggerSerialPrint(options.getString("serialNumber"), options.getString("bytes"), callback);
        } else if (options.getString("id") != null) {
            triggerPrint(options.getInteger("id"), options.getString("bytes"), callback);
        } else {
            // With neither key, only a toast is shown and the callback is never invoked.
            Toast.makeText(mWXSDKInstance.getContext(), "请传入USB设备序列号或者设备Id", Toast.LENGTH_SHORT).show();
        }
    }
}
