/*
 * Turns the list of decoded QR strings and the wanted code into one of three outcomes: nothing
 * decoded, codes decoded but none equal to the target, or the target found. Only the last outcome
 * asks the caller to save the frame.
 */
package io.flutter.plugins.camera.util;

import java.util.List;

/**
 * 微信引擎解码结果
 */
public class DecodeResult {

    /** 未获取到二维码 */
    private boolean notFindQrCode = false;

    /** 未获取到目标二维码 */
    private boolean notFindTargetQrCode = false;

    /** 二维码内容 */
    private String qrCode;

    /**
     * Set by the caller only after the frame is saved; otherwise it stays null.
     */
    private String filePath;

    /**
     * Example: list [A, B] with target B gives qrCode B; with target C it sets notFindTargetQrCode
     * and qrCode becomes the list text "[A, B]". A null or empty list sets only notFindQrCode and
     * leaves qrCode null.
     */
    public static DecodeResult build(List<String> list, String targetCode) {
        DecodeResult result = new DecodeResult();
        if (list == null || list.size() == 0) {
            result.setNotFindQrCode(true);
            return result;
        }
        String hitQrCode = null;
        for (String qrCode : list) {
            if (targetCode.equals(qrCode)) {
                hitQrCode = qrCode;
            }
        }
        if (hitQrCode != null) {
            result.setQrCode(hitQrCode);
        } else {
            result.setNotFindTargetQrCode(true);
            result.setQrCode(list.toString());
        }
        return result;
    }

    public boolean isNotFindQrCode() {
        return notFindQrCode;
    }

    public void setNotFindQrCode(boolean notFindQrCode) {
        this.notFindQrCode = notFindQrCode;
    }

    public boolean isNotFindTargetQrCode() {
        return notFindTargetQrCode;
    }

    public void setNotFindTargetQrCode(boolean notFindTargetQrCode) {
        this.notFindTargetQrCode = notFindTargetQrCode;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean needSaveImage() {
        return !this.notFindQrCode && !this.notFindTargetQrCode;
    }
}
