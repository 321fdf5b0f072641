package com.mirotra.undo.card;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirotra.undo.R;
import com.mirotra.undo.activity.MainActivity;
import com.mirotra.undo.activity.PurchaseProActivity;
import com.mirotra.undo.data.ClipCard;
import com.mirotra.undo.data.EditRecord;
import com.mirotra.undo.data.RecordDatabase;
import com.mirotra.undo.util.PackageUtils;
import com.mirotra.undo.util.transform.LoadingTransformer;
import com.trello.rxlifecycle2.android.RxLifecycleAndroid;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainCardAdapter extends RecyclerView.Adapter {

    private boolean firstLoad = true;
    private boolean loading = false;

    private boolean emptyVisible = false;
    /**
     * -1 means no card is expanded.
     */
    private int expandedPosition = RecyclerView.NO_POSITION;

    private final SwipeRefreshLayout swipeRefresh;

    public final CardView loadingCard;
    public final CardView emptyCard;
    public final RecyclerView recyclerView;
    public final LinearLayoutManager layoutManager;

    final MainActivity activity;
    /**
     * Mixes Date headers and ClipCard entries, newest first.
     */
    List<Object> items = new ArrayList<>();
    List<CardViewHolder> expandedCards = new ArrayList<>();

    public MainCardAdapter(MainActivity activity, final Callback callback) {

        this.activity = activity;
        emptyCard = (CardView) activity.findViewById(R.id.empty_card);

        loadingCard = (CardView) activity.findViewById(R.id.loading_card);
        recyclerView = (RecyclerView) activity.findViewById(R.id.main_list);
        swipeRefresh = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);

        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        swipeRefresh.setColorSchemeColors(activity.getResources().getColor(R.color.primary));
        swipeRefresh.setOnRefreshListener(activity::reloadTimeline);

        // 滚动时的监听
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int visibleIndex = layoutManager.findFirstVisibleItemPosition();
                // Reports whether the list is at its top, visibleIndex 0.
                callback.onAtTopChanged((visibleIndex < 1));

                // Over-scroll stays off near the top, for visibleIndex 0 to 3.
                recyclerView.setOverScrollMode((visibleIndex < 4) ? View.OVER_SCROLL_NEVER : View.OVER_SCROLL_ALWAYS);

                Object item = items.get(visibleIndex);

                if (item instanceof Date) {

                    // A header reports its date only at index 0; elsewhere the date comes from the
                    // card.
                    if (visibleIndex != 0) return;

                    callback.onDateSelected((Date) item);

                } else {
                    ClipCard card = (ClipCard) item;
                    callback.onDateSelected(card.getDate());
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    expandedCards.isEmpty();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public CardViewHolder createCardViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                (viewType == 1) ? R.layout.card_main : R.layout.card_main_date
                , parent, false);
        return new CardViewHolder(view);
    }

    public void scrollToDate(int year, int month, int day) {
        for (int index = 0; index < items.size(); index++) {
            Object item = items.get(index);

            if (item instanceof Date) {
                Date date = (Date) item;

                // Month follows Date.getMonth, which counts from 0; Date.getYear counts from 1900.
                if (date.getDate() == day && date.getMonth() == month && date.getYear() + 1900 == year) {

                    layoutManager.scrollToPositionWithOffset(index, 0);
                    final int targetPosition = index;
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            // After the jump, this scrolls by the header's height: 54dp for a real
                            // header, 16dp for the leading spacer at index 0 or 1.
                            recyclerView.smoothScrollBy(0, PackageUtils.dpToPx(activity, (targetPosition > 1) ? 54 : 16));
                        }
                    });

                    return;
                }
            }
        }

        // Reached only when no header matched.
        Toast.makeText(activity, R.string.toast_date_empty, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCard((CardViewHolder) holder, position);
    }

    public void bindCard(final CardViewHolder holder, final int position){

        // First and last entries are rendered as 16dp spacers. Other Date entries are 54dp headers
        // showing the date.
        if (holder.hasDate) {
            if (position == 0 || position == getItemCount() - 1) {
                holder.dateView.setVisibility(View.GONE);
                holder.cardView.getLayoutParams().height = PackageUtils.dpToPx(activity, 16);
            } else {
                holder.dateView.setText(PackageUtils.formatDate((Date) items.get(position)));
                holder.dateView.setVisibility(View.VISIBLE);
                holder.cardView.getLayoutParams().height = PackageUtils.dpToPx(activity, 54);
            }
            holder.cardView.requestLayout();
        } else {

            final ClipCard card = (ClipCard) items.get(position);

            // timeIndex holds {shown index, last index}. Each bind resets it to the newest record,
            // so the card needs at least one record.
            final int lastIndex = card.getRecords().size() - 1;
            holder.setTimeIndex(new int[]{lastIndex, lastIndex});
            // The icon is reloaded only when the holder now shows a different card. cardKey starts
            // as "unknown", so the first bind loads it.
            if (!TextUtils.equals(card.getKey(), holder.cardKey)) {
                holder.cardKey = card.getKey();
                card.loadIcon(activity)
                        .compose(RxLifecycleAndroid.bindView(holder.iconView))
                        .compose(LoadingTransformer.create(holder.iconView, R.id.main_icon_loading, true))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(holder.iconView::setImageDrawable, Throwable::printStackTrace);
            }

            bindTimeText(holder, card.getRecords().get(holder.getTimeIndex()[0]));

            updateTimeArrows(holder, holder.getTimeIndex());

            // A recycled holder may still be expanded from its previous card. It is collapsed
            // without animation.
            if (holder.expanded){
                collapseCard(holder, false);
            }

            // Listeners are reattached on every bind because they capture this card, and the holder
            // is reused.
            holder.contentView.setOnClickListener((x) -> this.toggleCard(holder, card, x));
            holder.copyAction.setOnClickListener((x) -> this.copyCard(holder, x));
            holder.shareAction.setOnClickListener((x) -> this.shareCard(holder, x));
            holder.prevButton.setOnClickListener((x) -> this.showPrevTime(holder, card, x));
            holder.nextButton.setOnClickListener((x) -> this.showNextTime(holder, card, x));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a Date header and type 1 is a ClipCard. createCardViewHolder inflates
        // card_main only for 1.
        return items.get(position) instanceof Date ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCardViewHolder(parent, viewType);
    }

    public void startLoading() {

        // A second call during a load only clears the refresh spinner.
        if (loading) {
            postRefreshing(false);
            return;
        } else {
            loading = true;
        }

        if (firstLoad){
            loadingCard.setAlpha(1f);
            loadingCard.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        // The items are read off the UI thread; items and expandedCards are replaced on the UI
        // thread, just before onLoaded notifies the list.
        activity.runInBackground((message) -> {
            List<Object> loaded = RecordDatabase.getInstance(activity.getApplicationContext()).getItems();
            activity.runOnUi(() -> {
                expandedCards = new ArrayList<>();
                items = loaded;
                onLoaded();
            });
            return false;
        });
    }

    /**
     * Index 0 holds the newest entry. An empty list yields the current time.
     */
    public Date getLatestDate(){
        if (items.size() == 0) {
            return new Date();
        } else {
            Object newest = items.get(0);
            if (newest instanceof Date) {
                return (Date)newest;
            } else {
                ClipCard newestCard = (ClipCard) newest;
                return newestCard.getDate();
            }

        }
    }

    /**
     * Returns the date of the second-to-last entry, or the current time when there are fewer than
     * two entries.
     */
    public Date getOldestDate(){
        int index = items.size()-2;

        if (index < 0) {
            return new Date();
        } else {
            Object oldest = items.get(index);
            if (oldest instanceof Date) {
                return (Date)oldest;
            } else {
                ClipCard oldestCard = (ClipCard) oldest;
                return oldestCard.getDate();
            }

        }
    }

    /**
     * True only for an in-range card entry that is not a header and not already the expanded one.
     */
    public boolean canExpand(int position){
        return 0 <= position && position <= (items.size()-1) && !(items.get(position) instanceof Date) && position != expandedPosition;
    }

    /**
     * Keeps expandedPosition pointing at the same card when an earlier entry is removed.
     */
    public void removeItem(final int position){
        Object object = items.get(position);

        if (expandedPosition > position) {
            expandedPosition--;
        }

        if (object instanceof Date){
            notifyItemRemoved(position);
            items.remove(position);
        } else {
            // The database delete runs in the background, while the list entry is removed at once
            // on this thread.
            activity.runInBackground(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    RecordDatabase.getInstance(activity).delete((ClipCard) object);
                    return false;
                }
            });

            notifyItemRemoved(position);
            items.remove(position);

            // If the removed entry was last, there is no following entry to pair with a header.
            if (position >= items.size()) return;

            int prevPosition = position - 1;
            if (prevPosition < 0) return;

            // Removing a card can leave two Date headers next to each other. The earlier one is
            // then removed after 32 ms by a recursive call, which repeats the same checks.
            if (items.get(prevPosition) instanceof Date &&
                items.get(position) instanceof Date) {
                activity.runOnUiDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeItem(position - 1);
                    }
                }, 32L);
            }
        }
        updateEmptyState();
    }

    public boolean collapseAllCards(){
        boolean changed = collapseExpanded();
        expandedPosition = RecyclerView.NO_POSITION;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            recyclerView.setScrollIndicators(0);
        }
        return changed;
    }

    /**
     * Grows the card to 380dp on tablets and 280dp otherwise. The holder is recorded so
     * collapseExpanded can revert it.
     */
    private void expandCard(final CardViewHolder viewHolder) {
        int targetHeight;

        if (activity.getString(R.string.screen_type).contains("tablet"))
            targetHeight = PackageUtils.dpToPx(activity, 380);
        else
            targetHeight = PackageUtils.dpToPx(activity, 280);

        final PackageUtils.ResizeAnimation animation = new PackageUtils.ResizeAnimation(viewHolder.cardView, targetHeight,
                PackageUtils.dpToPxFloat(activity, 6), PackageUtils.dpToPx(activity, 1));
        animation.setDuration(320);
        viewHolder.contentView.startAnimation(animation);

        ((CardView) viewHolder.cardView).setRadius(PackageUtils.dpToPx(activity, 2));

        if (activity.getString(R.string.screen_type).contains("tablet")){
            viewHolder.textView.setMaxLines(14);
        } else {
            viewHolder.textView.setMaxLines(8);
        }

        viewHolder.prevButton.setVisibility(View.VISIBLE);
        viewHolder.nextButton.setVisibility(View.VISIBLE);
        viewHolder.actionGroup.setVisibility(View.VISIBLE);

        viewHolder.actionGroup.setAlpha(0f);
        viewHolder.actionGroup.animate().alpha(1f);

        viewHolder.expanded = true;
        expandedCards.add(viewHolder);
        scrollToCard(viewHolder);
    }

    private boolean collapseExpanded(){
        boolean changed = false;
        // A copy: collapseCard removes each holder from expandedCards.
        for (CardViewHolder cardViewHolder : new ArrayList<>(expandedCards)){
            collapseCard(cardViewHolder, true);
            changed = true;
        }
        expandedCards.clear();
        return changed;
    }

    private void updateEmptyState(){
        // Fewer than two entries counts as empty, so a list holding only one entry, such as a
        // single header, shows the empty card.
        boolean emptyVisible = items == null || items.size() < 2;
        // This acts only when the state changes, so onListEmpty fires once per switch to empty.
        if (this.emptyVisible == emptyVisible) return;

        this.emptyVisible = emptyVisible;
        if (emptyVisible) {

            emptyCard.setAlpha(0f);
            emptyCard.setVisibility(View.VISIBLE);
            emptyCard.animate().alpha(1f);
            recyclerView.setVisibility(View.GONE);
            activity.onListEmpty();
        } else {
            emptyCard.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void onLoaded(){

        // Only the first load fades out the loading card. It is hidden once the fade ends.
        if (firstLoad){
            loadingCard.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loadingCard.setVisibility(View.GONE);
                }
            });
            recyclerView.setVisibility(View.VISIBLE);
            firstLoad = false;
        }

        loading = false;

        updateEmptyState();

        notifyDataSetChanged();

        postRefreshing(false);
    }

    private void scrollToCard(final MainCardAdapter.CardViewHolder viewHolder) {
        int holderPosition = viewHolder.getLayoutPosition();

        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();

        final Rect scrollBounds = new Rect();
        recyclerView.getLocalVisibleRect(scrollBounds);

        Rect localBounds = new Rect();
        viewHolder.cardView.getHitRect(localBounds);

        // The card's top is measured relative to the list's visible top. It is then offset by 84dp
        // on tablets and 18dp otherwise, so the card stops a little below the edge.
        int move = localBounds.top - scrollBounds.top;

        if (activity.getString(R.string.screen_type).contains("tablet"))
            move = move - PackageUtils.dpToPx(activity, 84);
        else
            move = move - PackageUtils.dpToPx(activity, 18);

        Log.d("com.mirotra.undo", "ex:" + expandedPosition + " f:" + first + " l:" + last + " h:" + holderPosition);
        final int scrollOffset;
        if (first <= expandedPosition && expandedPosition <= holderPosition ) {
            Log.d("com.mirotra.undo","position+");

            scrollOffset = move - PackageUtils.dpToPx(activity, 206);
        } else {
            scrollOffset = move;
        }
        // The scroll waits 180 ms, giving the expand animation time to start resizing first.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollBy(0, scrollOffset);
            }
        }, 180);
    }

    /**
     * The change is posted to the refresh view's queue, not applied inline.
     */
    private void postRefreshing(final boolean status) {
        swipeRefresh.post(() -> setRefreshing(status));
    }

    private void setRefreshing(boolean status){
        swipeRefresh.setRefreshing(status);
    }

    /**
     * A GONE prev button marks the card as collapsed.
     */
    private void toggleCard(final CardViewHolder viewHolder, final ClipCard card, View v) {
        if (viewHolder.prevButton.getVisibility() == View.GONE) {
            // 扩充
            collapseExpanded();

            expandCard(viewHolder);

            final EditRecord editRecord = card.getRecords().get(viewHolder.getTimeIndex()[0]);
            // The selected record is the version currently shown on the card.
            activity.setSelectedRecord(editRecord);

            this.expandedPosition = viewHolder.getAdapterPosition();
        } else {
            collapseCard(viewHolder, true);
            expandedPosition = RecyclerView.NO_POSITION;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                recyclerView.setScrollIndicators(0);
            }
        }
    }

    private void shareCard(final CardViewHolder viewHolder, View v) {
        if (checkProLimit()) return;
        String text = viewHolder.getCopyText();
        Intent target = new Intent().setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT,
                text).setType("text/plain");
        Intent intent = Intent.createChooser(target, null);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private void copyCard(final CardViewHolder viewHolder, View v) {
        if (checkProLimit()) return;
        String text = viewHolder.getCopyText();
        // Nothing has been bound to this holder yet.
        if (text == null) return;

        Toast.makeText(activity, activity.getString(android.R.string.copy) + ": " + PackageUtils.ellipsize(text, 60), Toast.LENGTH_SHORT).show();
        ClipboardManager clipboard =  (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = ClipData.newPlainText("simple text", text);
        clipboard.setPrimaryClip(clip);
    }

    private void showNextTime(CardViewHolder viewHolder, ClipCard card, View v) {
        // This is the holder's own array, so the change persists between taps.
        int[] indexs = viewHolder.getTimeIndex();
        // increase time index
        indexs[0] = indexs[0] + 1;

        // Clamped at the last record; the next arrow then turns grey.
        if (indexs[0] > indexs[1]) indexs[0] = indexs[1];

        final EditRecord record = card.getRecords().get(indexs[0]);
        bindTimeText(viewHolder, record);

        activity.setSelectedRecord(record);

        updateTimeArrows(viewHolder, indexs);
    }

    private void bindTimeText(final CardViewHolder viewHolder, final EditRecord record) {
        String text = record.getText();
        viewHolder.setCopyText(text);
        // Only the display is cut to 140 characters. Copy uses the full text.
        viewHolder.textView.setText(PackageUtils.ellipsize(text, 140));
        viewHolder.timeView.setText(PackageUtils.formatTime(record.getTime()));
    }

    /**
     * Collapses the card back to 74dp and clears the selected record. With animate, the layout
     * reset waits 280 ms so it lands after the 280 ms animation; without it, the reset is posted
     * with no delay.
     */
    private void collapseCard(final CardViewHolder viewHolder, boolean animate) {

        activity.setSelectedRecord(null);

        int margin;

        // Side margins are 18dp on tablets and 6dp otherwise.
        if (activity.getString(R.string.screen_type).contains("tablet"))
            margin = PackageUtils.dpToPx(activity,18);
        else
            margin = PackageUtils.dpToPx(activity,6);

        PackageUtils.ResizeAnimation animation = new PackageUtils.ResizeAnimation(viewHolder.cardView, PackageUtils.dpToPx(activity, 74),
                PackageUtils.dpToPxFloat(activity, 2), margin);
        animation.setDuration(280);

        // 复原为 74dp 高度
        activity.runOnUiDelayed(new Runnable() {
            @Override
            public void run() {
                viewHolder.cardView.setElevation(PackageUtils.dpToPxFloat(activity, 2));

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) viewHolder.cardView.getLayoutParams();
                // 复原为 74dp 高度
                params.height = PackageUtils.dpToPx(activity, 74);
                params.setMargins(margin, 0, margin, 0);

                viewHolder.cardView.requestLayout();
            }
        }, animate ? 280L : 0L);
        if (animate) viewHolder.contentView.startAnimation(animation);

        ((CardView) viewHolder.cardView).setRadius(PackageUtils.dpToPx(activity, 0));
        viewHolder.textView.setMaxLines(1);

        viewHolder.prevButton.setVisibility(View.GONE);
        viewHolder.nextButton.setVisibility(View.GONE);
        viewHolder.actionGroup.setVisibility(View.GONE);
        viewHolder.expanded = false;

        try {
            expandedCards.remove(viewHolder);
        } catch (Error ignore){
        }
    }

    private void showPrevTime(final CardViewHolder viewHolder, final ClipCard card, View v) {
        int[] indexs = viewHolder.getTimeIndex();

        // decrease time index
        indexs[0] = indexs[0] - 1;

        // Clamped at the first record.
        if (indexs[0] < 0) indexs[0] = 0;

        EditRecord record = card.getRecords().get(indexs[0]);
        bindTimeText(viewHolder, record);
        activity.setSelectedRecord(record);

        updateTimeArrows(viewHolder, indexs);
    }

    /**
     * An arrow turns grey when there is no further record in its direction.
     */
    private void updateTimeArrows(final CardViewHolder viewHolder, final int[] indexs) {
        viewHolder.prevButton.setImageDrawable(activity.getResources().getDrawable(indexs[0] > 0 ? R.drawable.ic_chevron_left : R.drawable.ic_chevron_left_grey300));
        viewHolder.nextButton.setImageDrawable(activity.getResources().getDrawable(indexs[0] < indexs[1] ? R.drawable.ic_chevron_right : R.drawable.ic_chevron_right_grey300));
    }

    public class CardViewHolder extends RecyclerView.ViewHolder {
        protected final View cardView;
        protected final ImageView iconView;
        protected final ImageButton prevButton;
        protected final ImageButton nextButton;
        protected final TextView textView;
        protected final TextView timeView;
        protected final TextView dateView;

        protected final RelativeLayout actionGroup;
        protected final RelativeLayout copyAction;
        protected final RelativeLayout shareAction;
        protected final LinearLayout timeGroup;
        protected final View contentView;

        protected final boolean hasDate;

        protected boolean expanded = false;

        protected String cardKey = "unknown";

        private String copyText = null;
        /**
         * {shown index, last index} into the card's records.
         */
        private int[] timeIndex = {0,0};

        public CardViewHolder(View itemView) {
            super(itemView);
            cardView = itemView;

            contentView = itemView.findViewById(R.id.content_view);

            dateView = (TextView) itemView.findViewById(R.id.card_main_date);

            iconView = (ImageView) itemView.findViewById(R.id.card_main_icon);

            timeGroup = (LinearLayout) itemView.findViewById(R.id.card_main_time_group);
            prevButton = (ImageButton) itemView.findViewById(R.id.card_main_time_prev);
            timeView = (TextView) itemView.findViewById(R.id.card_main_time);
            nextButton = (ImageButton) itemView.findViewById(R.id.card_main_time_next);

            textView = (TextView) itemView.findViewById(R.id.card_main_text);

            actionGroup = (RelativeLayout) itemView.findViewById(R.id.action_view_group);
            copyAction = (RelativeLayout) itemView.findViewById(R.id.card_main_action_copy);
            shareAction = (RelativeLayout) itemView.findViewById(R.id.card_main_action_share);
            // Only the date layout contains card_main_date, so this is true just for header
            // holders.
            hasDate = dateView != null;
        }

        public String getCopyText() {
            return copyText;
        }

        public void setCopyText(String copyText) {
            this.copyText = copyText;
        }

        public int[] getTimeIndex() {
            return timeIndex;
        }

        public void setTimeIndex(int[] timeIndex) {
            this.timeIndex = timeIndex;
        }
    }

    public interface Callback{
        void onDateSelected(Date date);

        void onAtTopChanged(boolean atTop);
    }

    private void showPurchaseToast(final int restTime) {
        Toast.makeText(activity, activity.getString(R.string.purchase_toast_message, restTime), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true when the action must be blocked. Once Pro is purchased it always returns false.
     * Otherwise the stored counter (default 5) counts down on every call. With the default, calls
     * see 5, 4, 3, 2, 1 and 0 and are allowed with a toast. The seventh call sees -1 and opens the
     * purchase screen.
     */
    private boolean checkProLimit(){
        SharedPreferences preferencesReader = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        if (preferencesReader.getBoolean("pref_purchased_pro", false)) {
            return false;
        }

        // 当计数器用一下
        final int copyLevel = preferencesReader.getInt("pref_free_usage_time", 5);
        // The decrement is saved before the check, so blocked attempts keep lowering the stored
        // value too.
        preferencesReader.edit().putInt("pref_free_usage_time", copyLevel - 1).apply();

        // A level of 0 still passes; only negative levels block.
        if (copyLevel >= 0) {
            activity.runOnUiDelayed(() -> showPurchaseToast(copyLevel), 320L);
            return false;
        } else {
            activity.startActivity(new Intent(activity, PurchaseProActivity.class));
            return true;
        }
    }

}
