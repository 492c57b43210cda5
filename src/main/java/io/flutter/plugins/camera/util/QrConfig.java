/*
 * Process-wide static settings for frame sampling, the paper check thresholds and the density
 * ranges, overwritten from Flutter method-call arguments or reset by init. The fields are read
 * directly by the frame handler, PythonUtil and LPLSScope.
 */
package io.flutter.plugins.camera.util;

import android.util.Log;

import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 二维码扫描配置类，与flutter交互生成
 */
public class QrConfig {

    private static final String TAG = QrConfig.class.getSimpleName();

    // 图片多少帧进行一次识别
    public static int frequency = 10;

    /**************************纸张检测配置*******************************/
    // 纸张检验比例 0.3
    public static double ratio = 0.3;
    // 纸张面积阈值 0.7
    public static double area = 0.7d;
    // 纸张长宽比阈值 1.2 - 1.6
    public static double ratioMin = 1.2d;
    public static double ratioMax = 1.6d;
    /**
     * high, low and clarity are passed to detect_byte right after ratioMax, in that order, by
     * PythonUtil.paperDetect.
     */
    public static double high = 0.5d;
    public static double low = 0.7d;
    public static double clarity = 1.8d;

    // 二维码识别分割
    public static List<LPLSScope> scopes = new ArrayList<>();



    /**
     * Each numeric argument overwrites its field only when present, so missing ones keep their
     * current values rather than returning to defaults; scopes, however, are replaced on every
     * call.
     */
    public static void handlerParam(MethodCall call) {
        Integer frequency = call.argument("frequency");
        Double ratio = call.argument("ratio");
        Double area = call.argument("area");
        Double ratioMin = call.argument("ratioMin");
        Double ratioMax = call.argument("ratioMax");
        Double high = call.argument("high");
        Double low = call.argument("low");
        Double clarity = call.argument("clarity");
        String scopes = call.argument("scopes");
        if (frequency != null) QrConfig.frequency = frequency;
        if (ratio != null) QrConfig.ratio = ratio;
        if (area != null) QrConfig.area = area;
        if (ratioMin != null) QrConfig.ratioMin = ratioMin;
        if (ratioMax != null) QrConfig.ratioMax = ratioMax;
        if (high != null) QrConfig.high = high;
        if (low != null) QrConfig.low = low;
        if (clarity != null) QrConfig.clarity= clarity;
        // 二维码分割范围配置

        if (scopes == null || scopes.equals("")) {
            // LPLSScope takes (up, down, max), so this is the single range (0, 999] with threshold
            // 5.
            QrConfig.scopes = Collections.singletonList(new LPLSScope(999, 0, 5));
        } else {
            QrConfig.scopes = LPLSScope.parseList(scopes);
        }
        Log.i(TAG,"二维码检测配置信息:"+toStr());
    }

    /**
     * 初始化参数
     */
    public static void init() {
        // Resets to defaults; clarity becomes 2.2 here, not the 1.8 of its field initializer.
        frequency = 10;
        ratio = 0.3;
        area = 0.7;
        ratioMin = 1.2;
        ratioMax = 1.6;
        high = 0.5;
        low = 0.7;
        clarity = 2.2;
        // 二维码分割范围配置
        QrConfig.scopes = Collections.singletonList(new LPLSScope(999, 0, 5));
    }

    public static String toStr() {
        // LPLSScope defines no toString, so scopes print as default object text.
        return "QrConfig{" +
                "frequency: "+frequency+",ratio: "+ratio+",area: "+ area+",ratioMin: "+ratioMin+",ratioMax: "+ratioMax+",high: "+high+",low: "+ low+",clarity: "+ clarity +",scopes: "+ scopes+"}";
    }
}
