/*
 * Shows five quote images for today. It asks QuotesUtils for the day's image URLs in the current
 * language, loads each into an image view with a local placeholder, and then gives each image its
 * own share button. Image loading and share binding sit in separate try blocks, so the buttons are
 * still bound when loading fails.
 */
package com.belbera.astroguru;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belbera.astroguru.utils.LocaleHelper;
import com.belbera.astroguru.utils.QuotesUtils;
import com.news.NewsItemRemoteImageView;
import com.news.RemoteImageView;

import org.json.JSONArray;

public class QuotesImagesFragment extends Fragment
{
    /**
     * Makes a click on the button share the given image together with a message built from the app
     * name, the quotes tab title and a store link; the chooser is titled with the share summary
     * string. Errors are reported rather than crashing the click.
     */
    private void bindShareClick(View share_button, RemoteImageView imageView, Activity activity)
    {
        final RemoteImageView finalImageView = imageView;
        final Activity finalActivity = activity;
        share_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String message = finalActivity.getResources().getString(R.string.app_name) + " " + finalActivity.getResources().getString(R.string.quotes_tab_title)+ ": https://play.google.com/store/apps/details?id=com.belbera.astroguru";
                    Intent shareIntent = ShareUtils.getShareIntent(message, finalImageView, finalActivity);
                    finalActivity.startActivity(Intent.createChooser(shareIntent, finalActivity.getString(R.string.share_title_summary)));
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex, finalActivity);
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Host activity captured in onCreateView and passed to QuotesUtils, the error handler and
     * every share binding.
     */
    private Activity activity;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_quotes_images, container, false);
        activity =  getActivity();
        // Only the first two characters of LocaleHelper.language are passed, so it must hold at
        // least two, and "en-US" becomes "en". Five URLs are requested to match the five image
        // views below.
        JSONArray quotesUrl = QuotesUtils.getTodaysQuoteImages(activity, LocaleHelper.language.substring(0,2), 5);
        NewsItemRemoteImageView img1 = rootView.findViewById(R.id.quoteImage1);
        NewsItemRemoteImageView img2 = rootView.findViewById(R.id.quoteImage2);
        NewsItemRemoteImageView img3 = rootView.findViewById(R.id.quoteImage3);
        NewsItemRemoteImageView img4 = rootView.findViewById(R.id.quoteImage4);
        NewsItemRemoteImageView img5 = rootView.findViewById(R.id.quoteImage5);
        try {
            // URL i goes to image i+1; an array with fewer than five entries throws at the first
            // missing index, so the remaining images stay unloaded while those already requested
            // are kept.
            img1.loadRemoteImage(quotesUrl.getString(0), getResources().getDrawable(R.drawable.space1));
            img2.loadRemoteImage(quotesUrl.getString(1), getResources().getDrawable(R.drawable.space2));
            img3.loadRemoteImage(quotesUrl.getString(2), getResources().getDrawable(R.drawable.space3));
            img4.loadRemoteImage(quotesUrl.getString(3), getResources().getDrawable(R.drawable.space4));
            img5.loadRemoteImage(quotesUrl.getString(4), getResources().getDrawable(R.drawable.space5));
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex, (Activity)activity);
            ex.printStackTrace();
        }
        try
        {
            View share1 = rootView.findViewById(R.id.quote_share1);
            View share2 = rootView.findViewById(R.id.quote_share2);
            View share3 = rootView.findViewById(R.id.quote_share3);
            View share4 = rootView.findViewById(R.id.quote_share4);
            View share5 = rootView.findViewById(R.id.quote_share5);
            bindShareClick(share1, img1, activity);
            bindShareClick(share2, img2, activity);
            bindShareClick(share3, img3, activity);
            bindShareClick(share4, img4, activity);
            bindShareClick(share5, img5, activity);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex, (Activity)activity);
            ex.printStackTrace();
        }
        return rootView;
    }
}
