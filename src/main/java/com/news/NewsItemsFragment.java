/*
 * Shows the news list for one tab. The arguments name the tab, the tab selects a list of
 * categories, and loadNews fetches them through NewsContentHelper and refills the newsItems list
 * that every adapter created here shares. onCreate starts a first fetch and, once it finishes, a
 * forced one if the stored update time is more than 45 minutes old; onResume repeats that check. A
 * swipe forces a refresh, with a 15 second cap on the spinner. The dot methods track the first
 * visible row in a static flag, and BookmarkItemsFragment instances skip the loading done in
 * onCreate and onResume.
 */
package com.news;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bolts.Continuation;
import bolts.Task;

import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.R;
import com.belbera.astroguru.login.ResourceImageView;
import com.belbera.astroguru.utils.LocaleHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class NewsItemsFragment extends Fragment {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String TAB = "tab";
    private static final String TAB_INDEX = "tabIndex";
    /**
     * Set from the arguments; a value of 1 or less gives a vertical list, and larger values give a
     * grid with that many columns.
     */
    private int columnCount = 1;
    private OnListFragmentInteractionListener listener;
    /**
     * One list for the fragment's lifetime: it is cleared and refilled in place, never reassigned,
     * because each adapter keeps a reference to it.
     */
    private List<NewsItem> newsItems = new ArrayList<>();
    private SwipeRefreshLayout swipeRefresh;
    private int fetchCount=0;
    private RecyclerView newsList;
    private String tab;
    private List<String> categories;
    protected SharedPreferences sharedPreferences;
    private int tabIndex;
    /**
     * Static, so the dots state is shared by every NewsItemsFragment instance rather than kept per
     * tab.
     */
    private static boolean dotsAtStart = true;
    private Activity activity;
    private ResourceImageView loadingImage;
    private ResourceImageView contentLoadingImage;
    private View rootView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Time of the last change made by setDotFragmentState, or -1 before any; used for a 500 ms
     * debounce.
     */
    private long lastDotsChangeTime = -1L;
    /**
     * First visible adapter position recorded by the last dot update, or -1 before any; a repeat
     * of the same value makes the dot methods return early.
     */
    private int lastFirstVisibleItem = -1;

    /**
     * Toggles the small in-content loader used for forced reloads while rows are already shown;
     * does nothing before onCreateView has found the view.
     */
    private void setContentLoadingVisible(boolean b){
        try {
            if (contentLoadingImage != null) {
                if (b) {
                    contentLoadingImage.setVisibility(View.VISIBLE);
                } else {
                    contentLoadingImage.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e,activity);
            e.printStackTrace();
        }
    }

    /**
     * The full-screen loader and the swipe-refresh container are alternatives: when one is
     * visible, the other is gone.
     */
    private void setLoadingVisible(boolean b){
        try {
            if (loadingImage != null) {
                if (b) {
                    loadingImage.setVisibility(View.VISIBLE);
                    swipeRefresh.setVisibility(View.GONE);
                }
                else {
                    loadingImage.setVisibility(View.GONE);
                    swipeRefresh.setVisibility(View.VISIBLE);
                }
            }
        }catch (Exception e){
            ExceptionHandler.handleException(e,activity);
            e.printStackTrace();
        }
    }
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NewsItemsFragment() {
    }

    @SuppressWarnings("unused")
    public static NewsItemsFragment newInstance(int columnCount, String tab, int tabIndex) {
        NewsItemsFragment fragment = new NewsItemsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putString(TAB, tab);
        args.putInt(TAB_INDEX, tabIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * layoutManager is set in onCreateView, so call this only after the view exists;
     * GridLayoutManager extends LinearLayoutManager, so the first branch serves both kinds.
     */
    public int getCurrentVisibleItem(){
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        } else {
            return ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
        }
    }

    /**
     * Returns the live shared list, not a copy, so callers see every later refill.
     */
    public List<NewsItem> getNewsItemsList(){
        return newsItems;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity receives row clicks, so attaching to one that does not implement the
        // listener fails at once.
        if (context instanceof OnListFragmentInteractionListener) {
            listener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once here and used later by the loaders and the background callbacks.
        activity = getActivity();
        // Bookmark tabs set no categories and start no fetch here.
        if(this instanceof BookmarkItemsFragment)
            return ;
        // Without arguments there is no tab to load, so the fragment asks the activity to go back.
        if (getArguments() != null) {
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            this.tab = getArguments().getString(TAB);
            this.tabIndex = getArguments().getInt(TAB_INDEX);
            this.sharedPreferences = ( activity).getSharedPreferences("Mydata", Context.MODE_PRIVATE);

            // The category set depends on both the UI language and the tab; any tab other than
            // for_you or headlines becomes its own single category, e.g. tab "sports" loads only
            // ["sports"].
            if(LocaleHelper.language.equals("en")) {
                if ("for_you".equalsIgnoreCase(tab)) {
                    categories = Arrays.asList("science", "yoga", "space", "nature", "neuroscience", "ayurveda", "astrology", "travel", "offbeat", "health");
                } else if ("headlines".equalsIgnoreCase(tab)) {
                    categories = Arrays.asList("technology", "lifestyle", "science", "recipes", "entertainment", "world");
                } else {
                    categories = Arrays.asList(tab);
                }
            }else{
                if ("for_you".equalsIgnoreCase(tab)) {
                    categories = Arrays.asList("science", "lifestyle", "yoga", "ayurveda","astrology", "travel", "offbeat","recipes");
                } else if ("headlines".equalsIgnoreCase(tab)) {
                    categories = Arrays.asList("for_you","technology", "health","science","entertainment", "sports","world");
                } else {
                    categories = Arrays.asList(tab);
                }
            }

            // With updateProgressBar true, an empty list and activity set, loadNews takes its
            // first branch, which does not touch swipeRefresh; swipeRefresh is still null before
            // onCreateView.
            Task<Boolean> task = loadNews(categories,false,true);

            // The key under which this category set's last update time is read; onResume builds
            // the same key.
            String newsUpdatedTimeKey = NewsContentHelper.getCategoriesKey(categories) + "_Time";

            SharedPreferences prefs = ( getContext()).getSharedPreferences("Mydata", Context.MODE_PRIVATE);
            // Runs after the first fetch completes, whether or not it succeeded, and forces a
            // second fetch only if the stored time is stale.
            task.continueWith(new Continuation<Boolean, Object>() {
                @Override
                public Object then(Task<Boolean> task) throws Exception {
                    long lastTime = prefs.getLong(newsUpdatedTimeKey, -1);
                    if (lastTime != -1) {
                        long delta = System.currentTimeMillis() - lastTime;
                        // Whole minutes since the last update; e.g. 2,820,000 ms / 60,000 = 47,
                        // which exceeds 45 and triggers a forced reload, while a missing time (-1)
                        // never does.
                        int minutes = (int) (delta / (60 * 1000));
                        if (minutes > 45) {
                            loadNews(categories, true, false);
                        }

                    }
                    return null;
                }
            });
        }else{
            activity.onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.news_item_fragment_list, container,false);

        swipeRefresh  = rootView.findViewById(R.id.swipeRefreshLayout);
        newsList = (RecyclerView)swipeRefresh.findViewById(R.id.newsListView);

        loadingImage = rootView.findViewById(R.id.news_loading);
        contentLoadingImage = rootView.findViewById(R.id.news_content_loading);

        newsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        Context context = newsList.getContext();

            // The chosen manager is kept in layoutManager for the first-visible queries in
            // getCurrentVisibleItem and the dot methods.
            if (columnCount <= 1) {
                layoutManager = new LinearLayoutManager(context);
                newsList.setLayoutManager(layoutManager);
                ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition();
            } else {
                layoutManager = new GridLayoutManager(context, columnCount);
                newsList.setLayoutManager(layoutManager);
                ((GridLayoutManager)layoutManager).findFirstVisibleItemPosition();
            }

        // The adapter shares newsItems, which may still be empty here; loadNews later refills it
        // and installs a fresh adapter.
        newsList.setAdapter(new NewsItemRecyclerViewAdapter(newsItems, listener, activity));
        newsList.invalidate();
        newsList.setHasFixedSize(true);

        loadingImage.loadResourceImage();

        contentLoadingImage.loadResourceImage();
        // A pull forces a fetch without the full-screen loader. A successful load stops the
        // spinner after its fade, and the watchdog thread below stops it after 15 seconds if it is
        // still running.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNews(categories, true,false);

                fetchCount = 0;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // An interrupted sleep just lets the check below run early.
                            Thread.sleep(1000 * 15);
                        } catch (InterruptedException e) {
                        }

                        try {
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The spinner is checked again on the UI thread, so if a
                                        // load has already ended it, this does nothing.
                                        if (swipeRefresh.isRefreshing()) {
                                            swipeRefresh.setRefreshing(false);
                                            setLoadingVisible(false);
                                        }
                                    }
                                });
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            ExceptionHandler.handleException(e,getContext());
                        }
                    }
                }).start();

            }
        });
        return  rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the detached host; adapters created
        // afterwards get a null listener, which their click handler checks for.
        this.listener = null;
    }
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (this instanceof BookmarkItemsFragment)
                return;
            // An empty list means nothing has been shown yet, so a forced fetch runs with the
            // full-screen loader.
            if (newsItems.size() == 0) {
                loadNews(categories, true,true);
            } else {
                setLoadingVisible(false);
                // The same 45 minute staleness rule as the continuation in onCreate, applied on
                // every return to the screen.
                String newsUpdatedTimeKey = NewsContentHelper.getCategoriesKey(categories) + "_Time";
                SharedPreferences prefs = getContext().getSharedPreferences("Mydata", Context.MODE_PRIVATE);
                long lastTime = prefs.getLong(newsUpdatedTimeKey, -1);
                if (lastTime != -1) {
                    long delta = System.currentTimeMillis() - lastTime;
                    int minutes = (int) (delta / (60 * 1000));
                    if (minutes > 45) {
                        loadNews(categories, true,false);
                    }

                }
            }

        }catch (Exception e){
            e.printStackTrace();
            ExceptionHandler.handleException(e,getContext());
        }
    }


    /**
     * Updates the shared dots flag from the scroll position without any debounce: leaving the top
     * clears it, and coming back to position 0 or 1 sets it; e.g. moving 0 → 3 clears it and 3 → 1
     * sets it again.
     */
    public void resetDotsFragmentState(){
        try {
            int firstVisibleItem;
            if (layoutManager instanceof LinearLayoutManager) {
                firstVisibleItem = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            } else {
                firstVisibleItem = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
            }

            // Returns when the first visible row has not moved since the last call, so repeated
            // callbacks do not flip the flag back and forth.
            if(lastFirstVisibleItem != -1){
                if((firstVisibleItem - lastFirstVisibleItem ) == 0)
                    return;
            }
            if (firstVisibleItem > 0 && dotsAtStart) {
                dotsAtStart = false;
            } else if (firstVisibleItem < 2 && !dotsAtStart) {
                dotsAtStart = true;
            }
            lastFirstVisibleItem = firstVisibleItem;
        }catch (Exception e){
            e.printStackTrace();
            ExceptionHandler.handleException(new Exception("reset dots",e),activity);
        }
    }
    /**
     * Like resetDotsFragmentState, but limited to one change per 500 ms. The flag is cleared only
     * when the caller passes false, while setting it back at position 0 or 1 ignores the argument.
     */
    public void setDotFragmentState(boolean dotAtStart){
        try {

            // E.g. a call 300 ms after the last change returns at once, while one 600 ms after it
            // goes on.
            if(lastDotsChangeTime != -1) {
                long delta = System.currentTimeMillis() - lastDotsChangeTime;
                if (delta < 500)
                    return;
            }
            int firstVisibleItem;
            if (layoutManager instanceof LinearLayoutManager) {
                firstVisibleItem = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            } else {
                firstVisibleItem = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
            }

            // An unchanged position is skipped only for requests to clear the flag; a request to
            // set it always goes on to the checks.
            if(lastFirstVisibleItem != -1){
                if(!dotAtStart && (firstVisibleItem - lastFirstVisibleItem) == 0)
                    return;
            }
            if (firstVisibleItem > 0 && dotsAtStart && !dotAtStart) {
                dotsAtStart = false;
                lastDotsChangeTime = System.currentTimeMillis();
            } else if (firstVisibleItem < 2 && !dotsAtStart ) {
                dotsAtStart = true;
                lastDotsChangeTime = System.currentTimeMillis();
            }
            lastFirstVisibleItem = firstVisibleItem;

        }catch (Exception e){
            e.printStackTrace();
            ExceptionHandler.handleException(new Exception("DotsFragmentInteract",e),activity);
        }

    }

    /**
     * Shows the matching loader, fetches the categories and returns a task that completes on the
     * UI thread. The task yields true only when a non-null result arrived while the list view
     * existed; a result that refilled newsItems before onCreateView still yields false.
     */
    private Task<Boolean> loadNews(final List<String> categories, final boolean forceRefresh, final boolean updateProgressBar){
        // The full-screen loader replaces the list only when nothing is shown yet. Otherwise a
        // forced reload that did not come from a swipe shows the smaller content loader, and a
        // swipe relies on its own spinner; this branch reads swipeRefresh, so the view must exist.
        if(updateProgressBar && (activity != null) && newsItems.size() == 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setLoadingVisible(true);
                }
            });
        }else{


            if(forceRefresh && !swipeRefresh.isRefreshing()) {
                System.out.println("Content loading true..");
                setContentLoadingVisible(true);
            }else{
                setContentLoadingVisible(false);
            }
        }
        // The continuation runs on Task.UI_THREAD_EXECUTOR, so the list and the views below are
        // changed on the UI thread.
        return NewsContentHelper.fetchNews(categories, tabIndex,  getContext(), activity, tab, 95, forceRefresh).continueWith(new Continuation<List<NewsItem>, Boolean>() {
            @Override
            public Boolean then(Task<List<NewsItem>> task) throws Exception {
                // Both loaders are hidden whatever the outcome.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoadingVisible(false);
                        setContentLoadingVisible(false);
                    }
                });
                // A failed fetch, or one with a null result, leaves newsItems untouched and only
                // reports the error.
                if(task.getError() == null && task.getResult() != null) {
                    // The list is cleared and refilled on the UI thread before a new adapter is
                    // set; the old adapter shares this list in the meantime and is notified.
                    newsItems.clear();
                    newsItems.addAll(task.getResult());
                    if (newsList != null && newsList.getAdapter() != null) {
                        newsList.getAdapter().notifyDataSetChanged();
                    }
                    if (newsList != null) {
                        try {
                            Animation animation = null;
                            try {
                                animation = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
                            }catch (Resources.NotFoundException e) {
                                ExceptionHandler.handleException(e,getContext(),false);
                                e.printStackTrace();
                            }
                            if (animation != null) {

                                // Fades the list container out; after a 50 ms pause the block
                                // below fades it back in and installs the new adapter.
                                swipeRefresh.setAnimation(animation);
                            }
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                    }

                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    Animation animationIn = AnimationUtils.loadAnimation(activity, R.anim.fade_in);

                                                    swipeRefresh.setAnimation(animationIn);
                                                } catch (Resources.NotFoundException e) {
                                                    ExceptionHandler.handleException(e, getContext(), false);
                                                    e.printStackTrace();
                                                }
                                                // A swipe that led to this load ends its spinner
                                                // here, before the 15 second watchdog does.
                                                if (swipeRefresh.isRefreshing()) {
                                                    swipeRefresh.setRefreshing(false);
                                                    setLoadingVisible(false);
                                                }
                                                if (newsList != null) {
                                                    // A new adapter over the same list starts without
                                                    // cached typefaces and rebinds every visible row.
                                                    newsList.setAdapter(new NewsItemRecyclerViewAdapter(newsItems, listener, activity));
                                                    newsList.invalidate();
                                                    newsList.setHasFixedSize(true);
                                                }
                                            }
                                        });
                                    }

                                }
                            }).start();
                        }catch (Exception e){
                            e.printStackTrace();
                            ExceptionHandler.handleException(e,activity);
                        }
                        return true;
                    }
                }else{
                    // Also reached when the result is null without an error.
                    ExceptionHandler.handleException(task.getError(),getContext(),false);
                }
                return false;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Receives the holder's current item, so it matches the row as it was last bound.
         */
        void onListFragmentInteraction(NewsItem item);
    }
}
