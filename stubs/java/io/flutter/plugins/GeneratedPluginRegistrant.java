// Stands in for io.flutter.plugins.GeneratedPluginRegistrant, the file Flutter's tool generates from the Dart
// module's plugin list. No Flutter plugin code is part of this build, so there is nothing to register.
package io.flutter.plugins;

import io.flutter.plugin.common.PluginRegistry;

public final class GeneratedPluginRegistrant {

    public static void registerWith(PluginRegistry registry) {
    }
}
