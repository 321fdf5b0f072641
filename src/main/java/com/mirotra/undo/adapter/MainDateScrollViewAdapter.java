/*
 * Fills a LinearLayout with one date label per calendar day, from a first to a last day, and
 * reports taps as date changes. setDate stores the calendars, rebuilds mCalList in countDays and
 * then rebuilds the views in refreshLayout, so no labels exist until it is called. Each label's
 * click calls the supplied OnDateChangedListener with a null picker and that day's year,
 * zero-based month and day of month.
 */
package com.mirotra.undo.adapter;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirotra.undo.R;
import com.mirotra.undo.util.PackageUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MainDateScrollViewAdapter {
    private final Activity mActivity;
    private final LinearLayout mLinearLayout;
    private final DatePicker.OnDateChangedListener mOnDateChangedListener;

    private Calendar mCurrentCal;
    private Calendar mFirstCal;
    private Calendar mLastCal;
    private List<Calendar> mCalList=new ArrayList<>();

    public MainDateScrollViewAdapter(Activity activity, LinearLayout linearLayout, DatePicker.OnDateChangedListener listener) {
        mActivity = activity;
        mLinearLayout = linearLayout;
        mOnDateChangedListener = listener;
    }

    public void setDate(Calendar currentCal, Calendar firstCal, Calendar lastCal){
        mCurrentCal =currentCal;
        mFirstCal=firstCal;
        mLastCal=lastCal;
        countDays();
        refreshLayout();
    }

    private void countDays(){
        mCalList.clear();
        // Works on a clone so mFirstCal itself is not advanced.
        Calendar tmpCal=(Calendar)mFirstCal.clone();
        // Steps by a fixed 24 hours while before mLastCal. Example: first Jan 1 10:00 and last Jan
        // 3 08:00 add Jan 1 and Jan 2. The loop stops at Jan 3 10:00, whose day of year matches
        // the last day, so the last day is still added.
        while (tmpCal.before(mLastCal)){
            // Each entry is cloned because tmpCal keeps changing.
            mCalList.add((Calendar) tmpCal.clone());
            tmpCal.setTimeInMillis(tmpCal.getTimeInMillis()+DateUtils.DAY_IN_MILLIS);
        }
        if (tmpCal.get(Calendar.DAY_OF_YEAR)==mLastCal.get(Calendar.DAY_OF_YEAR)){
            // tmpCal itself can be stored here because it is not changed again.
            mCalList.add(tmpCal);
        }
    }

    private void refreshLayout() {
        // removeAllViewsInLayout does not request a layout itself; the addView calls below do.
        mLinearLayout.removeAllViewsInLayout();
        LayoutInflater layoutInflater=mActivity.getLayoutInflater();
        for(final Calendar calendar:mCalList){
            // Inflated with a null parent, so the TextView root is returned directly and its
            // layout_ attributes are not applied.
            TextView textView=(TextView) layoutInflater.inflate(R.layout.card_main_nav_scroller_date,null);
            textView.setText(PackageUtils.formatDate(new Date(calendar.getTimeInMillis())));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnDateChangedListener.onDateChanged(null,
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                }
            });
            mLinearLayout.addView(textView);
        }
    }
}
