// Stand-in for the app's OpenCV loader: loads the natives of org.bytedeco:opencv that org.opencv.* needs.
package org.opencv;

import android.content.Context;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public class OpenCV {

    public static void initAsync(Context context) {
        Loader.load(opencv_java.class);
    }
}
