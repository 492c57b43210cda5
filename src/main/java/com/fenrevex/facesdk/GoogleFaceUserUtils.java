/*
 * Counts faces in a bitmap with Android's built-in FaceDetector, finding at most two and counting
 * only those whose estimated face box covers more than 10000 square pixels.
 */
package com.fenrevex.facesdk;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;

import com.fenrevex.facesdk.model.FaceResult;

import java.util.ArrayList;
import java.util.List;

/***
 * 系統默認FaceDetector實現人臉檢測
 */
public class GoogleFaceUserUtils {

    private static final int MAX_FACE = 2;

    /**
     * 檢測畫面是否有人臉
     *
     * @param bitmap 畫面
     * @return 畫面中人臉數
     */
    public static int detectFace(Bitmap bitmap) {

        FaceDetector faceDetector = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), MAX_FACE);
        FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACE];
        faceDetector.findFaces(bitmap, faces);

        List<FaceResult> faceResults = new ArrayList<>();

        // findFaces fills only as many slots as it found faces for and leaves the rest null, so
        // each slot is checked before use.
        for (int i = 0; i < MAX_FACE; i++) {
            //确保该face是可用状态
            if (faces[i] != null) {
                PointF pointF = new PointF();
                faces[i].getMidPoint(pointF);
                float distance = faces[i].eyesDistance();
                // The box is scaled from the eye distance around the eye midpoint, 2.4 eye
                // distances wide and 2.4 high; with eye distance 40 at (100,100) it spans 52..148
                // by 78..174, area 96*96 = 9216, so that face is not counted.
                Rect r = new Rect((int) (pointF.x - distance * 1.2f), //left
                        (int) (pointF.y - distance * 0.55f), //top
                        (int) (pointF.x + distance * 1.2f), //right
                        (int) (pointF.y + distance * 1.85f));//bottom
                int area = r.height() * r.width();
                if (area > 10000) {
                    faceResults.add(new FaceResult());
                }
            }
        }
        return faceResults.size();
    }

}
