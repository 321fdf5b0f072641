/*
 * Drives the main RecyclerView from one flat list mixing Date headers and MyPackageText cards,
 * loaded by MyDb.getAllWithDate in refresh. Date items inflate a date row and the rest inflate a
 * card with an app icon and one of its texts. A tap expands a card to show prev/next buttons that
 * step through its texts, plus copy and share actions. Expanded holders are tracked in
 * mExpandedHolderList so opening one card collapses the others first. Scrolling reports the top
 * item's date to OnDateScrolled, scrollToDate jumps to a header, and delete removes a card in the
 * database on the activity's background task and then drops a header left with no cards.
 */
package com.mirotra.undo.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.mirotra.undo.model.MyDb;
import com.mirotra.undo.model.MyPackageText;
import com.mirotra.undo.model.MyText;
import com.mirotra.undo.util.MyUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainRecyclerViewAdapter extends RecyclerView.Adapter<MainRecyclerViewAdapter.CardViewHolder> {
    /**
     * View types returned by getItemViewType, chosen by whether the item is a Date.
     */
    public static final int ITEM_TYPE_DATE = 0;
    public static final int ITEM_TYPE_CARD = 1;
    public final LinearLayoutManager layoutManager;
    public final RecyclerView recyclerView;
    public final CardView emptyCard;

    /**
     * Holds Date or MyPackageText objects only; the casts throughout assume nothing else.
     */
    List<Object> mAllMyPackageTexts=new ArrayList<>();
    List<CardViewHolder> mExpandedHolderList=new ArrayList<>();
    MainActivity mActivity;
    /**
     * Last empty state shown, so the empty card is animated only when the state changes.
     */
    private boolean preEmptyStatues=false;
    /**
     * Adapter position of the expanded card, or -1 when none is expanded; read by canSwipeDelete
     * and checkAndScrollCard.
     */
    private int expandedPosition=-1;

    public MainRecyclerViewAdapter(MainActivity activity, final OnDateScrolled onDateScrolled) {
        mActivity=activity;
        emptyCard= (CardView) mActivity.findViewById(R.id.empty_card);
        recyclerView= (RecyclerView) mActivity.findViewById(R.id.main_list);
        // The RecyclerView must already have a LinearLayoutManager set, or this cast fails.
        layoutManager=(LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int position=layoutManager.findFirstVisibleItemPosition();
                Object object=mAllMyPackageTexts.get(position);
                Date date;
                if(object instanceof Date){
                    // A header below the top is ignored, so the last reported date stays until a
                    // card or the top header becomes first visible.
                    if(position!=0){
                        return;
                    }
                    date=(Date)object;
                }else {
                    date=((MyPackageText)object).getDate();
                }
                onDateScrolled.onDateScrolled(date);
            }
        });
    }

    public void refresh(){
        // Replaced rather than collapsed, because the old holders are rebound after
        // notifyDataSetChanged.
        mExpandedHolderList =new ArrayList<>();
        mAllMyPackageTexts= MyDb.getInstance(mActivity).getAllWithDate();
        checkShowEmptyCard();
        notifyDataSetChanged();
    }
    /**
     * Returns the date of item 0, whether it is a header or a card.
     */
    public Date getLastDate(){
        Object object=mAllMyPackageTexts.get(0);
        return (object instanceof Date)?(Date)object:((MyPackageText)object).getDate();
    }

    public Date getFirstDate(){
        // Reads the second-to-last item. Example: [Date, card, Date] gives index 1, the card's
        // date; with fewer than two items the current time is returned.
        int index=mAllMyPackageTexts.size()-2;
        if(index<0) return new Date();
        Object object=mAllMyPackageTexts.get(index);
        return (object instanceof Date)?(Date)object:((MyPackageText)object).getDate();
    }

    @Override
    public int getItemViewType(int position) {
        return mAllMyPackageTexts.get(position) instanceof Date?ITEM_TYPE_DATE:ITEM_TYPE_CARD;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                viewType == ITEM_TYPE_CARD ? R.layout.card_main_normal : R.layout.card_main_date
                , parent, false);
        return new CardViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final CardViewHolder holder, final int position) {
        if (holder.isDateCard) {
            // Date rows at the first and last positions hide their text and shrink to 16sp as
            // spacers; other date rows show the date at 54sp.
            if (position==0||position==mAllMyPackageTexts.size()-1) {
                holder.vDate.setVisibility(View.GONE);
                holder.vMain.getLayoutParams().height = MyUtil.sp2px(mActivity, 16);
                holder.vMain.requestLayout();
            } else {
                holder.vDate.setText(MyUtil.getDate((Date)mAllMyPackageTexts.get(position)));
                holder.vDate.setVisibility(View.VISIBLE);
                holder.vMain.getLayoutParams().height = MyUtil.sp2px(mActivity, 54);
                holder.vMain.requestLayout();
            }
        } else {
            final MyPackageText packageText= (MyPackageText) mAllMyPackageTexts.get(position);
            // Final array shared by this bind's click listeners: [0] is the text being shown and
            // [1] the highest index. Both start at the last text. Example: with 3 texts it starts
            // at {2,2}, and three prev taps give 1, then 0, then stay clamped at 0.
            final int[] cursor = {packageText.getMyTextList().size() - 1, packageText.getMyTextList().size() - 1};
            holder.vIcon.setImageDrawable(packageText.getAppIcon(mActivity));
            setCardDateAndText(holder, packageText.getMyTextList().get(cursor[0]));
            setCardDateButtonStatues(holder, cursor);
            // A recycled holder may still be expanded from its previous item, so it is collapsed
            // before reuse.
            if (holder.isExpanded) setCardCollapse(holder);

            holder.vContentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The prev button's visibility serves as the expanded flag: GONE means
                    // collapsed.
                    if (holder.vTimePrev.getVisibility() == View.GONE) {
                        collapseOtherCard();
                        // setCardExpand runs before expandedPosition is updated, so
                        // checkAndScrollCard still sees the previously expanded card's position.
                        setCardExpand(holder);//展开卡片
                        expandedPosition=holder.getAdapterPosition();
                    } else {
                        setCardCollapse(holder);
                        expandedPosition=-1;
                    }
                }
            });
            holder.vActionCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = String.valueOf(holder.vMainText.getText());

                    // The toast shows the text shortened by MyUtil.stringLengthCut with a limit of
                    // 20.
                    Toast.makeText(mActivity
                            , mActivity.getString(android.R.string.copy) + ": " + MyUtil.stringLengthCut(text, 20)
                            , Toast.LENGTH_SHORT).show();
                    ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("simple text", text);
                    clipboard.setPrimaryClip(clip);
                }
            });
            holder.vActionShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CharSequence text = holder.vMainText.getText();
                    Intent sendIntent = new Intent()
                            .setAction(Intent.ACTION_SEND)
                            .putExtra(Intent.EXTRA_TEXT, text)
                            .setType("text/plain");
                    // Wrapped in a chooser, and given FLAG_ACTIVITY_NEW_TASK, before starting the
                    // activity.
                    sendIntent = Intent.createChooser(sendIntent, null);
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivity(sendIntent);
                }
            });
            holder.vTimePrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cursor[0]--;
                    if (cursor[0] < 0) cursor[0] = 0;
                    setCardDateAndText(holder, packageText.getMyTextList().get(cursor[0]));
                    setCardDateButtonStatues(holder, cursor);
                }
            });
            holder.vTimeNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cursor[0]++;
                    if (cursor[0] > cursor[1]) cursor[0] = cursor[1];
                    setCardDateAndText(holder, packageText.getMyTextList().get(cursor[0]));
                    setCardDateButtonStatues(holder, cursor);
                }
            });
        }
    }

    private void setCardExpand(final CardViewHolder holder) {
        // Expanded height is 380sp when the screen_type string contains "tablet", else 280sp; the
        // animation runs for 200 ms on the content view.
        int targetHeight = mActivity.getString(R.string.screen_type).contains("tablet")
                ?MyUtil.sp2px(mActivity, 380):MyUtil.sp2px(mActivity, 280);

        MyUtil.ResizeCardAnimation anim_main_expand =
                new MyUtil.ResizeCardAnimation(holder.vMain,
                        targetHeight,
                        MyUtil.dip2px(mActivity, 6),
                        MyUtil.sp2px(mActivity, 1));
        anim_main_expand.setDuration(200);
        holder.vContentView.startAnimation(anim_main_expand);
        ((CardView) holder.vMain).setRadius(MyUtil.sp2px(mActivity, 2));

        if (mActivity.getString(R.string.screen_type).contains("tablet")) {
            holder.vMainText.setMaxLines(14);
        } else {//手机等
            holder.vMainText.setMaxLines(8);
        }
        holder.vTimePrev.setVisibility(View.VISIBLE);
        holder.vTimeNext.setVisibility(View.VISIBLE);
        holder.vActionGroup.setVisibility(View.VISIBLE);
        // The action group is made visible at alpha 0, then faded in over 200 ms.
        holder.vActionGroup.setAlpha(0);
        holder.vActionGroup.animate()
                .alpha(1)
                .setDuration(200);
        holder.isExpanded = true;
        mExpandedHolderList.add(holder);
        checkAndScrollCard(holder);
    }

    private void setCardCollapse(final CardViewHolder holder) {
        // Collapsed cards get 18sp side margins on tablets and 6sp otherwise.
        final int margin = mActivity.getString(R.string.screen_type).contains("tablet")?MyUtil.sp2px(mActivity, 18):MyUtil.sp2px(mActivity, 6);
        final MyUtil.ResizeCardAnimation anim_main_expand =
                new MyUtil.ResizeCardAnimation(holder.vMain,
                        MyUtil.sp2px(mActivity, 74),
                        MyUtil.dip2px(mActivity, 2),
                        margin);
        anim_main_expand.setDuration(200);
        // Runs after the 200 ms animation and writes the final 74sp height, margins and elevation
        // into the layout params so they persist once the animation ends.
        mActivity.addUIThreadTask(new Runnable() {
            @Override
            public void run() {
                holder.vMain.setElevation(MyUtil.dip2px(mActivity, 2));
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.vMain.getLayoutParams();
                layoutParams.height = MyUtil.sp2px(mActivity, 74);
                layoutParams.setMargins(margin, 0, margin, 0);
                holder.vMain.requestLayout();
            }
        }, 200);
        holder.vContentView.startAnimation(anim_main_expand);
        ((CardView) holder.vMain).setRadius(MyUtil.sp2px(mActivity, 0));
        holder.vMainText.setMaxLines(1);
        holder.vTimePrev.setVisibility(View.GONE);
        holder.vTimeNext.setVisibility(View.GONE);
        holder.vActionGroup.setVisibility(View.GONE);
        holder.isExpanded = false;
        try {
            // List.remove(Object) returns false when the holder is absent rather than throwing.
            mExpandedHolderList.remove(holder);
        } catch (Error error) {
        }
    }

    /**
     * Returns true when at least one card was collapsed.
     */
    public boolean collapseOtherCard() {
        boolean flag = false;
        // A copy: setCardCollapse removes each holder from mExpandedHolderList.
        for (CardViewHolder cardViewHolder : new ArrayList<>(mExpandedHolderList)) {
            setCardCollapse(cardViewHolder);
            flag = true;
        }
        return flag;
    }

    public void scrollToDate(int year, int month, int day) {
        for(int i=0;i<mAllMyPackageTexts.size();i++){
            Object object=mAllMyPackageTexts.get(i);
            if(object instanceof Date){
                Date date=(Date)object;
                // Matches the day of month, the zero-based month and the year (getYear counts from
                // 1900). The first matching header from the top wins.
                if(date.getDate()==day&&date.getMonth()==month&&date.getYear()+1900==year) {
                    // Puts the header at the top first. The post then runs after that layout and
                    // scrolls a further 54sp (positions above 1) or 16sp, the heights
                    // onBindViewHolder gives date rows and spacer rows.
                    layoutManager.scrollToPositionWithOffset(i, 0);
                    final int targetPosition = i;
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.smoothScrollBy(0,MyUtil.sp2px(mActivity,targetPosition>1?54:16));
                        }
                    });
                    return;
                }
            }
        }
        // Reached only when no header matched the requested day.
        Toast.makeText(mActivity, R.string.toast_date_empty,Toast.LENGTH_SHORT).show();
    }

    private void setCardDateButtonStatues(final CardViewHolder holder,final int[] cursor) {
        // Icons are dimmed (grey300) at either end of the text list. The buttons stay clickable
        // and the click handlers clamp the cursor.
        holder.vTimePrev.setImageDrawable(mActivity.getResources().getDrawable(
                cursor[0]>0?R.drawable.ic_action_hardware_keyboard_arrow_left_grey:R.drawable.ic_action_hardware_keyboard_arrow_left_grey300));
        holder.vTimeNext.setImageDrawable(mActivity.getResources().getDrawable(
                cursor[0]<cursor[1]?R.drawable.ic_action_hardware_keyboard_arrow_right_grey:R.drawable.ic_action_hardware_keyboard_arrow_right_grey300));
    }
    private void setCardDateAndText(final CardViewHolder holder, MyText myText){
        holder.vMainText.setText(myText.getText());
        holder.vTimeText.setText(MyUtil.getTime(myText.getDate()));
    }

    private void checkAndScrollCard(final CardViewHolder holder){
        int holderPosition=holder.getLayoutPosition();
        int firstPosition=layoutManager.findFirstVisibleItemPosition();
        int lastPosition=layoutManager.findLastVisibleItemPosition();
        Rect listBounds=new Rect();
        recyclerView.getLocalVisibleRect(listBounds);
        Rect cardBounds=new Rect();
        holder.vMain.getHitRect(cardBounds);
        // Distance from the list's visible top to the card's top. An offset is subtracted from it:
        // 84sp on tablets, 18sp otherwise. Example: card top 500px, list top 0 and 18sp = 54px
        // gives dy 446.
        int dy=cardBounds.top-listBounds.top;
        if(mActivity.getString(R.string.screen_type).contains("tablet")) dy-=MyUtil.sp2px(mActivity,84);
        else dy-=MyUtil.sp2px(mActivity,18);

        Log.d("com.mirotra.undo", "ex:" + expandedPosition + " f:" + firstPosition + " l:" + lastPosition + " h:" + holderPosition);
        // expandedPosition here is the card collapsing elsewhere. When it lies between the first
        // visible item and this card, it shrinks above this card.
        if(firstPosition<=expandedPosition&&expandedPosition<=holderPosition){
            Log.d("com.mirotra.undo","position+");
            //如果展开的item位于屏幕内，则缩小向上滚动距离
            dy-=MyUtil.sp2px(mActivity,206);// 8+12+74+1+1+108+2
        }


        final int finalDy = dy;
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollBy(0,finalDy);
            }
        },180);//展开动画开始后延迟滚动
    }

    private void checkShowEmptyCard(){
        // Fewer than two items, for example a lone header, counts as empty.
        final boolean emptyStatues=mAllMyPackageTexts==null||mAllMyPackageTexts.size()<2;
        if(preEmptyStatues!=emptyStatues){
            preEmptyStatues=emptyStatues;
            if(emptyStatues){
                emptyCard.setAlpha(0f);
                emptyCard.setVisibility(View.VISIBLE);
                emptyCard.animate().alpha(1f).setDuration(200);
            }else {
                emptyCard.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mAllMyPackageTexts.size();
    }

    public boolean canSwipeDelete(int position){
        // Headers and the expanded card cannot be swiped away.
        return !(mAllMyPackageTexts.get(position)instanceof Date)&&position!=expandedPosition;
    }

    public void delete(final int position) {
        final Object removeObject = mAllMyPackageTexts.get(position);
        // Keeps expandedPosition pointing at the same card when an item above it is removed.
        if (expandedPosition > position) expandedPosition--;

        if (removeObject instanceof Date) {
            // notifyItemRemoved is called just before the list removal in both branches.
            notifyItemRemoved(position);
            mAllMyPackageTexts.remove(position);//remove date only
        } else {
            // Only the database delete runs on the activity's background task; the list change
            // stays on the calling thread.
            mActivity.addBackgroundThreadTask(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    MyDb.getInstance(mActivity).delete((MyPackageText) removeObject);
                    return false;
                }
            });
            notifyItemRemoved(position);
            mAllMyPackageTexts.remove(position);//下一步可能删除日期，延迟发送视图更新要求 See Below
            if (position >= mAllMyPackageTexts.size()) return;
            if (position - 1 < 0) return;
            // A removed card whose neighbours are both headers leaves an empty header at position
            // - 1. Example: [D, c, D, c, D] deleting 3 gives [D, c, D, D], and then delete(2)
            // gives [D, c, D]. That second delete, 32 ms later, takes the Date branch.
            if ((mAllMyPackageTexts.get(position - 1) instanceof Date) && (mAllMyPackageTexts.get(position) instanceof Date)) {
                mActivity.addUIThreadTask(new Runnable() {
                    @Override
                    public void run() {
                        delete(position - 1);
                    }
                }, 32);
                //前后两项都是日期时，延迟32ms再删除多余的日期
            }
        }
        checkShowEmptyCard();
    }

    public class CardViewHolder extends RecyclerView.ViewHolder {
        private final View vMain;

        protected final View vContentView;

        //date
        protected final TextView vDate;

        //main
        protected final ImageView vIcon;
        protected final LinearLayout vTimeGroup;
        protected final ImageButton vTimePrev;
        protected final TextView vTimeText;
        protected final ImageButton vTimeNext;
        protected final TextView vMainText;
        protected final RelativeLayout vActionGroup;
        protected final RelativeLayout vActionCopy;
        protected final RelativeLayout vActionShare;

        /**
         * Set from whether the inflated layout contains card_main_date, not from the view type.
         * Views missing from a layout are null.
         */
        protected final boolean isDateCard;
        protected boolean isExpanded = false;

        public CardViewHolder(View v) {
            super(v);
            vMain=v;
            vContentView = v.findViewById(R.id.content_view);
            vDate = (TextView) v.findViewById(R.id.card_main_date);
            vIcon = (ImageView) v.findViewById(R.id.card_main_icon);
            vTimeGroup = (LinearLayout) v.findViewById(R.id.card_main_time_group);
            vTimePrev = (ImageButton) v.findViewById(R.id.card_main_time_prev);
            vTimeText = (TextView) v.findViewById(R.id.card_main_time);
            vTimeNext = (ImageButton) v.findViewById(R.id.card_main_time_next);
            vMainText = (TextView) v.findViewById(R.id.card_main_text);
            vActionGroup = (RelativeLayout) v.findViewById(R.id.action_view_group);
            vActionCopy = (RelativeLayout) v.findViewById(R.id.card_main_action_copy);
            vActionShare = (RelativeLayout) v.findViewById(R.id.card_main_action_share);
            isDateCard = vDate != null;
        }
    }
    /**
     * Receives the date of the first visible item as the list scrolls.
     */
    public interface OnDateScrolled{
        void onDateScrolled(Date date);
    }
}
