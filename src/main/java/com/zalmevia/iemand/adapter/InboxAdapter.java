/*
 * Binds conversations to RecyclerView rows in the inbox. onCreateViewHolder inflates a single row
 * layout, the ViewHolder finds its child views once, and onBindViewHolder fills in the receiver's
 * name, the decoded last message and the photo. It also sets the separators, forwards taps to the
 * click listener inherited from RVArrayAdapter, and marks conversations with unread messages as
 * selected.
 */
package com.zalmevia.iemand.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmevia.iemand.App;
import com.zalmevia.iemand.R;
import com.zalmevia.iemand.model.Conversation;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.utils.Utils;

import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.skynetsoftware.jutils.RVArrayAdapter;

public class InboxAdapter extends RVArrayAdapter<Conversation> {

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName;
        private TextView tvText;
        private ImageView ivPhoto;
        private View ivTopSeparator;
        private View ivBottomSeparator;

        public ViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvText = (TextView) view.findViewById(R.id.tvText);
            ivPhoto = (ImageView) view.findViewById(R.id.ivProfileImage);
            ivTopSeparator = view.findViewById(R.id.ivTopSeparator);
            ivBottomSeparator = view.findViewById(R.id.ivBottomSeparator);
        }
    }

    public InboxAdapter(@NonNull Context context, @NonNull List<Conversation> items) {
        super(context, items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.layout_inbox_conversation, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ViewHolder viewHolder = (ViewHolder) holder;

        final Conversation conversation = getItem(position);
        User receiver = conversation.getReceiver();
        viewHolder.tvName.setText(conversation.getReceiverName());
        // The last message is first unescaped from Java escape sequences, such as a backslash
        // followed by n, and then parsed as HTML by Utils.fromHtml before display.
        viewHolder.tvText.setText(Utils.fromHtml(StringEscapeUtils.unescapeJava(conversation.getLastMessage())));
        // When the receiver is missing, an empty URL is passed with member_no_image as the
        // fallback drawable.
        App.get().getGlobalImageLoader().get(receiver == null ? "" : receiver.generatePhotoUrl(), viewHolder.ivPhoto, context.getResources().getDrawable(R.drawable.member_no_image));

        Conversation nextItem = getNextItem(position);
        viewHolder.ivTopSeparator.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams layoutParams = ((LinearLayout.LayoutParams) viewHolder
                .ivBottomSeparator.getLayoutParams());
        // Unlike the dashboard, every row except the last gets an indented bottom separator. With
        // three conversations, rows 0 and 1 are indented and row 2 spans the full width.
        layoutParams.leftMargin = nextItem == null ? 0 : context.getResources().getDimensionPixelOffset(R.dimen.item_left_margin);
        viewHolder.ivBottomSeparator.setLayoutParams(layoutParams);

        // The listener captures the conversation and the position as they were at bind time, and
        // does nothing when no listener is registered.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, conversation, position);
                }
            }
        });
        // The selected state flags conversations with a positive unread count, so the layout can
        // style unread rows differently.
        holder.itemView.setSelected(conversation.getUnreadCount() > 0);
    }

    private Conversation getNextItem(int position) {
        // Returns null for the last index, so the bottom separator of the final row stays full
        // width.
        return (position >= getItemCount() - 1) ? null : getItem(position + 1);
    }


}
