/*
 * The fields of one MIDI device's info that callers see, with the MIDI info it came from.
 */
package com.valsadex.ubdtsdk.device;

import android.media.midi.MidiDeviceInfo;

/**
 * Copies the MIDI info's manufacturer, product, type and port counts once, at construction, so the
 * getters return those copied values. Only getMidiDeviceInfo returns the source object itself.
 */
public class UBDTDeviceInfo {
    private final String manufacturer;
    private final String product;
    private final int type;
    private final int inputPorts;
    private final int outputPorts;
    private final MidiDeviceInfo midiDeviceInfo;

    /**
     * Bundle.getString gives null when a property key is absent, so getManufacturer or getProduct
     * can return null. A null info throws NullPointerException at the first property read.
     */
    public UBDTDeviceInfo(MidiDeviceInfo info) {
        this.midiDeviceInfo = info;
        this.manufacturer = info.getProperties().getString(MidiDeviceInfo.PROPERTY_MANUFACTURER);
        this.product = info.getProperties().getString(MidiDeviceInfo.PROPERTY_PRODUCT);
        this.type = info.getType();
        this.inputPorts = info.getInputPortCount();
        this.outputPorts = info.getOutputPortCount();
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getProduct() {
        return product;
    }

    public int getType() {
        return type;
    }

    public int getInputPorts() {
        return inputPorts;
    }

    public int getOutputPorts() {
        return outputPorts;
    }

    public MidiDeviceInfo getMidiDeviceInfo() {
        return midiDeviceInfo;
    }
}
