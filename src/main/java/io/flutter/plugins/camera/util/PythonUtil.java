/*
 * Starts the embedded Python interpreter once and calls functions of the Python module "main" with
 * an OpenCV Mat's raw bytes, its size and type and numeric thresholds, converting the returned
 * text into Java results.
 */
package io.flutter.plugins.camera.util;

import android.content.Context;
import android.util.Log;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * python调用util
 */
public class PythonUtil {

    /**
     * The interpreter is started only if it is not already running, so repeated calls do nothing.
     */
    public static void init(Context context) {
        if (!Python.isStarted()) {
            Python.start(new AndroidPlatform(context));
        }
    }

    /**
     * 识别清晰度等
     */
    public static PaperResult paperDetect(Mat mat) {
        Size mSize = mat.size();
        int mType = mat.type();
        // The buffer holds every element: a 1600x1200 Mat with three bytes per pixel needs
        // 5,760,000 bytes, copied from row 0, column 0 onward.
        byte[] data = new byte[(int) (mat.total() * mat.elemSize())];
        mat.get(0, 0, data);
        // 调用Python程序
        PyObject pyFileModule = Python.getInstance().getModule("main");
        // Arguments are positional, so their order must match detect_byte's parameters; the
        // thresholds come from QrConfig.
        PyObject pyObject = pyFileModule.callAttr("detect_byte",
                data,
                (int) mSize.width,
                (int) mSize.height,
                mType,
                QrConfig.ratio,
                QrConfig.area,
                QrConfig.ratioMin,
                QrConfig.ratioMax,
                QrConfig.high,
                QrConfig.low,
                QrConfig.clarity
        );
        // Returns null when the text cannot be parsed, as parseFromStr does.
        return PaperResult.parseFromStr(pyObject.toJava(String.class));
    }

    /**
     * 识别空纸
     */
    public static int paperEmptyDetect(Mat mat, double d_high, double d_low, double l_high, double l_low) {
        Size mSize = mat.size();
        int mType = mat.type();
        byte[] data = new byte[(int) (mat.total() * mat.elemSize())];
        mat.get(0, 0, data);
        // 调用Python程序
        PyObject pyFileModule = Python.getInstance().getModule("main");
        PyObject pyObject = pyFileModule.callAttr("detect_empty_byte",
                data,
                mSize.width,
                mSize.height,
                mType,
                d_high,
                d_low,
                l_high,
                l_low
        );
        // Throws NumberFormatException if the returned text is not an integer.
        return Integer.parseInt(pyObject.toJava(String.class));
    }

    public static int paperEmptyDetectByPath(String path, double d_high, double d_low, double l_high, double l_low) {
        Mat mat = Imgcodecs.imread(path);
        if (mat.empty()) {
            Log.w("PythonUtil", "图像文件读取失败，请检查路径是否正确。");
            // An unreadable or missing image yields 999 without calling Python.
            return 999;
        }
        int empty = paperEmptyDetect(mat, d_high, d_low, l_high, l_low);
        // The Mat is released after the call, since only its copied bytes were passed on.
        mat.release();
        return empty;
    }

}
