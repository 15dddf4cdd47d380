/*
 * Binds liked news items into RecyclerView rows for UserProfileActivity, showing each item's
 * title, image, relative publish time and publisher. Each row has an overflow menu. Remove drops
 * the item from the shared list and passes its id to NewsUtils.likesOnClick; Share hands the item
 * to NewsUtils.shareUrl. Both log an analytics event, and tapping a row calls the activity's
 * onListInteraction.
 */
package com.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.belbera.astroguru.Application;
import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.GAEventTracker;
import com.belbera.astroguru.R;
import com.belbera.astroguru.login.UserProfileActivity;
import com.news.utils.NewsUtils;

import java.util.List;

public class LikedArticlesAdapter extends RecyclerView.Adapter<LikedArticlesAdapter.ViewHolder> {
    /**
     * Preferences handed to NewsUtils.likesOnClick when an item is removed.
     */
    final SharedPreferences preferences;
    /**
     * The caller's own list rather than a copy, so removeItem also changes the list the caller
     * holds.
     */
    private final List<NewsItem> items;
    /**
     * Selects the row layout; must be non-null because onCreateViewHolder calls equals on it.
     */
    private final String tabType;
    final UserProfileActivity activity;

    public LikedArticlesAdapter(List<NewsItem> list, UserProfileActivity llm, boolean darkBG, SharedPreferences prefs, String tabType) {
        items = list;
        activity = llm;
        preferences = prefs;
        this.tabType = tabType;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {

            // The item is stored on the holder so that the listeners below act on whatever item
            // the recycled holder shows when clicked, rather than on a captured position.
            holder.mItem = items.get(position);
            holder.mContentTitleView.setText(items.get(position).title);

            holder.mImageView.loadRemoteImage(items.get(position).imageUrl);

            final Context context = holder.mView.getContext();

            String publisherTime = NewsUtils.getDeltaTimeFromNow(items.get(position).publish_time, context, false, position);

            holder.timeView.setText(publisherTime);

            holder.siteView.setText(items.get(position).publisherName);

            // Listeners are reattached on every bind, replacing those set for the holder's
            // previous item.
            holder.mMenuLikedItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.menu_liked_item) {

                        PopupMenu popup = new PopupMenu(view.getContext(), view);

                        popup.getMenuInflater().inflate(R.menu.liked_article_menu, popup.getMenu());

                        // Showing the menu before setting its listener is harmless, because menu
                        // clicks arrive later on the same UI thread.
                        popup.show();

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                switch (menuItem.getItemId()) {

                                    case R.id.action_liked_remove:
                                        // The row is removed from the list and the adapter
                                        // refreshed before the like change is handed to NewsUtils.
                                        removeItem(holder.mItem);
                                        NewsUtils.likesOnClick(holder.mItem.id, null, null, preferences, activity);

                                        try {
                                            // Analytics errors are swallowed, so a tracking
                                            // failure cannot undo or block the removal already
                                            // done.
                                            GAEventTracker gaEventTracker = new GAEventTracker();
                                            gaEventTracker.trackGAEvent(((Application) activity.getApplication()), "ClickEvent", "Article Liked Remove: " + holder.mItem.title);
                                        } catch (Exception ex) {
                                            // Analytics failures are ignored
                                        }

                                        break;
                                    case R.id.action_liked_share:
                                        NewsUtils.shareUrl(holder.mItem.title, holder.mImageView, holder.mItem.id, holder.mView.getContext());

                                        try {
                                            GAEventTracker gaEventTracker = new GAEventTracker();
                                            gaEventTracker.trackGAEvent(((Application) activity.getApplication()), "ClickEvent", "Article Liked Share: " + holder.mItem.title);
                                        } catch (Exception ex) {
                                            // Analytics failures are ignored
                                        }
                                        break;
                                }
                                // Returns true for every menu id, including any that neither case
                                // handles, which marks the click as consumed.
                                return true;
                            }
                        });
                    }
                }
            });

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // activity is never reassigned after construction, so this only guards against
                    // null being passed to the constructor.
                    if (null != activity) {
                        // Notify the activity that an item has been selected.
                        activity.onListInteraction(holder.mItem);
                    }
                }
            });
        } catch (Exception ex) {
            // Binding errors, including a view missing from the chosen layout, are reported and
            // leave the row partly bound.
            ex.printStackTrace();
            ExceptionHandler.handleException(ex, null);
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;

        // "profile" selects the profile row layout, and any other tabType gets the standard
        // liked-item row; both layouts must contain the ids that ViewHolder looks up.
        if (tabType.equals("profile")) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_news_profile_liked_item, parent,
                    false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_news_liked_item, parent,
                    false);
        }

        return new ViewHolder(view);
    }

    /**
     * Does nothing when the list is null or does not contain the item. Otherwise List.remove drops
     * the first element equal to it, and notifyDataSetChanged rebinds every row: [A, B, A] minus A
     * leaves [B, A].
     */
    public void removeItem(NewsItem newsItem) {
        if (items == null || !items.contains(newsItem)) {
            return;
        }
        items.remove(newsItem);
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's views once per holder; if an id is missing, the matching field is null
     * and binding fails inside onBindViewHolder's catch.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mContentTitleView;
        public final RemoteImageView mImageView;
        public final ImageView mMenuLikedItem;
        private final TextView siteView;
        private final TextView timeView;
        public NewsItem mItem;


        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = (RemoteImageView) view.findViewById(R.id.article_top_image);
            mContentTitleView = (TextView) view.findViewById(R.id.content_news_title);
            siteView = (TextView) view.findViewById(R.id.content_site);
            timeView = (TextView) view.findViewById(R.id.content_time);
            mMenuLikedItem = (ImageView) view.findViewById(R.id.menu_liked_item);
        }

        @Override
        public String toString() {
            // Appends the displayed title, in quotes, to the default description.
            return super.toString() + " '" + mContentTitleView.getText() + "'";
        }
    }
}
