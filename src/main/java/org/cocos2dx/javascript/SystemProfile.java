/*
 * Static device and network facts, most computed on first call and cached in a static field for
 * the life of the process, so a later change is not seen. init must supply a Context before
 * getUUID, GetMACAddress, getISP or getNetwork, which read system services from it. The address
 * and CPU helpers need no Context.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;

import org.apache.http.conn.util.InetAddressUtils;

public class SystemProfile {
    private static Context sContext = null;

    private static String _ipv4Addr = null;
    private static String _ipv6Addr = null;
    private static String _uuid = null;
    private static String _macAddr = null;
    private static String _isp = null;
    private static String _networkName =null;
    private static String _model = null;

    public static void init(Context mc) {
        sContext = mc;
    }

    /**
     * Walks every interface and keeps the last non-loopback IPv4 address seen. If none is found,
     * the field stays null, so null is returned and the scan repeats on the next call; a
     * SocketException caches "" instead.
     */
    public static String getIpAddress() {
        if(_ipv4Addr != null) {
            return _ipv4Addr;
        }

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface nif = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = nif.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress ip = enumIpAddr.nextElement();
                    if (!ip.isLoopbackAddress() && InetAddressUtils.isIPv4Address(ip.getHostAddress())) {
                        _ipv4Addr = ip.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
            _ipv4Addr = "";
        }
        return _ipv4Addr;
    }

    /**
     * Same walk as getIpAddress, filtered by Inet6Address; a link-local result carries a "%" scope
     * suffix in its text.
     */
    public static String getIPv6Address() {
        if(_ipv6Addr != null) {
            return _ipv6Addr;
        }
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface nif = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = nif.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress ip = enumIpAddr.nextElement();
                    // The last non-loopback IPv6 address enumerated wins.
                    if (!ip.isLoopbackAddress() && ip instanceof Inet6Address) {
                        _ipv6Addr = ip.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
            _ipv6Addr = "";
        }
        return _ipv6Addr;
    }

    public static String getOSVer() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * The Android ID's hash fills the high 64 bits; the low 64 bits combine the device id hash
     * shifted left 32 with the SIM serial hash. Each value is prefixed with "", so a null becomes
     * the text "null" instead of throwing.
     */
    public static String getUUID() {
        if(_uuid != null) {
            return _uuid;
        }

        final TelephonyManager tm = (TelephonyManager)sContext.getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice = "" + tm.getDeviceId();
        final String tmSerial = "" + tm.getSimSerialNumber();
        final String androidId = "" + android.provider.Settings.Secure.getString(sContext.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        _uuid = deviceUuid.toString();

        return _uuid;
    }

    /**
     * Caches "" when the Wi-Fi service or its connection info is unavailable.
     */
    public static String GetMACAddress() {
        if(_macAddr != null) {
            return _macAddr;
        }

        WifiManager wifiManager = (WifiManager)sContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo= wifiManager == null ? null : wifiManager.getConnectionInfo();
        _macAddr = wifiInfo == null ? "" : wifiInfo.getMacAddress();
        return _macAddr;
    }

    /**
     * Concatenates the operator name, SIM country code and network country code with no separator;
     * e.g. "Op" with "cn" twice gives "Opcncn". Null parts are skipped, and an empty result
     * becomes "n/a".
     */
    public static String getISP() {
        if(_isp != null) {
            return _isp;
        }

        _isp = "";
        TelephonyManager mTelephonyMgr = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyMgr.getSimOperatorName() != null) {
            _isp += mTelephonyMgr.getSimOperatorName();
        }

        if (mTelephonyMgr.getSimCountryIso() != null) {
            _isp += mTelephonyMgr.getSimCountryIso();
        }

        if (mTelephonyMgr.getNetworkCountryIso() != null) {
            _isp += mTelephonyMgr.getNetworkCountryIso();
        }

        if(_isp.length() == 0)
            _isp = "n/a";

        return _isp;
    }

    /**
     * Checks in order: the Wi-Fi network, then the full network list, then the active network's
     * subtype name; "n/a" means no active network.
     */
    public static String getNetwork() {
        if(_networkName != null) {
            return _networkName;
        }

        _networkName = "";
        ConnectivityManager connectMgr = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean bConnected = false;
        // "wifi" only when the Wi-Fi network is connected.
        if (info != null && info.isConnected()) {
            bConnected = true;
            _networkName = "wifi";
        } else {
            // The fallback reports "wifi" for any connected Wi-Fi-typed entry.
            NetworkInfo[] infoArr = connectMgr.getAllNetworkInfo();
            if (infoArr != null) {
                for (int i = 0; i < infoArr.length; i++) {
                    if (infoArr[i].getType() == ConnectivityManager.TYPE_WIFI && infoArr[i].isConnected()) {
                        bConnected = true;
                        _networkName = "wifi";
                        break;
                    }
                }
            }

            if(!bConnected) {
                NetworkInfo activeInfo = connectMgr.getActiveNetworkInfo();
                if(activeInfo == null)
                    _networkName = "n/a";
                else
                    _networkName = activeInfo.getSubtypeName();
            }
        }

        return _networkName;
    }

    /**
     * Joins the model, CPU name and CPU count with "#", e.g. "Model#CpuName#4". The name part is
     * "" when unreadable, and the count is 0 when it is unknown.
     */
    public static String getDeviceModel() {
        if(_model != null)
            return _model;

        _model = "";
        _model += android.os.Build.MODEL;
        _model += "#";
        _model += getCPUName();
        _model += "#";
        _model += getCPUCount();
        return _model;
    }

    /**
     * Reads only the first line of /proc/cpuinfo and returns the text after the first colon and
     * its following whitespace; e.g. "Processor\t: Name" gives "Name". The limit of 2 keeps later
     * colons in the result. Returns "" when the file can't be read or the line has no such split.
     */
    public static String getCPUName() {
        FileReader fr;
        try {
            fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr);
            String text = br.readLine();

            br.close();

            String[] array = text.split(":\\s+", 2);
            if(array.length >= 2)
                return array[1];
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * API 10 and below always report 1. Otherwise this counts the entries accepted by CPU_FILTER;
     * a null listing (caught as NullPointerException) or a SecurityException yields 0.
     */
    public static int getCPUCount() {
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            return 1;
        } else {
            try {
                return new File("/sys/devices/system/cpu/").listFiles(CPU_FILTER).length;
            } catch (SecurityException e) {
            } catch (NullPointerException e) {
            }
        }
        return 0;
    }

    // Accepts per-core entries named "cpu" followed only by digits (cpu0, cpu1, ...)
    private static final FileFilter CPU_FILTER = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            // A bare "cpu" passes too, since the digit loop makes no iterations; a name such as
            // "cpufreq" fails at its first non-digit.
            String path = pathname.getName();
            boolean accepted = false;
            if (path.startsWith("cpu")) {
                for (int i = 3; i < path.length(); i++) {
                    if (path.charAt(i) < '0' || path.charAt(i) > '9') {
                        return accepted;
                    }
                }
                accepted = true;
            }
            return accepted;
        }
    };
}
