/*
 * Maps a host app's package name to a Factory and, from that, decides which USB device names to
 * look for and which of them to reject. getFactoryForPackage is the single lookup both other
 * methods call first, and a null result falls to the defaults in each. The names
 * getDeviceMatchForPackage adds beyond the shared default pair are names checkProtocol answers
 * false for, so keep the two methods in step.
 */
package com.valsadex.ubdtsdk.device;

import java.util.ArrayList;
import java.util.List;

public class DeviceMathUtils {

    public enum Factory {
        Test,
        Valsadex,
        Beisi,
        Ugreen,
        Diansi,
        Anker,
        Momax,
        Zxw_Torras,
        Zxw_Pq,
        Zxw,
        XinHai,
        ReFly,
        Ycy,
        Hkc,
    }

    // 当前使用设备厂家
    public final static Factory cUseFactory = Factory.Zxw_Torras;

    /**
     * 根据包名获取支持的设备所在工厂
     */
    public static Factory getFactoryForPackage(String packageName) {
        // Exact, case-sensitive string comparisons; a null packageName matches no branch, since
        // equals is called on the literals.
        if("com.baseus.intelligent".equals(packageName)){
            return Factory.Beisi;
        }else if("www.baseus.com.BaseusAPPTest".equals(packageName)){
            return Factory.XinHai;
        }else if("com.ugreen.iot.connect".equals(packageName) || "com.ugreen.iot.cmdtest".equals(packageName)||
                "com.ugreen.aiot.connect".equals(packageName)){
            return Factory.Ugreen;
        }else if("com.anker.charging".equals(packageName)){
            return Factory.Anker;
        }else if("com.zeqisz.diansi".equals(packageName)){
            return Factory.Diansi;
        }else if("com.momax.rechargehub".equals(packageName)){
            return Factory.Momax;
        }else if("com.zxwtek.chargeguard".equals(packageName)){
            return Factory.Zxw;
        }else if("net.loowoko.pinqiu".equals(packageName)){
            return Factory.Zxw_Pq;
        }else if("com.bridedex.torras".equals(packageName) || "com.bridedex.tordador".equals(packageName)){
            return Factory.Zxw_Torras;
        }else if("com.reflying.powerbank".equals(packageName)){
            return Factory.ReFly;
        }else if("com.general.lisencharge".equals(packageName)){
            return Factory.Ycy;
        }else if("com.zlxt.xbms".equals(packageName)){
            return Factory.Hkc;
        }else{
            // With cUseFactory fixed at Zxw_Torras this check fails, so an unlisted package
            // returns null; no branch ever returns Test.
            if(cUseFactory == Factory.Valsadex){
                return Factory.Valsadex;
            }
        }

        return null;
    }

    /**
     * 获取支持的设备列表
     */
    public static List<DeviceMathBean> getDeviceMatchForPackage(String packageName) {
        // Each call builds a new list, so callers may modify it.
        List<DeviceMathBean> list = new ArrayList<>();

        Factory type = getFactoryForPackage(packageName);
        // The first two factories get one entry each; checkProtocol returns false for both
        // regardless of device names.
        if(type == Factory.Ugreen){
            list.add(new DeviceMathBean("UGREEN", "PB"));
            return list;
        }else if(type == Factory.Anker){
            list.add(new DeviceMathBean("Anker", "Charging Device"));
            return list;
        }else if(type == Factory.Beisi){
            list.add(new DeviceMathBean("superbattery", "superbattery"));
            list.add(new DeviceMathBean("Baseus Charging Device", "Baseus Charging Device"));
            return list;
        } else if (type == Factory.XinHai){
            list.add(new DeviceMathBean("iPower Bank", "iPower Bank"));
            list.add(new DeviceMathBean("Power Bank", "Power Bank"));
            return list;
        }else if(type == Factory.Valsadex || type == Factory.Momax || type == Factory.Zxw || type == Factory.Zxw_Pq || type == Factory.Zxw_Torras || type == Factory.Diansi ||
                type == Factory.ReFly || type == Factory.Ycy || type == Factory.Hkc){
            list.add(new DeviceMathBean("superbattery", "superbattery"));
            list.add(new DeviceMathBean("iPower Bank", "iPower Bank"));
            list.add(new DeviceMathBean("supercharging", "supercharging"));
            return list;
        }

        // Reached for a null factory (any unlisted package) and for Test, giving the two-name
        // default list.
        list.add(new DeviceMathBean("superbattery", "superbattery"));
        list.add(new DeviceMathBean("iPower Bank", "iPower Bank"));
        return list;
    }

    /**
     * 校验协议（按产品名称或厂商名称排除特定设备）
     */
    public static boolean checkProtocol(String packageName, String deviceProductName, String deviceManufacturer) {

        Factory type = getFactoryForPackage(packageName);
        // Rejects outright before any name is looked at.
        if(type == Factory.Ugreen || type == Factory.Anker){
            return false;
        }else if(type == Factory.Beisi){
            // A null name never equals the literal, so missing names pass the check.
            return !"Baseus Charging Device".equals(deviceProductName) && !"Baseus Charging Device".equals(deviceManufacturer);
        }else if(type == Factory.XinHai){
            return !"Power Bank".equals(deviceProductName) && !"Power Bank".equals(deviceManufacturer);
        }else if(type == Factory.Valsadex || type == Factory.Momax || type == Factory.Zxw || type == Factory.Zxw_Pq || type == Factory.Zxw_Torras || type == Factory.Diansi
                || type == Factory.ReFly || type == Factory.Ycy || type == Factory.Hkc){
            // Example: a package mapped to Zxw_Torras with product "superbattery" passes, while a
            // product or manufacturer of "supercharging" fails; either field matching is enough to
            // fail.
            return !"supercharging".equals(deviceProductName) && !"supercharging".equals(deviceManufacturer);
        }

        // Null factory and Test land here, so unlisted packages accept every device.
        return true;
    }
}
