package io.flutter.plugins.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugins.camera.util.Pictures;
import io.flutter.plugins.camera.util.QrConfig;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.android.ShadowCameraSession;
import stubs.flutter.DartSide;

/** The plug-in as Dart calls it, with the camera stand-in showing drawn pictures. */
@RunWith(RobolectricTestRunner.class)
public class CameraPluginTest {

    // CameraPreviewStream keeps the first messenger it is given, so one Dart side serves every test.
    private static final DartSide dart = new DartSide(false);

    private final Context context = RuntimeEnvironment.getApplication();
    private final FlutterPluginBinding binding = new FlutterPluginBinding(context, dart);
    private final CameraPlugin plugin = new CameraPlugin();

    @Before
    public void setUp() {
        // One size, 1600x1200, matching the pictures drawn in show.
        ShadowCameraSession.addCamera((CameraManager) context.getSystemService(Context.CAMERA_SERVICE), "0", new Size(1600, 1200));
        plugin.onAttachedToEngine(binding);
        // Cleared after attaching, so late messages from an earlier test don't count.
        dart.received.clear();
    }

    @After
    public void tearDown() {
        plugin.onDetachedFromEngine(binding);
    }

    private void show(String code, int sheetLong) throws Exception {
        // For example sheetLong 1000 draws a 1000x707 sheet centred in the 1600x1200 frame, with
        // the code in its lower right corner.
        System.setProperty(ShadowCameraSession.PICTURE, Pictures.file(Pictures.sheet(1600, 1200, sheetLong, code, true)));
    }

    private static Map<?, ?> part(MethodCall call, String name) {
        // Messages carry "paper" and, for "qrCodeResult" only, "decode", as DartMessenger builds
        // them.
        return (Map<?, ?>) ((Map<?, ?>) call.arguments).get(name);
    }

    /** Waits for a frame in flight, then checks that nothing more is sent. */
    private static void assertSilent() {
        // No test reaches Integer.MAX_VALUE messages, so both calls act as timed waits: 3 seconds
        // for a frame in flight, then 2 seconds in which the count must not grow.
        dart.await(Integer.MAX_VALUE, 3000);
        int sent = dart.received.size();
        dart.await(Integer.MAX_VALUE, 2000);
        assertEquals(sent, dart.received.size());
    }

    @Test
    public void configReachesQrConfig() {
        assertEquals(2.2, QrConfig.clarity, 0);
        // Settings not sent keep their values: area stays at its default of 0.7.
        assertEquals("ok", dart.call("config", Map.of("frequency", 3, "ratio", 0.4, "scopes", "0-100:3;100-999:6")));
        assertEquals(3, QrConfig.frequency);
        assertEquals(0.4, QrConfig.ratio, 0);
        assertEquals(0.7, QrConfig.area, 0);
        assertEquals(2, QrConfig.scopes.size());
        // A config without "ratio" leaves the earlier 0.4 in place.
        dart.call("config", Map.of("frequency", 5));
        assertEquals(0.4, QrConfig.ratio, 0);
        assertEquals(999, QrConfig.scopes.get(0).getUp(), 0);
        assertEquals("notImplemented", dart.call("zoom", null));
    }

    @Test
    public void targetCodeIsFoundSavedAndScanningPausesAndStartsAgainAfterClose() throws Exception {
        show("SEAL-42", 1000);
        dart.call("config", Map.of("frequency", 1));
        // Two rounds with "close" between show that "start" opens the camera again after a close.
        for (int round = 0; round < 2; round++) {
            dart.received.clear();
            assertEquals("ok", dart.call("start", Map.of("cameraName", "0", "targetCode", "SEAL-42", "timeout", 60)));
            MethodCall call = dart.await(1, 20000);
            assertEquals("qrCodeResult", call.method);
            assertEquals(false, part(call, "paper").get("notFindPaper"));
            assertEquals("SEAL-42", part(call, "decode").get("qrCode"));
            File saved = new File((String) part(call, "decode").get("filePath"));
            assertEquals(context.getCacheDir(), saved.getParentFile());
            assertTrue(saved.length() > 0);
            // Finding the target stops scanning, so nothing follows the first result.
            assertSilent();
            dart.call("close", null);
        }
    }

    @Test
    public void anotherCodeGoesOnUntilPaused() throws Exception {
        show("OTHER-7", 1000);
        dart.call("config", Map.of("frequency", 1));
        dart.call("start", Map.of("cameraName", "0", "targetCode", "SEAL-42", "timeout", 60));
        // Waiting for the second message shows scanning goes on after a frame with only other
        // codes, whose list text is "[OTHER-7]".
        MethodCall call = dart.await(2, 20000);
        assertEquals("qrCodeResult", call.method);
        assertEquals(true, part(call, "decode").get("notFindTargetQrCode"));
        assertEquals("[OTHER-7]", part(call, "decode").get("qrCode"));
        dart.call("pause", null);
        assertSilent();
    }

    @Test
    public void startAgainDropsTheEarlierTimeout() throws Exception {
        show(null, 0);
        // The first start's 1-second timeout would expire during the 4-second wait below; no
        // "qrCodeDetectTimeout" shows that the second start replaced it.
        dart.call("start", Map.of("cameraName", "0", "targetCode", "SEAL-42", "timeout", 1));
        dart.call("pause", null);
        dart.call("start", Map.of("cameraName", "0", "targetCode", "SEAL-42", "timeout", 60));
        dart.await(Integer.MAX_VALUE, 4000);
        dart.call("pause", null);
        assertSilent();
        assertTrue(dart.received.stream().noneMatch(call -> call.method.equals("qrCodeDetectTimeout")));
    }

    @Test
    public void frameWithoutSheetSendsThePaperAloneUntilTheTimeout() throws Exception {
        // An empty dark frame: each frame fails the paper check, so only "paperResult" messages
        // come, until the 3-second timeout sends "qrCodeDetectTimeout" and scanning stops.
        show(null, 0);
        dart.call("config", Map.of("frequency", 1));
        dart.call("start", Map.of("cameraName", "0", "targetCode", "SEAL-42", "timeout", 3));
        MethodCall call = dart.await(1, 20000);
        assertEquals("paperResult", call.method);
        assertEquals(true, part(call, "paper").get("notFindPaper"));
        assertNull(part(call, "decode"));
        for (int sent = 2; !call.method.equals("qrCodeDetectTimeout"); sent++) {
            call = dart.await(sent, 20000);
        }
        assertSilent();
    }
}
