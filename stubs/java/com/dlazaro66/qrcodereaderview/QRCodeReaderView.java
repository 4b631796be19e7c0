// Stand-in for the QRCodeReaderView library's com.dlazaro66.qrcodereaderview.QRCodeReaderView (a
// camera QR reader, not to be had here). A plain view with no camera: its camera settings have no
// effect, it keeps whether the camera is on, and a read arrives when deliverRead (the stand-in's
// own) is called with the text of a code: the text goes to the registered listener while decoding
// is enabled and the camera is on.
package com.dlazaro66.qrcodereaderview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class QRCodeReaderView extends View {
    private OnQRCodeReadListener listener;
    private boolean decodingEnabled = true;
    private boolean cameraOn;

    public QRCodeReaderView(Context context) {
        this(context, null);
    }

    public QRCodeReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
        this.listener = listener;
    }

    public void setQRDecodingEnabled(boolean enabled) {
        this.decodingEnabled = enabled;
    }

    public void setAutofocusInterval(long intervalMs) {
    }

    public void setTorchEnabled(boolean enabled) {
    }

    public void setBackCamera() {
    }

    public void forceAutoFocus() {
    }

    public void startCamera() {
        cameraOn = true;
    }

    public void stopCamera() {
        cameraOn = false;
    }

    public boolean isCameraOn() {
        return cameraOn;
    }

    /** Hands the text of a code seen by the camera to the listener; true when it was handed on. */
    public boolean deliverRead(String text) {
        if (listener == null || !decodingEnabled || !cameraOn) {
            return false;
        }
        listener.onQRCodeRead(text, new PointF[0]);
        return true;
    }

    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text, PointF[] points);
    }
}
