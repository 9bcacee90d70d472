/*
 * Renders a mixed list of dashboard rows. Type 1 items are bookings, shown with the other user's
 * name, date, time, duration, price and photo. Type 2 items are not-available calendar blocks,
 * shown with a title and a start–end time range. Each type has its own layout and view holder. A
 * recycled view is reused only when its tag holds the holder class for the current type; otherwise
 * a new one is inflated. The static formatters are shared by every instance.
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
import com.zalmevia.iemand.model.Booking;
import com.zalmevia.iemand.model.BookingAvailability;
import com.zalmevia.iemand.model.NotAvailableCalendar;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.utils.Constants;
import com.zalmevia.iemand.utils.LocaleManager;
import com.zalmevia.iemand.utils.Utils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.skynetsoftware.jutils.DateUtils;

/**
 * Adapter for dashboard booking and availability items
 **/
public class BookingAdapter extends ArrayAdapter<BookingAvailability> {
    /**
     * Created once, when the class is first loaded, with the locale current at that moment. A
     * later locale change does not affect these formats.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM", LocaleManager.getInstance().getCurrentLocale());
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm", LocaleManager.getInstance().getCurrentLocale());

    public BookingAdapter(Context context, List<BookingAvailability> availability) {
        super(context, 0, availability);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        BookingAvailability item = getItem(position);

        // Type 1 rows are bookings and type 2 rows are availability blocks; any other type makes
        // getView return null instead of a view.
        switch (item.getType()) {
            case 1:
                final Booking booking = item.getBooking();

                ViewHolder viewHolder;

                // The list can pass a recycled row of the other type. Checking the tag's class
                // forces a fresh inflate in that case instead of a wrong cast.
                if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_dashboard_item_open_booking, parent, false);
                    viewHolder = new ViewHolder();
                    viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                    viewHolder.tvInfo = (TextView) convertView.findViewById(R.id.tvInfo);
                    viewHolder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
                    viewHolder.ivProfileImage = (ImageView) convertView.findViewById(R.id.ivProfileImage);
                    viewHolder.ivTopSeparator = convertView.findViewById(R.id.ivTopSeparator);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                final User otherUser = booking.getOtherUser();

                // The other user's full name is shown first. It is then replaced by the receiver
                // name unless that equals the text "null" in any letter case. getNameReceiver must
                // not return null here.
                viewHolder.tvName.setText(otherUser == null ? null : otherUser.getFullName());
                if (!booking.getNameReceiver().equalsIgnoreCase("null")) {
                    viewHolder.tvName.setText(booking.getNameReceiver());
                }
                // The template gets the start date ("dd MMM"), the start time ("HH:mm") and a
                // duration that Utils derives from the start and the total hours.
                viewHolder.tvInfo.setText(getContext().getString(R.string.booking_template, DateUtils.formatDateString(DATE_FORMAT, booking.getStart()), DateUtils.formatDateString(TIME_FORMAT, booking.getStart()), Utils.getDurationHourFromTime(booking.getStart(), booking.getTotalHours())));
                // The price uses the currency format of LocaleManager's CURRENCY_LOCALE, which is
                // separate from the locale used for the dates.
                viewHolder.tvPrice.setText(NumberFormat.getCurrencyInstance(LocaleManager.getInstance().CURRENCY_LOCALE).format(booking.getPrice()));
                // The top separator shows only on the first row (position 0), so stacked rows do
                // not draw it twice.
                viewHolder.ivTopSeparator.setVisibility(position != 0 ? View.GONE : View.VISIBLE);

                // With no other user, an empty URL is passed, and the member_no_image drawable is
                // the placeholder the loader receives.
                App.get().getGlobalImageLoader().get(otherUser == null ? "" : otherUser.generatePhotoUrl(), viewHolder.ivProfileImage, getContext().getResources().getDrawable(R.drawable.member_no_image));

                break;
            case 2:
                final NotAvailableCalendar calendar = item.getAvailableCalendar();

                ViewHolderAvailability viewHolderAvailability;

                if (convertView == null || !(convertView.getTag() instanceof ViewHolderAvailability)) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_dashboard_item_availability, parent, false);
                    viewHolderAvailability = new ViewHolderAvailability();
                    viewHolderAvailability.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
                    viewHolderAvailability.tvInfo = (TextView) convertView.findViewById(R.id.tvInfo);

                    convertView.setTag(viewHolderAvailability);
                } else {
                    viewHolderAvailability = (ViewHolderAvailability) convertView.getTag();
                }
                // Set the data.
                if (!calendar.getTitle().equalsIgnoreCase("null")) {
                    viewHolderAvailability.tvTitle.setText(calendar.getTitle());
                } else {
                    // The title is cleared explicitly so a recycled view does not keep the
                    // previous row's title.
                    viewHolderAvailability.tvTitle.setText(null);
                }
                // Start and end are parsed from the server time format into milliseconds. Only
                // their times are shown: the template's middle slot is left empty and its last
                // slot holds the end time.
                Date start = new Date(DateUtils.parseDateString(Constants.SERVER_TIME_FORMAT, calendar.getStart()));
                Date end = new Date(DateUtils.parseDateString(Constants.SERVER_TIME_FORMAT, calendar.getEnd()));
                viewHolderAvailability.tvInfo.setText(getContext().getString(R.string.booking_template,
                        DateUtils.formatDateString(TIME_FORMAT, start.getTime()),
                        "", DateUtils.formatDateString(TIME_FORMAT, end.getTime())));
                break;
            default:
                return null;
        }
        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Holds the views of a booking row so findViewById runs only when the row is inflated.
     */
    private class ViewHolder {
        TextView tvName;
        TextView tvInfo;
        TextView tvPrice;
        ImageView ivProfileImage;
        View ivTopSeparator;
    }

    private class ViewHolderAvailability {
        TextView tvTitle;
        TextView tvInfo;
        View ivTopSeparator;
    }
}
