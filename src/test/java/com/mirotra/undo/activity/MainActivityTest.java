/*
 * Drives the timeline screen against a seeded record database. Setup inserts four records over two
 * days and installs their two packages, then brings the activity up and waits for six list items.
 * Each day appears as a Date header followed by that day's app cards, and one more item stays even
 * when no records exist. Private parts are reached by reflection: the refresh listener stands in
 * for a pull and the ItemTouchHelper callback for swipes. Loading runs off the UI thread, so
 * awaitItems mixes real sleeps with main-looper idling until the adapter count matches. Helpers
 * write rows straight into the records table and read texts and icons from bound view holders.
 */
package com.mirotra.undo.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.mirotra.undo.R;
import com.mirotra.undo.Singletons;
import com.mirotra.undo.data.ClipCard;
import com.mirotra.undo.data.RecordDatabase;
import com.mirotra.undo.util.PackageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import static android.os.Looper.getMainLooper;
import static com.mirotra.undo.data.DataTest.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The timeline with records of two apps on two days. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context app;
    private MainActivity activity;
    private RecyclerView list;
    /**
     * Today at 10:00, the time of the newest seeded record; aYearAgo counts back one year from it.
     */
    private final Date today = at(0, 10);

    @Before
    public void setUp() throws Exception {
        // Runs before any getInstance call below, so the database and settings taken in this test
        // are not those of an earlier test.
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        RecordDatabase db = RecordDatabase.getInstance(app);
        // Seeds app.a at 9:00 and app.b at 10:00 two days ago, and app.a at 9:00 and 10:00 today.
        // That gives headers at positions 0 and 2, and today's app.a card holds 'first' and then
        // 'second'.
        db.getWritableDatabase().execSQL("INSERT INTO records (package, text, selection, time) VALUES"
                + " ('app.a', 'older a', 0, ?), ('app.b', 'older b', 0, ?),"
                + " ('app.a', 'first', 0, ?), ('app.a', 'second', 0, ?)",
                new Object[]{at(-2, 9).getTime(), at(-2, 10).getTime(), at(0, 9).getTime(), today.getTime()});
        // Registers both seeded packages with the shadow package manager; app.c and the later
        // packages used by some tests are not registered.
        for (String name : new String[]{"app.a", "app.b"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        list = (RecyclerView) activity.findViewById(R.id.main_list);
        // Checked right after create and before start: the loading card shows while the list has
        // not yet arrived.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_card).getVisibility());
        controller.start().postCreate(null).resume().visible();
        // Six items: today's header and app.a card, the older day's header and its two cards, and
        // the closing item.
        awaitItems(6);
    }

    @Test
    public void timelineShowsDaysAndCardsAndReloadsOnPull() throws Exception {
        // Type 0 is a day header and type 1 an app card, as the seeded layout places them.
        assertEquals(0, list.getAdapter().getItemViewType(0));
        assertEquals(1, list.getAdapter().getItemViewType(1));
        assertEquals(0, list.getAdapter().getItemViewType(2));
        // A collapsed card shows the latest text of that app for the day.
        assertEquals("second", text(1, R.id.card_main_text));
        assertEquals(PackageUtils.formatDate(today), title());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_card).getVisibility());

        // app.c at 11:00 today is newer than every seeded record, so after the reload it takes
        // position 1 and the count becomes 7.
        addNewestRecord("new");
        pull();
        // Real time passes for the background load while the main looper is not idled, so the
        // result is still waiting in the queue.
        Thread.sleep(300);
        // The list changes on the UI thread only, with its notice.
        assertEquals(6, list.getAdapter().getItemCount());
        // Idling now delivers the new list.
        awaitItems(7);
        assertEquals("new", text(1, R.id.card_main_text));

        // The title follows a day of another year.
        RecordDatabase.getInstance(app).deleteOlderThan(Long.MAX_VALUE);
        // The table is empty now, so one card a year ago gives three items: header, card and the
        // closing item.
        addRecordsAYearAgo("app.c");
        pull();
        awaitItems(3);
        // Compared with the formatted year-old date, so a title built from today's date would
        // fail.
        assertEquals(PackageUtils.formatDate(aYearAgo()), title());

        // The clean-up job empties the timeline: a pull shows the empty card.
        RecordDatabase.getInstance(app).deleteOlderThan(Long.MAX_VALUE);
        pull();
        // One item remains even with no records, so the empty card's visibility is checked
        // directly and not a zero count.
        awaitItems(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_card).getVisibility());
    }

    @Test
    public void cardExpandsStepsThroughItsTextsAndBackCollapsesIt() {
        // Position 1 is today's app.a card. Clicking its content expands it, shows the time arrows
        // and selects the record it shows.
        View card = list.findViewHolderForAdapterPosition(1).itemView;
        card.findViewById(R.id.content_view).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.card_main_time_prev).getVisibility());
        assertEquals("second", activity.getSelectedRecord().getText());
        // At the newest record the previous arrow is active and the next arrow uses its grey
        // drawable.
        assertArrows(card, R.drawable.ic_chevron_left, R.drawable.ic_chevron_right_grey300);

        card.findViewById(R.id.card_main_time_prev).performClick();
        assertEquals("first", text(1, R.id.card_main_text));
        assertEquals("first", activity.getSelectedRecord().getText());
        // After one step back to the oldest record the arrows swap: previous is grey and next is
        // active.
        assertArrows(card, R.drawable.ic_chevron_left_grey300, R.drawable.ic_chevron_right);
        card.findViewById(R.id.card_main_time_next).performClick();
        assertEquals("second", text(1, R.id.card_main_text));

        // An expanded card reports no movement flags, so it cannot be swiped.
        assertEquals(0, swipeCallback().getMovementFlags(list, list.findViewHolderForAdapterPosition(1)));
        // The first back press only collapses the card and makes it swipeable again; only the
        // second back press finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, card.findViewById(R.id.card_main_time_prev).getVisibility());
        assertTrue(swipeCallback().getMovementFlags(list, list.findViewHolderForAdapterPosition(1)) != 0);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void copyAndShareAreFreeSixTimesThenAskForPro() throws Exception {
        // A 200-character text checks that the clipboard and the share intent carry every
        // character.
        String longText = new String(new char[200]).replace('\0', 'x');
        addNewestRecord(longText);
        pull();
        awaitItems(7);
        View card = list.findViewHolderForAdapterPosition(1).itemView;
        // Six clicks alternate copy and share, with idling in between; the toast after the sixth
        // shows a remaining count of 0.
        for (int i = 0; i < 6; i++) {
            card.findViewById(i % 2 == 0 ? R.id.card_main_action_copy : R.id.card_main_action_share).performClick();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        }
        assertEquals(activity.getString(R.string.purchase_toast_message, 0), ShadowToast.getTextOfLatestToast());
        assertEquals(longText, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        // The share text sits in the Intent.EXTRA_INTENT of the started activity's intent, the way
        // a chooser wraps its target.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(longText, share.getStringExtra(Intent.EXTRA_TEXT));
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        // The loop above drained the other recorded starts, so this seventh use is the only start
        // checked, and it opens the purchase screen.
        card.findViewById(R.id.card_main_action_copy).performClick();
        assertEquals(PurchaseProActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_purchased_pro", true).commit();
        card.findViewById(R.id.card_main_action_copy).performClick();
        // With pro set, the click starts nothing and leaves the stored free-usage value at -2.
        assertEquals(-2, PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_free_usage_time", 0));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void swipeDeletesACardAndTheHeaderLeftWithoutCards() throws Exception {
        ItemTouchHelper.Callback callback = swipeCallback();
        RecyclerView.ViewHolder header = list.findViewHolderForAdapterPosition(0);
        // A day header reports no movement flags, so only cards can be swiped.
        assertEquals(0, callback.getMovementFlags(list, header));
        RecyclerView.ViewHolder card = list.findViewHolderForAdapterPosition(1);
        assertTrue(callback.getMovementFlags(list, card) != 0);

        // Today's only card is swiped away, and today's header goes with it: 6 items drop to 4.
        callback.onSwiped(card, ItemTouchHelper.LEFT);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(4, list.getAdapter().getItemCount());
        // The database delete runs asynchronously, so this polls up to about one second for the
        // stored items to shrink to 4.
        for (int i = 0; i < 50 && RecordDatabase.getInstance(app).getItems().size() != 4; i++) Thread.sleep(20);
        // Index 0 is the older day's header, and its newest card, app.b at 10:00, comes before
        // app.a at 9:00.
        assertEquals("app.b", ((ClipCard) RecordDatabase.getInstance(app).getItems().get(1)).getPackageName());

        // The card that moved up opens at its new place, and the open card is kept from a swipe.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.content_view).performClick();
        // The card now at position 1 expands, and once expanded it reports no swipe flags.
        assertEquals(0, callback.getMovementFlags(list, list.findViewHolderForAdapterPosition(1)));
    }

    @Test
    public void drawerDatePickScrollsToThatDayOrToasts() throws Exception {
        // Six one-card apps a year ago add a header and six cards to the earlier six items, making
        // 13.
        addRecordsAYearAgo("app.c", "app.d", "app.e", "app.f", "app.g", "app.h");
        pull();
        awaitItems(13);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        DatePicker picker = (DatePicker) activity.findViewById(R.id.nav_drawer_date_picker);
        Calendar day = Calendar.getInstance();
        day.setTime(at(-2, 10));
        // Each date is picked with the drawer open, and the drawer is opened without animation so
        // no time needs to pass.
        drawer.openDrawer(GravityCompat.START, false);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The day two days ago has records, so the list scrolls there and no toast appears.
        assertNull(ShadowToast.getLatestToast());

        drawer.openDrawer(GravityCompat.START, false);
        day.add(Calendar.DAY_OF_YEAR, 1);
        // The next day is yesterday, which has no records, so the pick only shows the empty-date
        // toast.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        assertEquals(activity.getString(R.string.toast_date_empty), ShadowToast.getTextOfLatestToast());

        // The same day a year ago is that year's day, not today.
        day.setTime(aYearAgo());
        drawer.openDrawer(GravityCompat.START, false);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A first visible position of 6 and a year-old title show that the list moved to that
        // year's day and not to today.
        assertEquals(6, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals(PackageUtils.formatDate(aYearAgo()), title());
    }

    /**
     * Same calendar day and hour as today, one year back.
     */
    private Date aYearAgo() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        calendar.add(Calendar.YEAR, -1);
        return calendar.getTime();
    }

    private void addRecordsAYearAgo(String... packageNames) {
        // Each package gets a single record with the text 'old', so each one adds one card.
        for (String name : packageNames) addRecord(name, "old", aYearAgo());
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.toolbar_title_text)).getText().toString();
    }

    private ItemTouchHelper.Callback swipeCallback() {
        // ItemTouchHelper is an item decoration, and the first one on the list is taken as the
        // helper; its private callback is read so swipes can be driven without touch events.
        return ReflectionHelpers.getField(list.getItemDecorationAt(0), "mCallback");
    }

    /** A record of app.c at 11:00 today, the newest whatever the hour now. */
    private void addNewestRecord(String text) {
        addRecord("app.c", text, at(0, 11));
    }

    private void addRecord(String packageName, String text, Date time) {
        // Inserts directly into the table and bypasses the settings layer, so the screen shows the
        // row only after a pull reloads.
        RecordDatabase.getInstance(app).getWritableDatabase().execSQL("INSERT INTO records (package, text, selection, time)"
                + " VALUES (?, ?, 0, ?)", new Object[]{packageName, text, time.getTime()});
    }

    private void pull() {
        // Calls the listener the activity set on the SwipeRefreshLayout, read from its private
        // field, just as a pull gesture would.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    private void assertArrows(View card, int prev, int next) {
        // Compares the drawable resource each arrow button's image was created from.
        assertEquals(prev, shadowOf(((android.widget.ImageButton) card.findViewById(R.id.card_main_time_prev)).getDrawable()).getCreatedFromResId());
        assertEquals(next, shadowOf(((android.widget.ImageButton) card.findViewById(R.id.card_main_time_next)).getDrawable()).getCreatedFromResId());
    }

    private String text(int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Makes up to 250 rounds, about five seconds of real sleep, and idles the main looper 20 ms
     * each round so posted results land. It then idles one more second for binding and asserts the
     * exact count.
     */
    private void awaitItems(int count) throws InterruptedException {
        for (int i = 0; i < 250 && list.getAdapter().getItemCount() != count; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(count, list.getAdapter().getItemCount());
    }
}
