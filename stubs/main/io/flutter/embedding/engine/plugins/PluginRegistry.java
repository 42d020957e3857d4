/*
 * Stand-in for Flutter's embedding: the engine's plugins; adding one attaches it to the engine.
 */
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public class PluginRegistry {
    private final FlutterPlugin.FlutterPluginBinding binding;

    public PluginRegistry(Context applicationContext, BinaryMessenger binaryMessenger) {
        binding = new FlutterPlugin.FlutterPluginBinding(applicationContext, binaryMessenger);
    }

    public void add(FlutterPlugin plugin) {
        plugin.onAttachedToEngine(binding);
    }
}
