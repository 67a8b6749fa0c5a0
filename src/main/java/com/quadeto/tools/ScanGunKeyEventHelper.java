package com.quadeto.tools;

import android.content.Context;
import android.view.KeyEvent;

/**
 * A scan gun types like a keyboard: the characters of its key presses are collected until ENTER,
 * which reports the barcode with that ENTER event and starts afresh.
 */
public class ScanGunKeyEventHelper {

    public interface OnScanSuccessListener {
        void onScanSuccess(KeyEvent event, String barcode);
    }

    private final StringBuilder mBarcode = new StringBuilder();
    private final OnScanSuccessListener mListener;
    private boolean mShift;

    public ScanGunKeyEventHelper(Context context, OnScanSuccessListener listener) {
        mListener = listener;
    }

    public void analysisKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
            mShift = event.getAction() == KeyEvent.ACTION_DOWN;
            return;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) return;
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (mBarcode.length() > 0) {
                String barcode = mBarcode.toString();
                mBarcode.setLength(0);
                mListener.onScanSuccess(event, barcode);
            }
            return;
        }
        int c = event.getUnicodeChar(mShift ? KeyEvent.META_SHIFT_ON : 0);
        if (c != 0) mBarcode.append((char) c);
    }
}
