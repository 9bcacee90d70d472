/*
 * Contract a host activity fulfils for the date and time picker fragments.
 */
package com.zalmevia.iemand.datetime;

import java.util.Calendar;

public interface DateTimePickerBridge {

    void updateSelectedDateTime();

    Calendar getCurrentDateTime();

}
