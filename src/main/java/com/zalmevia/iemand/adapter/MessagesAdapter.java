/*
 * Shows chat messages in a RecyclerView with two layouts: sent messages are those whose sender id
 * equals the signed-in user's id, and all others are received. getItemViewType makes that choice,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills in the text, the
 * date and the photo of the sender or of the user. addNewMessage inserts at index 0, so the newest
 * message is always at the top of the adapter's list.
 */
package com.zalmevia.iemand.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmevia.iemand.App;
import com.zalmevia.iemand.R;
import com.zalmevia.iemand.model.Message;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.utils.LocaleManager;
import com.zalmevia.iemand.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.skynetsoftware.jutils.DateUtils;
import org.skynetsoftware.jutils.RVArrayAdapter;

public class MessagesAdapter extends RVArrayAdapter<Message> {

    /**
     * This single shared formatter takes its locale from LocaleManager once, when the class is
     * first loaded. Later locale changes do not affect it.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM dd, yyyy HH:mm", LocaleManager.getInstance().getCurrentLocale());

    private static final int VIEW_TYPE_SENT = 1;
    private static final int VIEW_TYPE_RECEIVED = 2;

    private class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvText;
        TextView tvDate;
        ImageView ivProfileImage;

        ViewHolder(View view) {
            super(view);

            tvText = (TextView) view.findViewById(R.id.tvText);
            tvDate = (TextView) view.findViewById(R.id.tvDate);
            ivProfileImage = (ImageView) view.findViewById(R.id.ivProfileImage);
        }
    }

    public MessagesAdapter(@NonNull Context context, @NonNull List<Message> items) {
        super(context, items);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is computed again on every call from User.get(), so the signed-in user
        // must be available while the list binds.
        long myId = User.get().getId();
        return getItem(position).getSender_id() == myId ? VIEW_TYPE_SENT : VIEW_TYPE_RECEIVED;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than VIEW_TYPE_RECEIVED gets the sent layout. Both layouts must provide
        // tvText, tvDate and ivProfileImage for the shared ViewHolder.
        if (viewType == VIEW_TYPE_RECEIVED) {
            return new ViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.layout_messages_received, parent, false));
        } else {
            return new ViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.layout_messages_sent, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Message message = getItem(position);

        ViewHolder viewHolder = (ViewHolder) holder;
        // The message text is Java-unescaped and then HTML-parsed, the same way the inbox treats
        // the last message.
        viewHolder.tvText.setText(Utils.fromHtml(StringEscapeUtils.unescapeJava(message.getText())));
        viewHolder.tvDate.setText(DateUtils.formatDateString(DATE_FORMAT, message.getTime()));
        // Received messages show the sender's photo, or an empty URL with the placeholder when
        // there is no sender. Sent messages show the signed-in user's own photo.
        if (getItemViewType(position) == VIEW_TYPE_RECEIVED) {
            App.get().getGlobalImageLoader().get(message.getSender() == null ? "" : message.getSender().generatePhotoUrl(), viewHolder.ivProfileImage, context.getResources().getDrawable(R.drawable.member_no_image));
        } else {
            App.get().getGlobalImageLoader().get(User.get().generatePhotoUrl(), viewHolder.ivProfileImage, context.getResources().getDrawable(R.drawable.member_no_image));
        }
    }


    /**
     * Inserts at the front and refreshes the whole list rather than notifying a single inserted
     * item.
     */
    public void addNewMessage(Message message) {
        add(0, message);
        notifyDataSetChanged();
    }


}
