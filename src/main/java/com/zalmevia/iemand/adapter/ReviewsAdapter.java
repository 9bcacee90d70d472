/*
 * Lists reviews in an ArrayAdapter, with each row showing a name, a photo, the review text, a
 * rating and optionally a duration. With noUserInfo set, each row uses the review's client name,
 * builds the photo URL from the client id, and hides the duration. Otherwise each row prefers the
 * other user's full name and photo, falls back to the client's name and photo, and shows the
 * formatted duration. getView reuses recycled rows through a tagged ViewHolder.
 */
package com.zalmevia.iemand.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmevia.iemand.App;
import com.zalmevia.iemand.R;
import com.zalmevia.iemand.model.Review;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.widget.RatingBar;

import java.util.List;

public class ReviewsAdapter extends ArrayAdapter<Review> {

    private class ViewHolder {
        TextView tvName;
        TextView tvText;
        TextView tvDuration;
        ImageView ivProfileImage;
        View ivBottomSeparator;
        View ivTopSeparator;
        RatingBar ratingBar;
    }

    /**
     * Fixed at construction and read on every bind to choose between the two display modes.
     */
    private boolean noUserInfo;

    /**
     * The two-argument form defaults to full user info, with the duration shown.
     */
    public ReviewsAdapter(Context context, List<Review> reviews) {
        this(context, reviews, false);
    }

    public ReviewsAdapter(Context context, List<Review> reviews, boolean noUserInfo) {
        super(context, 0, reviews);
        this.noUserInfo = noUserInfo;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        Review item = getItem(position);

        ViewHolder holder;
        View view;

        // Child views are looked up only when inflating, and the holder is kept as the view's tag
        // for reuse.
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.layout_reviews_list_item, parent, false);
            holder = new ViewHolder();
            holder.tvName = (TextView) view.findViewById(R.id.tvName);
            holder.tvText = (TextView) view.findViewById(R.id.tvText);
            holder.tvDuration = (TextView) view.findViewById(R.id.tvDuration);
            holder.ivProfileImage = (ImageView) view.findViewById(R.id.ivProfileImage);
            holder.ivTopSeparator = view.findViewById(R.id.ivTopSeparator);
            holder.ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // In this mode the duration is hidden but never made visible again. That stays consistent
        // only because the flag never changes for a given adapter.
        if (noUserInfo) {
            holder.tvName.setText(item.getClientName());
            App.get().getGlobalImageLoader().get(User.generatePhotoUrl(item.getClient_id()), holder.ivProfileImage, getContext().getResources()
                    .getDrawable(R.drawable.member_no_image));
            holder.tvDuration.setVisibility(View.GONE);
        } else {
            User otherUser = item.getOtherUser();
            // Without another user, the name falls back to the client name and the photo URL is
            // built from client_id.
            holder.tvName.setText(otherUser == null ? item.getClientName() : otherUser.getFullName());
            App.get().getGlobalImageLoader().get(otherUser == null ? User.generatePhotoUrl(item.getClient_id()) : otherUser.generatePhotoUrl(), holder.ivProfileImage, getContext().getResources()
                    .getDrawable(R.drawable.member_no_image));
            // duration_formatted is filled with the review's duration value.
            holder.tvDuration.setText(getContext().getResources()
                    .getString(R.string.duration_formatted, item.getDuration()));
        }
        holder.tvText.setText(item.getReview());
        // Only the first row shows the top separator.
        holder.ivTopSeparator.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        holder.ratingBar.setRating(item.getRating());
        return view;
    }

}
