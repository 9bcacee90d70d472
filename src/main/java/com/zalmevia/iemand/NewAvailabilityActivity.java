/*
 * Creates, edits or deletes a time range on one day, given by the intent's date, edit flag and id.
 * In edit mode the stored NotAvailableCalendar is loaded from the DAO and setData fills the fields
 * from it. The activity serves as DateTimePickerBridge: getCurrentDateTime hands out the shared
 * selectedDateTime, and updateSelectedDateTime writes it into dateFrom or dateTill. The fromTime
 * flag, set whenever a picker is opened, decides which of the two is written. Add, update and
 * delete requests go through RequestManager, and the activity finishes when a matching success
 * reply comes back.
 */
package com.zalmevia.iemand;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmevia.iemand.datetime.DateTimePickerBridge;
import com.zalmevia.iemand.datetime.TimePickerFragment;
import com.zalmevia.iemand.model.Booking;
import com.zalmevia.iemand.model.NotAvailableCalendar;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.network.IemandRequest;
import com.zalmevia.iemand.network.IemandRequestHandler;
import com.zalmevia.iemand.utils.Constants;
import com.zalmevia.iemand.utils.LocaleManager;
import com.zalmevia.iemand.validator.InputValidatorError;
import com.zalmevia.iemand.validator.SimpleInputValidator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.skynetsoftware.jutils.Alert;
import org.skynetsoftware.jutils.DateUtils;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestManager;
import org.skynetsoftware.snet.ResponseHandler;
import org.skynetsoftware.snet.ResponseParser;

import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MILLISECOND;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.SECOND;

public class NewAvailabilityActivity extends AbsActivity implements ResponseHandler, View.OnTouchListener, DateTimePickerBridge {

    /**
     * When true, the add button is hidden, edit and delete are shown, the recurrence rows get no
     * listeners, and setData fills the fields.
     */
    private boolean edit;

    /**
     * Set each time a picker is opened. True means the next updateSelectedDateTime writes the
     * start time; false means it writes the end time.
     */
    private boolean fromTime;

    /**
     * Toggled by the all-day row. While true, onTouch no longer opens pickers from the time
     * fields.
     */
    private boolean allDay;

    /**
     * Sent as the "recursive" parameter when adding. Only the two recurrence rows change it, and
     * only outside edit mode.
     */
    private boolean recursive =false;

    /**
     * 0, the default when the extra is missing, means no stored entry is looked up.
     */
    private long availabilityId;

    /**
     * Day, abbreviated month and four-digit year, in the locale that is current when the class is
     * loaded.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yyyy", LocaleManager.getInstance().getCurrentLocale());

    private LinearLayout llOneTime;

    private LinearLayout llRecursive;

    private LinearLayout llAllDay;

    private LinearLayout llFrom;

    private LinearLayout llTill;

    private EditText etTimeFrom;

    private EditText etTimeTill;

    private EditText etTitle;

    private TextView tvOneTime;

    private TextView tvRecursive;

    private TextView tvDate;

    private ImageView ivCheckMark;

    private Button btnAvailability;

    private Button btnEdit;

    private Button btnDelete;

    /**
     * 8 hours = 28,800,000 ms, the earliest time of day accepted by updateSelectedDateTime.
     */
    private static long MIN_START_HOUR_MILLIS = 8 * 60 * 60 * 1000;

    /**
     * 19 h 30 min = 68,400,000 + 1,800,000 = 70,200,000 ms, the latest time of day accepted; the
     * bound itself is allowed.
     */
    private static long MAX_START_HOUR_MILLIS = 19 * 60 * 60 * 1000 + 30 * 60 * 1000;

    /**
     * Working value for the pickers, saved across recreation. Building a request also reuses it to
     * format dateFrom and dateTill, which overwrites whatever it held.
     */
    private Calendar selectedDateTime;

    /**
     * The day being edited, taken from the "availability_date" extra; start and end are both built
     * on this day.
     */
    private Date date;

    /**
     * Full start timestamp. It is set to now in onCreate until a time or all-day is chosen, and
     * replaced by setData in edit mode.
     */
    private Date dateFrom;

    /**
     * Full end timestamp, set up the same way as dateFrom.
     */
    private Date dateTill;

    /**
     * The stored record in edit mode; it stays null when no row matches availabilityId.
     */
    private NotAvailableCalendar availability;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_availability);

        RequestManager.getInstance().addResponseHandler(this);

        Intent intent = getIntent();
        // This extra is required: formatting tvDate below needs a non-null date.
        date = (Date) intent.getSerializableExtra("availability_date");
        edit = intent.getBooleanExtra("availability_edit", false);
        availabilityId = intent.getLongExtra("availability_id", 0);
        // Loads every stored row and scans for the id. The loop does not break, so the last
        // matching row wins.
        if(availabilityId!= 0) {
            List<NotAvailableCalendar> availabilities = App.get().getDaoSession().getNotAvailableCalendarDao().loadAll();
            for(NotAvailableCalendar stored: availabilities) {
                if(stored.getId() == availabilityId) {
                    availability = stored;
                }
            }
        }

        dateFrom = new Date();
        dateTill = new Date();

        tvDate = findViewByIdC(R.id.tvDate);
        tvDate.setText(DATE_FORMAT.format(date));
        etTitle = findViewByIdC(R.id.etTitle);
        etTimeFrom = findViewByIdC(R.id.etTimeFrom);
        etTimeTill = findViewByIdC(R.id.etTimeTill);
        etTimeFrom.setOnTouchListener(this);
        etTimeTill.setOnTouchListener(this);
        llFrom = findViewByIdC(R.id.llFrom);
        llTill = findViewByIdC(R.id.llTill);
        llAllDay = findViewByIdC(R.id.llAllDay);
        ivCheckMark = findViewByIdC(R.id.ivCheckMark);
        llRecursive = findViewByIdC(R.id.llRecursive);
        llOneTime = findViewByIdC(R.id.llOneTime);
        tvOneTime = findViewByIdC(R.id.etOneTime);
        tvRecursive = findViewByIdC(R.id.etRecursive);
        btnAvailability = findViewByIdC(R.id.btnAvailability);
        btnEdit = findViewByIdC(R.id.btnEdit);
        btnDelete = findViewByIdC(R.id.btnDelete);

       if (edit) {
           btnAvailability.setVisibility(View.GONE);
           btnEdit.setVisibility(View.VISIBLE);
           btnDelete.setVisibility(View.VISIBLE);
       } else {
           btnAvailability.setVisibility(View.VISIBLE);
           btnEdit.setVisibility(View.GONE);
           btnDelete.setVisibility(View.GONE);
       }

        // Only outside edit mode can the recurrence choice be changed. In edit mode the colours
        // set by setData stay fixed.
        if(!edit) {
            llRecursive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("recursive", "" + recursive);
                    // Acts only when the choice actually changes, so tapping the option that is
                    // already selected does nothing. The same holds for the one-time row below.
                    if (!recursive) {
                            recursive = true;
                        tvRecursive.setTextColor(getResources().getColor(R.color.button_red));
                        tvOneTime.setTextColor(getResources().getColor(R.color.black));
                    }
                }
            });

            llOneTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("recursive", "" + recursive);
                    if (recursive) {
                       recursive = false;
                        tvOneTime.setTextColor(getResources().getColor(R.color.button_red));
                        tvRecursive.setTextColor(getResources().getColor(R.color.black));
                    }
                }
            });
        }

        llAllDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking all-day puts the day of date into both timestamps, with 8:00 and 19:30,
                // exactly the accepted range. Unchecking clears the text but leaves dateFrom and
                // dateTill as they were.
                allDay = !allDay;
                if (allDay) {
                    ivCheckMark.setImageResource(R.drawable.checked_artboard);
                    llFrom.setBackgroundColor(getResources().getColor(R.color.disabled_input));
                    llTill.setBackgroundColor(getResources().getColor(R.color.disabled_input));
                    etTimeFrom.setText("8:00");
                    etTimeTill.setText("19:30");
                    // setTime copies the day, then setHours and setMinutes replace the time in the
                    // default time zone. Seconds and milliseconds are kept from date.
                    dateFrom.setTime(date.getTime());
                    dateFrom.setHours(8);
                    dateFrom.setMinutes(0);
                    dateTill.setTime(date.getTime());
                    dateTill.setHours(19);
                    dateTill.setMinutes(30);
                } else {
                    ivCheckMark.setImageResource(R.drawable.check_artboard);
                    llFrom.setBackgroundColor(getResources().getColor(R.color.white));
                    llTill.setBackgroundColor(getResources().getColor(R.color.white));
                    etTimeFrom.setText(null);
                    etTimeTill.setText(null);
                }
            }
        });

        // Restores the picker's working value after recreation; otherwise it starts at the current
        // moment.
        if (savedInstanceState != null) {
            selectedDateTime = (Calendar) savedInstanceState.getSerializable("selected_date_time");
        } else {
            selectedDateTime = Calendar.getInstance();
        }
       // Opens the start picker from the row itself and marks the start as the field to update.
       llFrom.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               TimePickerFragment fromTimePicker = TimePickerFragment.newInstance();
               fromTimePicker.show(getSupportFragmentManager(), "time_picker2");
               fromTime = true;
           }
       });

        llTill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerFragment tillTimePicker = TimePickerFragment.newInstance();
                tillTimePicker.show(getSupportFragmentManager(), "time_picker");
                fromTime = false;
            }
        });

        btnAvailability.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // checkEmpty throws InputValidatorError for an empty field. The catch below
                    // swallows it, so nothing is sent unless both times are filled.
                    SimpleInputValidator.checkEmpty(etTimeFrom);
                    SimpleInputValidator.checkEmpty(etTimeTill);
                    IemandRequest request = new IemandRequest(new IemandRequestHandler(NewAvailabilityActivity.this, true), Request.Method.POST, true);
                    request.addUrlPart("account/availability/add");
                    request.addParam("userId", User.get().getId());
                    if (etTitle.getText() != null) {
                        request.addParam("title", etTitle.getText().toString());
                    }
                    // Formats start, then end, with the server format through the same Calendar,
                    // so afterwards selectedDateTime holds dateTill.
                    selectedDateTime.setTime(dateFrom);
                    request.addParam("start", Constants.SERVER_TIME_FORMAT.format(selectedDateTime.getTimeInMillis()));
                    selectedDateTime.setTime(dateTill);
                    request.addParam("end", Constants.SERVER_TIME_FORMAT.format(selectedDateTime.getTimeInMillis()));
                    request.addParam("recursive", recursive);
                    // A successful reply with REQUEST_CODE_ADD_AVAILABILITY closes the activity
                    // through onResponse.
                    RequestManager.getInstance().executeAsync(request, IemandRequestHandler.REQUEST_CODE_ADD_AVAILABILITY);
                } catch (InputValidatorError e) {
                }
            }
        });
        setData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the picker's working value across recreation; onCreate reads it back under the
        // same key.
        outState.putSerializable("selected_date_time", selectedDateTime);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        RequestManager.getInstance().removeResponseHandler(this);
        super.onDestroy();
    }


    /**
     * Runs only in edit mode and needs availability to be non-null. A title equal to the text
     * "null" in any case is treated as no title. The recurrence colours depend on whether a series
     * id exists. dateFrom and dateTill are replaced with the stored start and end parsed in the
     * server format.
     */
    private void setData() {
       if(edit){
           if(!availability.getTitle().equalsIgnoreCase("null")) {
               etTitle.setText(availability.getTitle());
           }
           etTimeFrom.setText(Booking.TIME_FORMAT.format(DateUtils.parseDateString(Constants.SERVER_TIME_FORMAT, availability.getStart())));
           etTimeTill.setText(Booking.TIME_FORMAT.format(DateUtils.parseDateString(Constants.SERVER_TIME_FORMAT, availability.getEnd())));

           if(availability.getRecursiveNotAvailableCalendar_id()!= null) {
               tvRecursive.setTextColor(getResources().getColor(R.color.button_red));
               tvOneTime.setTextColor(getResources().getColor(R.color.black));
           } else {
               tvRecursive.setTextColor(getResources().getColor(R.color.black));
               tvOneTime.setTextColor(getResources().getColor(R.color.button_red));
           }
           dateFrom = new Date(DateUtils.parseDateString(Constants.SERVER_TIME_FORMAT, availability.getStart()));
           dateTill = new Date(DateUtils.parseDateString(Constants.SERVER_TIME_FORMAT, availability.getEnd()));
       }
    }

    /**
     * On ACTION_UP over either time field, opens the matching picker, sets fromTime and consumes
     * the event. While allDay is on, or for other actions, it returns false so the field handles
     * the touch normally.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                if (allDay) {
                    return false;
                }
                switch (v.getId()) {
                    case R.id.etTimeFrom:
                        TimePickerFragment fromTimePicker = TimePickerFragment.newInstance();
                        fromTimePicker.show(getSupportFragmentManager(), "time_picker2");
                        fromTime = true;
                        return true;
                    case R.id.etTimeTill:
                        TimePickerFragment tillTimePicker = TimePickerFragment.newInstance();
                        tillTimePicker.show(getSupportFragmentManager(), "time_picker");
                        fromTime = false;
                        return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void updateSelectedDateTime() {

        Calendar today = Calendar.getInstance();
        today.set(HOUR_OF_DAY, 0);
        today.set(SECOND, 0);
        today.set(MINUTE, 0);
        today.set(MILLISECOND, 0);

        Calendar selectedDay = Calendar.getInstance();
        selectedDay.setTimeInMillis(selectedDateTime.getTimeInMillis());
        selectedDay.set(HOUR_OF_DAY, 0);
        selectedDay.set(SECOND, 0);
        selectedDay.set(MINUTE, 0);
        selectedDay.set(MILLISECOND, 0);

        // Time of day of the selection in millis
        long hours = selectedDateTime.get(HOUR_OF_DAY) * 60 * 60 * 1000;
        long minutes = selectedDateTime.get(MINUTE) * 60 * 1000;
        long timeInMillis = hours + minutes;

        // Only the hour and minute are checked. For example, 07:45 gives 27,900,000 < 28,800,000
        // and is rejected, 19:30 gives 70,200,000 and passes, and 19:31 gives 70,260,000 and is
        // rejected. On rejection the field being edited is cleared, but its timestamp keeps its
        // earlier value.
        if (timeInMillis < MIN_START_HOUR_MILLIS || timeInMillis > MAX_START_HOUR_MILLIS) {
            Alert.showMessageAlertDialog(this, R.string.time_not_in_range, 0, null);
            if (fromTime) {
                etTimeFrom.setText(null);
            } else {
                etTimeTill.setText(null);
            }
            return;
        }

        // The chosen hour and minute are placed on the day of date; the day part of
        // selectedDateTime is ignored.
        if (fromTime) {
            etTimeFrom.setText(Booking.TIME_FORMAT.format(selectedDateTime.getTimeInMillis()));
            dateFrom.setTime(date.getTime());
            dateFrom.setHours(selectedDateTime.get(HOUR_OF_DAY));
            dateFrom.setMinutes(selectedDateTime.get(MINUTE));
        } else {
            etTimeTill.setText(Booking.TIME_FORMAT.format(selectedDateTime.getTimeInMillis()));
            dateTill.setTime(date.getTime());
            dateTill.setHours(selectedDateTime.get(HOUR_OF_DAY));
            dateTill.setMinutes(selectedDateTime.get(MINUTE));
        }
    }


    /**
     * Returns the field itself, so a caller that changes the Calendar changes this activity's
     * working value.
     */
    @Override
    public Calendar getCurrentDateTime() {
        return selectedDateTime;
    }

    /**
     * Only the add reply is handled here. Edit and delete replies go to the handlers that those
     * methods register.
     */
    @Override
    public void onResponse(int id, int error, ResponseParser response) {
        switch (id) {
            case IemandRequestHandler.REQUEST_CODE_ADD_AVAILABILITY:
                if(error == 0) {
                    finish();
                }
        }
    }

    /**
     * Deletes one entry by its id, or the whole series by the series id when one exists. The
     * request is sent only when the user's type is 0.
     */
    public void deleteAvailability(View view) {
        IemandRequest request = new IemandRequest(new IemandRequestHandler(this), Request.Method.POST, true);
        request.addUrlPart("account/availability/delete");
        request.addParam("userId", User.get().getId());
        if(availability.getRecursiveNotAvailableCalendar_id() == null) {
            request.addParam("notAvailableId", availability.getId());
        } else {
            request.addParam("notAvailableSeriesId", availability.getRecursiveNotAvailableCalendar_id());
        }
        if(User.get().getType() == 0) {
            RequestManager.getInstance().executeAsync(request, IemandRequestHandler.REQUEST_CODE_DELETE_AVAILABILITY);
        }
        // This handler finishes the activity on a successful delete reply and removes itself only
        // in that case.
        RequestManager.getInstance().addResponseHandler(new ResponseHandler() {
            @Override
            public void onResponse(int id, int error, ResponseParser response) {
                if (error == 0) {
                    switch (id) {
                        case IemandRequestHandler.REQUEST_CODE_DELETE_AVAILABILITY:
                            finish();
                            RequestManager.getInstance().removeResponseHandler(this);
                            break;
                    }
                }
            }
        });

    }

    /**
     * Sends the current title, start and end. For a series, the id goes under
     * "recursiveNotAvailableId", a different key from the one delete uses. As with delete, the
     * request is sent only for user type 0.
     */
    public void editAvailability(View view) {
        IemandRequest request = new IemandRequest(new IemandRequestHandler(this), Request.Method.POST, true);
        request.addUrlPart("account/availability/update");
        request.addParam("userId", User.get().getId());
        request.addParam("title", etTitle.getText().toString());
        selectedDateTime.setTime(dateFrom);
        request.addParam("start", Constants.SERVER_TIME_FORMAT.format(selectedDateTime.getTimeInMillis()));
        selectedDateTime.setTime(dateTill);
        request.addParam("end", Constants.SERVER_TIME_FORMAT.format(selectedDateTime.getTimeInMillis()));
        if(availability.getRecursiveNotAvailableCalendar_id() == null) {
            request.addParam("notAvailableId", availability.getId());
        } else {
            request.addParam("recursiveNotAvailableId", availability.getRecursiveNotAvailableCalendar_id());
        }
        if(User.get().getType() == 0) {
            RequestManager.getInstance().executeAsync(request, IemandRequestHandler.REQUEST_CODE_EDIT_AVAILABILITY);
        }
        // This handler finishes the activity on a successful edit reply and then unregisters
        // itself.
        RequestManager.getInstance().addResponseHandler(new ResponseHandler() {
            @Override
            public void onResponse(int id, int error, ResponseParser response) {
                if (error == 0) {
                    switch (id) {
                        case IemandRequestHandler.REQUEST_CODE_EDIT_AVAILABILITY:
                            finish();
                            RequestManager.getInstance().removeResponseHandler(this);
                            break;
                    }
                }
            }
        });

    }
}
