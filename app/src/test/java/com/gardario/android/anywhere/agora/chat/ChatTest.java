package com.gardario.android.anywhere.agora.chat;

import static com.gardario.android.anywhere.agora.PartyLineTest.container;
import static com.gardario.android.anywhere.agora.PartyLineTest.join;
import static com.gardario.android.anywhere.agora.PartyLineTest.shows;
import static com.gardario.android.anywhere.agora.PartyLineTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.gardario.android.activity.TvuPreviewActivity;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.StartedApp;
import com.gardario.android.anywhere.agora.PartyLineTest;
import com.gardario.android.stubs.servers.PartyLineStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.agora.rtm.MessageEvent;
import io.agora.rtm.PresenceEvent;
import io.agora.rtm.PublishOptions;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmConfig;
import io.agora.rtm.RtmEventListener;
import io.agora.rtm.SubscribeOptions;

/** Party-line chat (job 48): the chat of the party's RTM channel, with a second member's RTM client. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final PartyLineStub server = StartedApp.servers.partyLine;
    private TvuPreviewActivity activity;
    private RtmClient peer;
    /** Messages and presence events the peer's client got. */
    private final List<String> peerGot = new CopyOnWriteArrayList<>();

    @Before
    public void open() {
        activity = PartyLineTest.openScreen();
    }

    @After
    public void leave() {
        PartyLineTest.leaveParty(activity);
        peer.logout(null);
    }

    /** Made before the party's own client, which RtmClient.release then drops when the party is left. */
    private void peerSubscribes(String channel) {
        peer = RtmClient.create(new RtmConfig.Builder("peer", "4301").eventListener(new RtmEventListener() {
            @Override public void onMessageEvent(MessageEvent event) { peerGot.add(String.valueOf(event.getMessage().getData())); }
            @Override public void onPresenceEvent(PresenceEvent event) { peerGot.add(event.toString()); }
        }).build());
        peer.login("peer-token", null);
        peer.subscribe(channel, new SubscribeOptions(), null);
    }

    private boolean chatIcon(int drawable) {
        ImageView icon = container(activity).findViewById(R.id.iv_agora_chat);
        return shadowOf(icon.getDrawable()).getCreatedFromResId() == drawable;
    }

    @Test
    public void groupChat() throws Exception {
        String code = server.createParty("Show", null);
        peerSubscribes(code);
        server.recordChat(code, 4301, null, "earlier");
        int me = join(activity, code).rtilCode;
        waitFor(() -> peerGot.stream().anyMatch(e -> e.contains("REMOTE_JOIN_CHANNEL") && e.contains("publisherId=" + me)));
        waitFor(() -> chatIcon(R.drawable.ic_agora_chat_unread_svg));

        container(activity).findViewById(R.id.iv_agora_chat).performClick();
        activity.getFragmentManager().executePendingTransactions();
        View chat = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("RtmChatDialog")).getDialog()
                .getWindow().getDecorView();
        waitFor(() -> shows(chat, "earlier"));
        ((EditText) chat.findViewById(R.id.et_rtm_input_chat_message)).setText("hello");
        chat.findViewById(R.id.iv_rtm_send_message).performClick();
        waitFor(() -> peerGot.contains("hello"));

        chat.findViewById(R.id.iv_cancel_rtm_dialog).performClick();
        waitFor(() -> chatIcon(R.drawable.ic_agora_chat_svg));
        peer.publish(code, "bye", new PublishOptions(), null);
        waitFor(() -> chatIcon(R.drawable.ic_agora_chat_unread_svg));
    }

    @Test
    public void blankMessageIsNotSent() throws Exception {
        String code = server.createParty("Show", null);
        peerSubscribes(code);
        int me = join(activity, code).rtilCode;
        waitFor(() -> peerGot.stream().anyMatch(e -> e.contains("REMOTE_JOIN_CHANNEL") && e.contains("publisherId=" + me)));
        container(activity).findViewById(R.id.iv_agora_chat).performClick();
        activity.getFragmentManager().executePendingTransactions();
        View chat = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("RtmChatDialog")).getDialog()
                .getWindow().getDecorView();
        EditText input = chat.findViewById(R.id.et_rtm_input_chat_message);
        input.setText("   ");
        chat.findViewById(R.id.iv_rtm_send_message).performClick();
        input.setText("hello");
        chat.findViewById(R.id.iv_rtm_send_message).performClick();
        waitFor(() -> peerGot.contains("hello"));
        assertFalse(peerGot.contains("   "));
    }
}
