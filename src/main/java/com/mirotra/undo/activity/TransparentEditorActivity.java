/*
 * Runs a floating editor over another app's text: each resume loads the SettingsManager
 * singleton's current record into the EditText, and each pause sends the edited text back through
 * a local broadcast tagged with the target package. In edit mode a TextWatcher records at most one
 * EditRecord per 200 ms burst and refreshes the undo and redo icons, while undo and redo write a
 * stored record's text and cursor back into the field. In find mode a find bar replaces the
 * toolbar: findMatches builds the match ranges, highlightMatches paints them and scrolls, and
 * updateFindUi greys out controls that can't act. editMode, matchRanges and matchIndexAndCount are
 * the state these steps share and must keep consistent.
 */
package com.mirotra.undo.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirotra.undo.R;
import com.mirotra.undo.activity.base.BaseActivity;
import com.mirotra.undo.data.EditRecord;
import com.mirotra.undo.data.SettingsManager;
import com.mirotra.undo.util.PackageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Relies on BaseActivity for context, runDelayed and callDelayed, which every deferred step below
 * uses.
 */
public class TransparentEditorActivity extends BaseActivity {
    private InputMethodManager inputMethodManager;
    /**
     * Text of the manager's current record as read on the last resume; compared with the newest
     * record to decide the opening undo.
     */
    private String originalText;
    /**
     * Target app's package, refreshed on every resume and stamped on each EditRecord and on the
     * set_text broadcast.
     */
    private String packageName;
    private SharedPreferences prefs;
    private SettingsManager undoManager;

    private int actionBarSize;
    private Toolbar toolbar;
    private ImageView fabButton;
    private View findBar;
    private EditText editText;
    private ScrollView scrollView;
    private TextInputLayout findInputLayout, replaceInputLayout;
    private TextView textCountView, findCountText;
    private ImageButton findPrevButton, findNextButton;
    private TextView replaceOnceView, replaceAllView;
    private View replaceSplitView;

    /**
     * Kept in a field so enterEditMode can remove and re-add it, and enterFindMode can detach it
     * so highlighting and replacing create no records.
     */
    private TextWatcher textWatcher;
    private BroadcastReceiver clipboardReceiver;

    /**
     * onResume unboxes the lookup of the stored button color here, so that preference must hold
     * one of these five keys.
     */
    private Map<String, Integer> colorResourceMap = new HashMap<String, Integer>();
    /**
     * True while the toolbar shows and typing is recorded, false while the find bar shows; the FAB
     * animation runs only when this flips.
     */
    private boolean editMode = true;
    /**
     * Throttle gate: cleared after each recorded edit and set again 200 ms later, so edits landing
     * inside that window add no record.
     */
    private boolean textWatchEnabled = true;
    /**
     * Set by insertText so the next onResume keeps the inserted text selected instead of selecting
     * everything.
     */
    private boolean skipSelectionReset = false;
    // The undo that opening the editor does, on the first resume after onCreate or onNewIntent.
    private boolean openingUndo = true;
    /**
     * Built with the counter text so a tap on the counter can repeat it as a toast.
     */
    private String textCountToast = "";

    /**
     * Character ranges [start, end) of each match in text order, rebuilt by findMatches; null
     * until the first search.
     */
    private ArrayList<int[]> matchRanges;
    // [0] = index of the current match, [1] = number of matches
    private int[] matchIndexAndCount = {0, 0};

    /**
     * Null until onCreateOptionsMenu runs; updateMenuVisibility skips its work and
     * updateUndoRedoIcons retries while it is null.
     */
    private Menu optionsMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Filled before super.onCreate; the keys are the accepted values of the floating button
        // color preference.
        colorResourceMap.put("blue", R.drawable.background_fab_blue);
        colorResourceMap.put("green", R.drawable.background_fab_green);
        colorResourceMap.put("grey", R.drawable.background_fab_grey);
        colorResourceMap.put("red", R.drawable.background_fab_red);
        colorResourceMap.put("yellow", R.drawable.background_fab_yellow);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent_editor);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        undoManager = SettingsManager.getInstance(context);
        actionBarSize = PackageUtils.getAttrSize(context, android.R.attr.actionBarSize);

        toolbar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        // Touching outside the window does not finish the activity, so taps on the app behind
        // leave the editor open.
        setFinishOnTouchOutside(false);

        fabButton = (ImageView) findViewById(R.id.main_fab);
        findBar = findViewById(R.id.find_bar);
        editText = (EditText) findViewById(R.id.edit_text);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        findInputLayout = (TextInputLayout) findViewById(R.id.find_input);
        replaceInputLayout = (TextInputLayout) findViewById(R.id.replace_input);
        textCountView = (TextView) findViewById(R.id.text_count);
        findCountText = (TextView) findViewById(R.id.find_count_text);
        findPrevButton = (ImageButton) findViewById(R.id.find_nav_up);
        findNextButton = (ImageButton) findViewById(R.id.find_nav_down);
        replaceOnceView = (TextView) findViewById(R.id.replace_once);
        replaceSplitView = findViewById(R.id.replace_split_view);
        replaceAllView = (TextView) findViewById(R.id.replace_all);

        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (textCountView != null) {
                    // The counter refreshes on every change, throttled or not; a max length of
                    // zero or below shows the unlimited label.
                    String maxString = undoManager.getMaxLength() > 0 ?
                            String.valueOf(undoManager.getMaxLength()) :
                            getString(R.string.text_count_unlimited);
                    textCountView.setText(getString(R.string.text_count,
                            String.valueOf(editText.getText().length()), maxString));
                    textCountToast = getString(R.string.text_count_toast,
                            String.valueOf(editText.getText().length()), maxString);
                }

                // Example: typing "abc" quickly records "a", then skips "b" and "c" if each
                // arrives within 200 ms of that record; the next record comes from the first edit
                // after the gate reopens.
                if (textWatchEnabled) {
                    int position = editText.getSelectionStart();
                    // Stores the whole text with the cursor position after the change, so undo can
                    // restore both.
                    undoManager.addRecord(new EditRecord(packageName, position, String.valueOf(s)));
                    textWatchEnabled = false;
                    callDelayed(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            textWatchEnabled = true;
                            return false;
                        }
                    }, 200);
                }
                // After the record, so the icons show whether it can be undone.
                updateUndoRedoIcons();
            }
        };

        // Inserts the clipboard_text extra of an insert_clip broadcast at the cursor; intents
        // without that extra are ignored.
        clipboardReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                if (!intent.hasExtra("clipboard_text")) return;
                insertText(intent.getStringExtra("clipboard_text"));
            }
        };

        // Registered with the system rather than LocalBroadcastManager, so other apps can send
        // insert_clip; onDestroy must unregister it.
        context.registerReceiver(clipboardReceiver, new IntentFilter("insert_clip"));

        // Every change to the search term restarts at match 0, recomputes the ranges and repaints
        // the highlights.
        findInputLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                findMatches(0);
                updateFindUi();
            }
        });

        // The replacement text only changes which replace controls look enabled, so no new search
        // is needed.
        replaceInputLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateFindUi();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored before inflating so the menu helpers can reach the items once they exist.
        this.optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_transparent_editor, menu);
        updateMenuVisibility();
        return true;
    }

    @Override
    protected void onDestroy() {
        context.unregisterReceiver(clipboardReceiver);
        super.onDestroy();
    }

    /**
     * Same as back: in edit mode this finishes, and the resulting onPause sends the text.
     */
    public void onDoneClick(View v) {
        onBackPressed();
    }

    /**
     * Hides the keyboard, then moves forward one match unless the current one is last; it doesn't
     * wrap. With 3 matches the index goes 0, 1, 2 and stays at 2.
     */
    public void onFindNavDownClick(View v) {
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        if (matchIndexAndCount[0] < matchIndexAndCount[1] - 1) {
            matchIndexAndCount[0]++;
            highlightMatches();
            updateFindUi();
        }
    }

    /**
     * Hides the keyboard, then moves back one match, stopping at index 0 without wrapping.
     */
    public void onFindNavUpClick(View v) {
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        if (matchIndexAndCount[0] > 0) {
            matchIndexAndCount[0]--;
            highlightMatches();
            updateFindUi();
        }
    }

    /**
     * With a reused instance, storing the intent lets onResume read a fresh extra_search_mode, and
     * re-arming openingUndo repeats the opening undo.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openingUndo = true;
    }

    /**
     * Handled items also return super's result; unknown ids go to super alone.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.clipboard:
                openClipboardManager();
                break;
            case R.id.undo:
                undo();
                break;
            case R.id.redo:
                redo();
                break;
            case R.id.search:
                showSearchBar();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the text on every pause, not only from the done button, so leaving by any route pushes
     * the current text to the target.
     */
    @Override
    protected void onPause() {
        super.onPause();
        broadcastText(getTextString(editText));
    }

    /**
     * Needs at least one match and a non-empty replacement. Pattern.quote and quoteReplacement
     * make both strings literal, so characters such as '.' or '$' lose their regex meaning.
     */
    public void onReplaceAllClick(View v) {
        String currentText = getTextString(editText);
        String findText = getLayoutText(findInputLayout);
        String replaceText = getLayoutText(replaceInputLayout);
        if (matchRanges == null || matchRanges.isEmpty()) return;
        if (Objects.equals(replaceText, "")) return;
        String replacedText = currentText.replaceAll(Pattern.quote(findText), Matcher.quoteReplacement(replaceText));
        editText.setTextKeepState(replacedText);
        // Leaves find mode, which records the replaced text as one EditRecord, since the watcher
        // was detached during the replacement.
        enterEditMode();
    }

    /**
     * Splices the replacement over the current match's range; with the watcher detached this adds
     * no record until edit mode returns.
     */
    public void onReplaceOnceClick(View v) {
        String currentText = getTextString(editText);
        String replaceText = getLayoutText(replaceInputLayout);
        if (matchRanges == null || matchRanges.isEmpty()) return;
        if (Objects.equals(replaceText, "")) return;
        int[] currentRange = matchRanges.get(matchIndexAndCount[0]);
        String newText = currentText.substring(0, currentRange[0]) +
                replaceText +
                currentText.substring(currentRange[1]);
        editText.setTextKeepState(newText);
        // Keeps the same index so the next match slides into its place, or wraps to 0 when the
        // replaced match was the last. With current index 2 of 3 the search restarts at 0.
        findMatches(matchIndexAndCount[0] != matchIndexAndCount[1] - 1 ? matchIndexAndCount[0] : 0);
        updateFindUi();
    }

    /**
     * Reloads text and target from the manager on every resume, so each showing starts from the
     * manager's current record, not from what the view held.
     */
    @Override
    protected void onResume() {
        EditRecord record;
        originalText = undoManager.getCurrentRecord().getText();
        packageName = undoManager.getTargetPackage();
        Log.d("com.mirotra.undo", "TransparentEditorActivity packageName: " + packageName);

        if (editText != null) {
            editText.setTextKeepState(originalText);
            // -1 skips the length filter; any other value caps typed and set text at that many
            // characters.
            if (undoManager.getMaxLength() != -1) {
                editText.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(undoManager.getMaxLength())
                });
            }
            String maxString = undoManager.getMaxLength() > 0 ?
                    String.valueOf(undoManager.getMaxLength()) :
                    getString(R.string.text_count_unlimited);
            textCountView.setText(getString(R.string.text_count,
                    String.valueOf(editText.getText().length()), maxString));
            textCountToast = getString(R.string.text_count_toast,
                    String.valueOf(editText.getText().length()), maxString);
            // After insertText the inserted span stays selected; otherwise the whole text is
            // selected so typing replaces it.
            if (skipSelectionReset) {
                skipSelectionReset = false;
            } else {
                editText.setSelection(0, originalText.length());
            }
            record = undoManager.getLastRecord();
            // If the newest record equals the text just loaded, the first resume after opening
            // schedules one undo 600 ms later; clearing openingUndo stops later resumes from
            // repeating it.
            if (openingUndo && record != null && Objects.equals(record.getText(), originalText)) {
                runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        undo();
                    }
                }, 600);
            }
            openingUndo = false;
        }
        Intent intent = getIntent();
        // extra_search_mode opens straight into the find bar and is then cleared on the intent, so
        // a later resume of the same intent returns to edit mode.
        boolean searchMode = intent != null && intent.getBooleanExtra("extra_search_mode", false);
        if (searchMode) {
            enterFindMode();
            intent.putExtra("extra_search_mode", false);
        } else {
            enterEditMode();
        }
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard up on each resume.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        updateMenuVisibility();
        updateUndoRedoIcons();
        int fabBackground = colorResourceMap.get(prefs.getString("pref_floating_button_color", "blue"));
        fabButton.setBackground(getDrawable(fabBackground));
        super.onResume();
    }

    public void onSettingClick(View v) {
        startActivity(new Intent(context, MainActivity.class));
    }

    public void onTextCountClick(View view) {
        Toast.makeText(context, textCountToast, Toast.LENGTH_SHORT).show();
    }

    private String getLayoutText(TextInputLayout layout) {
        return getTextString(layout.getEditText());
    }

    /**
     * String.valueOf on a null buffer would give the text "null", so a null buffer becomes the
     * empty string.
     */
    private String getTextString(EditText field) {
        String text = String.valueOf(field.getText());
        if (field.getText() == null) text = "";
        return text;
    }

    /**
     * Inserts at the selection start and selects what was inserted; selected text is kept, not
     * replaced. Example: "ab" with the cursor at 1 and "X" gives "aXb" with 1..2 selected.
     */
    private void insertText(String text) {
        if (editText == null) return;
        String currentText = String.valueOf(editText.getText());
        int cursorStart = editText.getSelectionStart();
        String newText = currentText.substring(0, cursorStart) +
                text +
                currentText.substring(cursorStart);
        editText.setTextKeepState(newText);
        // If the length filter shortened the text, the selection end can pass its length; that
        // exception is swallowed and the selection stays where setTextKeepState left it.
        try {
            editText.setSelection(cursorStart, cursorStart + text.length());
        } catch (RuntimeException ignore) {
        }
        // Makes the next onResume keep this selection.
        skipSelectionReset = true;
    }

    /**
     * Collects non-overlapping literal matches left to right, each search resuming at the previous
     * match's end. "aaaa" searched for "aa" gives [0,2] and [2,4], not three matches.
     */
    private void findMatches(int currentIndex) {
        String fullText = getTextString(editText);
        String searchString = getLayoutText(findInputLayout);
        matchRanges = new ArrayList<>();

        // An empty search resets the field to plain text, dropping the color spans, and zeroes
        // both counters.
        if (searchString.isEmpty()) {
            editText.setTextKeepState(fullText);
            matchIndexAndCount = new int[]{0, 0};
            return;
        }

        String remaining = fullText;
        int offset = 0;
        while (remaining.contains(searchString)) {
            int start = offset + remaining.indexOf(searchString);
            int end = start + searchString.length();
            matchRanges.add(new int[]{start, end});
            remaining = fullText.substring(end);
            offset = end;
        }

        // Takes the caller's index as the current match before painting.
        matchIndexAndCount[0] = currentIndex;
        matchIndexAndCount[1] = matchRanges.size();
        highlightMatches();
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app get the package name
     * and text.
     */
    private void broadcastText(String finalText) {
        if (editText != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("set_text").putExtra("package_name", packageName).putExtra("set_text", finalText));
        }
    }

    /**
     * Each toolbar action follows its own SettingsManager switch; does nothing until the menu
     * exists.
     */
    private void updateMenuVisibility() {
        if (optionsMenu == null) return;
        optionsMenu.setGroupVisible(R.id.undo_redo, undoManager.isUndoRedoVisible());
        optionsMenu.findItem(R.id.search).setVisible(undoManager.isSearchVisible());
        optionsMenu.findItem(R.id.clipboard).setVisible(undoManager.isClipboardVisible());
    }

    /**
     * Coming from find mode, spins the FAB back and swaps in the done icon at 266 ms of the 400 ms
     * turn, then records the current text, since find-mode replacements added no record.
     */
    private void enterEditMode() {
        if (!editMode) {
            fabButton.animate().rotation(0).setDuration(400);
            runDelayed(new Runnable() {
                @Override
                public void run() {
                    fabButton.setImageResource(R.drawable.ic_done_white);
                }
            }, 266);
            int position = editText.getSelectionStart();
            undoManager.addRecord(new EditRecord(packageName, position, getTextString(editText)));
        }
        editMode = true;
        toolbar.setVisibility(View.VISIBLE);
        findBar.setVisibility(View.GONE);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.setTextColor(getResources().getColor(R.color.secondary_text_default_material_light));
        editText.requestFocus();
        // Removing before adding leaves exactly one watcher attached, however often this runs.
        editText.removeTextChangedListener(textWatcher);
        editText.addTextChangedListener(textWatcher);
    }

    /**
     * Hides the toolbar and makes the text unfocusable so it can't be typed in; the FAB gets the
     * edit icon only when switching from edit mode.
     */
    private void enterFindMode() {
        if (editMode) {
            fabButton.animate().rotation(-360).setDuration(400);
            runDelayed(new Runnable() {
                @Override
                public void run() {
                    fabButton.setImageResource(R.drawable.ic_mode_edit_white);
                }
            }, 266);
        }
        editMode = false;
        toolbar.setVisibility(View.GONE);
        findBar.setVisibility(View.VISIBLE);
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);
        editText.setTextColor(getResources().getColor(R.color.secondary_text_default_material_light));
        editText.removeTextChangedListener(textWatcher);

        updateFindUi();

        EditText findEditText = findInputLayout.getEditText();
        if (findEditText == null)
            return;
        // Setting the saved search term fires the find field's watcher, which runs findMatches and
        // refreshes the counts at once.
        findEditText.setText(undoManager.getSearchText());
    }

    /**
     * Shows the 1-based current index, or 0 when there are no matches. Previous is active above
     * index 0 and next below count-1. Replace once needs one match and replacement text; replace
     * all and its divider need two. With 2 matches at index 0 it shows 1 and 2, previous grey and
     * next active.
     */
    private void updateFindUi() {
        String replaceText = getLayoutText(replaceInputLayout);
        findCountText.setText(getString(R.string.find_count,
                matchIndexAndCount[1] > 0 ? matchIndexAndCount[0] + 1 : 0, matchIndexAndCount[1]));
        findPrevButton.setImageResource(matchIndexAndCount[0] > 0 && matchIndexAndCount[1] > 0 ?
                R.drawable.ic_chevron_left :
                R.drawable.ic_chevron_left_grey300);
        findNextButton.setImageResource(matchIndexAndCount[0] < matchIndexAndCount[1] - 1 && matchIndexAndCount[1] > 0 ?
                R.drawable.ic_chevron_right :
                R.drawable.ic_chevron_right_grey300);
        replaceOnceView.setTextColor(getResources().getColor(matchIndexAndCount[1] > 0 && !replaceText.isEmpty() ?
                R.color.secondary_text_default_material_light :
                R.color.secondary_text_disabled_material_light));
        replaceAllView.setTextColor(getResources().getColor(matchIndexAndCount[1] > 1 && !replaceText.isEmpty() ?
                R.color.secondary_text_default_material_light :
                R.color.secondary_text_disabled_material_light));
        replaceSplitView.setBackgroundColor(getResources().getColor(matchIndexAndCount[1] > 1 && !replaceText.isEmpty() ?
                R.color.secondary_text_default_material_light :
                R.color.secondary_text_disabled_material_light));
    }

    /**
     * Every match gets the accent foreground and the current one also gets the divider background.
     * Spans go onto a fresh builder over the plain text, so earlier highlights vanish.
     */
    private void highlightMatches() {
        String fullString = getTextString(editText);
        // Without matches, writing back the plain text clears any spans.
        if (matchRanges == null || matchRanges.size() < 1) {
            editText.setTextKeepState(fullString);
            return;
        }
        SpannableStringBuilder spannableString = new SpannableStringBuilder(fullString);
        int[] currentRange = matchRanges.get(matchIndexAndCount[0]);
        for (int[] range : matchRanges) {
            if (range[0] == currentRange[0] && range[1] == currentRange[1]) {
                spannableString.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.divider)),
                        currentRange[0], currentRange[1], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.accent)),
                    range[0], range[1], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        editText.setTextKeepState(spannableString);
        int indexHeight = (int) ((0.5 + editText.getLayout().getLineForOffset(currentRange[1])) * editText.getLineHeight());
        scrollView.smoothScrollTo(0, indexHeight - scrollView.getHeight() / 2);
    }

    /**
     * Hides the keyboard, then tries two activity components of a separate clipboard app in turn;
     * if neither starts, it offers a dialog to install that app.
     */
    private void openClipboardManager() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.mirotra.tinyclipboardmanager",
                    "com.mirotra.tinyclipboardmanager.activity.ActivityMainBottomSheet"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.mirotra.tinyclipboardmanager",
                        "com.mirotra.tinyclipboardmanager.ActivityMainDialog"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e2) {
                showInstallClipstackDialog();
            }
        }
    }

    /**
     * The positive button opens the app's store page with ACTION_VIEW; cancel just closes the
     * dialog.
     */
    private void showInstallClipstackDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_install_clipstack)
                .setMessage(R.string.dialog_summary_install_clipstack)
                .setPositiveButton(R.string.dialog_ok_install_clipstack,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(
                                        "https://play.google.com/store/apps/details?id=com.mirotra.tinyclipboardmanager"));
                                startActivity(intent);
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
    }

    /**
     * Fades the views out over 200 ms, switches to find mode once they are hidden, then fades them
     * back in, so the swap of toolbar and find bar isn't seen.
     */
    private void showSearchBar() {
        scrollView.animate().alpha(0).setDuration(200);
        toolbar.animate().alpha(0).setDuration(200);
        findBar.animate().alpha(0).setDuration(200);
        runDelayed(new Runnable() {
            @Override
            public void run() {
                enterFindMode();
                toolbar.animate().alpha(1).setDuration(200);
                findBar.animate().alpha(1).setDuration(200);
                scrollView.animate().alpha(1).setDuration(200);
            }
        }, 200);
    }

    /**
     * Shows a toast when nothing can be redone; otherwise applies the record's text and cursor
     * position.
     */
    private void redo() {
        if (!undoManager.canRedo()) {
            Toast.makeText(context, getString(R.string.toast_cannot_redo), Toast.LENGTH_SHORT).show();
            return;
        }
        EditRecord record = undoManager.redo();
        editText.setTextKeepState(record.getText());
        editText.setSelection(record.getSelection());
    }

    /**
     * Shows a toast when nothing can be undone; otherwise applies the record's text and cursor
     * position.
     */
    private void undo() {
        if (!undoManager.canUndo()) {
            Toast.makeText(context, getString(R.string.toast_cannot_undo), Toast.LENGTH_SHORT).show();
            return;
        }
        EditRecord record = undoManager.undo();
        editText.setTextKeepState(record.getText());
        editText.setSelection(record.getSelection());
    }

    /**
     * Before the menu exists this retries every second until it does; each icon turns grey when
     * the manager can't undo or redo.
     */
    private void updateUndoRedoIcons() {
        if (optionsMenu == null) {
            runDelayed(new Runnable() {
                @Override
                public void run() {
                    updateUndoRedoIcons();
                }
            }, 1000);
            return;
        }
        MenuItem undoItem = optionsMenu.findItem(R.id.undo);
        MenuItem redoItem = optionsMenu.findItem(R.id.redo);
        if (undoItem != null) {
            undoItem.setIcon(undoManager.canUndo() ?
                    R.drawable.ic_undo :
                    R.drawable.ic_undo_grey300);
        }
        if (redoItem != null) {
            redoItem.setIcon(undoManager.canRedo() ?
                    R.drawable.ic_redo :
                    R.drawable.ic_redo_grey300);
        }
    }

    /**
     * In edit mode the normal back action finishes the activity, and onPause sends the text. In
     * find mode it clears both fields and the highlights, then after a 200 ms fade returns to edit
     * mode.
     */
    @Override
    public void onBackPressed() {
        if (editMode) {
            super.onBackPressed();
        } else {
            scrollView.animate().alpha(0).setDuration(200);
            toolbar.animate().alpha(0).setDuration(200);
            findBar.animate().alpha(0).setDuration(200);
            // Clearing the find field runs its watcher, which removes the highlights;
            // findMatches(0) repeats that directly.
            findInputLayout.getEditText().setText("");
            replaceInputLayout.getEditText().setText("");
            findMatches(0);
            runDelayed(new Runnable() {
                @Override
                public void run() {
                    enterEditMode();
                    updateUndoRedoIcons();
                    findBar.animate().alpha(1).setDuration(200);
                    toolbar.animate().alpha(1).setDuration(200);
                    scrollView.animate().alpha(1).setDuration(200);
                }
            }, 200);
        }
    }
}
