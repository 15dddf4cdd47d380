/*
 * Shows the bookmarked news items for homeActivity.userID in a swipe-to-refresh list, as a
 * bookmarks tab built on NewsItemsFragment. All loading goes through setBookmarks, which fetches
 * the bookmarks as a Bolts task. On success it stores the list, installs a new
 * NewsItemRecyclerViewAdapter on the UI thread and swaps the loading image for the list. The fetch
 * is started from onCreateView, from a pull-to-refresh and from each UPDATE_BOOKMARKS broadcast.
 * The host activity must implement OnListFragmentInteractionListener, and the receiver registered
 * in onCreate is removed again in onDetach.
 */
package com.news;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bolts.Continuation;
import bolts.Task;

import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.R;
import com.belbera.astroguru.homeActivity;
import com.belbera.astroguru.login.ResourceImageView;

import java.util.ArrayList;
import java.util.List;

public class BookmarkItemsFragment extends NewsItemsFragment{
    /**
     * Kept as a field so that onDetach can unregister the same instance that onCreate registered.
     */
    private UpdateReceiver receiver;
    /**
     * Host activity, cast in onAttach; passed to each new adapter for item clicks and cleared in
     * onDetach.
     */
    private OnListFragmentInteractionListener listener2;
    /**
     * Column count read by onCreateView: 1 or less gives a vertical list, while 3 would give a
     * three-column grid.
     */
    private int columnCount2 = 1;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private ResourceImageView loadingImageView;
    private RecyclerView.LayoutManager layoutManager2;
    /**
     * Starts empty and is replaced, not mutated, by each successful setBookmarks, so
     * setUserVisibleHint sees size 0 until the first fetch completes.
     */
    private List<NewsItem> newsItems2 = new ArrayList<>();
    /**
     * Cached in onCreate, or in setUserVisibleHint if that runs first; used to post UI work and to
     * register and unregister the receiver.
     */
    private Activity activity2;
    private View rootView2;

    public BookmarkItemsFragment() {
    }

    /**
     * Packs the column count, the fixed tab name "bookmarks" and the tab index into the argument
     * bundle, the standard way to give a fragment parameters that survive re-creation.
     */
    @SuppressWarnings("unused")
    public static BookmarkItemsFragment newInstance(int columnCount, int tabIndex) {
        BookmarkItemsFragment fragment = new BookmarkItemsFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount);
        args.putString("tab", "bookmarks");
        args.putInt("tabIndex", tabIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * true shows only the loading image and false shows only the list; before onCreateView has
     * found the views, loadingImageView is null and the call does nothing.
     */
    private void setContentLoadingVisible(boolean flag) {
        try {
            if(loadingImageView != null) {
                if (flag) {
                    loadingImageView.setVisibility(View.VISIBLE);
                    swipeRefreshLayout.setVisibility(View.GONE);
                } else {
                    loadingImageView.setVisibility(View.GONE);
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception e) {
            ExceptionHandler.handleException(e, activity2);
            e.printStackTrace();
        }
    }

    @Override
    public List<NewsItem> getNewsItemsList() {
        // Returns the list from the latest successful fetch; a later fetch assigns a new list
        // rather than changing this one.
        return newsItems2;
    }

    @Override
    public void onAttach(Context context) {
            super.onAttach(context);
            // Any host that does not implement the listener fails fast here with a
            // RuntimeException.
            if (context instanceof OnListFragmentInteractionListener) {
                listener2 = (OnListFragmentInteractionListener) context;
            } else {
                throw new RuntimeException(context.toString()
                        + " must implement OnListFragmentInteractionListener");
            }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            activity2 = getActivity();
            // Fills the inherited sharedPreferences from the private "Mydata" file.
            sharedPreferences = activity2.getSharedPreferences("Mydata",
                    Context.MODE_PRIVATE);
            receiver = new UpdateReceiver();
            // From here on, any UPDATE_BOOKMARKS broadcast reloads the list through
            // UpdateReceiver.
            activity2.registerReceiver(receiver, new IntentFilter("UPDATE_BOOKMARKS"));
    }

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        rootView2 = inflater.inflate(R.layout.news_item_fragment_list, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView2.findViewById(R.id.swipeRefreshLayout);
        recyclerView = (RecyclerView) swipeRefreshLayout.findViewById(R.id.newsListView);
        loadingImageView = (ResourceImageView) rootView2.findViewById(R.id.news_loading);
        ResourceImageView contentLoadingImageView = (ResourceImageView) rootView2.findViewById(R.id.news_content_loading);
        Context context = recyclerView.getContext();
        int columnCount = columnCount2;
        // A count of 1 or less gives a linear list; otherwise a grid with that many columns is
        // used, for example 2 gives two items per row.
        if (columnCount <= 1) {
            layoutManager2 = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager2);
           int firstItemPostion = ((LinearLayoutManager) layoutManager2).findFirstVisibleItemPosition();
        } else {
            layoutManager2 = new GridLayoutManager(context, columnCount);
            recyclerView.setLayoutManager(layoutManager2);
            int firstItemPostion = ((GridLayoutManager) layoutManager2).findFirstVisibleItemPosition();
        }

        // The loading image stays until the fetch started next hides it on success.
        setContentLoadingVisible(true);
        setBookmarks();

        // Lets RecyclerView skip re-measuring itself when the adapter's content changes.
        recyclerView.setHasFixedSize(true);
        loadingImageView.loadResourceImage();

    swipeRefreshLayout.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                        // Re-fetches the bookmarks; a successful result stops the spinner by
                        // itself.
                        setBookmarks();

                        // Fallback timer: after 15 seconds, a spinner that is still running is
                        // stopped and the list shown. This covers, for example, a fetch that
                        // reported an error, since that path leaves the views untouched.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(15000);
                                } catch (InterruptedException e) {
                                    //Ignore
                                }
                                try {
                                    // View changes must happen on the main thread, so the stop is
                                    // posted to the activity.
                                    if(activity2 != null) {
                                        activity2.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Stop the refresh animation if it is still running
                                                if (swipeRefreshLayout.isRefreshing()) {
                                                    swipeRefreshLayout.setRefreshing(false);
                                                    setContentLoadingVisible(false);
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ExceptionHandler.handleException(e, getContext());
                                }
                            }
                        }).start();
                }
            }
    );

    return rootView2;
}

    @Override
    public void onDetach() {
        // An exception from unregistering, such as for a receiver that was never registered, is
        // only printed.
        super.onDetach();
        listener2 = null;
        try {
            activity2.unregisterReceiver(receiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * When the fetch task finishes, an error is reported and the method returns, leaving the list
     * and views as they were. Otherwise the result is stored and the list rebuilt on the UI
     * thread. Exceptions thrown while starting the fetch are reported through ExceptionHandler.
     */
    public void setBookmarks() {
        try {
            UserDataHelper.fetchBookmarkedNewsItem(homeActivity.userID, activity2)
                    .continueWith((new Continuation<List<NewsItem>, Object>() {
                        @Override
                        public Object then(Task<List<NewsItem>> task) throws Exception {
                            if (task.getError() != null) {
                                ExceptionHandler.handleException(task.getError(), BookmarkItemsFragment.this.getActivity());
                                return null;
                            }
                            newsItems2 = task.getResult();
                            // The continuation is not guaranteed to run on the main thread, so the
                            // adapter swap and the spinner stop are posted to it.
                            activity2.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        // A fresh adapter is built on every successful fetch
                                        // rather than updating the old one.
                                        recyclerView.setAdapter(new NewsItemRecyclerViewAdapter(newsItems2, listener2, activity2));
                                        if (swipeRefreshLayout.isRefreshing()) {
                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                        setContentLoadingVisible(false);
                                    } catch (Exception ex) {
                                        ExceptionHandler.handleException(ex, BookmarkItemsFragment.this.getActivity());
                                        ex.printStackTrace();
                                    }
                                }
                            });
                            return null;
                        }
                    }));
        } catch (Exception ex) {
            ex.printStackTrace();
            ExceptionHandler.handleException(ex, getActivity());
        }
    }

    private class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every UPDATE_BOOKMARKS broadcast triggers a full reload.
            setBookmarks();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This hint can arrive before onCreate, so the activity is looked up here if it is not yet
        // cached.
        if(activity2 == null) {
            activity2 = getActivity();
        }

        try {
            // Runs on each call, whatever isVisibleToUser is. With no items loaded,
            // Math.random()*100 lies in [0, 100) and only values above 50 show the "no bookmarks"
            // toast: 73.4 shows it, 12.9 does not, so about half the calls show it.
            if (newsItems2.size() == 0) {
                double randNo = (double) (Math.random() * 100);
                if(randNo > 50) {
                    Toast.makeText(getContext(), getResources().getString(R.string.bookmarks_none),
                            Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ex) {
            // Failures here, such as reading resources while detached, are only printed.
            ex.printStackTrace();
        }
    }
}
