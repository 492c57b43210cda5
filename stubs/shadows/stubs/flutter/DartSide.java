// Stand-in for the Dart side of the plug-in (Flutter's engine and the app are not here): it hands
// Dart's method calls to the plug-in's handler and keeps every call that the plug-in sends to Dart.
// Under Robolectric it runs the main looper, with its clock kept at the pace of real time.
package stubs.flutter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DartSide implements BinaryMessenger {

    public final List<MethodCall> received = new CopyOnWriteArrayList<>();

    private final boolean print;

    private MethodChannel.MethodCallHandler handler;

    public DartSide(boolean print) {
        this.print = print;
    }

    @Override
    public void send(String channel, MethodCall call) {
        received.add(call);
        if (print) System.out.println("Dart <- " + call.method + " " + call.arguments);
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        this.handler = handler;
    }

    /** Calls the plug-in and waits up to 10 s for its answer: the value, "error: ..." or "notImplemented". */
    public Object call(String method, Object arguments) {
        Object[] answer = new Object[1];
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result == null ? "ok" : result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer[0] = "error: " + errorCode + " " + errorMessage;
            }

            @Override
            public void notImplemented() {
                answer[0] = "notImplemented";
            }
        });
        for (int i = 0; i < 300 && answer[0] == null; i++) run(30);
        if (print) System.out.println("Dart -> " + method + " " + arguments + ": " + answer[0]);
        return answer[0];
    }

    /** Runs for up to millis until the plug-in has sent count calls; returns the last one, or null. */
    public MethodCall await(int count, long millis) {
        for (long waited = 0; received.size() < count && waited < millis; waited += 30) run(30);
        return received.size() < count ? null : received.get(received.size() - 1);
    }

    /** Runs the main looper for millis of its clock and of real time. */
    private void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
