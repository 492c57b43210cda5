/*
 * Serves the Dart side's QR scanning calls over a method channel. Attaching creates the channel, a
 * DartMessenger that posts results on the main thread, fresh QrConfig values and a background
 * thread for camera work. A "start" opens the named camera, builds a CameraPreviewStream once the
 * device opens, and runs a repeating preview request into that stream's surface before the stream
 * starts scanning. Its result is answered later from those callbacks, not from onMethodCall. While
 * the device stays open, another "start" only restarts the stream; "close" or detaching releases
 * device and stream, so the next "start" opens the camera again.
 */
package io.flutter.plugins.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.camera.util.QrConfig;

import java.util.Collections;

/**
 * 插件入口：接收flutter端的调用，打开摄像头并把预览帧交给CameraPreviewStream识别。
 * <p>
 * Channel {@value #CHANNEL}; methods: "config" (see QrConfig.handlerParam), "start" {cameraName,
 * targetCode, timeout (seconds)}, "pause", "close".
 */
public class CameraPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * The Dart side has to open a channel of this same name, since method channels are matched by
     * name.
     */
    public static final String CHANNEL = "io.flutter.plugins.camera/qrcode";

    private Context context;
    private MethodChannel channel;
    private DartMessenger dartMessenger;
    /**
     * Camera callbacks run here, on the same main looper as onMethodCall, so the fields below are
     * read and written on one thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created on attach and quit on detach; capture requests run on its handler.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    /**
     * Non-null exactly while a device is open; start checks it to decide between reopening and
     * restarting the stream.
     */
    private CameraDevice cameraDevice;
    private CameraPreviewStream previewStream;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        // Resets the settings on every attach, so CameraPluginTest sees the default clarity 2.2
        // before any "config".
        QrConfig.init();
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        // Must follow start(), because getLooper gives null for a thread that is not running.
        backgroundHandler = new Handler(backgroundThread.getLooper());
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        dartMessenger = new DartMessenger(channel, mainHandler);
        // Registered last, so no call arrives before the messenger and the background handler
        // exist.
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Releasing the camera first lets the pending frame work finish, since quitSafely still
        // runs messages already due.
        close();
        channel.setMethodCallHandler(null);
        backgroundThread.quitSafely();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "config":
                QrConfig.handlerParam(call);
                result.success(null);
                break;
            case "start":
                // The timeout is unboxed to int, so "timeout" must be present and a whole number.
                start(call.argument("cameraName"), call.argument("targetCode"), call.argument("timeout"), result);
                break;
            case "pause":
                // A pause before any start does nothing and still succeeds.
                if (previewStream != null) previewStream.paused();
                result.success(null);
                break;
            case "close":
                close();
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * Opens the camera unless it is open, then scans for targetCode until the timeout.
     */
    private void start(String cameraName, String targetCode, int timeoutSeconds, MethodChannel.Result result) {
        if (cameraDevice != null) {
            previewStream.start(targetCode, timeoutSeconds);
            result.success(null);
            return;
        }
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // openCamera returns at once; the result is answered by one of these callbacks, on the
            // main handler.
            cameraManager.openCamera(cameraName, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    previewStream = CameraPreviewStream.init(context, dartMessenger, cameraManager, cameraName, backgroundHandler);
                    startSession(previewStream.getSurface(), targetCode, timeoutSeconds, result);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    close();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    // cameraDevice stays null here, so the next "start" tries to open the camera
                    // again.
                    camera.close();
                    result.error("cameraError", "摄像头打开失败: " + error, null);
                }
            }, mainHandler);
        } catch (CameraAccessException | IllegalArgumentException e) {
            result.error("cameraAccess", e.getMessage(), null);
        }
    }

    private void startSession(Surface surface, String targetCode, int timeoutSeconds, MethodChannel.Result result) {
        try {
            // The preview stream's surface is the only output, so every frame goes to scanning.
            cameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        builder.addTarget(surface);
                        session.setRepeatingRequest(builder.build(), null, backgroundHandler);
                        // Scanning starts and Dart's "start" completes only after frames are
                        // requested.
                        previewStream.start(targetCode, timeoutSeconds);
                        result.success(null);
                    } catch (CameraAccessException e) {
                        result.error("cameraAccess", e.getMessage(), null);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    result.error("cameraSession", "预览会话配置失败", null);
                }
            }, mainHandler);
        } catch (CameraAccessException e) {
            result.error("cameraAccess", e.getMessage(), null);
        }
    }

    private void close() {
        // Clearing the field makes the next "start" open the camera again, as in the second round
        // of CameraPluginTest.
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (previewStream != null) {
            previewStream.close();
        }
    }
}
