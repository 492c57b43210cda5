package io.flutter.plugins.camera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PythonUtilTest {

    @Before
    public void setUp() {
        QrConfig.init();
        PythonUtil.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void sheetAtTheRightDistanceIsReadyForQrDecoding() {
        // A 1000-wide sheet in a 1600x1200 frame is at the right distance (height 0) and clear
        // enough (clarity 1), so it goes on to QR decoding.
        PaperResult result = PythonUtil.paperDetect(Pictures.sheet(1600, 1200, 1000, "SEAL-42", true));
        assertEquals(0, result.getHeight());
        assertEquals(1, result.getClarity());
        assertTrue(result.needDetectQrcode());
    }

    @Test
    public void sheetsThatFailThePaperCheck() {
        assertTrue(PythonUtil.paperDetect(Pictures.sheet(1600, 1200, 0, null, false)).isNotFindPaper());
        // A sheet filling more of the frame gives height 1, one filling less gives -1.
        assertEquals(1, PythonUtil.paperDetect(Pictures.sheet(1600, 1200, 1200, null, true)).getHeight());
        assertEquals(-1, PythonUtil.paperDetect(Pictures.sheet(2400, 1800, 1000, null, true)).getHeight());
        PaperResult blank = PythonUtil.paperDetect(Pictures.sheet(1600, 1200, 1000, null, false));
        assertTrue(blank.isPaperEmpty());
        // A sheet without text is found empty and is not decoded.
        assertFalse(blank.needDetectQrcode());
    }

    @Test
    public void emptySheetCheckOfASavedPicture() throws Exception {
        String empty = Pictures.file(new Mat(707, 1000, CvType.CV_8UC3, new Scalar(255, 255, 255)));
        String written = Pictures.file(Pictures.sheet(1000, 707, 1000, null, true));
        // A white picture gives 1, a written sheet 0, and a path that cannot be read 999.
        assertEquals(1, PythonUtil.paperEmptyDetectByPath(empty, 50, 10, 5, 1));
        assertEquals(0, PythonUtil.paperEmptyDetectByPath(written, 50, 10, 5, 1));
        assertEquals(999, PythonUtil.paperEmptyDetectByPath("/no/such/picture.png", 50, 10, 5, 1));
    }
}
