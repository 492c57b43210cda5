/*
 * Checks that GoogleFaceUserUtils.detectFace counts the one face in face.jpg, and counts none once
 * the photo is scaled to 160x160, where the face is much smaller.
 */
package com.fenrevex.facesdk;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import examples.FaceExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** face.jpg: Eileen Collins, from python3-skimage's astronaut.png (NASA, public domain), cropped. */
@RunWith(RobolectricTestRunner.class)
public class GoogleFaceUserUtilsTest {

    @Test
    public void countsOnlyLargeFaces() {
        Bitmap photo = FaceExample.load("src/test/resources/face.jpg");
        assertEquals(1, GoogleFaceUserUtils.detectFace(photo));
        assertEquals(0, GoogleFaceUserUtils.detectFace(Bitmap.createScaledBitmap(photo, 160, 160, true)));
    }
}
