/*
 * Chooses which string, Manufacturer, Product or SN, CH9347SetUSBStrDescCfg and
 * CH9347GetUSBStrDescCfg pass on to device.
 */
package cn.zenmerel.ch9347lib.base;

import cn.zenmerel.ch9347lib.util.Copyright;

@Copyright
public  enum USBStrDescConfigType {
    Manufacturer,
    Product,
    SN,
}
