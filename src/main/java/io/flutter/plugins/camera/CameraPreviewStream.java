/*
 * Frames written to one shared ImageReader's surface are checked while detection is started, one
 * frame in every QrConfig.frequency, first for a sheet of paper and then for a target QR code.
 * Each sampled frame becomes an RGB Mat; only if the Python paper check passes is it decoded with
 * the WeChat detector and compared to targetCode. A match saves the frame as a JPEG in the cache
 * directory, pauses detection and cancels the timeout; each processed frame's results go to Dart.
 * start arms detection and posts this object as a delayed timeout, and run reports the timeout
 * unless detection was paused first.
 */
package io.flutter.plugins.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.king.wechat.qrcode.WeChatQRCodeDetector;
import com.quickbirdstudios.yuv2mat.Yuv;

import io.flutter.plugins.camera.util.DecodeResult;
import io.flutter.plugins.camera.util.PaperResult;
import io.flutter.plugins.camera.util.PythonUtil;
import io.flutter.plugins.camera.util.QrConfig;
import io.flutter.plugins.camera.util.QrUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.opencv.OpenCV;
import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * 单例类，用于处理摄像头预览数据，进行纸张检测和二维码识别。
 */
public class CameraPreviewStream implements Runnable {

    private static final String TAG = CameraPreviewStream.class.getSimpleName();

    /**
     * Single shared instance; init creates it on the first call and returns it afterwards.
     */
    private static CameraPreviewStream instance;

    // ImageReader最大缓存图片数
    private static final int IMAGE_READER_MAX_IMAGES = 1; // 默认1

    private final DartMessenger dartMessenger;

    private ImageReader imageReader;

    //图片格式：ImageFormat.YUV_420_888
    private static final int IMAGE_FORMAT = ImageFormat.YUV_420_888;

    private Context context;
    private Handler handler;
    /**
     * Starts paused, so every frame is dropped until start is called.
     */
    private boolean paused = true;

    /**
     * Set while WeChat decoding runs, so a frame delivered meanwhile is skipped.
     */
    private boolean qrDetecting = false; // 条码识别标识，避免本次条码未得到结果上次条码被覆盖

    private String targetCode = ""; // 需要识别的条码

    /**
     * Frame counter for sampling: with frequency 10, frames seen at counts 1 to 9 only increment
     * it, the tenth is processed and the count goes back to 1, so one frame in ten is checked.
     */
    private int imageCount = 1;

    private CameraPreviewStream(Context context, DartMessenger dartMessenger, String cameraName, CameraManager cameraManager, Handler handler) {
        this.dartMessenger = dartMessenger;
        this.context = context;
        initImageReader(cameraManager, cameraName, handler);
        OpenCV.initAsync(context);
        WeChatQRCodeDetector.init(context);
        PythonUtil.init(context);

    }

    /**
     * Later calls keep the first DartMessenger and ignore the new context and handler unless close
     * has nulled the reader, in which case the reader is rebuilt with them.
     */
    public static CameraPreviewStream init(Context context, DartMessenger dartMessenger, CameraManager cameraManager, String cameraName, Handler handler) {
            if (instance == null) {
                instance = new CameraPreviewStream(context, dartMessenger, cameraName, cameraManager, handler);
            } else if (instance.imageReader == null) {
                instance.context = context;
                instance.initImageReader(cameraManager, cameraName, handler);
            }
            return instance;
    }

    /**
     * Sizes are keyed by width plus height, so an exact sum match wins (the last size with that
     * sum if several share it); otherwise the first size in array order at least preferWidth wide;
     * otherwise the preferred size itself, which need not be supported. Example: 1920x1080 and
     * 1280x720 against 1600x1200 give sums 3000 and 2000, not 2800, so 1920x1080 is returned.
     */
    private Size suitableSize(Size[] sizes, int preferWidth, int preferHeight) {
        Map<Integer, Size> map = new HashMap<>();
        for (Size size : sizes) {
            map.put(size.getWidth() + size.getHeight(), size);
        }
        if (map.containsKey(preferWidth + preferHeight)) {
            return map.get(preferWidth + preferHeight);
        }
        for (Size size : sizes) {
            if (preferWidth <= size.getWidth()) {
                return size;
            }
        }
        return new Size(preferWidth, preferHeight);
    }

    private void initImageReader(CameraManager cameraManager, String cameraName, Handler handler) {
        try {
            // The same handler runs the frame callbacks and the timeout posted by start.
            this.handler = handler;
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraName);

            StreamConfigurationMap streamConfigurationMap =
                    characteristics.get(
                            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            // 获取指定格式的输出图像尺寸
            Size[] sizes = streamConfigurationMap.getOutputSizes(IMAGE_FORMAT);
            Size size = suitableSize(sizes, 1600, 1200);
            Log.i(TAG, "本机所支持的图片尺寸:" + Arrays.toString(sizes) + ", 寻找的理想尺寸：" + size);
            imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), IMAGE_FORMAT, IMAGE_READER_MAX_IMAGES);

            // With at most one buffered image, each frame must be closed after handling, which the
            // try-with-resources does, or the reader cannot hand out the next one. The frame is
            // taken from the field, not from the listener's argument.
            ImageReader.OnImageAvailableListener listener = reader -> {
                try (Image image = imageReader.acquireNextImage()) {
                    handlerImageV2(image);
                }
            };
            // 有新数据时的回调函数
            imageReader.setOnImageAvailableListener(listener, handler);

        } catch (CameraAccessException e) {
            Log.e(TAG, "初始化数据流失败", e);
            // A camera access failure is rethrown unchecked, so construction or init fails with
            // it.
            throw new RuntimeException(e);
        }

    }

    /**
     * 检测图片中所有码
     */
    private void handlerImageV3(Image image) {
        if (paused) return;
        if (qrDetecting) return;
        if (imageCount < QrConfig.frequency) {
            imageCount++;
            return;
        } else {
            Log.i(TAG, "识别轮次（开始识别）:" + imageCount);
            imageCount = 1;
        }
        // 将yuv_420_888格式的图片，转换为rgb
        Mat mat = Yuv.rgb(image);
        Utils.matToBitmap(mat, Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888));

        // 纸张识别
        PaperResult paperResult = PythonUtil.paperDetect(mat);

        DecodeResult decodeResult = DecodeResult.build(Arrays.asList("123"), targetCode);

        File cacheDir = context.getCacheDir();
        File tmp = null;
        try {
            tmp = File.createTempFile("DETECT_QRCODE_", ".jpg", cacheDir);
        } catch (IOException e) {
            Log.e(TAG, "创建图片文件失败....", e);
            throw new RuntimeException(e);
        }
        decodeResult.setFilePath(tmp.getAbsolutePath());

        saveImage(mat, tmp);
        // 释放Mat字节数组, 重要，如果不释放会导致内存溢出
        mat.release();
        // 数据返回flutter端
        dartMessenger.send(paperResult, decodeResult);
    }

    /**
     * 拆分纸张检测/码识别
     */
    private void handlerImageV2(Image image) {

        // This is the handler the listener calls: frames are dropped while paused or while a
        // decode is still marked as running.
        if (paused) return;
        if (qrDetecting) return;

        if (imageCount < QrConfig.frequency) {
            imageCount++;
            return;
        } else {
            Log.i(TAG, "识别轮次（开始识别）:" + imageCount);
            imageCount = 1;
        }

        // 将yuv_420_888格式的图片，转换为rgb
        Mat mat = Yuv.rgb(image);
        Utils.matToBitmap(mat, Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888));

        // 纸张识别
        PaperResult paperResult = PythonUtil.paperDetect(mat);
        // QR decoding happens only when the paper result has every error flag clear, height 0 and
        // clarity 1; otherwise only the paper result is sent.
        if (!paperResult.needDetectQrcode()) {
            Log.i(TAG, "检测到纸张数据" + paperResult);
            dartMessenger.send(paperResult);
            return;
        }
        // 本次条码检测结束之前，不在检测下一次条码
        qrDetecting = true;

        // build sorts the decode into no code found, other codes only, or the target code found.
        DecodeResult decodeResult = DecodeResult.build(WeChatQRCodeDetector.detectAndDecode(mat), targetCode);

        // 条码检测结束，重置状态
        qrDetecting = false;

        // Only a decode containing targetCode saves the frame; the temp file gets a unique name in
        // the cache directory and its path goes into the result before it is sent.
        if (decodeResult.needSaveImage()) {
            File cacheDir = context.getCacheDir();
            File tmp = null;
            try {
                tmp = File.createTempFile("DETECT_QRCODE_", ".jpg", cacheDir);
            } catch (IOException e) {
                Log.e(TAG, "创建图片文件失败....", e);
                throw new RuntimeException(e);
            }
            decodeResult.setFilePath(tmp.getAbsolutePath());
            // 需要识别的条码已经被识别到，不再继续识别任务
            paused();
            // Removing this Runnable cancels the pending timeout, so run will not report a timeout
            // after the target was found; paused has already cleared targetCode.
            handler.removeCallbacks(this);

            // The JPEG is written before mat.release below, since release frees the pixel data
            // saveImage reads.
            saveImage(mat, tmp);
        }
        // 释放Mat字节数组, 重要，如果不释放会导致内存溢出
        mat.release();

        // 数据返回flutter端
        dartMessenger.send(paperResult, decodeResult);
    }

    /**
     * 废弃
     */
    private void handlerImage(Image image) {
        if (paused) return;
        if (qrDetecting) return;

        if (imageCount < QrConfig.frequency) {
            imageCount++;
            return;
        } else {
            Log.i(TAG, "识别轮次（开始识别）:" + imageCount);
            imageCount = 1;
        }

        // 将yuv_420_888格式的图片，转换为rgb
        Mat mat = Yuv.rgb(image);
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bitmap);

        QrUtil.Result result = QrUtil.checkPaperClarity(mat);
        PaperResult paperResult = result.pasePaperResult();
        if (!paperResult.isNeedDetect()) {
            Log.i(TAG, "检测到纸张数据" + result);
            dartMessenger.send(paperResult);
            return;
        }

        qrDetecting = true;

        DecodeResult decodeResult = DecodeResult.build(WeChatQRCodeDetector.detectAndDecode(mat), targetCode);

        qrDetecting = false;

        if (decodeResult.needSaveImage()) {
            File cacheDir = context.getCacheDir();
            File tmp = null;
            try {
                tmp = File.createTempFile("DETECT_QRCODE_", ".jpg", cacheDir);
            } catch (IOException e) {
                Log.e(TAG, "创建图片文件失败....", e);
                throw new RuntimeException(e);
            }
            decodeResult.setFilePath(tmp.getAbsolutePath());
            paused();
            handler.removeCallbacks(this);

            saveImage(mat, tmp);
        }
        // 释放Mat字节数组, 重要，如果不释放会导致内存溢出
        mat.release();
        // 数据返回flutter端
        dartMessenger.send(paperResult, decodeResult);
    }

    /**
     * Converts the Mat to an ARGB_8888 bitmap and writes it as JPEG at quality 100; a write
     * failure is rethrown unchecked.
     */
    private void saveImage(Mat mat, File file) {
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bitmap);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Valid only while a reader exists; close sets it to null until init builds a new one.
     */
    public Surface getSurface() {
        return imageReader.getSurface();
    }

    /**
     * Drops the timeout of an earlier start; a timeout of 0 or less schedules no new one.
     * targetCode must not be null, since DecodeResult.build calls equals on it.
     */
    public void start(String targetCode, int timeoutSeconds) {
        Log.e(TAG, "开始检测二维码，超时时间=" + timeoutSeconds);
        paused = false;
        this.targetCode = targetCode;
        handler.removeCallbacks(this);
        if (timeoutSeconds > 0) {
            // 1000L makes the product a long, so 30 seconds becomes 30000 ms and large timeouts
            // cannot overflow an int.
            handler.postDelayed(this, 1000L * timeoutSeconds);
        }
    }

    @Override
    public void run() {
        // Runs as the timeout; if a match has already paused detection, nothing is sent.
        if (!paused) {
            paused();
            dartMessenger.sendQrCodeDetectTimeout();
        }
    }

    /**
     * Clearing targetCode keeps no code from an earlier start; a timeout still pending then finds
     * detection paused and sends nothing.
     */
    public void paused() {
        paused = true;
        targetCode = "";
    }

    /**
     * Only the reader is released; the instance stays, and the next init builds a new reader for
     * it.
     */
    public void close() {
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }
}
