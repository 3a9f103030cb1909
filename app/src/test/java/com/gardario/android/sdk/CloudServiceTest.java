package com.gardario.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gardario.android.activity.TvuPreviewActivity;
import com.gardario.android.anywhere.StartedApp;
import com.gardario.android.stubs.engine.ShadowTVUEngine;
import com.gardario.android.stubs.servers.UserServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The SDK's calls to the Command-Center user service: token pairing, rename, RTMP push. */
@RunWith(RobolectricTestRunner.class)
public class CloudServiceTest {
    private final TVUAnywhereSDK sdk = TVUAnywhereSDK.getInstance();
    private final UserServiceStub userService = StartedApp.servers.userService;
    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(4);

    /** Pairs the device with a receiver by token, then removes the pairing. */
    @Test
    public void addsAndRemovesTokenPairing() throws InterruptedException {
        sdk.registerTVUAnywhereSDKWithAppKey(StartedApp.APP_KEY, StartedApp.APP_SECRET, StartedApp.EMAIL, StartedApp.PASSWORD);
        String packId = sdk.tvuGetMyPeerID().substring(2).toLowerCase();
        String[] receivers = {"0x00000000000000A1"};

        sdk.tvuAddTokenPairingWithPeerId(receivers, results::add);
        assertEquals("success", result());
        assertEquals(Set.of("0x00000000000000A1"), userService.packTokens().get(packId));

        sdk.tvuRemoveTokenPairingWithPeerId(receivers, results::add);
        assertEquals("success", result());
        assertEquals(Set.of(), userService.packTokens().get(packId));
    }

    /** Two pairings asked at once each pair their own receivers and answer their own callback. */
    @Test
    public void pairsTwoTokenRequestsAtOnce() throws InterruptedException {
        sdk.registerTVUAnywhereSDKWithAppKey(StartedApp.APP_KEY, StartedApp.APP_SECRET, StartedApp.EMAIL, StartedApp.PASSWORD);
        String packId = sdk.tvuGetMyPeerID().substring(2).toLowerCase();
        BlockingQueue<String> first = new ArrayBlockingQueue<>(4);

        sdk.tvuAddTokenPairingWithPeerId(new String[]{"0x00000000000000A2"}, first::add);
        sdk.tvuAddTokenPairingWithPeerId(new String[]{"0x00000000000000A3"}, results::add);
        assertEquals("success", first.poll(5, TimeUnit.SECONDS));
        assertEquals("success", result());
        assertEquals(Set.of("0x00000000000000A2", "0x00000000000000A3"), userService.packTokens().get(packId));

        sdk.tvuRemoveTokenPairingWithPeerId(new String[]{"0x00000000000000A2", "0x00000000000000A3"}, results::add);
        assertEquals("success", result());
    }

    /** Renames the device with the stream key from the settings; the engine gets the new name. */
    @Test
    public void renamesDevice() throws InterruptedException {
        RuntimeEnvironment.getApplication().getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE).edit()
                .putString("STREAM_APP_KEY", StartedApp.APP_KEY).putString("STREAM_SIGNATURE", StartedApp.APP_SECRET).apply();
        Set<String> before = userService.sessions();
        sdk.registerTVUAnywhereSDKWithAppKey(StartedApp.APP_KEY, StartedApp.APP_SECRET, StartedApp.EMAIL, StartedApp.PASSWORD);
        SdkLifecycleTest.await(() -> userService.sessions().size() > before.size());
        List<String> sessions = List.copyOf(userService.sessions());
        String session = sessions.get(sessions.size() - 1);

        sdk.tvuModifyDeviceName("Camera 7", session, results::add);
        assertEquals("0x0", result());
        assertEquals("Camera 7", userService.packName(sdk.tvuGetMyPeerID().substring(2)));
        assertEquals("Camera 7", ShadowTVUEngine.config("setTokenName")[0]);

        sdk.tvuModifyDeviceName("Camera 8", "no-such-session", results::add);
        assertEquals("0x80100002", result());
        assertEquals("Camera 7", ShadowTVUEngine.config("setTokenName")[0]);
    }

    /** While live on a receiver, starts and stops a push of the stream to an RTMP URL. */
    @Test
    public void pushesStreamToRtmpUrl() throws InterruptedException {
        Robolectric.buildActivity(TvuPreviewActivity.class).setup();
        sdk.registerTVUAnywhereSDKWithAppKey(StartedApp.APP_KEY, StartedApp.APP_SECRET, StartedApp.EMAIL, StartedApp.PASSWORD);
        sdk.tvuStartLive("Studio A");
        SdkLifecycleTest.await(() -> "Studio A".equals(sdk.tvuGetLivingReceiverName()));
        String url = "rtmp://live.example/app/stream-key";
        UserServiceStub.Push push = new UserServiceStub.Push(sdk.tvuGetMyPeerID().substring(2).toLowerCase(), "00000000000000a1", url);

        sdk.tvuStartPushStreamToRtmpURL(url, results::add);
        assertEquals("success", result());
        assertTrue(userService.pushes().contains(push));

        sdk.tvuStopPushStreamToRtmpURL(url, results::add);
        assertEquals("success", result());
        assertFalse(userService.pushes().contains(push));
    }

    private String result() throws InterruptedException {
        String result = results.poll(5, TimeUnit.SECONDS);
        assertTrue("no result", result != null);
        return result;
    }

}
