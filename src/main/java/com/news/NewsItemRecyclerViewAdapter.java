/*
 * Binds a shared list of news items into a RecyclerView, choosing one of three row layouts per
 * item and wiring the share and bookmark buttons. Adapter positions include a spacer slot after
 * every spacerInterval items. getItemCount adds those slots, while getItemViewType and
 * onBindViewHolder convert an adapter position back to a list index by subtracting position /
 * spacerInterval; spacer slots are left unbound. getItemViewType picks the layout,
 * onCreateViewHolder inflates it, and onBindViewHolder fills the holder and reads the liked ids
 * from the "Mydata" preferences to set the bookmark button.
 */
package com.news;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belbera.astroguru.Application;
import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.GAEventTracker;
import com.belbera.astroguru.R;
import com.belbera.astroguru.billing.BillingManager;
import com.news.utils.NewsUtils;

import java.util.List;

public class NewsItemRecyclerViewAdapter extends RecyclerView.Adapter<NewsItemRecyclerViewAdapter.ViewHolder> {

    /**
     * Created lazily on the first bind and then reused for every row of this adapter;
     * expandedTypeface is applied to view type 10 rows and typeface to all others.
     */
    private Typeface typeface;
    private Typeface expandedTypeface;

    /**
     * Number of items between spacer slots; e.g. 20000 items give two extra positions (10000 and
     * 20000), for 20002 in total.
     */
    private int spacerInterval = 10000;

    /**
     * Held by reference: the fragment clears and refills this same list, so notifyDataSetChanged
     * on this adapter reflects its new contents.
     */
    private final List<NewsItem> items;
    private final NewsItemsFragment.OnListFragmentInteractionListener listener;
    private Activity activity;
    /**
     * Passed to the NewsUtils like helpers, both when binding a row and when the bookmark button
     * is tapped.
     */
    private final SharedPreferences preferences;
    public NewsItemRecyclerViewAdapter(List<NewsItem> items, NewsItemsFragment.OnListFragmentInteractionListener listener,Activity activity) {
        this.items = items;
        this.listener = listener;
        this.activity = activity;
        preferences = this.activity.getSharedPreferences("Mydata",Activity.MODE_PRIVATE);
        if(BillingManager.premiumUpgraded)
            spacerInterval = 10000;
    }

    @Override
    public int getItemCount() {
        // One extra slot per full spacerInterval items; e.g. 25 items with an interval of 10000
        // give 25 + 0 = 25 positions.
        return items.size() + (items.size()/spacerInterval) ;
    }

    @Override
    public int getItemViewType(int position) {
        try {
            // Maps the adapter position to a list index first, so that the checks below look at
            // the right item.
            position = position - (position/this.spacerInterval);
            // Bookmarked items take priority over every other rule and use the bookmark layout
            // (type 12).
            if (items != null && items.size() > 0 && items.get(position).isBookmarked) {
                return 12;
            }
            // Index 0 returns here, so the score comparison below only runs for index 3 or higher,
            // and index - 2 is never negative.
            if (position == 0 || (position % 3 == 0 && "astrology".equalsIgnoreCase(items.get(position).category)))
                return 10;
            if ((position % 3) == 0) {
                if (items.get(position).trending)
                    return 10;
                // Every third item is expanded when it outscores both items just before it; e.g.
                // at index 6, with scores 4, 5 and 9 at indexes 4, 5 and 6, the row becomes type
                // 10.
                if (items.get(position).score > items.get(position - 1).score && items.get(position).score > items.get(position - 2).score)
                    return 10;
            }
        }catch (Exception e){
            ExceptionHandler.handleException(e,activity);
            e.printStackTrace();
            return 10;
        }
        // Ordinary rows get the default type from RecyclerView.Adapter (0), which
        // onCreateViewHolder maps to the plain item layout.
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        try {

            // Spacer slots have no backing item, so the holder is left unbound; position 0 is
            // excluded because 0 % interval is also 0.
            if (position > 0 && position % this.spacerInterval == 0) {
                return;
            }

            // getItemViewType maps the adapter position itself, so keep the unmapped one for it
            final int adapterPosition = position;
            // From here on, position is a list index; e.g. adapter position 20001 with an interval
            // of 10000 becomes 20001 - 2 = 19999.
            position = position - (position/this.spacerInterval);

            // Font assets are read once per adapter; later binds reuse the cached typefaces.
            if (typeface == null) {
                typeface = Typeface.createFromAsset(holder.mView.getResources().getAssets(), "fonts/OpenSans-Semibold.ttf");
                expandedTypeface = Typeface.createFromAsset(holder.mView.getResources().getAssets(), "fonts/OpenSans-Semibold.ttf");
            }

            // The holder keeps the bound item, so the click handlers below read whichever item the
            // recycled holder currently shows, not the one present when the listener was created.
            holder.mItem = items.get(position);

            if (getItemViewType(adapterPosition) == 10) {
                holder.mContentView.setTypeface(expandedTypeface);
            } else {
                holder.mContentView.setTypeface(typeface);
            }

            holder.mContentView.setText(items.get(position).title);


            // Clearing the drawable first keeps a recycled row from showing the previous item's
            // image while the new one loads.
            holder.mImageView.setImageDrawable(null);
            holder.mImageView.loadRemoteImage(items.get(position).imageUrl, NewsUtils.getPlaceholderDrawable(holder.mItem.id, holder.mView.getContext()));

            String timeperiod = NewsUtils.getDeltaTimeFromNow(items.get(position).publish_time, holder.mView.getContext(), true,position);

            holder.timeView.setText(timeperiod);
            holder.siteView.setText(items.get(position).publisherName);

            // Listeners are replaced on every bind; the listener can be null after the fragment
            // detaches, hence the check.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != listener) {
                        listener.onListFragmentInteraction(holder.mItem);
                    }

                }
            });

            // Share and bookmark buttons exist only in some layouts, so each one is wired only
            // when the holder found it.
            if (holder.shareButton != null) {
                holder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            NewsUtils.shareUrl(holder.mItem.title, holder.mImageView, holder.mItem.id, holder.mView.getContext());
                            GAEventTracker gaEventTracker = new GAEventTracker();
                            gaEventTracker.trackGAEvent(((Application) activity.getApplication()), "NewsClickEvent", "ArticleShareMain", holder.mItem.articleUrl);
                        }catch (Exception e){
                            ExceptionHandler.handleException(e,holder.mView.getContext());
                            e.printStackTrace();
                        }
                    }
                });
            }

            if (holder.bookmarkButton != null) {
                holder.bookmarkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            NewsUtils.likesOnClick(holder.mItem.id, holder.bookmarkButton, holder.mItem.tags, preferences, holder.mView.getContext());
                            GAEventTracker gaEventTracker = new GAEventTracker();
                            gaEventTracker.trackGAEvent(((Application) activity.getApplication()), "NewsClickEvent", "ArticleBookmarkMain", holder.mItem.articleUrl);

                        }catch (Exception e){
                            e.printStackTrace();
                            ExceptionHandler.handleException(e,holder.mView.getContext());
                        }
                    }
                });
                // The initial button state comes from whether this item's id is in the stored
                // liked-ids list; a failure here is reported without stopping the rest of the
                // bind.
                try {
                    List<String> likes = NewsUtils.getListFromJSONArray(NewsUtils.getLikesJSONArray(preferences));
                    boolean likeState = likes.contains(holder.mItem.id);
                    NewsUtils.setLikesButton(holder.bookmarkButton, likeState, holder.mView.getContext());
                }catch (Exception e){
                    ExceptionHandler.handleException(e,holder.mView.getContext());
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            ExceptionHandler.handleException(e,activity);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
        // View types come from getItemViewType: 10 is the expanded layout, 12 the bookmark layout,
        // and any other value the plain item layout.
        View view = null;
        if(viewType == 10)
            view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_news_item_expanded, parent, false);
        else if(viewType == 12){
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.bookmark_news_item, parent,false);
        }
        else
            view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_news_item, parent, false);

        return new ViewHolder(view);
    }

    /**
     * Looks up the row's child views once per inflated layout, so binding does not search the view
     * tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final RemoteImageView mImageView;
        public final TextView mContentView;
        private final TextView siteView;
        private final TextView timeView;
        public NewsItem mItem;
        private View shareButton;
        private View bookmarkButton;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = (RemoteImageView) view.findViewById(R.id.article_top_image);
            mContentView = (TextView) view.findViewById(R.id.content);
            siteView = (TextView) view.findViewById(R.id.content_site);
            timeView = (TextView) view.findViewById(R.id.content_time);
            // findViewById returns null when a layout lacks the id, which leaves these fields null
            // for layouts without the buttons; the catch also leaves them null.
            try {
                shareButton = view.findViewById(R.id.news_share_button);
            }catch (Exception e){
                e.printStackTrace();
                shareButton = null;
            }
            try {
                bookmarkButton = view.findViewById(R.id.news_bookmark_button);
            }catch (Exception e){
                e.printStackTrace();
                bookmarkButton = null;
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
