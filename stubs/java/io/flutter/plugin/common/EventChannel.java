// Stands in for io.flutter.plugin.common.EventChannel of the Flutter engine (not rebuilt here): a named
// channel on a BinaryMessenger that streams events from Java to the Dart side that listens.
package io.flutter.plugin.common;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /** Where Java's events go; the listening (Dart) side gives it, so one method is enough. */
    public interface EventSink {
        void success(Object event);
    }
}
