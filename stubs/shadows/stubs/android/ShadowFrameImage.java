// Stand-in for the camera's image data (a Robolectric shadow, registered in robolectric.properties):
// Robolectric's reader images have no planes. Here each image's planes are the YUV_420_888 planes (Y,
// then U and V at half size, pixel stride 1) of the picture named by ShadowCameraSession.PICTURE,
// scaled to the image's size.
package stubs.android;

import android.media.Image;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ShadowFrameImage extends ShadowImageReader.ShadowSurfaceImage {

    @RealObject
    private Image image;

    /**
     * Android builds numPlanes planes in the reader's own format from the image's buffer; this
     * stub ignores numPlanes, the format and usage, and always builds three I420 planes from the
     * picture file.
     */
    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws ClassNotFoundException {
        Loader.load(opencv_java.class);
        int width = image.getWidth();
        int height = image.getHeight();
        Mat picture = Imgcodecs.imread(System.getProperty(ShadowCameraSession.PICTURE));
        if (picture.empty()) throw new IllegalStateException("no picture in " + ShadowCameraSession.PICTURE);
        Imgproc.resize(picture, picture, new Size(width, height));
        Mat yuv = new Mat();
        Imgproc.cvtColor(picture, yuv, Imgproc.COLOR_BGR2YUV_I420);
        byte[] bytes = new byte[width * height * 3 / 2];
        yuv.get(0, 0, bytes);
        picture.release();
        yuv.release();

        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        Object planes = Array.newInstance(planeClass, 3);
        int[] offsets = {0, width * height, width * height * 5 / 4, width * height * 3 / 2};
        for (int i = 0; i < 3; i++) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes, offsets[i], offsets[i + 1] - offsets[i]).slice();
            Array.set(planes, i, ReflectionHelpers.callConstructor(planeClass,
                    ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, i == 0 ? width : width / 2),
                    ClassParameter.from(int.class, 1),
                    ClassParameter.from(ByteBuffer.class, buffer)));
        }
        return planes;
    }
}
