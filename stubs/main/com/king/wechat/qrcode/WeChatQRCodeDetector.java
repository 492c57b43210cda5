// Stand-in for the WeChatQRCode library's detector: hands on to OpenCV's wechat_qrcode module
// (org.bytedeco:opencv), without its CNN models.
package com.king.wechat.qrcode;

import android.content.Context;

import java.util.List;

import org.opencv.core.Mat;
import org.opencv.wechat_qrcode.WeChatQRCode;

public class WeChatQRCodeDetector {

    private static WeChatQRCode detector;

    public static synchronized void init(Context context) {
        if (detector == null) {
            detector = new WeChatQRCode();
        }
    }

    public static synchronized List<String> detectAndDecode(Mat img) {
        return detector.detectAndDecode(img);
    }
}
