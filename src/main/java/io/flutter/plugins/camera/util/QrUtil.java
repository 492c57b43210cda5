/*
 * Finds large rectangular outlines in a BGR camera frame, measures how sharp each one is, and
 * turns the largest into a detection decision. checkPaperClarity blurs the frame, runs Canny,
 * dilates the edges and filters contours by size, aspect and fill. It crops each survivor and
 * passes it to computationAbs. That method masks big dark blobs and measures the mean gradient
 * magnitude and mean Laplacian response. Each measurement goes into one shared Result, whose
 * pasePaperResult rates relative height and sharpness using QrConfig and LPLSScope thresholds.
 */
package io.flutter.plugins.camera.util;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class QrUtil {

    private static final String TAG = "QrUtil";

    /**
     * The input must be a 3-channel BGR Mat. The returned Result stays empty (paperNum 0) when no
     * contour passes every filter.
     */
    public static Result checkPaperClarity(Mat image) {

        Mat gray = new Mat();
        Imgproc.cvtColor(image, gray, Imgproc.COLOR_BGR2GRAY);

        Mat gaussianBlur = gray.clone();
        Imgproc.GaussianBlur(gray, gaussianBlur, new Size(3, 3), 2, 2);

        Mat canny = gaussianBlur.clone();
        Imgproc.Canny(gaussianBlur, canny, 20, 60, 3, false);

        Mat dilated = canny.clone();
        Mat dilateElement = new Mat();
        // An empty kernel makes OpenCV use a 3x3 rectangle, so two passes close small gaps in the
        // Canny edges before contours are traced.
        Imgproc.dilate(canny, dilated, dilateElement, new Point(-1, -1), 2, Core.BORDER_REPLICATE, new Scalar(1));

        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarch = new Mat();
        // RETR_TREE is needed because the parent index in the hierarchy is read below. The
        // hierarchy holds one row with a 4-value entry per contour.
        Imgproc.findContours(dilated, contours, hierarch, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);

        double imgMinSize = Math.min(image.size().width, image.size().height);
        double imgMaxSize = Math.max(image.size().width, image.size().height);
        // The size is stored as (short side, long side), which matches the Size(minSize, maxSize)
        // later passed to paperPut. Height ratios in pasePaperResult therefore compare long sides
        // whatever the frame's orientation.
        Result result = new Result(new Size(imgMinSize, imgMaxSize));

        for (int i = 0; i < contours.size(); i++) {
            MatOfPoint c = contours.get(i);
            // skip contours without a parent
            if (hierarch.get(0, i)[3] == -1) {
                continue;
            }
            MatOfPoint2f matOfPoint2f = new MatOfPoint2f();
            c.convertTo(matOfPoint2f, CvType.CV_32F);
            RotatedRect rect = Imgproc.minAreaRect(matOfPoint2f);
            matOfPoint2f.release();

            double maxSize = Math.max(rect.size.width, rect.size.height);
            double minSize = Math.min(rect.size.width, rect.size.height);
            // The rotated rect's long side must be at least QrConfig.ratio times the image's long
            // side.
            if (maxSize < imgMaxSize * QrConfig.ratio) {
                continue;
            }

            // For example, a 1800x1200 rect gives 1.5, which must lie within [ratioMin, ratioMax].
            double aspectRatio = maxSize / minSize;
            if (aspectRatio < QrConfig.ratioMin || aspectRatio > QrConfig.ratioMax) {
                continue;
            }
            double rectArea = maxSize * minSize;
            double contourArea = Imgproc.contourArea(c);
            // The contour must fill at least QrConfig.area of its rotated rect.
            if (contourArea < rectArea * QrConfig.area) {
                continue;
            }

            Rect rect2 = rect.boundingRect();
            // There is also an absolute floor: the axis-aligned box must reach 900 px on its
            // longer side.
            if (Math.max(rect2.width, rect2.height) < 900) {
                continue;
            }

            // clamp the bounding box to the image
            int x = Math.max(0, rect2.x);
            int y = Math.max(0, rect2.y);
            // Only the far edge is clamped against the image, and the width is not shortened when
            // x was moved up to 0. For example, on a 1080-column image, x=-10 with width 1200
            // becomes x=0 with w=min(1080,1200)=1080.
            int w = Math.min(image.cols() - x, rect2.width);
            int h = Math.min(image.rows() - y, rect2.height);
            w = Math.max(0, w);
            h = Math.max(0, h);
            Rect subRect = new Rect(x, y, w, h);

            // This Mat is a view into the image's data, so releasing it leaves the frame intact.
            Mat sub = new Mat(image, subRect);
            computationAbs(sub, "all ==>", result, new Size(minSize, maxSize));
            sub.release();
        }

        gray.release();
        gaussianBlur.release();
        canny.release();
        dilated.release();
        dilateElement.release();
        hierarch.release();
        // The contour Mats are native allocations, so each is freed on its own.
        contours.forEach(Mat::release);
        return result;
    }

    /**
     * Returns the mean absolute Laplacian of the crop after masking. It also records that value
     * and the mean gradient magnitude into result under the given size.
     */
    public static double computationAbs(Mat image, String tip, Result result, Size size) {
        Bitmap bitmap = Bitmap.createBitmap(image.cols(), image.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(image, bitmap);

        // 灰度化
        Mat gray = image.clone();
        Imgproc.cvtColor(image, gray, Imgproc.COLOR_BGR2GRAY);

        // 二值化
        Mat binaryImage = gray.clone();
        // Inverted Otsu thresholding makes dark content 255 and the light background 0.
        Imgproc.threshold(gray, binaryImage, 0, 255, Imgproc.THRESH_BINARY_INV | Imgproc.THRESH_OTSU);

        // 创建结构元素
        Mat kernelPoint = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(5, 5));

        // 腐蚀操作，去除小点分散点
        Mat erodedImage = binaryImage.clone();
        Imgproc.erode(binaryImage, erodedImage, kernelPoint, new Point(-1, -1), 2, Core.BORDER_REPLICATE, new Scalar(1));

        Mat dilatedImage = erodedImage.clone();
        // A larger 10x10 kernel run twice merges nearby content into solid blobs, which the
        // external contours below outline.
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(10, 10));
        // 执行膨胀操作
        Imgproc.dilate(erodedImage, dilatedImage, kernel, new Point(-1, -1), 2, Core.BORDER_REPLICATE, new Scalar(1));

        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        //查找轮廓
        Imgproc.findContours(dilatedImage, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        Mat newGray = gray.clone();
        Mat newBinary = binaryImage.clone();

        for (int i = 0; i < contours.size(); i++) {
            MatOfPoint matOfPoint = contours.get(i);
            // width() and height() of a MatOfPoint are its Mat dimensions (1 x point count), so
            // this skips contours stored with fewer than 50 points.
            if (Math.max(matOfPoint.width(), matOfPoint.height()) < 50) {
                continue;
            }
            //点转换为矩阵
            MatOfPoint2f matOfPoint2f = new MatOfPoint2f();
            matOfPoint.convertTo(matOfPoint2f, CvType.CV_32F);
            RotatedRect rotatedRect = Imgproc.minAreaRect(matOfPoint2f);
            matOfPoint2f.release();

            double minSize = Math.min(rotatedRect.size.width, rotatedRect.size.height);
            if (minSize < 50) {
                continue;
            }
            // Blobs whose short side is at least 50 px are painted white in the gray copy, which
            // removes their inner gradients. They are painted black in the binary copy, which
            // removes them from the content proportion.
            Imgproc.drawContours(newGray, contours, i, new Scalar(255, 255, 255), Imgproc.FILLED);
            Imgproc.drawContours(newBinary, contours, i, new Scalar(0, 0, 0), Imgproc.FILLED);
        }

        // 计算图像梯度
        Mat gradX = new Mat();
        Mat gradY = new Mat();
        Imgproc.Sobel(newGray, gradX, CvType.CV_32F, 1, 0, 3);
        Imgproc.Sobel(newGray, gradY, CvType.CV_32F, 0, 1, 3);


        Mat magnitude = new Mat();
        Mat angle = new Mat();
        Core.cartToPolar(gradX, gradY, magnitude, angle, true);

        // 计算梯度幅度的平均值作为清晰度指标
        double clarity = Core.mean(magnitude).val[0];

        // This is the fraction of unmasked content pixels. For example, 50,000 nonzero pixels in
        // 1000x1000 gives 0.05, so tdValue is 500; tdValue is used only in the log line.
        double proportion = (double) Core.countNonZero(newBinary) / (newBinary.rows() * newBinary.cols());

        double tdValue = proportion * 10000;

        Mat dst = new Mat();
        // The output keeps newGray's 8-bit depth, and convertScaleAbs then takes absolute values
        // before averaging.
        Imgproc.Laplacian(newGray, dst, newGray.depth());

        Mat absDst = new Mat();
        Core.convertScaleAbs(dst, absDst);

        Scalar matScalar = Core.mean(absDst);

        // The Laplacian mean is passed as paperPut's clarity argument and the gradient mean as its
        // tdValue argument.
        result.paperPut(size, matScalar.val[0], clarity);

        if (binaryImage.cols() > 1000) {
            System.out.println(tip + "图像清晰度（梯度平均值）: " + clarity + "，内容占比：" + tdValue + ",拉普拉斯:" + matScalar.val[0] + ", 梯度占比：" + clarity / tdValue + "拉普拉斯占比：" + matScalar.val[0] / tdValue);
        }


        gray.release();
        binaryImage.release();
        kernelPoint.release();
        erodedImage.release();
        dilatedImage.release();
        kernel.release();
        hierarchy.release();
        contours.forEach(Mat::release);
        newGray.release();
        newBinary.release();
        gradX.release();
        gradY.release();
        magnitude.release();
        angle.release();
        dst.release();
        absDst.release();

        return matScalar.val[0];
    }

    /**
     * Collects one entry per candidate measured by computationAbs, and separately tracks the entry
     * with the largest width times height.
     */
    public static class Result {
        private Size imageSize;
        private int paperNum = 0;
        private Size maxSize = null;
        private double maxSizeClarity = 0;
        private double maxTdValue = 0;

        /**
         * paperSizes and paperClarity grow in step, one element per paperPut call. The getters
         * return these live lists.
         */
        private List<Size> paperSizes = new ArrayList<>();

        private List<Double> paperClarity = new ArrayList<>();

        public Result(Size imageSize) {
            this.imageSize = imageSize;
        }

        public int getPaperNum() {
            return paperNum;
        }

        // 记录纸张尺寸与清晰度，保留面积最大的一张
        public void paperPut(Size size, double clarity, double tdValue) {
            if (maxSize == null) {
                maxSize = size;
                maxSizeClarity = clarity;
                maxTdValue = tdValue;
            } else {
                if ((size.width * size.height) > (maxSize.width * maxSize.height)) {
                    maxSize = size;
                    maxSizeClarity = clarity;
                    maxTdValue = tdValue;
                }
            }
            paperSizes.add(size);
            paperClarity.add(clarity);
            paperNum += 1;
        }

        public void setImageSize(Size imageSize) {
            this.imageSize = imageSize;
        }

        public void setPaperNum(int paperNum) {
            this.paperNum = paperNum;
        }

        public Size getMaxSize() {
            return maxSize;
        }

        public void setMaxSize(Size maxSize) {
            this.maxSize = maxSize;
        }

        public double getMaxSizeClarity() {
            return maxSizeClarity;
        }

        public void setMaxSizeClarity(double maxSizeClarity) {
            this.maxSizeClarity = maxSizeClarity;
        }

        public List<Size> getPaperSizes() {
            return paperSizes;
        }

        public Size getImageSize() {
            return imageSize;
        }

        public List<Double> getPaperClarity() {
            return paperClarity;
        }

        @Override
        public String toString() {
            return "Result{" +
                    "imageSize=" + imageSize +
                    ", paperNum=" + paperNum +
                    ", paperSizes=" + paperSizes +
                    ", paperClarity=" + paperClarity +
                    '}';
        }

        public PaperResult pasePaperResult() {
            PaperResult paperResult = new PaperResult();

            paperResult.setNotFindPaper(getPaperNum() <= 0);

            if (getPaperNum() <= 0) {
                return paperResult.needDetect(false);
            }

            // 计算高度
            Size size = getMaxSize();
            Size imgSize = getImageSize();
            // Both heights are long sides, so this is the ratio of the largest candidate's long
            // side to the image's long side. For example, 1500/1920 ≈ 0.78.
            double height = (size.height) / (imgSize.height);

            // The low test is checked first, so a ratio meeting both thresholds yields 1. Only a
            // ratio strictly between them yields 0.
            int h = height >= QrConfig.low ? 1 : (height <= QrConfig.high ? -1 : 0);

            paperResult.setHeight(h);
            paperResult.setClarityValue(getMaxSizeClarity());
            paperResult.setTdValue(maxTdValue);

            // LPLSScope receives the stored gradient mean (maxTdValue) and the Laplacian mean
            // (maxSizeClarity).
            paperResult.setClarity(LPLSScope.computation(maxTdValue, getMaxSizeClarity()));

            // Detection is requested only when the height is in the middle band and the clarity
            // score is 1.
            return paperResult.needDetect(paperResult.getHeight() == 0 && paperResult.getClarity() == 1);
        }
    }

}
