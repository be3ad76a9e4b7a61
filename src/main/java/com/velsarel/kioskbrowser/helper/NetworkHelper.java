/*
 * Network and telephony facts about the device: MAC and IP address, IMEI, SIM serial number,
 * network operator, connection class and Wi-Fi SSID, plus switching the Wi-Fi hotspot. Every
 * reader fails soft: a value that cannot be read (no permission, no radio) comes back as null,
 * except the SSID and connection class, which are always strings.
 */
package com.velsarel.kioskbrowser.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import timber.log.Timber;

public class NetworkHelper {
    // Kept while a local-only hotspot is on, so that turning it off can close it
    private static WifiManager.LocalOnlyHotspotReservation hotspotReservation;

    /**
     * The Wi-Fi MAC address as "AA:BB:CC:DD:EE:FF", read from the wlan0 interface (Android 6 and
     * later hide it from WifiInfo), else from WifiInfo.
     */
    @SuppressLint("HardwareIds")
    public static String getMacAddress(Context context) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac == null || mac.length == 0) break;
                StringBuilder address = new StringBuilder();
                for (byte b : mac) {
                    if (address.length() > 0) address.append(':');
                    address.append(String.format("%02X", b & 0xff));
                }
                return address.toString();
            }
            WifiInfo wifiInfo = getWifiManager(context).getConnectionInfo();
            return wifiInfo == null ? null : wifiInfo.getMacAddress();
        } catch (Exception e) {
            Timber.d(e);
            return null;
        }
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    @SuppressWarnings("deprecation")
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = getTelephonyManager(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return tm.getImei();
            }
            return tm.getDeviceId();
        } catch (Exception e) {
            Timber.d(e);
            return null;
        }
    }

    /**
     * The first IPv4 address of an interface that is up and not the loopback.
     */
    public static String getIPAddress(Context context) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Timber.d(e);
        }
        return null;
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getSimSerialNumber(Context context) {
        try {
            return getTelephonyManager(context).getSimSerialNumber();
        } catch (Exception e) {
            Timber.d(e);
            return null;
        }
    }

    public static String getNetworkOperatorName(Context context) {
        try {
            return getTelephonyManager(context).getNetworkOperatorName();
        } catch (Exception e) {
            Timber.d(e);
            return null;
        }
    }

    /**
     * The active connection: "WIFI", "ETHERNET", "2G", "3G", "4G", "5G", "MOBILE" (unknown mobile
     * type), "OTHER", or "NONE" when there is no connection.
     */
    @SuppressWarnings("deprecation")
    public static String getNetworkClass(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) return "NONE";
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return "WIFI";
                case ConnectivityManager.TYPE_ETHERNET:
                    return "ETHERNET";
                case ConnectivityManager.TYPE_MOBILE:
                    return getMobileClass(info.getSubtype());
                default:
                    return "OTHER";
            }
        } catch (Exception e) {
            Timber.d(e);
            return "NONE";
        }
    }

    private static String getMobileClass(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "MOBILE";
        }
    }

    /**
     * The SSID of the connected Wi-Fi network without its quotes; "" when not connected or when
     * the system hides it.
     */
    @SuppressWarnings("deprecation")
    public static String getWIFISSID(Context context) {
        try {
            WifiInfo wifiInfo = getWifiManager(context).getConnectionInfo();
            if (wifiInfo == null || wifiInfo.getSSID() == null) return "";
            String ssid = wifiInfo.getSSID();
            if (ssid.equals(WifiManager.UNKNOWN_SSID)) return "";
            if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            return ssid;
        } catch (Exception e) {
            Timber.d(e);
            return "";
        }
    }

    /**
     * Turns the Wi-Fi hotspot on or off. From Android 8 this is the local-only hotspot the
     * platform offers apps; before that the hidden setWifiApEnabled, with Wi-Fi itself switched
     * off first. Failures are logged only.
     */
    @SuppressLint("MissingPermission")
    @SuppressWarnings("deprecation")
    public static void toggleWiFiHotspot(Context context, boolean enabled) {
        try {
            WifiManager wifiManager = getWifiManager(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (enabled) {
                    if (hotspotReservation != null) return;
                    wifiManager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                        @Override
                        public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                            hotspotReservation = reservation;
                        }

                        @Override
                        public void onStopped() {
                            hotspotReservation = null;
                        }

                        @Override
                        public void onFailed(int reason) {
                            Timber.d("Hotspot failed to start, reason %d", reason);
                        }
                    }, null);
                } else if (hotspotReservation != null) {
                    hotspotReservation.close();
                    hotspotReservation = null;
                }
            } else {
                if (enabled) {
                    wifiManager.setWifiEnabled(false);
                }
                WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
                        .invoke(wifiManager, null, enabled);
            }
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
