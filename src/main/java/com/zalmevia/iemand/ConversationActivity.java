/*
 * Shows one message thread and sends new messages in it. It starts either from a stored
 * conversation id, whose messages are fetched over the network, or from a user id, which begins a
 * new conversation. When loading finishes, the ids of all shown messages are posted as read. The
 * response to that request posts bus events that refresh message lists and the unread counter. A
 * send response returns the message and conversation ids, from which a local Message is built and
 * added to the list.
 */
package com.zalmevia.iemand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.zalmevia.iemand.adapter.MessagesAdapter;
import com.zalmevia.iemand.bus.RefreshMessageCounterEvent;
import com.zalmevia.iemand.bus.RefreshMessagesEvent;
import com.zalmevia.iemand.model.Conversation;
import com.zalmevia.iemand.model.Message;
import com.zalmevia.iemand.model.MessageDao;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.network.IemandRequest;
import com.zalmevia.iemand.network.IemandRequestHandler;
import com.zalmevia.iemand.network.NetworkDataProvider;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.greenrobot.eventbus.EventBus;
import org.skynetsoftware.dataloader.AndroidDataLoader;
import org.skynetsoftware.dataloader.DataLoader;
import org.skynetsoftware.jutils.Alert;
import org.skynetsoftware.jutils.StringUtils;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestManager;
import org.skynetsoftware.snet.ResponseHandler;
import org.skynetsoftware.snet.ResponseParser;

public class ConversationActivity extends AbsActivity implements ResponseHandler, DataLoader.LoadListener<List<Message>> {

    /**
     * One of the two extras is set by start and the other by startNewConversation; the missing one
     * reads as -1.
     */
    private static final String INTENT_EXTRA_CONVERSATION_ID = "conversation_id";
    private static final String INTENT_EXTRA_USER_ID = "user";

    private Conversation mConversation;

    /**
     * The receiver of sent messages: it comes from the intent extra, or from the conversation's
     * receiver id when a conversation loads.
     */
    private long otherUserId;

    private ProgressBar pbLoading;

    private EditText etMessage;

    /** The text of the last message sent, kept for its local copy. */
    private String mSentText;

    private RecyclerView rvMessages;
    private MessagesAdapter mMessagesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long conversationId = getIntent().getLongExtra(INTENT_EXTRA_CONVERSATION_ID, -1);
        otherUserId = getIntent().getLongExtra(INTENT_EXTRA_USER_ID, -1);

        mConversation = App.get().getDaoSession().getConversationDao().load(conversationId);
        User user = App.get().getDaoSession().getUserDao().load(otherUserId);

        // The screen closes only when neither the conversation nor the user record loads.
        if (mConversation == null && user == null) {
            Alert.showToast(this, R.string.error_loading_conversation);
            finish();
            return;
        }

        if (mConversation != null) {
            otherUserId = mConversation.getReceiver_id();
        }

        setContentView(R.layout.activity_conversation);

        pbLoading = findViewByIdC(R.id.pbLoading);

        etMessage = findViewByIdC(R.id.etMessage);

        rvMessages = findViewByIdC(R.id.rvMessages);

        // A reversed layout puts position 0 at the bottom, where newly sent messages are scrolled
        // to.
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        rvMessages.setLayoutManager(llm);

        mMessagesAdapter = new MessagesAdapter(this, new ArrayList<Message>());
        rvMessages.setAdapter(mMessagesAdapter);

        if (mConversation != null) {
            QueryBuilder<Message> messageQueryBuilder = App.get().getDaoSession().getMessageDao().queryBuilder();
            messageQueryBuilder.where(MessageDao.Properties.Conversation_id.eq(conversationId));
            messageQueryBuilder.orderDesc(MessageDao.Properties.Time);

            DataLoader<List<Message>> dataLoader = new AndroidDataLoader<>();

            IemandRequest messageRequest = new IemandRequest(new IemandRequestHandler(this), Request.Method.GET, true);
            messageRequest.addUrlPart("message/conversationMessages");
            messageRequest.addParam("userId", User.get().getId());
            messageRequest.addParam("conversationId", mConversation.getId());

            // Messages come only from this network provider; no cache provider is added.
            dataLoader.addProvider(new NetworkDataProvider<>(messageRequest, NetworkDataProvider.REQUEST_CODE_MESSAGES, true, this, null));

            dataLoader.setListener(this);
            dataLoader.loadData();
        } else {
            // A new conversation has nothing to load, so the spinner is hidden at once.
            pbLoading.setVisibility(View.GONE);
        }

        RequestManager.getInstance().addResponseHandler(this);
    }

    @Override
    protected void onDestroy() {
        RequestManager.getInstance().removeResponseHandler(this);
        super.onDestroy();
    }

    public void send(View view) {
        // Text that StringUtils rejects is not sent.
        if (!StringUtils.isStringValid(etMessage.getText().toString())) {
            return;
        }

        IemandRequest request = new IemandRequest(new IemandRequestHandler(this), Request.Method.POST, true);
        // Sent as form data, with all three parameters added with the extra true flag.
        request.setPostMethod(Request.PostMethod.FORM_DATA);
        request.addUrlPart("message/sendMessage");
        request.addParam("userId", User.get().getId(), true);
        request.addParam("receiverId", otherUserId, true);
        // The text is escaped with Java escapes before sending, while the local copy built on
        // response keeps the raw text.
        mSentText = etMessage.getText().toString();
        request.addParam("messagetext", StringEscapeUtils.escapeJava(mSentText), true);

        RequestManager.getInstance().executeAsync(request, IemandRequestHandler.REQUEST_CODE_SEND_MESSAGE);
    }

    public static void start(Activity activity, long conversationId) {
        activity.startActivity(new Intent(activity, ConversationActivity.class).putExtra(INTENT_EXTRA_CONVERSATION_ID, conversationId));
    }

    public static void startNewConversation(Activity activity, long userId) {
        activity.startActivity(new Intent(activity, ConversationActivity.class).putExtra(INTENT_EXTRA_USER_ID, userId));
    }

    @Override
    public void onResponse(int requestCode, int status, ResponseParser response) {
        if (response == null) {
            return;
        }

        if (requestCode == IemandRequestHandler.REQUEST_CODE_SEND_MESSAGE && response.getParseObject() != null) {
            // The parsed object is read as a long array: index 0 is the new message id and index 1
            // the conversation id.
            long messageId = response.getParseObject(long[].class)[0];

            Message message = new Message(messageId);
            message.setId(messageId);
            message.setReceiver_id(otherUserId);
            message.setSender_id(User.get().getId());
            // The local copy has the sent text. The field is cleared only while it still holds
            // it, so a draft typed since stays.
            message.setText(mSentText);
            message.setTime(System.currentTimeMillis());

            if (mSentText.equals(etMessage.getText().toString())) {
                etMessage.setText(null);
            }

            message.setConversation_id(response.getParseObject(long[].class)[1]);
            mMessagesAdapter.addNewMessage(message);

            // Scrolls to position 0, which the reversed layout shows at the bottom.
            rvMessages.smoothScrollToPosition(0);
        } else if (requestCode == IemandRequestHandler.REQUEST_CODE_MARK_MESSGAES_AS_READ && mConversation != null) {
            // Every open conversation screen hears 1021; one that started a new conversation has
            // no mConversation and leaves it to the screen that loaded one.
            EventBus.getDefault().post(new RefreshMessagesEvent(true, mConversation.getId()));
            EventBus.getDefault().post(new RefreshMessageCounterEvent());
        }
    }

    @Override
    public void onLoadingFinished(int status) {
        pbLoading.setVisibility(View.GONE);

        markConversationAsRead();
    }

    private void markConversationAsRead() {
        // Built with the false flag and a policy that hides success and error messages.
        IemandRequest messagesRead = new IemandRequest(new IemandRequestHandler(this, false), Request.Method.POST, true);
        messagesRead.addUrlPart("message/setMessageStatus");
        messagesRead.addParam("userId", User.get().getId());
        messagesRead.addParam("read", true);
        messagesRead.setResponseMessagePolicy(new ResponseHandler.ResponseMessagePolicy()
                .showSuccessMessages(false)
                .showErrorMessages(false));

        // Joins the ids of every adapter item with ", ". Messages with ids 5, 8 and 9 give "5, 8,
        // 9", and an empty adapter gives an empty string.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < mMessagesAdapter.getItemCount(); i++) {
            if (i != 0) {
                s.append(", ");
            }

            s.append(mMessagesAdapter.getItem(i).getId());
        }

        messagesRead.addParam("messageIds", s.toString());

        RequestManager.getInstance().executeAsync(messagesRead, IemandRequestHandler.REQUEST_CODE_MARK_MESSGAES_AS_READ);
    }

    @Override
    public void onDataLoaded(DataLoader.Result<List<Message>> result) {
        if (result.data != null) {
            // A null result leaves the list unchanged, but onLoadingFinished still marks the shown
            // messages as read.
            mMessagesAdapter.addAll(result.data, true);
        }
    }

    @Override
    public void onLoadStarted() {
        pbLoading.setVisibility(View.VISIBLE);
    }

}
