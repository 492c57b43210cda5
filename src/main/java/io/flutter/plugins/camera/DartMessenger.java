package io.flutter.plugins.camera;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.camera.util.DecodeResult;
import io.flutter.plugins.camera.util.PaperResult;

import java.util.HashMap;
import java.util.Map;

/**
 * 识别结果返回flutter端：每个结果在主线程上作为方法调用发送到插件的通道。
 */
public class DartMessenger {

    private final MethodChannel channel;

    private final Handler handler;

    /**
     * @param handler a handler of the main thread, where the channel must be used
     */
    public DartMessenger(MethodChannel channel, Handler handler) {
        this.channel = channel;
        this.handler = handler;
    }

    /**
     * The sheet failed the paper check: "paperResult" with {paper}.
     */
    public void send(PaperResult paperResult) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("paper", toMap(paperResult));
        invoke("paperResult", arguments);
    }

    /**
     * The QR codes of a frame that passed the paper check: "qrCodeResult" with {paper, decode}.
     */
    public void send(PaperResult paperResult, DecodeResult decodeResult) {
        Map<String, Object> decode = new HashMap<>();
        decode.put("notFindQrCode", decodeResult.isNotFindQrCode());
        decode.put("notFindTargetQrCode", decodeResult.isNotFindTargetQrCode());
        decode.put("qrCode", decodeResult.getQrCode());
        decode.put("filePath", decodeResult.getFilePath());
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("paper", toMap(paperResult));
        arguments.put("decode", decode);
        invoke("qrCodeResult", arguments);
    }

    /**
     * The target code was not seen within the timeout: "qrCodeDetectTimeout" without arguments.
     */
    public void sendQrCodeDetectTimeout() {
        invoke("qrCodeDetectTimeout", null);
    }

    private void invoke(String method, Object arguments) {
        handler.post(() -> channel.invokeMethod(method, arguments));
    }

    private static Map<String, Object> toMap(PaperResult paperResult) {
        Map<String, Object> paper = new HashMap<>();
        paper.put("needDetect", paperResult.isNeedDetect());
        paper.put("notFindPaper", paperResult.isNotFindPaper());
        paper.put("findMultiplePaper", paperResult.isFindMultiplePaper());
        paper.put("beyondBorder", paperResult.isBeyondBorder());
        paper.put("paperEmpty", paperResult.isPaperEmpty());
        paper.put("height", paperResult.getHeight());
        paper.put("borderError", paperResult.isBorderError());
        paper.put("clarity", paperResult.getClarity());
        paper.put("clarityValue", paperResult.getClarityValue());
        paper.put("tdValue", paperResult.getTdValue());
        return paper;
    }
}
