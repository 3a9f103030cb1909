package com.gardario.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.gardario.android.activity.TvuPreviewActivity;
import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.StartedApp;
import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.anywhere.agora.PartyLineTest;
import com.gardario.android.anywhere.service.TVUBackgroundModeService;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.sdk.model.TVUEnvironment;
import com.gardario.android.sdk.model.TVULogLevel;
import com.gardario.android.service.ProcessIntentService;
import com.gardario.android.stubs.engine.ShadowTVUEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The SDK façade from the start of the process to its release, as the host and the preview screen drive it. */
@RunWith(RobolectricTestRunner.class)
public class SdkLifecycleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences config = app.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);
    private final TVUAnywhereSDK sdk = TVUAnywhereSDK.getInstance();
    private ActivityController<TvuPreviewActivity> screen;

    /** Runs the main looper until the condition holds, up to 20 s. */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The host's next start of the process: the SDK is released and initialised again with the stored settings. */
    public static void restart(Application app) {
        TVUAnywhereSDK.getInstance().tvuReleaseWhenAppDestroyed(app);
        TVUAnywhereSDK.getInstance().tvuInitWhenAppStarted(app);
    }

    @Test
    public void initialisesEngineAndVoiceAtStart() throws Exception {
        String peerId = TVUEngine.getInstance().native_get_peerID();
        assertEquals(peerId, config.getString("DEVICE_PEER_ID", null));
        assertEquals(peerId.toLowerCase().substring(peerId.length() - 8), ShadowTVUEngine.config("setTInfo")[0]);
        assertEquals(AppConfig.readTvuFile(".serial"), ShadowTVUEngine.config("setSerial")[0]);
        assertEquals(3, ShadowTVUEngine.config("SetLogLevel")[0]);
        await(() -> StartedApp.servers.voice.loggedIn().contains(peerId));
    }

    /** The key check with the pairing callback, and the server's refusal of a wrong password. */
    @Test
    public void appKeyCheckKeepsEarlierCredentialsAndServerRejectsWrongPassword() throws Exception {
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        sdk.registerTVUAnywhereSDKWithAppKey(StartedApp.APP_KEY, StartedApp.APP_SECRET, StartedApp.EMAIL, StartedApp.PASSWORD);
        // A key or secret that is not 32 characters long is refused, and the accepted credentials stay.
        sdk.registerTVUAnywhereSDKWithAppKey(StartedApp.APP_KEY.substring(1), StartedApp.APP_SECRET, StartedApp.EMAIL, "x");
        sdk.tvuAddTokenPairingWithPeerId(new String[]{"0x00000000000000A1"}, results::add);
        assertEquals("success", results.poll(5, TimeUnit.SECONDS));
        // The session that the registration opens and the pairing's are both refused; each refusal reaches the callback.
        sdk.registerTVUAnywhereSDKWithAppKey(StartedApp.APP_KEY, StartedApp.APP_SECRET, StartedApp.EMAIL, "wrong");
        sdk.tvuAddTokenPairingWithPeerId(new String[]{"0x00000000000000B2"}, results::add);
        assertEquals("access denied", results.poll(5, TimeUnit.SECONDS));
        assertEquals("access denied", results.poll(5, TimeUnit.SECONDS));
        assertFalse(StartedApp.servers.userService.packTokens().get(sdk.tvuGetMyPeerID().substring(2)).contains("0x00000000000000B2"));
    }

    /** The host's screen finishes and releases the SDK; started again in the same process, the SDK pairs and logs in for calls. */
    @Test
    public void startAfterReleaseByFinishedScreenStillPairs() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.finish();
        String peerId = TVUEngine.getInstance().native_get_peerID();
        sdk.tvuReleaseWhenAppDestroyed(host);
        try {
            await(() -> !StartedApp.servers.voice.loggedIn().contains(peerId));
            sdk.tvuInitWhenAppStarted(app);
            BlockingQueue<String> results = new LinkedBlockingQueue<>();
            sdk.registerTVUAnywhereSDKWithAppKey(StartedApp.APP_KEY, StartedApp.APP_SECRET, StartedApp.EMAIL, StartedApp.PASSWORD);
            sdk.tvuAddTokenPairingWithPeerId(new String[]{"0x00000000000000A1"}, results::add);
            assertEquals("success", results.poll(5, TimeUnit.SECONDS));
            await(() -> StartedApp.servers.voice.loggedIn().contains(peerId));
        } finally {
            // the native engine, finalised by the release, is set up again as the next process would have it
            ReflectionHelpers.callInstanceMethod(TVUEngine.getInstance(), "native_setup",
                    ClassParameter.from(Object.class, new WeakReference<>(TVUEngine.getInstance())));
        }
    }

    @Test
    public void environmentReachesEngineOnceForGood() {
        sdk.tvuSetTVUAnywhereSDKEnvironment(TVUEnvironment.ENVIRONMENT_RD);
        assertArrayEquals(new Object[]{"peerservice.rd.example.invalid", 3970}, ShadowTVUEngine.config("SetPsUrl"));
        assertArrayEquals(new Object[]{"msgpipe.rd.example.invalid", 443}, ShadowTVUEngine.config("SetMsgPipeUrl"));
        assertEquals("https://rtc.rd.example.invalid:9091", config.getString("VOIP_URL", null));
        assertTrue(sdk.dumpServiceConfigInfo().contains("tokenIp=token.rd.example.invalid, tokenPort=80"));
        // Only the first call ever counts, also after the next start.
        restart(app);
        sdk.tvuSetTVUAnywhereSDKEnvironment(TVUEnvironment.ENVIRONMENT_US);
        assertArrayEquals(new Object[]{"peerservice.rd.example.invalid", 3970}, ShadowTVUEngine.config("SetPsUrl"));
    }

    @Test
    public void logLevelReachesEngineNowAndAtNextStart() {
        int[] masks = {1, 3, 7, 15, 31};
        for (TVULogLevel level : TVULogLevel.values()) {
            sdk.tvuSetAppLogLevel(level);
            assertEquals(masks[level.ordinal()], ShadowTVUEngine.config("SetLogLevel")[0]);
        }
        sdk.tvuSetAppLogLevel(TVULogLevel.LOG_LEVEL_WARN);
        TVUEngine.getInstance().SetLogLevel(0); // the engine of the next start knows no level yet
        restart(app);
        assertEquals(7, ShadowTVUEngine.config("SetLogLevel")[0]);
    }

    /** Binding the screen starts the engine's audio (its live results reaching the screen: LiveTest). */
    @Test
    public void createdScreenStartsEngineAudio() {
        Robolectric.buildActivity(TvuPreviewActivity.class).setup();
        assertEquals(true, ShadowTVUEngine.config("audio")[0]);
        assertEquals(0, ShadowTVUEngine.config("needMsgpipeWaitMobileInit")[0]);
    }

    @Test
    public void resumeEncodesToEngineAndPauseStopsCamera() throws Exception {
        screen = Robolectric.buildActivity(TvuPreviewActivity.class).setup();
        await(() -> ShadowTVUEngine.framesSent(0) > 3 && sdk.isRestartDone());
        assertArrayEquals(new Object[]{1280, 720, 30, false}, ShadowTVUEngine.config("sendFormatInput"));
        assertEquals(1, ShadowTVUEngine.config("setCameraStatus")[0]);
        screen.pause();
        assertEquals(0, ShadowTVUEngine.config("setCameraStatus")[0]);
        screen.resume();
        assertEquals(1, ShadowTVUEngine.config("setCameraStatus")[0]);
    }

    /** The screen's teardown unbinds it. */
    @Test
    public void tearDownUnbindsScreen() throws Exception {
        sdk.tvuSetLivingReceiverName(null);
        Robolectric.buildActivity(TvuPreviewActivity.class).setup().pause().stop().destroy();
        sdk.tvuStartLive("Studio B");
        await(() -> "Studio B".equals(ShadowTVUEngine.liveReceiver()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("the engine's live report no longer reaches the SDK", sdk.tvuGetLivingReceiverName());
    }

    @Test
    public void backgroundModeKeepsEncodingInForegroundService() throws Exception {
        screen = Robolectric.buildActivity(TvuPreviewActivity.class).setup();
        try {
            AGApi.getInstance().joinChannel("background", "token", 19);
            await(() -> AGApi.getInstance().isJoinSuccess());
            sdk.enableBackgroundRunning(true);
            screen.pause();
            assertEquals("camera stays on", 1, ShadowTVUEngine.config("setCameraStatus")[0]);
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(TVUBackgroundModeService.class.getName(), started.getComponent().getClassName());
            TVUBackgroundModeService service = Robolectric.buildService(TVUBackgroundModeService.class, started)
                    .create().startCommand(0, 1).get();
            assertEquals(19, shadowOf(service).getLastForegroundNotificationId());
            assertEquals("types declared for startForeground at target 34",
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                    app.getPackageManager().getServiceInfo(started.getComponent(), 0).getForegroundServiceType());
            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertEquals("TVUNotification_19", notification.getChannelId());
            assertEquals(TvuPreviewActivity.class.getName(),
                    shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
            screen.resume();
            assertEquals(TVUBackgroundModeService.class.getName(),
                    shadowOf(app).getNextStoppedService().getComponent().getClassName());
        } finally {
            PartyLineTest.container(screen.get()).onLeaveChannel(); // as the screen leaves a party: its chat goes too
            sdk.enableBackgroundRunning(false);
        }
        // A release without a finishing screen watches the process from a service, unless background mode is supported.
        sdk.setSupportBackgroundModel(true);
        sdk.tvuReleaseWhenAppDestroyed(app);
        assertNull(shadowOf(app).getNextStartedService());
        sdk.setSupportBackgroundModel(false);
        sdk.tvuInitWhenAppStarted(app);
        sdk.tvuReleaseWhenAppDestroyed(app);
        assertEquals(ProcessIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void defaultActivityOpensPreviewScreen() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.startDefaultActivity(host);
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(TvuPreviewActivity.class.getName(), opened.getComponent().getClassName());
        screen = Robolectric.buildActivity(TvuPreviewActivity.class, opened).setup();
        assertEquals(screen.get(), sdk.getActivity());
    }

    @Test
    public void aboutShowsPeerId() {
        String peerId = TVUEngine.getInstance().native_get_peerID();
        assertEquals("1.0.106", ShadowTVUEngine.config("getAndroidVersionName")[0]);
        screen = Robolectric.buildActivity(TvuPreviewActivity.class).setup();
        screen.get().findViewById(R.id.buttonAbout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals(peerId.substring(2), ((TextView) about.findViewById(R.id.pid_info)).getText().toString());
        assertEquals(peerId.toLowerCase().substring(peerId.length() - 8),
                ((TextView) about.findViewById(R.id.tvu_title)).getText().toString());
        assertEquals("1.0.106 : " + Build.MODEL, ((TextView) about.findViewById(R.id.version)).getText().toString());
    }
}
