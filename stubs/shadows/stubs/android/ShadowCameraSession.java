// Stand-in for the camera's frames (a Robolectric shadow, registered in robolectric.properties):
// Robolectric opens the cameras that addCamera registers but sends no frames. Here a repeating request
// posts a frame to each of its surfaces every FRAME_MILLIS on the request's handler, until the session
// or its camera is closed; ShadowFrameImage gives the frames the pixels of the picture file that the
// system property camera.picture names.
package stubs.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import java.util.Collection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCameraSession extends ShadowCameraCaptureSessionImpl {

    public static final String PICTURE = "camera.picture";

    private static final long FRAME_MILLIS = 30;

    @RealObject
    private CameraCaptureSessionImpl session;

    private volatile boolean closed;

    /** Registers a camera whose YUV_420_888 and PRIVATE outputs have the given sizes. */
    public static void addCamera(CameraManager cameraManager, String cameraId, Size... sizes) {
        StreamConfiguration[] configurations = new StreamConfiguration[sizes.length * 2];
        for (int i = 0; i < sizes.length; i++) {
            configurations[2 * i] = new StreamConfiguration(ImageFormat.YUV_420_888, sizes[i].getWidth(), sizes[i].getHeight(), false);
            configurations[2 * i + 1] = new StreamConfiguration(ImageFormat.PRIVATE, sizes[i].getWidth(), sizes[i].getHeight(), false);
        }
        StreamConfigurationDuration[] none = new StreamConfigurationDuration[0];
        StreamConfigurationMap map = new StreamConfigurationMap(configurations, none, none, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, false);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
        shadowOf(cameraManager).addCamera(cameraId, characteristics);
    }

    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        Collection<Surface> targets = request.getTargets();
        Object device = Shadow.extract(ReflectionHelpers.getField(session, "mDeviceImpl"));
        Handler frames = handler != null ? handler : new Handler(Looper.getMainLooper());
        frames.post(new Runnable() {
            @Override
            public void run() {
                if (closed || ReflectionHelpers.<Boolean>getField(device, "closed")) return;
                for (Surface surface : targets) {
                    surface.unlockCanvasAndPost(surface.lockCanvas(null));
                }
                frames.postDelayed(this, FRAME_MILLIS);
            }
        });
        return 1;
    }

    @Override
    @Implementation
    protected void close() {
        closed = true;
        super.close();
    }
}
