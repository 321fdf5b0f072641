/*
 * Tests the editor that works on a target app's text history kept by SettingsManager. Setup stores
 * two app.a records, 'foo boo' with selection 7 and 'foo boo zoo' with selection 11, and sets a
 * 20-character limit. open builds the activity from the given intent, keeps its EditText and idles
 * one second for posted setup. The editor opens one step back from the newest record, so redo has
 * one step and undo none. The tests cover the undo and redo menu, find and replace, the set_text
 * local broadcast sent on pause, clips from an insert_clip broadcast, and the clipboard menu item.
 */
package com.mirotra.undo.activity;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mirotra.undo.R;
import com.mirotra.undo.Singletons;
import com.mirotra.undo.data.EditRecord;
import com.mirotra.undo.data.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TransparentEditorActivityTest {
    private Application app;
    private SettingsManager settings;
    private ActivityController<TransparentEditorActivity> controller;
    private TransparentEditorActivity editor;
    private EditText text;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        settings = SettingsManager.getInstance(app);
        // These two records form app.a's history: the editor starts on the first, and the second
        // is the one redo step.
        settings.addRecord(new EditRecord("app.a", 7, "foo boo"));
        settings.addRecord(new EditRecord("app.a", 11, "foo boo zoo"));
        // The limit becomes the field's length filter and the total shown by the counter.
        settings.setMaxTextLength(20);
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(TransparentEditorActivity.class, intent).setup();
        editor = controller.get();
        text = (EditText) editor.findViewById(R.id.edit_text);
        // Idling lets the editor's posted setup finish before any assertion runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void opensWithTheFieldUndoneOneStepAndUndoesAndRedoes() {
        open(new Intent());
        assertEquals("foo boo", text.getText().toString());
        // 'foo boo' counts 7 characters out of the 20 allowed.
        assertEquals("7 / 20", ((TextView) editor.findViewById(R.id.text_count)).getText().toString());
        assertEquals(20, ((android.text.InputFilter.LengthFilter) text.getFilters()[0]).getMax());

        // At the oldest record undo only shows a toast. Redo moves to 'foo boo zoo', and a second
        // redo shows a toast.
        shadowOf(editor).clickMenuItem(R.id.undo);
        assertEquals(editor.getString(R.string.toast_cannot_undo), ShadowToast.getTextOfLatestToast());
        shadowOf(editor).clickMenuItem(R.id.redo);
        assertEquals("foo boo zoo", text.getText().toString());
        shadowOf(editor).clickMenuItem(R.id.redo);
        assertEquals(editor.getString(R.string.toast_cannot_redo), ShadowToast.getTextOfLatestToast());

        // A typed change turns the undo icon on at once.
        shadowOf(editor).clickMenuItem(R.id.undo);
        // After undoing back to the first record the undo icon is grey. Appending one character
        // switches it to the active icon without any idling.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(R.drawable.ic_undo_grey300, undoIconId());
        text.append("!");
        assertEquals(R.drawable.ic_undo, undoIconId());
    }

    @Test
    public void findModeCountsStepsAndReplacesThenBackLeavesIt() {
        // The selected text 'oo' becomes the search term, and 'foo boo' has two matches of it.
        settings.setSelectedText("oo");
        open(new Intent());
        shadowOf(editor).clickMenuItem(R.id.search);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        TextView count = (TextView) editor.findViewById(R.id.find_count_text);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.find_bar).getVisibility());
        // The count starts at the first match. A second step down stays at 2 / 2, so it does not
        // wrap.
        assertEquals("1 / 2", count.getText().toString());
        editor.onFindNavDownClick(null);
        assertEquals("2 / 2", count.getText().toString());
        editor.onFindNavDownClick(null);
        assertEquals("2 / 2", count.getText().toString());

        TextInputLayout replace = (TextInputLayout) editor.findViewById(R.id.replace_input);
        replace.getEditText().setText("0");
        // Replace-once changes the current match, the second one: 'foo boo' becomes 'foo b0'.
        editor.onReplaceOnceClick(null);
        assertEquals("foo b0", text.getText().toString());

        // With the find bar open, back closes the bar and does not finish the editor.
        editor.onBackPressed();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, editor.findViewById(R.id.find_bar).getVisibility());
        assertFalse(editor.isFinishing());

        shadowOf(editor).clickMenuItem(R.id.search);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        replace.getEditText().setText("$0");
        editor.onReplaceAllClick(null);
        // '$0' is inserted literally and not read as a regex group: the one remaining match in
        // 'foo b0' gives 'f$0 b0'.
        assertEquals("f$0 b0", text.getText().toString());
    }

    @Test
    public void pauseSendsTheTextBackAndClipsInsertAtTheCursor() {
        // Collects every set_text intent sent through LocalBroadcastManager.
        final List<Intent> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("set_text"));
        open(new Intent());
        // Puts the cursor after 'foo', which is where the clip is later inserted.
        text.setSelection(3);
        // Pausing sends the current text and its package name back as a local broadcast.
        controller.pause();
        shadowOf(getMainLooper()).idle();
        assertEquals("app.a", sent.get(0).getStringExtra("package_name"));
        assertEquals("foo boo", sent.get(0).getStringExtra("set_text"));

        // A clip sent while the editor is covered stays after it resumes.
        app.sendBroadcast(new Intent("insert_clip").putExtra("clipboard_text", "!"));
        // insert_clip goes through the application's global broadcasts while the editor is paused,
        // and idling delivers it. After resume the clip lands at cursor 3: 'foo' plus '!' plus '
        // boo'.
        shadowOf(getMainLooper()).idle();
        controller.resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("foo! boo", text.getText().toString());
    }

    private int undoIconId() {
        // The menu is read from the toolbar with id action_bar, and the result is the resource the
        // undo icon was created from.
        Menu menu = ((Toolbar) editor.findViewById(R.id.action_bar)).getMenu();
        return shadowOf(menu.findItem(R.id.undo).getIcon()).getCreatedFromResId();
    }

    @Test
    public void clipboardItemOpensTheClipboardAppOrOffersItsInstall() {
        open(new Intent());
        shadowOf(editor).clickMenuItem(R.id.clipboard);
        // By default Robolectric only records the start, so the target package can be checked.
        assertEquals("com.mirotra.tinyclipboardmanager", shadowOf(editor).getNextStartedActivity().getComponent().getPackageName());

        // With activity checks on, a start that nothing resolves fails, and the editor shows an
        // alert dialog in its place.
        shadowOf(app).checkActivities(true);
        shadowOf(editor).clickMenuItem(R.id.clipboard);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
