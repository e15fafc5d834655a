/*
 * Answers feature questions about a paired bracelet by matching its device name against fixed
 * lists of four-character codes, and reads the stored firmware version of the current device. Most
 * support and show methods build their own array and pass it, with the name, to the private
 * contains helper, which does a case-insensitive whole-string match. IsOneMinute first cuts
 * characters 4 to 7 out of the name, while the others compare the name as given. supportMinHeart
 * and supportSleep invert the lookup, so their lists name the devices that lack the feature. The
 * class has no fields.
 */
package com.lanratra.ibraceletplus.sport9.util;

import com.lanratra.ibraceletplus.sport9.BleFragmentActivity;
import com.lanratra.ibraceletplus.sport9.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.sport9.bean.BleDeviceItem;

public class MatchUtil {
    /**
     * Looks up the current device record through the helper held by BleFragmentActivity, then
     * reads a running-data entry keyed by that device's address, passing an empty string as the
     * default.
     */
    public static String getDeviceVersion() {
        BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(
                BleFragmentActivity.iBraceletplusHelper);
        // Colons are stripped so the address can become part of the key, e.g. 12:34:56 becomes
        // 123456; a null address gives an empty suffix, so the key is just device_fw_.
        String address = bleDeviceItem.getBleDeviceAddress() != null ?
                bleDeviceItem.getBleDeviceAddress().replaceAll(":", "") : "";
        // The key is device_fw_ followed by the colon-free address, e.g. device_fw_123456.
        return IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
                "device_fw_" + address, "");
    }

    /**
     * Scans linearly and returns true at the first entry equal to the name ignoring case. An empty
     * array yields false. A null name throws NullPointerException as soon as the array has an
     * entry.
     */
    private static boolean contains(String[] deviceName, String lastBleDeviceName){
        boolean contain = false;
        for (int i = 0; i < deviceName.length; i ++) {
            // Matching covers the whole string, so s4c_ matches S4C_, but a longer name such as
            // S4C_1 does not.
            if (lastBleDeviceName.equalsIgnoreCase(deviceName[i])) {
                contain = true;
                break;
            }
        }
        return contain;
    }

    /**
     * The same list also gates supportCustom, so adding a code here enables custom sports for it
     * as well.
     */
    public static boolean supportGps(String lastBleDeviceName) {
        String []supportDevice = {"S1+C", "S1+F",
                "S3+M", "S3+N", "S4C_",
                "S4D_", "S5+C", "S5+D",
                "S6C_", "S6D_", "S7C_",
                "S7D_", "S7E_"};
        return contains(supportDevice, lastBleDeviceName);
    }


    public static boolean supportHealth(String lastBleDeviceName) { /*是否支持健康管理*/
        String []supportDevice = {"S1+F", "S3+N",
                "S4D_","S5+D",
                "S6D_", "S7D_"};
        return contains(supportDevice, lastBleDeviceName);
    }

    public static boolean supportStopwatch(String lastBleDeviceName) { /*是否支持秒表离线记录*/
        String []supportDevice = {"S3+M",
                "S7C_", "S4C_","S7E_"};
        return contains(supportDevice, lastBleDeviceName);
    }

    public static boolean supportCustom(String lastBleDeviceName, int sportType) { /*是否支持定制运动*/
        // For a listed device the sport type must be one of twelve fixed codes, e.g. 0x86 gives
        // true and 0x87 gives false.
        if (supportGps(lastBleDeviceName)) {
            int []supportTypes = {0x40, 0x41, 0x42,
                    0x43, 0x84, 0x85,
                    0x86, 0x88, 0x89,
                    0x8a, 0x8b, 0x8c};
            boolean supoort = false;
            for (int i = 0; i < supportTypes.length; i ++) {
                if (sportType == supportTypes[i]) {
                    supoort = true;
                    break;
                }
            }
            return supoort;
        }
        // Reached only when supportGps was false, so this returns false.
        return supportGps(lastBleDeviceName);
    }

    /**
     * 手环类型
     */
    public static boolean IsOneMinute(String lastBleDeviceName){
        // Only the characters at indexes 4 to 7 are compared, e.g. a name whose fifth to eighth
        // characters are S3+M matches. A name shorter than eight characters makes substring throw
        // StringIndexOutOfBoundsException, and a null name throws NullPointerException.
        lastBleDeviceName = lastBleDeviceName.substring(4, 8);
        String[] array = new String[]{"E09_",
                "S1+_", "S1+A", "S1+B", "S1+C","S1+D", "S1+E",
                "S3+_", "S3+A", "S3+B", "S3+C", "S3+D", "S3+E", "S3+G","S3+H", "S3+I", "S3+J","S3+K", "S3+L", "S3+M","S3+P",
                "S4__", "S4C_", "S4D_", "S4A_",
                "S5+_",	"S5+A",	"S5+C",	"S5+D",
                "S6__", "S6A_", "S6B_", "S6C_",	"S6D_",
                "S7__", "S7A_",	"S7C_",	"S7E_",	"S7D_",
                "S8__",	"S8A_"};

        return contains(array, lastBleDeviceName);
    }

    /**
     * 是否支持震动次数模式
     */
    public static boolean supportVibrate(String lastBleDeviceName){
        // Each method keeps its own independent list, so a new device code must be added to every
        // list whose feature that device has.
        String[] array = new String[]{"S2B_", "S2A_", "S2B+", "S1+_", "S1+A", "S1+B", "S1+C", "S1+E",
                "S1+D", "S3+_", "S3+A", "S3+B", "S3+C", "S3+D", "S3+E", "S3+G","S3+H", "S3+I", "S3+J","S3+K", "S3+L", "S3+M", "S4__",
                "S4C_", "S4D_","S4A_",	"S5+_",	"S5+A", "S6__", "S6A_", "S6B_", "S7__","S7A_",	"S7C_", "S7E_", "S8__",	"S8A_"};
        return contains(array, lastBleDeviceName);
    }

    /**
     * 是否支持游泳
     */
    public static boolean supportSwim(String lastBleDeviceName){
        String[] array = new String[]{"S1+_", "S1+A",	"S1+B",
                "S1+C",	"S1+E",	"S1+D",	"S3+_",	"S3+A",	"S3+B",
                "S3+C",	"S3+D",	"S3+E",	"S3+G",	"S3+H",	"S3+I",	"S3+J",	"S3+K",
                "S3+L",	"S3+M",	"S4__",	"S4C_",	"S4D_",	"S4A_",	"S7__",
                "S7C_",	"S7E_",	"S7A_",	"S8__",	"S8A_", "S2B+",	"S5+_", "S6__", "S6A_", "S6B_", "S5+A"};
        return contains(array, lastBleDeviceName);
    }

    public static boolean supportMoreSport(String lastBleDeviceName){/**是否支持更多运动类型*/
        String[] array = new String[]{"E09_",
                "S1+_", "S1+A",	"S1+B",
                "S1+C",	"S1+E",	"S1+D",	"S3+_",	"S3+A",	"S3+B",
                "S3+C",	"S3+D",	"S3+E",	"S3+G",	"S3+H",	"S3+I",	"S3+J",	"S3+K",
                "S3+L",	"S4__",	"S4A_",	"S7__",
                "S7A_",	"S8__", "S8A_",	"S2B+",	"S5+_", "S6__", "S6A_", "S6B_", "S5+A"};

        return contains(array, lastBleDeviceName);

    }

    /**
     * 是否能设置女性模式
     */
    public static boolean supportFemale(String lastBleDeviceName){
        String[] array = new String[]{"S1+A", "S1+B", "S1+C", "S1+E",	"S1+D",	"S2B+", "S3+G", "S3+H", "S3+I", "S3+J", "S3+K", "S3+M", "S4__",
                "S4C_", "S4D_", "S4A_","S5+_", "S5+A", "S6__", "S7__", "S7C_", "S7E_", "S7A_",	"S8__",	"S8A_"};
        return false;
    }

    public static boolean supportNotify3(String lastBleDeviceName){
        String[] array = new String[]{"S1+_", "S1+A", "S1+B",
                "S1+C",	"S1+E",	"S1+D",	"S3+_",	"S3+A",	"S3+B",
                "S3+C",	"S3+D",	"S3+E",	"S3+G",	"S3+H",	"S3+I",	"S3+J",	"S3+K",	"S3+L",	"S3+M",	"S4__",
                "S4C_",	"S4D_",	"S4A_",	"S7__","S7C_",	"S7E_",	"S7A_", "S8__",	"S8A_",
                "S2B+",	"S5+_",	"S6__",	"S6A_",	"S6B_",	"S5+A"};
        return contains(array, lastBleDeviceName);
    }

    /**
     *是否能设置音乐模式
     */
    public static boolean supportMusic(String lastBleDeviceName){
        String[] array = new String[]{"S1+B", "S1+C", "S1+E",	"S1+D",	"S3+H",	"S3+I",	"S3+K",	"S3+M",
                "S4__",	"S4C_",	"S4D_",	"S4A_",	"S7__",	"S7C_",
                "S7E_",	"S7A_",	"S8__",	"S8A_",
                "S2B+",	"S5+_",	"S6__",	"S6A_",	"S6B_",	"S5+A"};
        return contains(array, lastBleDeviceName);
    }

    /**
     * 是否自定义UI显示
     */
    public static boolean supportCustomUi(String lastBleDeviceName){
        String[] array = new String[]{"S1+B", "S1+A", "S1+C", "S1+E",	"S1+D",	"S3+G",	"S3+H",	"S3+I",	"S3+J",	"S3+K",	"S3+M",
                "S4__",	"S4C_",	"S4D_",	"S4A_", "S7__",	"S7C_","S7E_",	"S7A_",	"S8__",	"S8A_",
                "S2B+",	"S5+_",	"S6__",	"S6A_",	"S6B_",	"S5+A"};
        return contains(array, lastBleDeviceName);
    }

    /**
     * 是否有日期模式
     */
    public static boolean supportDate(String lastBleDeviceName){
        // The whole name must equal one of these codes, so a name that is not exactly four
        // characters long never matches.
        String[] array = new String[]{ "S1+C", "S3+M", "S4__", "S4C_", "S4D_", "S4A_", "S7__", "S7C_", "S7E_", "S7A_", "S8__",	"S8A_", "S6__", "S6A_", "S6B_", "S5+A"};
        return contains(array, lastBleDeviceName);
    }

    /**
     * 屏幕亮度调节
     */
    public static boolean supportBright(String lastBleDeviceName){
        String[] array = new String[]{ "S4C_", "S4D_", "S3+M","S7C_", "S7E_"};
        return contains(array, lastBleDeviceName);
    }

    /**
     * 防丢器
     */
    public static boolean notSupportLost(String lastBleDeviceName) {
        String[] array = new String[]{ "S1+_","S1+A", "S1+B", "S1+C","S1+E","S1+D","S3+G", "S3+H", "S3+I", "S3+J","S3+K", "S3+M","S3+M",
                        "S4__","S4C_", "S4D_", "S4A_",  "S7__","S7C_",	"S7E_",	"S7A_",	"S8__",	"S8A_", "S2B_",
                        "S2B+",	"S5+_","S6__",	"S6A_",	"S6B_",	"S5+A"};
        return contains(array, lastBleDeviceName);
    }

    /**
     * 是否显示心率测试
     */
    public static boolean isShowHeartTest(String lastBleDeviceName) {
        String[] array = new String[]{ "E08_", "E08A", "S1__", "S3__", "S3B_", "S3C_", "S3D_", "S5__", "S1A_", "S1+_","S1+A", "S1+B", "S1+C", "S1+E", "S1+D","S3+_", "S3+A", "S3+B",
                "S3+C","S3+D","S3+E","S3+G", "S3+H","S3+I","S3+J","S3+K","S3+L","S3+M","S3E_","S2A_","S2B_","S4__",	"S4C_",	"S4D_",	"S4A_",	"S7__",	"S7C_",	"S7E_",	"S7A_",	"S8__",	"S8A_",	"S2B+",	"S5+_", "S5+A",
                "S6__",	"S6A_",	"S6B_"};
        return contains(array, lastBleDeviceName);
    }

    /**
     * 是否显示血压测试
     */
    public static boolean isShowBloodpressTest(String lastBleDeviceName) {
        String[] array = new String[]{ "E09_", "E08A",
                "S1+_", "S1+D",
                "S3+_", "S3+J", "S3+K",
                "S4A_",	"S7A_",	"S7E_",	"S8A_",	"S6A_", "S3+L"
        };

        return contains(array, lastBleDeviceName);
    }

    /**
     * 是否支持最低心率
     */
    public static boolean supportMinHeart(String lastBleDeviceName) {
        // Inverted lookup: returns true for every name except E08_ and E08A in any case, including
        // names that appear in no other list. A null name still throws.
        return !contains(new String[]{"E08_", "E08A"}, lastBleDeviceName);
    }

    /**
     * 是否显示语言
     */
    public static boolean supportLanguage(String lastBleDeviceName) {
        String[] array = new String[]{ "S3+M", "S3+N", "S4C_","S4D_",	"S5+C",	"S5+D",	"S6C_",	"S6D_",	"S7C_",	"S7D_",	"S7E_"
        };

        return contains(array, lastBleDeviceName);
    }

    /**
     * 是否显示睡眠模式
     */
    public static boolean supportSleep(String lastBleDeviceName) {
        String[] array = new String[]{ "S1A_", "S3__", "S3E_", "S3D_", "S3B_", "S3C_", "S5__"};

        // Also inverted: the array lists devices without sleep mode, so an unknown name gets true.
        return !contains(array, lastBleDeviceName);
    }
}
