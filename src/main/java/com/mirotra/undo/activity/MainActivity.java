package com.mirotra.undo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MenuItem;

import com.mirotra.undo.R;
import com.mirotra.undo.activity.base.BaseActivity;
import com.mirotra.undo.adapter.MainToolBarViewAdapter;
import com.mirotra.undo.card.MainCardAdapter;
import com.mirotra.undo.data.EditRecord;

import java.util.Date;

/** The timeline of recorded texts. */
public class MainActivity extends BaseActivity {
    private MainCardAdapter cardAdapter;
    private MainToolBarViewAdapter toolBarAdapter;
    private EditRecord selectedRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        toolBarAdapter = new MainToolBarViewAdapter(this,
                (year, month, day) -> cardAdapter.scrollToDate(year, month, day));
        cardAdapter = new MainCardAdapter(this, new MainCardAdapter.Callback() {
            @Override
            public void onDateSelected(Date date) {
                toolBarAdapter.setTitleDate(date);
                toolBarAdapter.setLimitDate(cardAdapter.getOldestDate(), cardAdapter.getLatestDate());
            }

            @Override
            public void onAtTopChanged(boolean atTop) {
                swipeRefresh.setEnabled(atTop);
            }
        });
        cardAdapter.recyclerView.setAdapter(cardAdapter);

        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return cardAdapter.canExpand(viewHolder.getAdapterPosition())
                        ? super.getSwipeDirs(recyclerView, viewHolder) : 0;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                cardAdapter.removeItem(viewHolder.getAdapterPosition());
            }
        }).attachToRecyclerView(cardAdapter.recyclerView);

        reloadTimeline();
    }

    /** Loads the timeline again. */
    public void reloadTimeline() {
        cardAdapter.startLoading();
    }

    public void runOnUi(Runnable runnable) {
        runOnUiThread(runnable);
    }

    public void runOnUiDelayed(Runnable runnable, long delay) {
        runDelayed(runnable, delay);
    }

    public void onListEmpty() {
        toolBarAdapter.setTitleDate(new Date());
    }

    public void setSelectedRecord(EditRecord record) {
        selectedRecord = record;
    }

    public EditRecord getSelectedRecord() {
        return selectedRecord;
    }

    public int getStatusBarHeight() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.nav_settings) {
            startActivity(new Intent(this, SettingActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (!cardAdapter.collapseAllCards()) super.onBackPressed();
    }
}
