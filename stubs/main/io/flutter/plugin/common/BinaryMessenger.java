// Stand-in for the Flutter engine's BinaryMessenger (not served here). Whoever implements it is the
// Dart side: it receives the plug-in's calls and hands Dart's calls to the registered handler. The
// method calls cross as objects; the engine's codec is left out.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** A call from the plug-in to Dart on the named channel. */
    void send(String channel, MethodCall call);

    /** Registers the handler of Dart's calls on the named channel; null removes it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
