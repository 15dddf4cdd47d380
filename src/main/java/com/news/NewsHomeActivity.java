package com.news;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.belbera.astroguru.Application;
import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.R;
import com.belbera.astroguru.detection.ScreenTracker;
import com.belbera.astroguru.utils.AdLoader;
import com.google.android.material.tabs.TabLayout;
import com.news.tagging.TaggingUtils;

import java.util.ArrayList;

/**
 * News reader with the for you, headlines and bookmarks tabs. Back leaves through the ad path.
 */
public class NewsHomeActivity extends AppCompatActivity implements NewsItemsFragment.OnListFragmentInteractionListener {

    /**
     * Set in onCreate and read by onListFragmentInteraction, which can only run after that.
     */
    private SharedPreferences prefs;

    @Override
    public void onBackPressed() {
        // Back goes through AdLoader; back() performs the actual navigation.
        AdLoader.showAd(this, "NewsHomeActivity");
    }

    /**
     * Any exception while leaving is swallowed, so a failure keeps the user here.
     */
    public void back() {
        try {
            super.onBackPressed();
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_home);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = getSharedPreferences("Mydata", Context.MODE_PRIVATE);

        // The order must match the tab indexes NewsTabsViewPagerAdapter titles by.
        ArrayList<Fragment> tabFragments = new ArrayList<>();
        // The first argument and the string key pass through as they are. Each fragment also
        // receives its own tab index.
        tabFragments.add(NewsItemsFragment.newInstance(1, "for_you", NewsTabsViewPagerAdapter.FOR_YOU));
        tabFragments.add(NewsItemsFragment.newInstance(1, "headlines", NewsTabsViewPagerAdapter.HEADLINES));
        tabFragments.add(BookmarkItemsFragment.newInstance(1, NewsTabsViewPagerAdapter.BOOKMARKS));

        ViewPager viewPager = findViewById(R.id.news_view_pager);
        viewPager.setAdapter(new NewsTabsViewPagerAdapter(getSupportFragmentManager(), tabFragments));
        TabLayout tabLayout = findViewById(R.id.news_tabs);
        tabLayout.setupWithViewPager(viewPager);

        new ScreenTracker().trackScreen("NewsHomePage", (Application) getApplication());
    }

    @Override
    public void onListFragmentInteraction(NewsItem item) {
        // The extra keys must match the ones NewsContentActivity reads, or its page opens without
        // a title, URL or article ID.
        Intent intent = new Intent(getApplicationContext(), NewsContentActivity.class);
        intent.putExtra("articleID", item.id);
        intent.putExtra("url", item.articleUrl);
        intent.putExtra("publisher", item.publisher);
        intent.putExtra("imageUrl", item.imageUrl);
        intent.putExtra("title", item.title);
        intent.putStringArrayListExtra("tags", item.tags);

        startActivity(intent);
        // This has to run right after startActivity to apply the enter and exit animations to that
        // transition.
        overridePendingTransition(R.anim.enter, R.anim.exit);

        // The view is tagged here because NewsContentActivity tags it only when opened from a
        // notification, so each open is tagged once. A tagging failure is reported and the article
        // still opens.
        try {
            TaggingUtils.addTag(prefs, item.id, item.tags, "view", getApplicationContext());
        } catch (Exception e) {
            ExceptionHandler.handleException(e, getApplication(), false);
            e.printStackTrace();
        }
    }
}
