package io.flutter.plugins.camera.util;

import java.io.File;
import java.io.IOException;

import org.opencv.OpenCV;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.QRCodeEncoder;

/** Pictures that the tests draw: a white A4-shaped sheet with lines of text and a QR code on a dark ground. */
public final class Pictures {

    /** A width x height frame; sheetLong 0 draws no sheet, code null no QR code, text false a blank sheet. */
    public static Mat sheet(int width, int height, int sheetLong, String code, boolean text) {
        OpenCV.initAsync(null);
        Mat frame = new Mat(height, width, CvType.CV_8UC3, new Scalar(40, 40, 40));
        int sheetShort = (int) (sheetLong / 1.414);
        int x = (width - sheetLong) / 2;
        int y = (height - sheetShort) / 2;
        if (sheetLong > 0) {
            Imgproc.rectangle(frame, new Point(x, y), new Point(x + sheetLong, y + sheetShort), new Scalar(255, 255, 255), -1);
        }
        for (int i = 0; text && i < 8; i++) {
            Imgproc.putText(frame, "Lorem ipsum dolor " + i, new Point(x + 40, y + 60 + 40 * i),
                    Imgproc.FONT_HERSHEY_SIMPLEX, 1, new Scalar(0, 0, 0), 2);
        }
        if (code != null) {
            Mat qr = new Mat();
            QRCodeEncoder.create().encode(code, qr);
            Imgproc.resize(qr, qr, new Size(qr.cols() * 8, qr.rows() * 8), 0, 0, Imgproc.INTER_NEAREST);
            Imgproc.cvtColor(qr, qr, Imgproc.COLOR_GRAY2BGR);
            qr.copyTo(frame.submat(new Rect(x + sheetLong - qr.cols() - 40, y + sheetShort - qr.rows() - 40, qr.cols(), qr.rows())));
        }
        return frame;
    }

    public static String file(Mat picture) throws IOException {
        File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        Imgcodecs.imwrite(file.getPath(), picture);
        return file.getPath();
    }
}
