/*
 * Holds the outcome of the paper check, usually parsed from the comma-separated text returned by
 * the Python detector, and decides whether a frame may go on to QR decoding. The defaults (no
 * paper found, height and clarity 9) make a fresh object fail that decision.
 */
package io.flutter.plugins.camera.util;

import android.util.Log;

/**
 * 目标纸张识别结果
 */
public class PaperResult {

    /**
     * Separate from needDetectQrcode; parseFromStr leaves it false.
     */
    private boolean needDetect = false;

    private boolean notFindPaper = true;

    private boolean findMultiplePaper = false;

    private boolean beyondBorder = false;

    private boolean paperEmpty = false;

    private int height = 9;

    private boolean borderError = false;

    private int clarity = 9;

    private double clarityValue = 9.0d;

    /**
     * parseFromStr always sets it to 0.0, so parsed results never carry the default 9.0.
     */
    private double tdValue = 9.0d; // 疏密度

    /**
     * Expects at least eight fields in order: notFindPaper, findMultiplePaper, beyondBorder,
     * paperEmpty, height, borderError, clarity, clarityValue; extra fields are ignored. A flag is
     * true only when the trimmed text is exactly "true", so "True" reads as false. Null, empty,
     * fewer than eight fields or an unparseable number all yield null.
     */
    public static PaperResult parseFromStr(String str) {
        if (str == null || str.isEmpty()) return null;
        String[] split = str.split(",");
        if (split.length < 8) return null;
        try {
            PaperResult result = new PaperResult();
            result.setNotFindPaper(split[0].trim().equals("true"));
            result.setFindMultiplePaper(split[1].trim().equals("true"));
            result.setBeyondBorder(split[2].trim().equals("true"));
            result.setPaperEmpty(split[3].trim().equals("true"));
            result.setHeight(Integer.parseInt(split[4].trim()));
            result.setBorderError(split[5].trim().equals("true"));
            result.setClarity(Integer.parseInt(split[6].trim()));
            result.setClarityValue(Double.parseDouble(split[7].trim()));
            result.setTdValue(0.0);
            return result;
        } catch (NumberFormatException e) {
            Log.i("PaperResult", "图片检测结果解析异常，原始内容：" + str);
            return null;
        }
    }

    public boolean isNeedDetect() {
        return needDetect;
    }

    public void setNeedDetect(boolean needDetect) {
        this.needDetect = needDetect;
    }

    public boolean isNotFindPaper() {
        return notFindPaper;
    }

    public void setNotFindPaper(boolean notFindPaper) {
        this.notFindPaper = notFindPaper;
    }

    public boolean isFindMultiplePaper() {
        return findMultiplePaper;
    }

    public void setFindMultiplePaper(boolean findMultiplePaper) {
        this.findMultiplePaper = findMultiplePaper;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getClarity() {
        return clarity;
    }

    public void setClarity(int clarity) {
        this.clarity = clarity;
    }

    public double getClarityValue() {
        return clarityValue;
    }

    public void setClarityValue(double clarityValue) {
        this.clarityValue = clarityValue;
    }

    /**
     * Fluent form of setNeedDetect, returning this for chaining.
     */
    public PaperResult needDetect(boolean needDetect) {
        this.needDetect = needDetect;
        return this;
    }

    public double getTdValue() {
        return tdValue;
    }

    public void setTdValue(double tdValue) {
        this.tdValue = tdValue;
    }

    public boolean isBeyondBorder() {
        return beyondBorder;
    }

    public void setBeyondBorder(boolean beyondBorder) {
        this.beyondBorder = beyondBorder;
    }

    public boolean isPaperEmpty() {
        return paperEmpty;
    }

    public void setPaperEmpty(boolean paperEmpty) {
        this.paperEmpty = paperEmpty;
    }

    public boolean isBorderError() {
        return borderError;
    }

    public void setBorderError(boolean borderError) {
        this.borderError = borderError;
    }

    /**
     * Passes only with all five error flags false, height exactly 0 and clarity exactly 1; for
     * example "false,false,false,false,0,false,1,3.2" passes, while the same text with height 1
     * does not.
     */
    public boolean needDetectQrcode() {
        return this.notFindPaper == false && this.findMultiplePaper == false && this.beyondBorder == false && this.paperEmpty == false && this.borderError == false && this.height == 0 && this.clarity == 1;
    }
}
