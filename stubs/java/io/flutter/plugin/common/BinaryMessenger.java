// Stands in for io.flutter.plugin.common.BinaryMessenger of the Flutter engine (not rebuilt here). There is no
// Dart VM: messages stay in this process and objects are passed as they are (no codec). The Java side uses the
// first three methods (through MethodChannel and EventChannel); a caller that plays the Dart side (a test)
// uses the dart* methods.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Java side: handler of the method calls that Dart makes on this channel (null removes it). */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Java side: handler of Dart's listen/cancel requests on this event channel (null removes it). */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /**
     * Java side: calls a method of the Dart side. Until Dart has a handler on the channel the call
     * waits, in order (as dart:ui's channel buffers do). callback may be null.
     */
    void invokeMethod(String channel, MethodCall call, MethodChannel.Result callback);

    /**
     * Dart side: calls the Java handler of the channel with method and arguments; its answer goes
     * to result. No Java handler: result.notImplemented(). A handler that throws: result.error.
     */
    void dartInvoke(String channel, String method, Object arguments, MethodChannel.Result result);

    /**
     * Dart side: starts listening to an event channel; the Java handler's onListen gets events,
     * so what Java sends with success() reaches it. Returns false when Java has no handler there.
     */
    boolean dartListen(String channel, Object arguments, EventChannel.EventSink events);

    /** Dart side: stops listening (the Java handler's onCancel). */
    void dartCancel(String channel, Object arguments);

    /**
     * Dart side: answers the method calls that Java makes on the channel; the calls that were
     * waiting for it are handed over at once.
     */
    void setDartHandler(String channel, MethodChannel.MethodCallHandler handler);
}
