/*
 * Shows a date, hour and minute picker built from three wheels inflated from a layout, and reports
 * the chosen moment as epoch milliseconds. The date wheel lists seventeen days around the creation
 * time aTimeIn, with index 3 being that day. getSelectedTimeInMillis combines the wheel indices
 * with aTimeIn, and setSelectedTimeInMillis does the reverse. A click on any wheel or on the
 * optional submit button stores the computed time in aTimeOut and passes it to the registered
 * listener.
 */
package de.evlator.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;

import com.androidqa.WheelView;

import de.evlator.util.CalendarUtil;

import java.util.Calendar;

import evlator.klack.base.R;

public class DateTimePickerView extends FrameLayout {
    
    public static interface OnDateTimePickedListener {

	void onDateTimePicked(DateTimePickerView aView, long aMillisSelected);

    }
    
    private OnDateTimePickedListener aOnDateTimePickedListener;
    
    /**
     * Reference moment for the date wheel, fixed when the view is created, so index 3 keeps
     * meaning that day even if the view lives past midnight.
     */
    private long aTimeIn = System.currentTimeMillis();
    
    /**
     * Last applied time, or -1 when none is cached; while it is not -1, getSelectedTimeInMillis
     * returns it instead of reading the wheels.
     */
    private long aTimeOut = -1;
    
    public DateTimePickerView(Context aContext) {
        this(aContext, null);
    }

    public DateTimePickerView(Context aContext, AttributeSet aAttrs) {
        this(aContext, aAttrs, 0);
    }

    @SuppressWarnings("unchecked")
    public DateTimePickerView(Context aContext, AttributeSet aAttrs, int aStyle) {
        super(aContext, aAttrs, aStyle);
        inflate(getContext(), R.layout.popup_datetimepicker, this);
        
        // Seventeen days: three before aTimeIn's day, that day, and thirteen after.
        CharSequence[] dates = new CharSequence[17];
        dates[3] = "Heute";
        Calendar calendarBegin = Calendar.getInstance();
        calendarBegin.setTimeInMillis(aTimeIn);
        calendarBegin.add(Calendar.DAY_OF_YEAR, -3);
        String[] daysOfWeek = getContext().getResources().getStringArray(R.array.dateDayShort);
        String[] monthsOfYear = getContext().getResources().getStringArray(R.array.dateMonthShort);
        for (int i = 0; i < dates.length; i++) {
            // The day is passed as whole seconds since the epoch, truncated to an int.
            dates[i] = CalendarUtil.formatDaySelection(getContext(),
                    (int)(calendarBegin.getTimeInMillis() / 1000), null);
            calendarBegin.add(Calendar.DAY_OF_YEAR, 1);
        }

        // Shared by all three wheels and the submit button, so any of them applies the current
        // selection.
        OnClickListener callApply = new OnClickListener() {

            @Override
            public void onClick(View aView) {
                // Clearing the cache first makes getSelectedTimeInMillis read the wheels rather
                // than return the previously applied value.
                aTimeOut = -1;
                aTimeOut = getSelectedTimeInMillis();
                
                fireOnDateTimePicked();
            }
        };

        WheelView aWheel = getWheel(R.id.date);
        aWheel.setViewAdapter(new ArrayWheelAdapter<CharSequence>(dates));
        aWheel.setVisibleItems(aWheel.getViewAdapter().getItemsCount());
        aWheel.setOnClickListener(callApply);
        setWheelValue(R.id.date, 3);

        aWheel = getWheel(R.id.hour);
        // Item index equals the hour, shown with two digits, e.g. index 7 reads 07; the minute
        // wheel works the same way for 0 to 59.
        aWheel.setViewAdapter(new NumericWheelAdapter(0, 23, "%02d"));
        aWheel.setVisibleItems(2);
        aWheel.setOnClickListener(callApply);
        
        aWheel = getWheel(R.id.minute);
        aWheel.setViewAdapter(new NumericWheelAdapter(0, 59, "%02d"));
        aWheel.setVisibleItems(2);
        aWheel.setOnClickListener(callApply);
        
        View aButton = findViewById(R.id.submit);
        if (aButton != null) {
            aButton.setOnClickListener(callApply);
        }

        if (aTimeOut != -1) {
            setSelectedTimeInMillis(aTimeOut);
        }
    }

    private WheelView getWheel(int aId) {
        return (WheelView) findViewById(aId);
    }

    private int getWheelValue(int aId) {
        return getWheel(aId).getCurrentItem();
    }

    private void setWheelValue(int aId, int aValue) {
        getWheel(aId).setCurrentItem(aValue);
    }
    
    /**
     * Shifts aTimeIn's date by the date index minus 3, takes hour and minute from the wheels and
     * clears seconds and milliseconds; e.g. indices 5, 14 and 30 give two days after aTimeIn at
     * 14:30:00.000.
     */
    public long getSelectedTimeInMillis() {
        if (aTimeOut != -1) {
            return aTimeOut;
        }

        Calendar aCalendar = Calendar.getInstance();
        aCalendar.setTimeInMillis(aTimeIn);
        aCalendar.clear(Calendar.SECOND);
        aCalendar.clear(Calendar.MILLISECOND);
        aCalendar.add(Calendar.DAY_OF_YEAR, getWheelValue(R.id.date) - 3);
        aCalendar.set(Calendar.HOUR_OF_DAY, getWheelValue(R.id.hour));
        aCalendar.set(Calendar.MINUTE, getWheelValue(R.id.minute));
        return aCalendar.getTimeInMillis();
    }

    /**
     * Sets hour and minute directly, then truncates both the given time and aTimeIn to the start
     * of their days and turns the difference into a date index counted from 3.
     */
    public void setSelectedTimeInMillis(long aTime) {
        Calendar aCalendar = Calendar.getInstance();
        aCalendar.setTimeInMillis(aTime);
        setWheelValue(R.id.hour, aCalendar.get(Calendar.HOUR_OF_DAY));
        setWheelValue(R.id.minute, aCalendar.get(Calendar.MINUTE));

        aCalendar.clear(Calendar.MILLISECOND);
        aCalendar.clear(Calendar.SECOND);
        aCalendar.clear(Calendar.HOUR);
        aCalendar.clear(Calendar.HOUR_OF_DAY);
        aCalendar.clear(Calendar.MINUTE);
        aCalendar.clear(Calendar.AM_PM);
        aTime = aCalendar.getTimeInMillis();
        
        aCalendar.setTimeInMillis(aTimeIn);
        aCalendar.clear(Calendar.AM_PM);
        aCalendar.clear(Calendar.MILLISECOND);
        aCalendar.clear(Calendar.SECOND);
        aCalendar.clear(Calendar.HOUR);
        aCalendar.clear(Calendar.HOUR_OF_DAY);
        aCalendar.clear(Calendar.MINUTE);
        
        // Rounding absorbs days not exactly DAY_IN_MILLIS long; e.g. a target one day before
        // aTimeIn across a 25-hour day gives 3 + round(-25/24) = 2.
        setWheelValue(R.id.date, 3 + (int) Math.round((aTime - aCalendar.getTimeInMillis()) / (double) DateUtils.DAY_IN_MILLIS));
        
        // Drops any cached applied time so later reads reflect the wheels just set.
        aTimeOut = -1;
    }
    
    public void setOnDateTimePickedListener(OnDateTimePickedListener aListener) {
        aOnDateTimePickedListener = aListener;
    }
    
    private void fireOnDateTimePicked() {
        if (aOnDateTimePickedListener != null) {
            aOnDateTimePickedListener.onDateTimePicked(this, aTimeOut);
        }
    }
    
    /**
     * Hiding the time views does not change getSelectedTimeInMillis, which still reads the hour
     * and minute wheels.
     */
    public void setTimeVisibility(int aVisibility) {
        View aTime = findViewById(R.id.time);
        if (aTime != null) {
            aTime.setVisibility(aVisibility);
        }
    }
   
    private class NumericWheelAdapter extends com.androidqa.NumericWheelAdapter {

        public NumericWheelAdapter(int aMinValue, int aMaxValue, String aFormat) {
            super(aMinValue, aMaxValue, aFormat);
            
            setItemResource(R.layout.item_datetime);
        }
    }
    
    class ArrayWheelAdapter<T> extends com.androidqa.ArrayWheelAdapter<T> {

        public ArrayWheelAdapter(T... aItems) {
            super(aItems);
            
            setItemResource(R.layout.item_datetime);
        }
    }
}
