/*
 * Checks SystemProfile's device readings and the battery receiver against Robolectric's shadowed
 * system services. forgetProfile nulls every static field of SystemProfile whose name starts with
 * an underscore; it runs before each test and between steps so that each reading follows the
 * latest shadow change. The tests cover IP addresses per family, ISP and MAC, network type, device
 * model with core count, battery broadcasts and the UI stack taken from the engine.
 */
package org.cocos2dx.javascript;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_FULL;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.netease.unisdk.gmbridge.receiver.BatteryReceiver;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

public class DeviceTest extends AppTest {
    @Before
    public void forgetProfile() throws Exception {
        // f.set with a null target works only on static fields, so every underscore field is
        // expected to be one.
        for (Field f : SystemProfile.class.getDeclaredFields()) {
            if (f.getName().startsWith("_")) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
    }

    static void assertOneOfHost(String got, Class<?> family) throws Exception {
        // Collects the host's addresses of the given family, skipping loopback.
        List<String> host = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
                .filter(a -> !a.isLoopbackAddress() && family.isInstance(a)).map(InetAddress::getHostAddress).collect(toList());
        // If the host has no address of that family the reading must be null; otherwise it must be
        // one of them.
        assertTrue(got + " of " + host, host.isEmpty() ? got == null : host.contains(got));
    }

    @Test
    public void addressesKeepTheirFamily() throws Exception {
        assertOneOfHost(SystemProfile.getIpAddress(), Inet4Address.class);
        assertOneOfHost(SystemProfile.getIPv6Address(), Inet6Address.class);
    }

    @Test
    public void ispJoinsOperatorAndCountriesOrSaysNa() throws Exception {
        ShadowTelephonyManager tm = shadowOf(activity.getSystemService(TelephonyManager.class));
        tm.setSimOperatorName("Op");
        tm.setSimCountryIso("hk");
        tm.setNetworkCountryIso("tw");
        // Operator, SIM country and network country are joined with no separator, so Op, hk and tw
        // give Ophktw.
        assertEquals("Ophktw", SystemProfile.getISP());
        forgetProfile();
        tm.setSimOperatorName(null);
        tm.setSimCountryIso("");
        tm.setNetworkCountryIso(null);
        // When all three are null or empty, the result is n/a.
        assertEquals("n/a", SystemProfile.getISP());
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("02:11:22:33:44:55");
        shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        // The MAC is read from the Wi-Fi connection info.
        assertEquals("02:11:22:33:44:55", SystemProfile.GetMACAddress());
        forgetProfile();
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).removeSystemService(Context.WIFI_SERVICE);
        assertEquals("", SystemProfile.GetMACAddress());
    }

    @Test
    public void networkIsWifiOnlyWhenConnected() throws Exception {
        ShadowConnectivityManager cm = shadowOf(activity.getSystemService(ConnectivityManager.class));
        // A connected Wi-Fi network reads as wifi.
        cm.setNetworkInfo(TYPE_WIFI, ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, TYPE_WIFI, 0, true, State.CONNECTED));
        assertEquals("wifi", SystemProfile.getNetwork());
        forgetProfile();
        cm.setNetworkInfo(TYPE_WIFI, ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, TYPE_WIFI, 0, true, State.DISCONNECTED));
        // With Wi-Fi disconnected, the active mobile network's subtype name, LTE, is used.
        NetworkInfo lte = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, TYPE_MOBILE, 13, true, State.CONNECTED);
        lte.setSubtype(13, "LTE");
        cm.setActiveNetworkInfo(lte);
        assertEquals("LTE", SystemProfile.getNetwork());
        forgetProfile();
        cm.setActiveNetworkInfo(null);
        // With no active network, the result is n/a.
        assertEquals("n/a", SystemProfile.getNetwork());
    }

    @Test
    public void modelJoinsCpuNameAndCoreCount() throws Exception {
        ShadowBuild.setModel("Pixel");
        // Counts the cpuN entries in the host's sysfs, which is the number the model string must
        // end with.
        int cores = new File("/sys/devices/system/cpu").list((d, n) -> n.matches("cpu\\d+")).length;
        // Model, CPU name and core count are joined by #, as in Pixel#name#8.
        assertEquals("Pixel#" + SystemProfile.getCPUName() + "#" + cores, SystemProfile.getDeviceModel());
        Field f = SystemProfile.class.getDeclaredField("CPU_FILTER");
        f.setAccessible(true);
        FileFilter cpu = (FileFilter) f.get(null);
        // CPU_FILTER accepts only "cpu" followed by digits, so cpufreq, cpuidle, cpu1a and online
        // are rejected.
        assertTrue(cpu.accept(new File("cpu12")));
        for (String n : new String[] {"cpufreq", "cpuidle", "cpu1a", "online"}) {
            assertFalse(n, cpu.accept(new File(n)));
        }
    }

    @Test
    public void batteryReceiverReportsPercentAndCharging() {
        List<String> got = new ArrayList<>();
        // Each report is recorded as its percent text followed by its charging text.
        BatteryReceiver receiver = new BatteryReceiver(info -> got.add(info.a + " " + info.b));
        activity.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // 57/100 gives 57%, 25/50 gives 50% with FULL counting as charging, and 1/3 gives 33% with
        // discharging read as not charging.
        battery(57, 100, BATTERY_STATUS_CHARGING);
        battery(25, 50, BATTERY_STATUS_FULL);
        battery(1, 3, BATTERY_STATUS_DISCHARGING);
        // A battery-low intent and a null intent add no report.
        receiver.onReceive(activity, new Intent(Intent.ACTION_BATTERY_LOW));
        receiver.onReceive(activity, null);
        assertEquals(List.of("57% charging", "50% charging", "33% not charging"), got);
    }

    void battery(int level, int scale, int status) {
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_STATUS, status));
        // Broadcasts are delivered on the main looper, so it is drained before the next one is
        // sent.
        idle();
    }

    @Test
    public void uiStackComesFromTheEngine() {
        // The stack string is empty here, while the engine log shows that the call was forwarded.
        assertEquals("", CrashDump.getUiStackString());
        assertTrue(engine().contains("getUiStackString()"));
    }
}
