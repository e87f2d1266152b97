/*
 * Drives NetworkConnection through a simulated loss and return of the device network, using
 * Robolectric's shadow ConnectivityManager and a connectivity broadcast, with a StoreServer on a
 * free port answering the new authentication. Each observer callback is recorded as its notify
 * type, so the test can check how many arrive and which ones. The main looper is idled by hand,
 * and answers from the server are polled for in real time, because the retry is posted with a
 * delay and the reply does not arrive on the looper's own schedule.
 */
package com.talbeza.android.sh_jumpstore.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.talbeza.android.sh_jumpstore.PBApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import storeserver.StoreServer;

/**
 * Going offline: NetworkConnection, as PBApplication registers it, notices a lost network from the
 * connectivity broadcast, marks the app offline once and refuses connections; a network that comes
 * back starts authentication again, and its success takes the app back online.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkConnectionOfflineTest {

    private StoreServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the server lives for one test and is stopped in
        // tearDown.
        server = StoreServer.start(0);
        System.setProperty("store.server.url", server.baseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty("store.server.url");
        // The offline flag is set through a static method, so it outlives the test; clearing it
        // keeps the next test from starting offline.
        MGConnectionManager.setOffline(false);
        server.stop();
    }

    /**
     * Makes the shadowed ConnectivityManager report either a connected Wi-Fi network or no active
     * network at all (null), then sends the broadcast NetworkConnection listens for and idles the
     * main looper so the receiver has run before this returns.
     */
    private static void setNetwork(Context context, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLostNetworkIsNoticedOnceAndAReturningOneAuthenticatesAgain() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        NetworkConnection connection = app.getNetworkConnection();
        assertTrue(connection.isReceiverRegistered());
        final List<ObserverNotificationInfo.NetworkConnectionInfo.NotifyType> events = new ArrayList<>();
        connection.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                events.add(((ObserverNotificationInfo) arg).networkConnectionInfo.notifyType);
            }
        });

        setNetwork(app, false);
        // A second identical disconnect checks the once rule: it must add no event, so the list
        // below still holds exactly one.
        setNetwork(app, false);
        assertTrue(MGConnectionManager.isNetworkOffline());
        assertFalse(connection.isConnectionAllowed());
        assertEquals(1, events.size());
        assertEquals(ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_DISCONNECTED, events.get(0));

        // Cleared so the checks after reconnecting see only events caused by the returning
        // network.
        events.clear();
        setNetwork(app, true);
        // Connecting is already reported right after the broadcast, before any delayed retry has
        // run.
        assertTrue(connection.isConnecting());
        // The retry runs two seconds later; the auth answer comes from the store stand-in.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // Idling the looper advances fake time only, while the server's reply takes real time, so
        // the loop sleeps 50 ms between idles and gives up after twenty seconds, leaving the
        // assert below to fail rather than hang.
        long until = System.currentTimeMillis() + 20000;
        while (MGConnectionManager.isNetworkOffline() && System.currentTimeMillis() < until) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(MGConnectionManager.isNetworkOffline());
        assertTrue(events.contains(ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED));
        // The authentication goes on to a contents list update, whose result ends the reconnect.
        until = System.currentTimeMillis() + 20000;
        // Same real-time wait, this time for the contents list update that follows authentication.
        while (!events.contains(ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.UPDATE_CONTENTS_RESULT)
                && System.currentTimeMillis() < until) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(connection.isContentsUpdated());
    }
}
