// Stand-in for the yuv2mat library: a YUV_420_888 Image, whatever its planes' strides, to an RGB Mat.
package com.quickbirdstudios.yuv2mat;

import android.media.Image;

import java.nio.ByteBuffer;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Yuv {

    public static Mat rgb(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        byte[] i420 = new byte[width * height * 3 / 2];
        int offset = copy(planes[0], width, height, i420, 0);
        offset = copy(planes[1], width / 2, height / 2, i420, offset);
        copy(planes[2], width / 2, height / 2, i420, offset);
        Mat yuv = new Mat(height * 3 / 2, width, CvType.CV_8UC1);
        yuv.put(0, 0, i420);
        Mat rgb = new Mat();
        Imgproc.cvtColor(yuv, rgb, Imgproc.COLOR_YUV2RGB_I420);
        yuv.release();
        return rgb;
    }

    private static int copy(Image.Plane plane, int width, int height, byte[] out, int offset) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out[offset++] = buffer.get(y * rowStride + x * pixelStride);
            }
        }
        return offset;
    }
}
