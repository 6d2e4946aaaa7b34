/*
 * Stand-in for Flutter's engine: hands out its messenger and attaches the plugins added to it.
 * No Dart runs here; the host side drives the messenger instead.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final Plugins plugins = new Plugins();

    public FlutterEngine(Context context) {
        binding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), messenger);
    }

    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }

    public Plugins getPlugins() {
        return plugins;
    }

    /** Detaches every added plugin. */
    public void destroy() {
        for (FlutterPlugin plugin : plugins.added) {
            plugin.onDetachedFromEngine(binding);
        }
        plugins.added.clear();
    }

    public class Plugins {
        private final List<FlutterPlugin> added = new ArrayList<>();

        public void add(FlutterPlugin plugin) {
            added.add(plugin);
            plugin.onAttachedToEngine(binding);
        }
    }
}
