// Example: counts the large faces in the picture -Dpicture with GoogleFaceUserUtils.detectFace, under
// Robolectric. Run: see README.md.
package examples;

import android.graphics.Bitmap;

import com.fenrevex.facesdk.GoogleFaceUserUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.OpenCV;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceExample {

    @Test
    public void count() {
        System.out.println("faces: " + GoogleFaceUserUtils.detectFace(load(System.getProperty("picture"))));
    }

    /** Reads a picture file into an RGB_565 Bitmap, the format FaceDetector takes. */
    public static Bitmap load(String path) {
        OpenCV.initAsync(null);
        Mat mat = Imgcodecs.imread(path);
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2RGB);
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bitmap);
        return bitmap.copy(Bitmap.Config.RGB_565, false);
    }
}
