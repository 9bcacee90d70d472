/*
 * Runs messaging end to end against a live server and feeds hand-built pushes into the messaging
 * service. In the first test a client starts a conversation from a booking and sends a text. The
 * test then follows that conversation through the client's inbox, the server's conversation list
 * and the professional's inbox. Opening it as the professional must clear the unread count both on
 * the server and in the inbox row. The second test sends three pushes and checks the
 * notifications, their content intents, the SettingsManager counters and the last badge broadcast.
 * The helpers build a RemoteMessage, fetch the first conversation over the API and bind one list
 * row without layout.
 */
package com.zalmevia.iemand;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;
import com.zalmevia.iemand.gcm.MyFirebaseMessagingService;
import com.zalmevia.iemand.utils.SettingsManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends ServerTest {

    /**
     * The same text is typed, checked in every list and compared with the stored lastMessage, so
     * the whole chain is checked against one value.
     */
    private static final String TEXT = "Can you also do the windows?";

    @Test
    public void clientMessageReachesProfessionalInboxAndIsMarkedRead() throws Exception {
        String proEmail = uniqueEmail();
        long proId = register(proEmail, PASSWORD, false, "1234AC");
        String clientToken = signInNew(true);
        // Books the professional for the signed-in client. The returned id is what the details
        // screen needs as its extra.
        long bookingId = order(clientToken, me().getId(), proId, day(3), 1);

        // The client writes to the professional from the booking, which starts a new conversation.
        Activity details = open(BookingDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                BookingDetailsActivity.class).putExtra(BookingDetailsActivity.INTENT_EXTRA_BOOKING_ID, bookingId));
        View btnMessage = details.findViewById(R.id.btnMessage);
        // The details load asynchronously, so the test polls until the message button is shown
        // before it clicks it.
        waitFor(() -> btnMessage.getVisibility() == View.VISIBLE);
        btnMessage.performClick();
        // Starts the conversation screen that the click launched.
        Activity conversation = openNext(details);
        EditText etMessage = conversation.findViewById(R.id.etMessage);
        etMessage.setText(TEXT);
        // The send button is found by its visible label anywhere under the window's decor view.
        click(conversation.getWindow().getDecorView(), conversation.getString(R.string.button_send));
        // A draft typed before the server answers stays in the field; the sent text is listed.
        etMessage.setText("Thanks");
        RecyclerView sent = conversation.findViewById(R.id.rvMessages);
        // A count of one means the send round trip has finished and the list has been refilled
        // from its result.
        waitFor(() -> sent.getAdapter().getItemCount() == 1);
        assertTrue(texts(row(sent, 0)).contains(TEXT));
        // The new text was set right after the send, before the reply arrived. This equality shows
        // that handling the reply leaves the input field alone.
        assertEquals("Thanks", etMessage.getText().toString());

        // The client's inbox leads back to it while the new-conversation screen stays open behind.
        Activity clientInbox = open(InboxActivity.class);
        RecyclerView clientConversations = clientInbox.findViewById(R.id.rvConversations);
        // A freshly made client has only this one conversation, so exactly one row is expected.
        waitFor(() -> clientConversations.getAdapter().getItemCount() == 1);
        row(clientConversations, 0).performClick();
        // The conversation opened from the inbox shows the same single message, so the inbox row
        // leads to the conversation that the booking started.
        RecyclerView clientMessages = openNext(clientInbox).findViewById(R.id.rvMessages);
        waitFor(() -> clientMessages.getAdapter().getItemCount() == 1);

        // From here the app's session belongs to the professional, as the client's name expected
        // on the inbox row shows.
        String proToken = signIn(proEmail, PASSWORD);
        JSONObject stored = conversationOf(proToken);
        assertEquals(TEXT, stored.getString("lastMessage"));
        // Nothing has been opened yet on the professional's side, so the server still counts the
        // one message as unread.
        assertEquals(1, stored.getInt("nrOfUnread"));

        // The professional's inbox lists it as unread, with the client's name and the last message.
        Activity inbox = open(InboxActivity.class);
        RecyclerView rvConversations = inbox.findViewById(R.id.rvConversations);
        waitFor(() -> rvConversations.getAdapter().getItemCount() == 1);
        View item = row(rvConversations, 0);
        // texts joins the row's texts with no separator, giving the client's name followed
        // directly by the last message.
        assertEquals("Test Client" + TEXT, texts(item));
        // The inbox marks an unread conversation by selecting its row.
        assertTrue(item.isSelected());

        // Opening it shows the message and marks it read on the server and in the inbox.
        item.performClick();
        Activity opened = openNext(inbox);
        RecyclerView rvMessages = opened.findViewById(R.id.rvMessages);
        waitFor(() -> rvMessages.getAdapter().getItemCount() == 1);
        assertTrue(texts(row(rvMessages, 0)).contains(TEXT));
        // Marking as read happens in the background, so the API is polled until the count reaches
        // zero.
        waitFor(() -> conversationOf(proToken).getInt("nrOfUnread") == 0);
        // row binds a fresh view on each poll, so this reflects the adapter's current data after
        // the inbox updates.
        waitFor(() -> !row(rvConversations, 0).isSelected());
    }

    /**
     * Needs no server: the pushes are delivered straight to a service that Robolectric sets up.
     */
    @Test
    public void pushMessagesNotifyOpenTheirScreenAndRaiseTheBadge() {
        Context context = RuntimeEnvironment.getApplication();
        // A launcher that takes the common badge broadcast.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher.example";
        launcher.activityInfo.name = "launcher.example.BadgeReceiver";
        // Lets a package-manager query for the badge-count action find this launcher as a match.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);

        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A message push carries no booking id, while the two booking pushes carry ids 42 and 43
        // and an empty title.
        service.onMessageReceived(push("MESSAGE_RECEIVED", null, "New message"));
        service.onMessageReceived(push("BOOKING_ACCEPTED", "42", ""));
        service.onMessageReceived(push("BOOKING_ACCEPTED", "43", ""));

        List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Each push gets a notification of its own, so two pushes of the same type still give two
        // entries.
        assertEquals(3, shown.size());
        assertEquals("New message", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The booking push had an empty title, and its notification carries the app name as title
        // instead.
        assertEquals(context.getString(R.string.app_name), shown.get(1).extras.getString(Notification.EXTRA_TITLE));
        Intent[] inbox = shadowOf(shown.get(0).contentIntent).getSavedIntents();
        // The screen a notification opens is the last of its pending intent's saved intents.
        assertEquals(InboxActivity.class.getName(), inbox[inbox.length - 1].getComponent().getClassName());
        // Each booking notification opens its own booking.
        for (int i = 1; i <= 2; i++) {
            Intent[] booking = shadowOf(shown.get(i).contentIntent).getSavedIntents();
            assertEquals(BookingDetailsActivity.class.getName(), booking[booking.length - 1].getComponent().getClassName());
            // For i = 1 and 2 this expects 42 and 43, the ids of the pushes in the order they were
            // sent.
            assertEquals(41 + i, booking[booking.length - 1].getLongExtra(BookingDetailsActivity.INTENT_EXTRA_BOOKING_ID, -1));
        }

        // One message push gives one unread message, and the two booking pushes give two open
        // requests.
        assertEquals(1, SettingsManager.getUnreadMessages());
        assertEquals(2, SettingsManager.getOpenRequests());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The latest badge broadcast carries 1 + 2 = 3, the sum of the two counters.
        assertEquals(3, broadcasts.get(broadcasts.size() - 1).getIntExtra("badge_count", -1));
    }

    /** A push as Firebase hands it to the service: a notification title and body, and the data. */
    private static RemoteMessage push(String type, String bookingId, String title) {
        Bundle bundle = new Bundle();
        // The gcm.n. keys carry the notification part, namely the title and body. The other keys
        // form the data that the service reads.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", title);
        bundle.putString("gcm.n.body", "Body of " + type);
        bundle.putString("type", type);
        // Message pushes leave the id key out altogether rather than sending it empty.
        if (bookingId != null) {
            bundle.putString("id", bookingId);
        }
        return new RemoteMessage(bundle);
    }

    private static JSONObject conversationOf(String token) throws Exception {
        // Only the first conversation is read, which is enough because each test account has
        // exactly one.
        return api("GET", "message/conversations", token).getJSONArray("conversations").getJSONObject(0);
    }

    /** The row at the position, bound by the list's own adapter. */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creating and binding the holder directly needs no layout pass, and a new view is built
        // on every call.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }
}
