/*
 * Wires the main screen's toolbar to a navigation drawer that holds the menu items and a date
 * chooser, and keeps the toolbar title in step with the date being viewed. The constructor binds
 * the views, installs one shared date-change listener and picks which of two date views is shown.
 * Opening the drawer calls setDatePickerDate, which pushes the stored current date and the limits
 * from setLimitDate into the visible view. setTitleDate and setLimitDate update that calendar
 * state from outside, and a picked date leaves through the OnDateSelected callback.
 */
package com.mirotra.undo.adapter;

import android.os.Build;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirotra.undo.R;
import com.mirotra.undo.activity.MainActivity;
import com.mirotra.undo.activity.base.BaseActivity;
import com.mirotra.undo.util.PackageUtils;

import java.util.Calendar;
import java.util.Date;

public class MainToolBarViewAdapter {

    private final MainActivity mActivity;
    private final Toolbar mToolbar;
    private final ActionBar mActionBar;
    private final TextView mTitleText;
    private final DrawerLayout mDrawer;
    private final NavigationView mNavDrawer;
    private final DatePicker mDatePicker;
    private final MainDateScrollViewAdapter mainDateScroll;
    /**
     * Scratch calendar reused by setTitleDate for each comparison.
     */
    private Calendar mTmpCal = Calendar.getInstance();
    private Calendar mCurrentCal = Calendar.getInstance();
    /**
     * Selectable range for the date views; until setLimitDate runs, both hold the moment of
     * construction.
     */
    private Calendar mFirstCal = Calendar.getInstance();
    private Calendar mLastCal = Calendar.getInstance();
    /**
     * One listener is shared by the scrolling date list and the DatePicker, so both report picks
     * the same way.
     */
    private final DatePicker.OnDateChangedListener onDateChangedListener;
    public interface OnDateSelected {
        void onDateSelected(int year, int month,int day);
    }


    public MainToolBarViewAdapter(MainActivity activity, final OnDateSelected onDateSelected) {

        // Starting value only; setTitleDate replaces it the first time it sees a different day.
        mCurrentCal.setTimeInMillis(1430000000);

        mActivity = activity;
        mToolbar = (Toolbar) activity.findViewById(R.id.my_toolbar);// Attaching the layout to the toolbar object
        activity.setSupportActionBar(mToolbar);
        mActionBar = activity.getSupportActionBar();
        mTitleText = (TextView) mToolbar.findViewById(R.id.toolbar_title_text);
        mDrawer = (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);
        mNavDrawer = (NavigationView) activity.findViewById(R.id.nav_drawer);

        // The built-in title is turned off because the title is drawn in mTitleText instead.
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(false);

        this.onDateChangedListener = new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                // While the empty_card view is visible the pick is dropped and the drawer stays
                // open.
                if(mActivity.findViewById(R.id.empty_card).getVisibility()!= View.VISIBLE){
                    onDateSelected.onDateSelected(year, monthOfYear, dayOfMonth);
                    mDrawer.closeDrawers();
                }
            }
        };

        mDatePicker = (DatePicker) mNavDrawer.findViewById(R.id.nav_drawer_date_picker);
        mainDateScroll = new MainDateScrollViewAdapter(mActivity,(LinearLayout) mNavDrawer.findViewById(R.id.nav_drawer_date_list),onDateChangedListener);




        // On devices whose manufacturer name contains "samsung" the DatePicker is hidden and the
        // scrolling list is used; elsewhere the scroller is hidden. setDatePickerDate repeats the
        // same test, so it fills whichever view is shown.
        if(Build.MANUFACTURER.toLowerCase().contains("samsung")) {
            mDatePicker.setVisibility(View.GONE);
        }
        else
        {
            mNavDrawer.findViewById(R.id.nav_drawer_date_scroller).setVisibility(View.GONE);
        }


        mToolbar.setNavigationIcon(R.drawable.ic_action_navigation_menu);
        BaseActivity.setOverflowButtonImage(mActivity, R.drawable.ic_action_navigation_more_vert);

        // Make the drawer header divider as tall as the status bar
        View navHeadView = mNavDrawer.findViewById(R.id.head_divider);
        navHeadView.getLayoutParams().height = mActivity.getStatusBarHeight();
        navHeadView.requestLayout(); // request layout to update


        final View.OnClickListener openDrawerListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDrawer.openDrawer(GravityCompat.START);
            }
        };

        // The date views are refreshed on each opening, so a date set by setTitleDate or
        // setLimitDate while the drawer was closed appears the next time it opens.
        mDrawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                setDatePickerDate();
                super.onDrawerOpened(drawerView);
            }
        });

        mToolbar.setNavigationOnClickListener(openDrawerListener);
        mTitleText.setOnClickListener(openDrawerListener);

        mToolbar.findViewById(R.id.toolbar_title_fake_spinner_button).setOnClickListener(openDrawerListener);

        // A drawer menu item is handled exactly like an options menu item of the activity, and
        // returning true marks it as handled.
        mNavDrawer.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // This method will trigger on item Click of navigation menu
                mActivity.onOptionsItemSelected(item);

                //Closing drawer on item click
                mDrawer.closeDrawers();

                return true;
            }
        });

    }

    private void setDatePickerDate(){
        Log.d("com.mirotra.undo", "setDatePickerDate");
        if(Build.MANUFACTURER.toLowerCase().contains("samsung")){
            mainDateScroll.setDate(mCurrentCal, mFirstCal, mLastCal);
        }else{
            // Calendar.MONTH is zero-based like DatePicker's month, so it passes through
            // unchanged; init also re-attaches the shared listener.
            mDatePicker.init(mCurrentCal.get(Calendar.YEAR), mCurrentCal.get(Calendar.MONTH), mCurrentCal.get(Calendar.DATE), onDateChangedListener);
            mDatePicker.setMinDate(mFirstCal.getTimeInMillis());
            mDatePicker.setMaxDate(mLastCal.getTimeInMillis());
        }
    }


    /**
     * Widens the range to whole days: first moves to 00:00:00.000 and last to 23:59:59.999 of
     * their days, so a last date of 15:20 still lets the picker reach all of the final day. A null
     * argument throws on getTime.
     */
    public void setLimitDate(Date first, Date last) {
        mFirstCal.setTimeInMillis(first.getTime());
        mLastCal.setTimeInMillis(last.getTime());
        mFirstCal.set(Calendar.HOUR_OF_DAY, mFirstCal.getMinimum(Calendar.HOUR_OF_DAY));
        mFirstCal.set(Calendar.MINUTE, mFirstCal.getMinimum(Calendar.MINUTE));
        mFirstCal.set(Calendar.SECOND, mFirstCal.getMinimum(Calendar.SECOND));
        mFirstCal.set(Calendar.MILLISECOND, mFirstCal.getMinimum(Calendar.MILLISECOND));
        mLastCal.set(Calendar.HOUR_OF_DAY, mLastCal.getMaximum(Calendar.HOUR_OF_DAY));
        mLastCal.set(Calendar.MINUTE, mLastCal.getMaximum(Calendar.MINUTE));
        mLastCal.set(Calendar.SECOND, mLastCal.getMaximum(Calendar.SECOND));
        mLastCal.set(Calendar.MILLISECOND, mLastCal.getMaximum(Calendar.MILLISECOND));
    }

    /**
     * The year and the day of the year are compared, so a date on the same day is ignored. When
     * the day does change, the title text and the stored current date are both updated.
     */
    public synchronized void setTitleDate(Date currentDate){

        mTmpCal.setTimeInMillis(currentDate.getTime());

        // Both fields are compared because day numbers recur every year, e.g. day 40 of two
        // different years must still count as a change.
        if(mTmpCal.get(Calendar.DAY_OF_YEAR) != mCurrentCal.get(Calendar.DAY_OF_YEAR)
                || mTmpCal.get(Calendar.YEAR) != mCurrentCal.get(Calendar.YEAR)){
            Log.d("com.mirotra.undo", "date changed by scroll: "+currentDate.getTime());

            // Stored here so that setDatePickerDate starts from the date now shown in the title.
            mCurrentCal.setTimeInMillis(currentDate.getTime());

            mTitleText.setText(PackageUtils.formatDate(currentDate));

        }



    };

}
