/*
 * Parses the density-range configuration and decides whether a clarity value reaches the threshold
 * of the range a density value falls in.
 */
package io.flutter.plugins.camera.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 疏密度计算范围
 */
public class LPLSScope {

    private double up;

    private double down;

    private double maxValue;

    /**
     * Entries are split on ";" and each must read "down-up:threshold" with integer bounds, for
     * example "0-50:3;50-999:5"; an entry lacking ":" or "-" throws.
     */
    public static List<LPLSScope> parseList(String str) {
        List<LPLSScope> list = new ArrayList<>();
        for (String s : str.split(";")) {
            list.add(parse(s));
        }
        return list;
    }

    private static LPLSScope parse(String str) {
        String[] split = str.split(":");
        String scope = split[0];
        String maxValue = split[1];
        String[] realScope = scope.split("-");
        return new LPLSScope(Integer.parseInt(realScope[1]), Integer.parseInt(realScope[0]), Double.parseDouble(maxValue));
    }

    /**
     * 判定是否合格
     */
    public static int computation(double lplsValue, double clarity) {
        // Ranges are (down, up] and are read from QrConfig.scopes; if several match, the last
        // wins. With the scopes above, density 60 picks threshold 5, so clarity 4.8 gives 0 and
        // 5.0 gives 1; no matching range, or a threshold of 0, gives 0.
        double realValue = 0.0d;
        for (LPLSScope scope : QrConfig.scopes) {
            if (lplsValue > scope.down && lplsValue <= scope.up) {
                realValue = scope.maxValue;
            }
        }
        if (realValue == 0.0) return 0;
        return clarity >= realValue ? 1 : 0;
    }

    public double getUp() {
        return up;
    }

    public void setUp(double up) {
        this.up = up;
    }

    public double getDown() {
        return down;
    }

    public void setDown(double down) {
        this.down = down;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    public LPLSScope(double up, double down, double maxValue) {
        this.up = up;
        this.down = down;
        this.maxValue = maxValue;
    }
}
