/*
 * One device name pair that a package looks for: the manufacturer and the product name.
 */
package com.valsadex.ubdtsdk.device;

public class DeviceMathBean {
    private final String manufacturer;
    private final String product;

    public DeviceMathBean(String manufacturer, String product) {
        this.manufacturer = manufacturer;
        this.product = product;
    }

    /** A device matches when its manufacturer or its product name equals this pair's. */
    public boolean matches(String deviceManufacturer, String deviceProduct) {
        return manufacturer.equals(deviceManufacturer) || product.equals(deviceProduct);
    }
}
