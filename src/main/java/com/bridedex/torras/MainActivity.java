/*
 * The app's start: joins the USB plugins to the Flutter engine and disposes them when the
 * activity goes away.
 */
package com.bridedex.torras;

import com.tordador.tordador_plugin.TordadorPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

public class MainActivity extends FlutterActivity {
    /**
     * Both plugins are kept in fields so cleanUpFlutterEngine can dispose them; the UsbHidPlugin
     * instance is not kept and is not disposed here.
     */
    private CH9347Plugin ch9347Plugin;
    private MidiPlugin midiPlugin;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getBinaryMessenger();
        ch9347Plugin = new CH9347Plugin(this);
        ch9347Plugin.init(messenger);
        new UsbHidPlugin(this).init(messenger);
        midiPlugin = new MidiPlugin(this);
        midiPlugin.init(messenger);
        // This one goes through the engine's plugin registry, which attaches it to the engine,
        // unlike the plugins above that init straight on the messenger.
        flutterEngine.getPlugins().add(new TordadorPlugin());
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        // Disposal comes before super, while the engine is still in place.
        ch9347Plugin.dispose();
        midiPlugin.dispose();
        super.cleanUpFlutterEngine(flutterEngine);
    }
}
