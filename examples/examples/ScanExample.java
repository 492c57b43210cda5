// Example: does Flutter's part for the plug-in under Robolectric. It registers camera "0", attaches the
// plug-in, sends Dart's calls (config, start, pause, close) and prints every message sent to Dart,
// while the camera stand-in shows the picture -Dpicture. -Dcode is the target code, -Dtimeout the
// timeout in seconds (10). Run: see README.md.
package examples;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugins.camera.CameraPlugin;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.android.ShadowCameraSession;
import stubs.flutter.DartSide;

@RunWith(RobolectricTestRunner.class)
public class ScanExample {

    @Test
    public void scan() {
        System.setProperty(ShadowCameraSession.PICTURE, System.getProperty("picture"));
        int timeout = Integer.getInteger("timeout", 10);
        Context context = RuntimeEnvironment.getApplication();
        ShadowCameraSession.addCamera((CameraManager) context.getSystemService(Context.CAMERA_SERVICE), "0",
                new Size(1280, 720), new Size(1600, 1200));

        DartSide dart = new DartSide(true);
        FlutterPluginBinding binding = new FlutterPluginBinding(context, dart);
        CameraPlugin plugin = new CameraPlugin();
        plugin.onAttachedToEngine(binding);
        dart.call("config", Map.of("frequency", 5, "clarity", 2.2));
        dart.call("start", Map.of("cameraName", "0", "targetCode", System.getProperty("code", ""), "timeout", timeout));
        for (int sent = 1; sent <= 1000; sent++) {
            String method = dart.await(sent, timeout * 1000L + 2000).method;
            Map<?, ?> decode = (Map<?, ?>) ((Map<?, ?>) dart.received.get(sent - 1).arguments).get("decode");
            if (method.equals("qrCodeDetectTimeout") || decode != null && decode.get("filePath") != null) break;
        }
        dart.call("pause", null);
        dart.call("close", null);
        plugin.onDetachedFromEngine(binding);
    }
}
