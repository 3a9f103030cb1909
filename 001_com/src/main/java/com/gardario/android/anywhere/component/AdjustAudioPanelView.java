/*
 * A panel of three buttons for choosing the audio input: headset, built-in or USB camera mic, and
 * Bluetooth. attachAudioRecorder fetches the SDK's recorder, registers this view for channel
 * status changes and reads the active channels, then updateMicSourceState decides which buttons
 * are enabled and which one is selected. Clicks switch the recorder channel and move the
 * selection, and a channel that becomes unavailable sends the selection back to the mic. After
 * each click or status change the DismissCallback, if set, is told to close the panel.
 */
package com.gardario.android.anywhere.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.uvccamera.TVUUVCCameraManager;
import com.gardario.android.sdk.TVUAnywhereSDK;

import app.util.SingletonHelper;

import java.util.Set;

import controlpanel.PanelEventListener;

import app.media.AudioRecorder;

import com.gardario.android.anywhere.channel.StatusCallback;

public class AdjustAudioPanelView extends ConstraintLayout implements View.OnClickListener, StatusCallback {

    private final Context context;
    /**
     * The one button currently marked selected. Every change clears it first, then selects the new
     * button and stores it here. It starts as the mic button.
     */
    private View selectedButton;
    private Button headsetButton;
    private Button micButton;
    private Button bluetoothButton;
    /**
     * Set only by updateMicSourceState; onClick ignores headset and Bluetooth taps while these are
     * false.
     */
    private boolean headsetAvailable = false;
    private boolean bluetoothAvailable = false;

    private AudioRecorder audioRecorder;

    /**
     * Channel names such as channel_headset and channel_bluetooth; stays null until
     * attachAudioRecorder finds a recorder.
     */
    private Set<String> availableChannels;

    public AdjustAudioPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void initViews() {

        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.mic_source_panel, this);
        headsetButton = contentView.findViewById(R.id.btn_headset);
        micButton = contentView.findViewById(R.id.btn_mic);
        bluetoothButton = contentView.findViewById(R.id.btn_bluetooth);
        headsetButton.setOnClickListener(this);
        micButton.setOnClickListener(this);
        bluetoothButton.setOnClickListener(this);

        selectedButton = micButton;
    }

    /**
     * A connected USB device turns the mic button into the UVC source and disables headset and
     * Bluetooth whatever their availability. Example: no USB device, channels {channel_headset},
     * current channel channel_headset, so the headset is enabled and selected and Bluetooth is
     * greyed to half alpha. With availableChannels null, both of those buttons keep their previous
     * state.
     */
    private void updateMicSourceState() {
        if (TVUUVCCameraManager.getInstance().IsUSBDeviceConnected()) {
            micButton.setText(R.string.str_mic_source_uvc);
            micButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.selector_btn_uvc, 0, 0);

        } else {
            micButton.setText(R.string.str_mic_source_builtin);
            micButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.selector_btn_mic, 0, 0);

        }
        if (availableChannels != null) {
            if (availableChannels.contains("channel_headset") && !TVUUVCCameraManager.getInstance().IsUSBDeviceConnected()) {
                headsetButton.setAlpha(1f);
                headsetButton.setEnabled(true);
                headsetAvailable = true;
            } else {
                headsetButton.setAlpha(0.5f);
                headsetButton.setEnabled(false);
                headsetButton.setSelected(false);
                headsetAvailable = false;
            }

            if (availableChannels.contains("channel_bluetooth") && !TVUUVCCameraManager.getInstance().IsUSBDeviceConnected()) {
                bluetoothButton.setAlpha(1f);
                bluetoothButton.setEnabled(true);
                bluetoothAvailable = true;
            } else {
                bluetoothButton.setAlpha(0.5f);
                bluetoothButton.setEnabled(false);
                bluetoothButton.setSelected(false);
                bluetoothAvailable = false;
            }
        }

        // The old selection is cleared before choosing. The recorder's current channel decides,
        // and any channel other than Bluetooth or headset, or any USB connection, falls through to
        // the mic.
        selectedButton.setSelected(false);

        if (!TVUUVCCameraManager.getInstance().IsUSBDeviceConnected()) {
            if ("channel_bluetooth".equals(AudioRecorder.getCurrentChannel())) {
                bluetoothButton.setSelected(true);
                selectedButton = bluetoothButton;
                return;
            } else if ("channel_headset".equals(AudioRecorder.getCurrentChannel())) {
                headsetButton.setSelected(true);
                selectedButton = headsetButton;
                return;
            }
        }

        micButton.setSelected(true);
        selectedButton = micButton;
    }

    /**
     * A no-op default, so onClick can call the listener without a null check.
     */
    private PanelEventListener eventListener = new PanelEventListener() {
        @Override
        public void onPanelEvent() {
        }
    };
    private DismissCallback dismissCallback;

    public void setOnPanelEventListener(@NonNull PanelEventListener listener) {
        eventListener = listener;
    }

    /**
     * Must run before clicks have any effect, because every onClick branch skips the channel
     * switch while no recorder is attached. If the SDK returns no recorder, the buttons are still
     * refreshed with the existing channel set.
     */
    public void attachAudioRecorder() {
        audioRecorder = TVUAnywhereSDK.getInstance().getTVUAudioRecorder();
        if (audioRecorder != null) {
            audioRecorder.updateBluetoothState();
            audioRecorder.setChannelListener(this);
            availableChannels = audioRecorder.getActiveChannels();
        }
        updateMicSourceState();
    }

    /**
     * Switches the recorder to the mic channel without changing which button is selected.
     */
    public void handleMicState(boolean forceStart) {
        if (audioRecorder != null) {
            audioRecorder.enableMicChannel();
        }
    }

    /**
     * Example: the headset is unplugged while it is selected, so the mic becomes selected; if
     * Bluetooth is selected, it stays. A channel becoming available changes nothing here. In every
     * case the dismiss call is posted to the UI thread through the button's queue and runs after
     * this method returns.
     */
    @Override
    public void onStatusChanged(String channel, boolean available) {
        switch (channel) {
            case "channel_headset":
                if (!available) {
                    if (selectedButton != bluetoothButton) {
                        micButton.setSelected(true);
                        headsetButton.setSelected(false);
                        selectedButton = micButton;
                    }
                }
                break;
            case "channel_bluetooth":
                if (!available) {
                    if (selectedButton != headsetButton) {
                        micButton.setSelected(true);
                        bluetoothButton.setSelected(false);
                        selectedButton = micButton;
                    }
                }
                break;
        }

        micButton.post(() -> {
            if (dismissCallback != null) {
                dismissCallback.onPanelDismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Every click goes to SingletonHelper and the panel event listener first, even when the
        // tapped source is already selected.
        SingletonHelper.getInstance().handle(v.getId());
        eventListener.onPanelEvent();

        int id = v.getId();
        if (id == R.id.btn_headset) {
            if (audioRecorder != null && headsetAvailable) {
                // Tapping the source that is already selected only dismisses the panel; otherwise
                // the recorder switches before the selection moves.
                if (selectedButton != headsetButton) {
                    audioRecorder.enableWiredHeadset();
                    selectedButton.setSelected(false);
                    headsetButton.setSelected(true);
                    selectedButton = headsetButton;
                }
            }
        } else if (id == R.id.btn_mic) {
            if (audioRecorder != null) {
                if (selectedButton != micButton) {
                    audioRecorder.enableMicChannel();
                    selectedButton.setSelected(false);
                    micButton.setSelected(true);
                    selectedButton = micButton;
                }
            }
        } else if (id == R.id.btn_bluetooth) {
            if (audioRecorder != null && bluetoothAvailable) {
                if (selectedButton != bluetoothButton) {
                    audioRecorder.enableBluetoothChannel();
                    selectedButton.setSelected(false);
                    bluetoothButton.setSelected(true);
                    selectedButton = bluetoothButton;
                }
            }
        }
        // The panel is dismissed after every click, whether or not the channel changed.
        if (dismissCallback != null) {
            dismissCallback.onPanelDismiss();
        }
    }

    public void setDismissPopupWindowCallback(DismissCallback popDismissCallback) {
        this.dismissCallback = popDismissCallback;
    }
    public interface DismissCallback {
        void onPanelDismiss();
    }
}
