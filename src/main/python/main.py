"""Paper checks of camera frames, called from PythonUtil through Chaquopy.

The Python twin of QrUtil: a sheet is found and measured with the same steps and thresholds, and the
frame arrives as the bytes of an 8-bit OpenCV Mat with its width, height and type.
"""
import cv2
import numpy as np

# A sheet's axis-aligned box needs a long side of at least this many pixels, as in QrUtil.
MIN_PAPER_PIXELS = 900


def _gray(data, width, height, type):
    channels = (int(type) >> 3) + 1
    image = np.frombuffer(data, np.uint8).reshape(int(height), int(width), channels)
    if channels == 1:
        return image[:, :, 0]
    return cv2.cvtColor(image, cv2.COLOR_BGR2GRAY if channels == 3 else cv2.COLOR_BGRA2GRAY)


def _measure(gray):
    """Measures a picture as QrUtil.computationAbs does.

    Returns the Laplacian mean (the clarity), the content density (dark pixels per ten thousand, after
    large blocks are taken out) and the content left once specks are eroded away.
    """
    _, binary = cv2.threshold(gray, 0, 255, cv2.THRESH_BINARY_INV | cv2.THRESH_OTSU)
    eroded = cv2.erode(binary, cv2.getStructuringElement(cv2.MORPH_RECT, (5, 5)), iterations=2,
                       borderType=cv2.BORDER_REPLICATE)
    dilated = cv2.dilate(eroded, cv2.getStructuringElement(cv2.MORPH_RECT, (10, 10)), iterations=2,
                         borderType=cv2.BORDER_REPLICATE)
    blocks, _ = cv2.findContours(dilated, cv2.RETR_EXTERNAL, cv2.CHAIN_APPROX_SIMPLE)
    new_gray, new_binary = gray.copy(), binary.copy()
    for i, block in enumerate(blocks):
        if len(block) < 50 or min(cv2.minAreaRect(block)[1]) < 50:
            continue
        cv2.drawContours(new_gray, blocks, i, 255, cv2.FILLED)
        cv2.drawContours(new_binary, blocks, i, 0, cv2.FILLED)
    laplacian = cv2.convertScaleAbs(cv2.Laplacian(new_gray, cv2.CV_8U)).mean()
    density = cv2.countNonZero(new_binary) * 10000.0 / new_binary.size
    return laplacian, density, cv2.countNonZero(eroded)


def detect_byte(data, width, height, type, ratio, area, ratioMin, ratioMax, high, low, clarity):
    """Checks the sheet in a frame; returns the eight fields that PaperResult.parseFromStr reads.

    Sheets are found as in QrUtil.checkPaperClarity: inner outlines of the dilated Canny edges whose
    rotated box has a long side of at least ratio times the frame's, a long/short ratio within
    [ratioMin, ratioMax], an outline filling at least area of that box, and an axis-aligned box at
    least 900 pixels long. The largest sheet (the first on equal areas) is measured.

    - notFindPaper: no sheet; then height, clarity and clarityValue keep PaperResult's "not measured"
      value 9.
    - findMultiplePaper: more than one sheet.
    - beyondBorder: the sheet's box reaches the frame's edge or past it.
    - paperEmpty: nothing on the sheet is left once specks are eroded away.
    - height: the sheet's long side over the frame's, mapped as QrUtil.Result.pasePaperResult does:
      1 at or above low (too near), -1 at or below high (too far), else 0.
    - borderError: no sheet, but a large outline failed the sheet's shape rules (a broken border).
    - clarity: 1 when the sheet's Laplacian mean reaches the clarity argument, else 0.
    - clarityValue: that Laplacian mean.
    """
    gray = _gray(data, width, height, type)
    rows, cols = gray.shape
    blurred = cv2.GaussianBlur(gray, (3, 3), 2, sigmaY=2)
    edges = cv2.dilate(cv2.Canny(blurred, 20, 60, apertureSize=3), None, iterations=2,
                       borderType=cv2.BORDER_REPLICATE)
    outlines, hierarchy = cv2.findContours(edges, cv2.RETR_TREE, cv2.CHAIN_APPROX_SIMPLE)
    sheets, broken = [], False
    for i, outline in enumerate(outlines):
        if hierarchy[0][i][3] == -1:
            continue
        box = cv2.minAreaRect(outline)
        long_side, short_side = max(box[1]), min(box[1])
        if long_side < max(rows, cols) * ratio:
            continue
        if short_side == 0 or not ratioMin <= long_side / short_side <= ratioMax \
                or cv2.contourArea(outline) < long_side * short_side * area:
            broken = True
            continue
        corners = cv2.boxPoints(box)
        x, y = int(np.floor(corners[:, 0].min())), int(np.floor(corners[:, 1].min()))
        w, h = int(np.ceil(corners[:, 0].max())) - x, int(np.ceil(corners[:, 1].max())) - y
        if max(w, h) < MIN_PAPER_PIXELS:
            continue
        sheets.append((long_side * short_side, long_side, (x, y, w, h)))
    if not sheets:
        return "true,false,false,false,9,%s,9,9.0" % _flag(broken)
    _, long_side, (x, y, w, h) = max(sheets, key=lambda sheet: sheet[0])
    beyond = x <= 0 or y <= 0 or x + w >= cols or y + h >= rows
    x, y = max(0, x), max(0, y)
    laplacian, _, content = _measure(gray[y:y + h, x:x + w])
    part = long_side / max(rows, cols)
    place = 1 if part >= low else (-1 if part <= high else 0)
    return ",".join([_flag(False), _flag(len(sheets) > 1), _flag(beyond), _flag(content == 0),
                     str(place), _flag(False), "1" if laplacian >= clarity else "0", repr(float(laplacian))])


def detect_empty_byte(data, width, height, type, d_high, d_low, l_high, l_low):
    """Tells whether a picture of a sheet is empty, from its content density and Laplacian mean.

    Both are measured over the whole picture as QrUtil.computationAbs does; the density counts dark
    pixels per ten thousand. Returns 1 (empty) when the density is at most d_low and the Laplacian
    mean at most l_low, 0 (content) when the density reaches d_high or the mean reaches l_high, and
    -1 (undecided) otherwise.
    """
    laplacian, density, _ = _measure(_gray(data, width, height, type))
    if density <= d_low and laplacian <= l_low:
        return 1
    if density >= d_high or laplacian >= l_high:
        return 0
    return -1


def _flag(value):
    return "true" if value else "false"
