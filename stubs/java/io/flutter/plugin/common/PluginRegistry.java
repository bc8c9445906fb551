// Stands in for io.flutter.plugin.common.PluginRegistry of the Flutter engine (not rebuilt here): what a
// container hands to onRegisterPlugins. The app only passes it on to GeneratedPluginRegistrant.
package io.flutter.plugin.common;

public interface PluginRegistry {
}
