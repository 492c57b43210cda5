// Stand-in for the native part of Android's FaceDetector (a Robolectric shadow, registered in
// robolectric.properties), which finds nothing under Robolectric: it hands on to OpenCV's frontal-face
// Haar cascade from org.bytedeco:opencv, and gives each face the mid point between its eyes and their
// distance, taken from the face's box (eyes 40% down the box, 40% of its width apart).
package stubs.android;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import java.util.List;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(FaceDetector.class)
public class ShadowFaceFinder {

    private static final String CASCADE = "haarcascade_frontalface_alt.xml";

    private List<Rect> faces = List.of();

    @Implementation
    protected int fft_detect(Bitmap bitmap) throws Exception {
        Loader.load(opencv_java.class);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] gray = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            gray[i] = (byte) ((299 * (p >> 16 & 0xff) + 587 * (p >> 8 & 0xff) + 114 * (p & 0xff)) / 1000);
        }
        Mat mat = new Mat(height, width, CvType.CV_8UC1);
        mat.put(0, 0, gray);
        Imgproc.equalizeHist(mat, mat);
        String cascade = Loader.cacheResource("/org/bytedeco/opencv/" + Loader.getPlatform()
                + "/share/opencv4/haarcascades/" + CASCADE).getAbsolutePath();
        MatOfRect found = new MatOfRect();
        new CascadeClassifier(cascade).detectMultiScale(mat, found);
        faces = found.toList();
        mat.release();
        return faces.size();
    }

    @Implementation
    protected void fft_get_face(FaceDetector.Face face, int i) {
        Rect box = faces.get(i);
        ReflectionHelpers.setField(face, "mMidPointX", box.x + box.width / 2f);
        ReflectionHelpers.setField(face, "mMidPointY", box.y + box.height * 0.4f);
        ReflectionHelpers.setField(face, "mEyesDist", box.width * 0.4f);
    }
}
