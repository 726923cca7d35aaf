/*
 * Keeps one process-wide monitor that maps Android's active network to a ConnectionType and
 * notifies observers when that type changes. init stores the context and must come before
 * registerReceiver, which reads it. registerReceiver records the starting type and listens for
 * connectivity broadcasts; each broadcast recomputes the type and calls every observer only when
 * it differs from the last stored one. getConnectionType is static and works without registering.
 */
package com.telteria.video.base.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the device's connectivity and tells its observers when the connection type changes.
 */
public class NetworkMonitor {

    public enum ConnectionType {
        CONNECTION_UNKNOWN,
        CONNECTION_ETHERNET,
        CONNECTION_WIFI,
        CONNECTION_4G,
        CONNECTION_3G,
        CONNECTION_2G,
        CONNECTION_NONE
    }

    public interface Observer {
        void onConnectionTypeChanged(ConnectionType connectionType);
    }

    private static final NetworkMonitor instance = new NetworkMonitor();

    /**
     * Copy-on-write, so an observer added while a broadcast is iterating neither breaks the loop
     * nor receives that broadcast.
     */
    private final List<Observer> observers = new CopyOnWriteArrayList<>();
    private Context context;
    private BroadcastReceiver receiver;
    private ConnectionType connectionType;

    private NetworkMonitor() {
    }

    public static NetworkMonitor init(Context context) {
        instance.context = context;
        return instance;
    }

    public static NetworkMonitor getInstance() {
        return instance;
    }

    public void addObserver(Observer observer) {
        observers.add(observer);
    }

    /**
     * Registers once; the type at registration is the one later broadcasts are compared with.
     */
    public synchronized void registerReceiver() {
        // A second call returns here, so the receiver is never registered twice.
        if (receiver != null) {
            return;
        }
        // Taken before registering, so observers hear only later changes and not the starting
        // type.
        connectionType = getConnectionType(context);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectionType newType = getConnectionType(context);
                if (newType != connectionType) {
                    connectionType = newType;
                    for (Observer observer : observers) {
                        observer.onConnectionTypeChanged(newType);
                    }
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static ConnectionType getConnectionType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing connectivity service, no active network, or a network not yet connected all
        // count as CONNECTION_NONE.
        if (info == null || !info.isConnected()) {
            return ConnectionType.CONNECTION_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_ETHERNET:
                return ConnectionType.CONNECTION_ETHERNET;
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionType.CONNECTION_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                // Mobile subtypes GPRS, EDGE, CDMA, 1xRTT and iDEN count as 2G, LTE and NR as 4G,
                // and every other subtype, unknown ones included, falls to 3G; HSPA, for example,
                // gives CONNECTION_3G.
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return ConnectionType.CONNECTION_2G;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return ConnectionType.CONNECTION_4G;
                    default:
                        return ConnectionType.CONNECTION_3G;
                }
            // Network types other than ethernet, wifi and mobile give CONNECTION_UNKNOWN.
            default:
                return ConnectionType.CONNECTION_UNKNOWN;
        }
    }
}
