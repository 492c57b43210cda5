/*
 * Checks the rules behind the scan without a camera: how scope strings become clarity ranges and
 * which range decides, how PaperResult is read from the Python side's comma-separated text and
 * when it allows decoding, how DecodeResult picks the target among decoded codes, and QrUtil's
 * Java paper check on drawn sheets.
 */
package io.flutter.plugins.camera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() {
        QrConfig.init();
    }

    @Test
    public void scopesAreParsedAndTheLastMatchingRangeDecides() {
        // The trailing semicolon adds no third scope.
        QrConfig.scopes = LPLSScope.parseList("0-100:3;50-999:6;");
        assertEquals(2, QrConfig.scopes.size());
        // 20 lies only in 0-100, so clarity 3 passes and 2.9 fails; 80 and 100 lie in both ranges,
        // so the later one's 6 applies; 0 and 1000 match no range and give 0 at any clarity.
        assertEquals(1, LPLSScope.computation(20, 3));
        assertEquals(0, LPLSScope.computation(20, 2.9));
        assertEquals(0, LPLSScope.computation(80, 5));
        assertEquals(1, LPLSScope.computation(100, 6));
        assertEquals(0, LPLSScope.computation(0, 9));
        assertEquals(0, LPLSScope.computation(1000, 9));
        // A scope without its ":level" part, or with a bound that is not a whole number, throws
        // while parsing.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> LPLSScope.parseList("0-100"));
        assertThrows(NumberFormatException.class, () -> LPLSScope.parseList("0-1.5:3"));
    }

    @Test
    public void paperResultIsParsedAndOnlyAFullPassDecodes() {
        // Fields after the eighth are ignored; the eighth is the clarity value.
        PaperResult pass = PaperResult.parseFromStr("false,false,false,false,0,false,1,3.5,extra");
        assertEquals(3.5, pass.getClarityValue(), 0);
        assertTrue(pass.needDetectQrcode());
        // Any one of a set fourth flag, a non-zero fifth field or a seventh field of 0 keeps the
        // frame from decoding.
        assertFalse(PaperResult.parseFromStr("false,false,false,true,0,false,1,3.5").needDetectQrcode());
        assertFalse(PaperResult.parseFromStr("false,false,false,false,1,false,1,3.5").needDetectQrcode());
        assertFalse(PaperResult.parseFromStr("false,false,false,false,0,false,0,3.5").needDetectQrcode());
        assertTrue(PaperResult.parseFromStr("TRUE,true,false,false,0,false,1,3.5").isFindMultiplePaper());
        assertFalse(PaperResult.parseFromStr("TRUE,true,false,false,0,false,1,3.5").isNotFindPaper());
        // Null text, fewer than eight fields or a fifth field that is not a number give null
        // rather than an exception.
        assertNull(PaperResult.parseFromStr(null));
        assertNull(PaperResult.parseFromStr("false,false,false,false,0,false,1"));
        assertNull(PaperResult.parseFromStr("false,false,false,false,x,false,1,3.5"));
    }

    @Test
    public void decodeResultFindsTheTargetAmongTheCodes() {
        assertTrue(DecodeResult.build(Collections.emptyList(), "B").isNotFindQrCode());
        // The target among the codes becomes qrCode and marks the frame for saving; without it,
        // qrCode is the list's text "[A, B]" and nothing is saved.
        DecodeResult hit = DecodeResult.build(Arrays.asList("A", "B"), "B");
        assertEquals("B", hit.getQrCode());
        assertTrue(hit.needSaveImage());
        DecodeResult miss = DecodeResult.build(Arrays.asList("A", "B"), "C");
        assertTrue(miss.isNotFindTargetQrCode());
        assertEquals("[A, B]", miss.getQrCode());
        assertFalse(miss.needSaveImage());
    }

    @Test
    public void javaPaperCheckOfADrawnSheet() {
        // One range, so any value up to 999 needs clarity 4.
        QrConfig.scopes = LPLSScope.parseList("0-999:4");
        QrUtil.Result result = QrUtil.checkPaperClarity(Pictures.sheet(1600, 1200, 1000, "SEAL-42", true));
        PaperResult paper = result.pasePaperResult();
        assertFalse(paper.isNotFindPaper());
        assertEquals(0, paper.getHeight());
        assertTrue(paper.isNeedDetect());

        // The same sheet sizes as in PythonUtilTest give the same heights: 0 for a 1000-wide
        // sheet, 1 for a 1200-wide one.
        assertEquals(1, QrUtil.checkPaperClarity(Pictures.sheet(1600, 1200, 1200, null, true)).pasePaperResult().getHeight());
        PaperResult none = QrUtil.checkPaperClarity(Pictures.sheet(1600, 1200, 0, null, false)).pasePaperResult();
        assertTrue(none.isNotFindPaper());
        assertFalse(none.isNeedDetect());
    }
}
