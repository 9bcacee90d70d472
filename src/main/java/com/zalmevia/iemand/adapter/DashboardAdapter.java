/*
 * Builds the rows of a dashboard list from DashboardItem objects, choosing one of nine row layouts
 * by each item's view type. getItemViewType reads that type from the item, and getViewTypeCount
 * tells the list how many recycling pools to keep. getView inflates the matching layout only when
 * no recycled view is offered, caches its child views in a ViewHolder stored as the view's tag,
 * and then fills them from the item's booking, title or rating on every call. Several rows read
 * the signed-in user's type through User.get() to pick a layout or a text, so that user must be
 * available before the list draws.
 */
package com.zalmevia.iemand.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmevia.iemand.App;
import com.zalmevia.iemand.CalendarActivity;
import com.zalmevia.iemand.R;
import com.zalmevia.iemand.ReviewsActivity;
import com.zalmevia.iemand.WizardFrequencyActivity;
import com.zalmevia.iemand.model.Booking;
import com.zalmevia.iemand.model.DashboardItem;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.utils.LocaleManager;
import com.zalmevia.iemand.utils.Utils;
import com.zalmevia.iemand.widget.RatingBar;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.List;

import org.skynetsoftware.jutils.DateUtils;

public class DashboardAdapter extends ArrayAdapter<DashboardItem> {

    /**
     * Caches the child views of one inflated row so recycled rows skip findViewById. Each branch
     * of getView sets only the fields its own layout has, and the other fields stay null for that
     * row.
     */
    private class ViewHolder {
        TextView tvOpenBookingsTitle;
        TextView tvName;
        TextView tvInfo;
        TextView tvPrice;
        TextView tvTime;
        TextView tvLine1;
        TextView tvLine2;
        ImageView ivIcon;
        RatingBar ratingBar;
        ImageView ivProfileImage;
        View ivBottomSeparator;
        View ivTopSeparator;
        LinearLayout llCalendar;
        Button btnNewBooking;
    }

    /**
     * The weak reference is dereferenced here, so its context must still be alive when the adapter
     * is built. Resource id 0 is passed because getView inflates its own layouts instead of
     * relying on ArrayAdapter's default row.
     */
    public DashboardAdapter(WeakReference<Context> context, List<DashboardItem> bookings) {
        super(context.get(), 0, bookings);
    }

    @Override
    public boolean isEnabled(int position) {
        // Only rows of types 1, 2, 5 and 6 react to the list's item clicks. Types 3, 4 and 8
        // attach their own click listeners in getView, and title and empty-text rows stay inert.
        return getItemViewType(position) == 2 || getItemViewType(position) == 1 || getItemViewType(position) == 5 || getItemViewType(position) == 6;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public int getViewTypeCount() {
        // Must exceed the largest type any item returns, because ListView keeps one recycling pool
        // per type from 0 to count minus 1. The branches below handle types 0 through 8, so the
        // count is 9.
        return 9;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        DashboardItem item = getItem(position);

        ViewHolder holder;

        View view;

        // ListView only passes a convertView taken from this same type's pool, so each branch can
        // cast the tag to the ViewHolder that the same branch created.
        int viewType = getItemViewType(position);

        if (viewType == 2) {
            // For type 2, a user of type 0 gets the booking-request layout and any other user gets
            // the pending-booking layout, as the inline note says.
            if (convertView == null) {
                // For client this is "pending booking", for professional this is "booking request"
                view = LayoutInflater.from(getContext()).inflate(User.get().getType() == 0 ? R.layout.layout_dashboard_item_booking_request : R.layout.layout_dashboard_item_pending_booking, parent, false);
                holder = new ViewHolder();
                holder.tvName = (TextView) view.findViewById(R.id.tvName);
                holder.tvInfo = (TextView) view.findViewById(R.id.tvInfo);
                holder.tvPrice = (TextView) view.findViewById(R.id.tvPrice);
                holder.tvTime = (TextView) view.findViewById(R.id.tvTime);
                holder.ivProfileImage = (ImageView) view.findViewById(R.id.ivProfileImage);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            // The name shown depends on the user's type. A type 0 user sees the receiver name when
            // another user exists. Other users see the professional's first name, and the field is
            // hidden when there is no professional.
            User otherUser = item.getBooking().getOtherUser();
            if (User.get().getType() == 0) {
                holder.tvName.setText(otherUser != null ? item.getBooking().getNameReceiver() : null);
            } else {
                holder.tvName.setText(item.getBooking().getProfessional() != null ? item.getBooking().getProfessional().getFirst_name() : null);
                holder.tvName.setVisibility(item.getBooking().getProfessional() == null ? View.GONE : View.VISIBLE);
            }
            // booking_template is filled with three values: the start date, the start time, and a
            // duration derived from the start and the booking's total hours.
            holder.tvInfo.setText(getContext().getString(R.string.booking_template, DateUtils.formatDateString(Booking.DATE_FORMAT, item.getBooking().getStart()), DateUtils.formatDateString(Booking.TIME_FORMAT, item.getBooking().getStart()), Utils.getDurationHourFromTime(item.getBooking().getStart(), item.getBooking().getTotalHours())));
            // The price is formatted as currency in LocaleManager's currency locale, so its symbol
            // and separators follow that locale rather than the device default.
            holder.tvPrice.setText(NumberFormat.getCurrencyInstance(LocaleManager.getInstance().CURRENCY_LOCALE).format(item.getBooking().getPrice()));

            // The photo is shown only when both the other user and the professional are known.
            // Otherwise the drawable is cleared as well as hidden, so a recycled row does not keep
            // the previous booking's photo.
            if (otherUser == null || item.getBooking().getProfessional() == null) {
                holder.ivProfileImage.setImageDrawable(null);
                holder.ivProfileImage.setVisibility(View.GONE);
            } else {
                holder.ivProfileImage.setVisibility(View.VISIBLE);
                App.get().getGlobalImageLoader().get(otherUser.generatePhotoUrl(), holder.ivProfileImage, getContext().getResources().getDrawable(R.drawable.member_no_image));
            }
            // The frequency label comes from the locally stored price table, looked up by the
            // booking's frequency id.
            holder.tvTime.setText(App.get().getDaoSession().getPriceDao().load(item.getBooking().getFrequencyId()).getText());

        } else if (viewType == 1) {
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.layout_dashboard_item_open_booking, parent, false);
                holder = new ViewHolder();
                holder.tvName = (TextView) view.findViewById(R.id.tvName);
                holder.tvInfo = (TextView) view.findViewById(R.id.tvInfo);
                holder.tvPrice = (TextView) view.findViewById(R.id.tvPrice);
                holder.tvTime = (TextView) view.findViewById(R.id.tvTime);
                holder.ivProfileImage = (ImageView) view.findViewById(R.id.ivProfileImage);
                holder.ivBottomSeparator = view.findViewById(R.id.ivBottomSeparator);
                holder.ivTopSeparator = view.findViewById(R.id.ivTopSeparator);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            User otherUser = item.getBooking().getOtherUser();
            if (User.get().getType() == 0) {
                holder.tvName.setText(otherUser != null ? item.getBooking().getNameReceiver() : null);
            } else {
                holder.tvName.setText(otherUser != null ? item.getBooking().getProfessional().getFirst_name() : null);
            }
            holder.tvInfo.setText(getContext().getString(R.string.booking_template, DateUtils.formatDateString(Booking.DATE_FORMAT, item.getBooking().getStart()), DateUtils.formatDateString(Booking.TIME_FORMAT, item.getBooking().getStart()), Utils.getDurationHourFromTime(item.getBooking().getStart(), item.getBooking().getTotalHours())));
            holder.tvPrice.setText(NumberFormat.getCurrencyInstance(LocaleManager.getInstance().CURRENCY_LOCALE).format(item.getBooking().getPrice()));
            // The separators make consecutive open bookings read as one block. The top separator
            // appears only on the list's first row. The bottom separator is indented by
            // item_left_margin when the next row is also an open booking, and is full width
            // otherwise. For example, with open bookings at positions 3 and 4 and a title at 5,
            // row 3 is indented and row 4 spans the full width.
            DashboardItem nextItem = getNextItem(position);
            holder.ivTopSeparator.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            // The existing layout params are changed in place and then set back, so the view lays
            // itself out again with the new margin.
            LinearLayout.LayoutParams layoutParams = ((LinearLayout.LayoutParams) holder
                    .ivBottomSeparator.getLayoutParams());
            layoutParams.leftMargin = nextItem == null || nextItem.getViewType() != 1 ? 0 : getContext().getResources().getDimensionPixelOffset(R.dimen.item_left_margin);
            holder.ivBottomSeparator
                    .setLayoutParams(layoutParams);
            // When there is no other user, an empty URL is passed with member_no_image as the
            // fallback drawable.
            App.get().getGlobalImageLoader().get(otherUser == null ? "" : otherUser.generatePhotoUrl(), holder.ivProfileImage, getContext().getResources()
                    .getDrawable(R.drawable.member_no_image));

        } else if (viewType == 0) {
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.layout_dashboard_item_title, parent, false);
                holder = new ViewHolder();
                holder.tvOpenBookingsTitle = (TextView) view.findViewById(R.id.tvTitle);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            // Title rows only show the item's title text.
            holder.tvOpenBookingsTitle.setText(item.getTitle());

        } else if (viewType == 3) {
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.layout_dashboard_item_reviews, parent, false);
                holder = new ViewHolder();
                holder.ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
                view.setTag(holder);

            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            // The listener is set again on every bind, so a recycled view always opens reviews.
            // The cast needs the adapter's context to be an Activity.
            holder.ratingBar.setRating(item.getRating());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReviewsActivity.start((Activity) getContext());
                }
            });

        } else if (viewType == 4) {
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.layout_dashboard_item_calendar, parent, false);
                holder = new ViewHolder();
                holder.llCalendar = (LinearLayout) view.findViewById(R.id.llCalendar);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            // Tapping the calendar block starts CalendarActivity from the adapter's context.
            holder.llCalendar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContext().startActivity(new Intent(getContext(), CalendarActivity.class));
                }
            });

        } else if (viewType == 6) {
            // Type 6 shares the pending_review layout with type 5 but sits in its own recycling
            // pool, so only this branch looks up ivIcon.
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.layout_dashboard_item_pending_review, parent, false);
                holder = new ViewHolder();
                holder.tvLine1 = (TextView) view.findViewById(R.id.tvLine1);
                holder.tvLine2 = (TextView) view.findViewById(R.id.tvLine2);
                holder.ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            // A type 0 user gets the professional wording of the payment verification message, and
            // other users get the general one.
            if (User.get().getType() == 0) {
                holder.tvLine2.setText(R.string.payment_verification_prof);
            } else {
                holder.tvLine2.setText(R.string.payment_verification);
            }
            // Only the second line and the wallet icon are visible in this row.
            holder.tvLine1.setVisibility(View.GONE);
            holder.ivIcon.setImageResource(R.drawable.ic_wallet);

        } else if (viewType == 5) {
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.layout_dashboard_item_pending_review, parent, false);
                holder = new ViewHolder();
                holder.tvLine1 = (TextView) view.findViewById(R.id.tvLine1);
                holder.tvLine2 = (TextView) view.findViewById(R.id.tvLine2);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            // Type 5 shows only the first line, set to the write-a-review prompt and allowed to
            // wrap over several lines.
            holder.tvLine1.setText(R.string.write_a_review);
            holder.tvLine1.setSingleLine(false);
            holder.tvLine2.setVisibility(View.GONE);

        }else if (viewType == 7) {
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.layout_dashboard_item_no_open_booking, parent, false);
                holder = new ViewHolder();
                holder.tvLine1 = (TextView) view.findViewById(R.id.tvNoBookingsText);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            // This is the empty-state text. A type 0 user gets the professional message and others
            // get the client message.
            holder.tvLine1.setText(User.get().getType() == 0 ? R.string.no_bookings_text_pro : R.string.no_bookings_text_client);
        } else if (viewType == 8) {
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.layout_dashboard_item_new_booking, parent, false);
                holder = new ViewHolder();
                holder.btnNewBooking = (Button) view.findViewById(R.id.btnNewBooking);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            // The new-booking button starts the frequency wizard and also needs the context to be
            // an Activity.
            holder.btnNewBooking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WizardFrequencyActivity.startFromDashboard((Activity) getContext());
                }
            });
        } else {
            // Any other type falls through and returns the recycled view unchanged.
            view = convertView;
        }

        return view;
    }

    /**
     * Returns the row after position, or null when position is the last one. For example, with
     * getCount of 5, position 4 gives null.
     */
    private DashboardItem getNextItem(int position) {
        if (position + 1 >= getCount()) {
            return null;
        }
        return getItem(position + 1);
    }
}
