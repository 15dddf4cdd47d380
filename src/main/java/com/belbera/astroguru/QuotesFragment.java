/*
 * Shows a screen of text quotes. It requests quote data from QuotesUtils, and when that task
 * completes, a continuation on the UI thread sets background images on ten cards, fills nine quote
 * cards and a quote-of-the-day card from the JSON, and only then wires each card's share and copy
 * buttons. Those buttons copy the text their card holds when they are bound, so binding has to
 * follow the text being set. A separate thread looks up the banner ad view and, if the host
 * activity is still alive, posts back to the UI thread to load the ad or hide it when
 * BillingManager.premiumUpgraded is set.
 */
package com.belbera.astroguru;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import bolts.Continuation;
import bolts.Task;

import com.belbera.astroguru.billing.BillingManager;
import com.belbera.astroguru.http.JSONResult;
import com.belbera.astroguru.utils.QuotesUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The only state kept between calls is the activity captured in onCreateView; views are looked up
 * again from the inflated root wherever they are needed.
 */
public class QuotesFragment extends Fragment
{
    /**
     * Binds the ten share/copy button pairs, each to its own quote and author views; the second
     * pair belongs to the quote-of-the-day card rather than to a numbered quote. It is called from
     * the UI-thread update after the texts are set, because bindShareAndCopy copies the text at
     * binding time.
     */
    private void setupShareButtons(final View rootView)
    {
        bindShareAndCopy(rootView, R.id.quote_share1, R.id.quote_copy1, R.id.quotesText, R.id.authorText, "Share Quote");
        bindShareAndCopy(rootView, R.id.quote_share2, R.id.quote_copy2, R.id.randomQuotesText, R.id.randomQuotesAuthorText, "Share Quote");
        bindShareAndCopy(rootView, R.id.quote_share3, R.id.quote_copy3, R.id.quotesText1, R.id.authorText1, "Share Quote");
        bindShareAndCopy(rootView, R.id.quote_share4, R.id.quote_copy4, R.id.quotesText2, R.id.authorText2, "Share Quote");
        bindShareAndCopy(rootView, R.id.quote_share5, R.id.quote_copy5, R.id.quotesText3, R.id.authorText3, "Share Quote");
        bindShareAndCopy(rootView, R.id.quote_share6, R.id.quote_copy6, R.id.quotesText4, R.id.authorText4, "Share Quote");
        bindShareAndCopy(rootView, R.id.quote_share7, R.id.quote_copy7, R.id.quotesText5, R.id.authorText5, "Share Quote");
        bindShareAndCopy(rootView, R.id.quote_share8, R.id.quote_copy8, R.id.quotesText6, R.id.authorText6, "Share Quote");
        bindShareAndCopy(rootView, R.id.quote_share9, R.id.quote_copy9, R.id.quotesText7, R.id.authorText7, "Share Quote");
        bindShareAndCopy(rootView, R.id.quote_share10, R.id.quote_copy10, R.id.quotesText8, R.id.authorText8, "Share Quote");
    }

    /**
     * Host activity captured in onCreateView; the continuation uses it for background drawables
     * and error reporting, while other paths call getActivity() again.
     */
    private Activity activity;

    /**
     * Returns the inflated view at once; quote text, images and the ad arrive later through the
     * task continuation and the ad thread.
     */
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_quotes, container, false);
        // Loaded from assets once and captured by the continuation, where it is applied only to
        // the first four quote views, the random quote and the quote-of-the-day title.
        final Typeface font = Typeface.createFromAsset(rootView.getContext().getAssets(), "fonts/Roboto-Medium.ttf");
        this.activity = getActivity();

        // Quotes fetched from the server arrive on a background thread, so the continuation that
        // changes the views runs on the UI thread.
        QuotesUtils.getQuotes(getContext(), "en").continueWith(new Continuation<JSONResult, Object>() {
            // Runs once the quote task finishes, whether it succeeded or failed, and returns null
            // on every path because nothing chains on its result.
            @Override
            public Object then(Task<JSONResult> task) throws Exception {

                TextView quotesText0 = (TextView) rootView.findViewById(R.id.quotesText);
                TextView quotesText1 = (TextView) rootView.findViewById(R.id.quotesText1);
                TextView quotesText2 = (TextView) rootView.findViewById(R.id.quotesText2);
                TextView quotesText3 = (TextView) rootView.findViewById(R.id.quotesText3);
                TextView quotesText4 = (TextView) rootView.findViewById(R.id.quotesText4);
                TextView quotesText5 = (TextView) rootView.findViewById(R.id.quotesText5);
                TextView quotesText6 = (TextView) rootView.findViewById(R.id.quotesText6);
                TextView quotesText7 = (TextView) rootView.findViewById(R.id.quotesText7);
                TextView quotesText8 = (TextView) rootView.findViewById(R.id.quotesText8);

                TextView randomQuotesText = (TextView) rootView.findViewById(R.id.randomQuotesText);
                TextView quotesOfTheDay = (TextView) rootView.findViewById(R.id.quoteOfTheDayTitle);

                LinearLayout qod0 = (LinearLayout) rootView.findViewById(R.id.card_0);
                LinearLayout qod1 = (LinearLayout) rootView.findViewById(R.id.card_1);
                LinearLayout qod2 = (LinearLayout) rootView.findViewById(R.id.card_2);
                LinearLayout qod3 = (LinearLayout) rootView.findViewById(R.id.card_3);

                LinearLayout qod4 = (LinearLayout) rootView.findViewById(R.id.card_4);
                LinearLayout qod5 = (LinearLayout) rootView.findViewById(R.id.card_5);
                LinearLayout qod6 = (LinearLayout) rootView.findViewById(R.id.card_6);
                LinearLayout qod7 = (LinearLayout) rootView.findViewById(R.id.card_7);

                LinearLayout qod8 = (LinearLayout) rootView.findViewById(R.id.card_8);
                LinearLayout qod9 = (LinearLayout) rootView.findViewById(R.id.qod_quote);

                // The same list object goes into all ten getImageIndex calls, each with 30 as its
                // second argument, so whatever getImageIndex keeps in it carries from one card to
                // the next.
                ArrayList<Integer> indices = new ArrayList<Integer>();
                // Backgrounds are set before the task result is checked, so cards get images even
                // when loading quotes failed; if one call throws, that card and all after it keep
                // their layout background and the error is reported.
                try
                {
                    qod0.setBackgroundDrawable(QuotesUtils.getDrawableForIndex(activity, QuotesUtils.getImageIndex(indices,30)));
                    qod1.setBackgroundDrawable(QuotesUtils.getDrawableForIndex(activity, QuotesUtils.getImageIndex(indices,30)));
                    qod2.setBackgroundDrawable(QuotesUtils.getDrawableForIndex(activity, QuotesUtils.getImageIndex(indices,30)));
                    qod3.setBackgroundDrawable(QuotesUtils.getDrawableForIndex(activity, QuotesUtils.getImageIndex(indices,30)));

                    qod4.setBackgroundDrawable(QuotesUtils.getDrawableForIndex(activity, QuotesUtils.getImageIndex(indices,30)));
                    qod5.setBackgroundDrawable(QuotesUtils.getDrawableForIndex(activity, QuotesUtils.getImageIndex(indices,30)));
                    qod6.setBackgroundDrawable(QuotesUtils.getDrawableForIndex(activity, QuotesUtils.getImageIndex(indices,30)));
                    qod7.setBackgroundDrawable(QuotesUtils.getDrawableForIndex(activity, QuotesUtils.getImageIndex(indices,30)));
                    qod8.setBackgroundDrawable(QuotesUtils.getDrawableForIndex(activity, QuotesUtils.getImageIndex(indices,30)));
                    qod9.setBackgroundDrawable(QuotesUtils.getDrawableForIndex(activity, QuotesUtils.getImageIndex(indices,30)));
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex, activity);
                    ex.printStackTrace();
                }

                quotesText0.setTypeface(font);
                quotesText1.setTypeface(font);
                quotesText2.setTypeface(font);
                quotesText3.setTypeface(font);
                randomQuotesText.setTypeface(font);
                quotesOfTheDay.setTypeface(font);

                TextView authorText0 = (TextView) rootView.findViewById(R.id.authorText);
                TextView authorText1 = (TextView) rootView.findViewById(R.id.authorText1);
                TextView authorText2 = (TextView) rootView.findViewById(R.id.authorText2);
                TextView authorText3 = (TextView) rootView.findViewById(R.id.authorText3);
                TextView authorText4 = (TextView) rootView.findViewById(R.id.authorText4);
                TextView authorText5 = (TextView) rootView.findViewById(R.id.authorText5);
                TextView authorText6 = (TextView) rootView.findViewById(R.id.authorText6);
                TextView authorText7 = (TextView) rootView.findViewById(R.id.authorText7);
                TextView authorText8 = (TextView) rootView.findViewById(R.id.authorText8);

                TextView randomQuotesAuthorText = (TextView) rootView.findViewById(R.id.randomQuotesAuthorText);

                // On failure the whole quotes container is hidden and the task's error is
                // reported; no text is set and no share buttons are bound.
                if(task.isFaulted()) {
                    rootView.findViewById(R.id.quotesContainer).setVisibility(View.GONE);
                    ExceptionHandler exceptionHandler = new ExceptionHandler();
                    exceptionHandler.handleException(task.getError(), getActivity());
                }
                else{
                    try {
                        JSONObject quotesJO = task.getResult().jsonObject;
                        // The response must hold a "quotes" array; a missing key or a value of
                        // another type throws here and reaches the outer catch, which reports it
                        // without touching the text views.
                        JSONArray quotesArr = (JSONArray) quotesJO.get("quotes");


                        List<String> quotesList = new ArrayList<>();
                        List<String> authorList = new ArrayList<>();


                        // Checked before reading preferences because getActivity() is dereferenced
                        // below; returning here leaves the text views as inflated.
                        if(getActivity() == null || getActivity().isFinishing()) {
                            return null; //current activity isn't visible
                        }

                        // The saved zodiac sign, or "Default" when none is stored, is mapped by
                        // QuotesUtils to the array position of that sign's quote.
                        SharedPreferences prefs = getActivity().getSharedPreferences("Mydata", Context.MODE_PRIVATE);
                        String zodiac = prefs.getString("Zodiac", "Default");
                        int indexForZod = QuotesUtils.getIndexForZod(zodiac, getActivity());

                        String quote = null;
                        String author = null;

                        // Each element is treated as either a stored-quotes entry or a
                        // quote-of-the-day entry, and elements with neither key are skipped. With
                        // more than one stored-quotes element the lists grow past nine and only
                        // the first nine are shown; with more than one quote-of-the-day element
                        // the last complete one wins.
                        for (int i = 0; i < quotesArr.length(); i++) {
                            JSONObject temp = quotesArr.getJSONObject(i);

                            boolean hasQuotes = temp.has("storedQuotes");
                            if(hasQuotes) {
                                JSONArray quotesJA = temp.getJSONArray("storedQuotes");

                                // The first card takes the quote at the zodiac position, and the
                                // other eight always take positions 12 to 19, so the array needs
                                // at least 20 entries. A shorter array makes getJSONObject throw,
                                // and the whole update is reported instead of shown. Each author
                                // gets a "- " prefix, so "X" becomes "- X".
                                JSONObject quote1 = quotesJA.getJSONObject(indexForZod).getJSONObject("quote");
                                String quote1Text = QuotesUtils.parseQuote(quote1.getString("text"));
                                String author1Text = "- " + quote1.getString("author");
                                quotesList.add(quote1Text);
                                authorList.add(author1Text);

                                JSONObject quote2 = quotesJA.getJSONObject(12).getJSONObject("quote");
                                String quote2Text = QuotesUtils.parseQuote(quote2.getString("text"));
                                String author2Text = "- " + quote2.getString("author");
                                quotesList.add(quote2Text);
                                authorList.add(author2Text);

                                JSONObject quote3 = quotesJA.getJSONObject(13).getJSONObject("quote");
                                String quote3Text = QuotesUtils.parseQuote(quote3.getString("text"));
                                String author3Text = "- " + quote3.getString("author");
                                quotesList.add(quote3Text);
                                authorList.add(author3Text);

                                JSONObject quote4 = quotesJA.getJSONObject(14).getJSONObject("quote");
                                String quote4Text = QuotesUtils.parseQuote(quote4.getString("text"));
                                String author4Text = "- " + quote4.getString("author");
                                quotesList.add(quote4Text);
                                authorList.add(author4Text);

                                JSONObject quote5 = quotesJA.getJSONObject(15).getJSONObject("quote");
                                String quote5Text = QuotesUtils.parseQuote(quote5.getString("text"));
                                String author5Text = "- " + quote5.getString("author");
                                quotesList.add(quote5Text);
                                authorList.add(author5Text);

                                JSONObject quote6 = quotesJA.getJSONObject(16).getJSONObject("quote");
                                String quote6Text = QuotesUtils.parseQuote(quote6.getString("text"));
                                String author6Text = "- " + quote6.getString("author");
                                quotesList.add(quote6Text);
                                authorList.add(author6Text);

                                JSONObject quote7 = quotesJA.getJSONObject(17).getJSONObject("quote");
                                String quote7Text = QuotesUtils.parseQuote(quote7.getString("text"));
                                String author7Text = "- " + quote7.getString("author");
                                quotesList.add(quote7Text);
                                authorList.add(author7Text);

                                JSONObject quote8 = quotesJA.getJSONObject(18).getJSONObject("quote");
                                String quote8Text = QuotesUtils.parseQuote(quote8.getString("text"));
                                String author8Text = "- " + quote8.getString("author");
                                quotesList.add(quote8Text);
                                authorList.add(author8Text);

                                JSONObject quote9 = quotesJA.getJSONObject(19).getJSONObject("quote");
                                String quote9Text = QuotesUtils.parseQuote(quote9.getString("text"));
                                String author9Text = "- " + quote9.getString("author");
                                quotesList.add(quote9Text);
                                authorList.add(author9Text);
                            }
                            else {
                                boolean hasQOTD = temp.has("qod");
                                if(hasQOTD) {
                                    JSONObject qod = temp.getJSONObject("qod");
                                    try
                                    {
                                        boolean hasQuote = qod.has("quote");
                                        boolean hasAuthor = qod.has("author");
                                        // A quote of the day missing either field hides its quote
                                        // view and moves on to the next element, leaving quote and
                                        // author unchanged; if they are still null afterwards, the
                                        // whole layout is hidden later.
                                        if (!hasQuote || !hasAuthor) {
                                            final View qodQuote = rootView.findViewById(R.id.qod_quote);
                                            // This already runs on the UI thread, so runOnUiThread
                                            // runs the action at once rather than queueing it.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    qodQuote.setVisibility(View.GONE);
                                                }
                                            });

                                            continue;
                                        }

                                        quote = qod.getString("quote");
                                        // Quote-of-the-day text is wrapped in double quotes here,
                                        // while stored quotes go through QuotesUtils.parseQuote
                                        // instead.
                                        quote = "\"" + quote + "\"";

                                        author = qod.getString("author");
                                        author = "- " + author;
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }


                        // Final copies let the Runnable capture the last quote-of-the-day values
                        // the loop found.
                        final String qodQuote = quote;
                        final String qodAuthor = author;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Text is set only when stored quotes were found. The nine get
                                    // calls need at least nine entries; with fewer, the exception
                                    // reaches the catch below after the earlier cards were filled,
                                    // and no share buttons are bound.
                                    if (quotesList.size() > 0 && authorList.size() > 0) {
                                        quotesText0.setText(quotesList.get(0));
                                        quotesText1.setText(quotesList.get(1));
                                        quotesText2.setText(quotesList.get(2));
                                        quotesText3.setText(quotesList.get(3));
                                        quotesText4.setText(quotesList.get(4));
                                        quotesText5.setText(quotesList.get(5));
                                        quotesText6.setText(quotesList.get(6));
                                        quotesText7.setText(quotesList.get(7));
                                        quotesText8.setText(quotesList.get(8));

                                        authorText0.setText(authorList.get(0));
                                        authorText1.setText(authorList.get(1));
                                        authorText2.setText(authorList.get(2));
                                        authorText3.setText(authorList.get(3));
                                        authorText4.setText(authorList.get(4));
                                        authorText5.setText(authorList.get(5));
                                        authorText6.setText(authorList.get(6));
                                        authorText7.setText(authorList.get(7));
                                        authorText8.setText(authorList.get(8));

                                        // A missing or empty quote of the day, or one without an
                                        // author, hides the whole quote-of-the-day layout rather
                                        // than showing blank text.
                                        if(qodQuote == null || qodQuote.length() == 0 || qodAuthor == null) {
                                            rootView.findViewById(R.id.qod_layout).setVisibility(View.GONE);
                                        }
                                        else {
                                            randomQuotesText.setText(qodQuote);
                                            randomQuotesAuthorText.setText(qodAuthor);
                                        }
                                        try {
                                            rootView.invalidate();
                                        } catch (Exception ex) {
                                            ExceptionHandler.handleException(ex, getActivity());
                                            ex.printStackTrace();
                                        }
                                        // Must come after every setText above, because
                                        // bindShareAndCopy copies each card's current text into
                                        // its listeners; binding earlier would share the layout's
                                        // initial text.
                                        setupShareButtons(rootView);
                                    }
                                }catch (Exception ex){
                                    ExceptionHandler exceptionHandler = new ExceptionHandler();
                                    exceptionHandler.handleException(ex, getActivity());
                                }
                            }
                            });
                    } catch (Exception e) {
                        ExceptionHandler exceptionHandler = new ExceptionHandler();
                        exceptionHandler.handleException(e, getActivity());
                    }
                }

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
            // The separate thread only looks up the view and builds the request. Loading or hiding
            // is posted to the UI thread, and it is skipped entirely if the activity is gone or
            // finishing by then.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final AdView mAdView = (AdView) rootView.findViewById(R.id.quotesAdView);
                    final AdRequest adRequest = new AdRequest.Builder().build();
                    if (QuotesFragment.this.getActivity() != null && !QuotesFragment.this.getActivity().isFinishing ()) {
                        QuotesFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // When premiumUpgraded is set, the ad view is hidden instead of
                                // loaded.
                                if (!BillingManager.premiumUpgraded) {
                                    mAdView.loadAd(adRequest);
                                } else {
                                    mAdView.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
            }).start();



        return rootView;
    }

    /**
     * Takes a snapshot of one card's quote and author text and builds the shared string as quote +
     * " -" + author, so quote "Q" and author "A" give "Q -A"; later changes to the views don't
     * reach the listeners. The same string feeds both the share chooser and the clipboard. If a
     * view id isn't found, the call on null throws, the error is reported, and the card is left
     * wholly or partly unbound.
     */
    private void bindShareAndCopy(View rootView, int share_button_id, int copy_button_id, int quote_text_id, int author_text_id, String title)
    {
        try{
            ImageButton shareButton = (ImageButton) rootView.findViewById(share_button_id);
            ImageButton copyQuoteView = (ImageButton) rootView.findViewById(copy_button_id);

            TextView quote = (TextView) rootView.findViewById(quote_text_id);
            TextView author = (TextView) rootView.findViewById(author_text_id);
            final String quoteText = quote.getText().toString();
            final String authorText = author.getText().toString();
            final String shareText = quoteText.concat(" -").concat(authorText);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        // title is passed to ShareUtils along with the text; the chooser's own
                        // heading comes from the quotes tab title string.
                        Intent shareIntent = ShareUtils.getShareIntent(title, shareText);
                        QuotesFragment.this.startActivity(Intent.createChooser(shareIntent, getString(R.string.quotes_tab_title)));


                        // The analytics event is sent only after the chooser has started, so a
                        // failure there skips it and is reported instead of crashing the click.
                        GAEventTracker gaEventTracker = new GAEventTracker();
                        gaEventTracker.trackGAEvent((Application) getActivity().getApplication(),"Quote Shared");
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();

                        ExceptionHandler exceptionHandler = new ExceptionHandler();
                        exceptionHandler.handleException(ex, getActivity());
                    }
                }
            });

            copyQuoteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ClipboardManager clipboard = (ClipboardManager) QuotesFragment.this.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        // The clip label is fixed; shareText is the content copied.
                        ClipData clip = ClipData.newPlainText("AstroGuru Quote", shareText);
                        clipboard.setPrimaryClip(clip);

                        // The toast confirms the copy before the analytics event is sent.
                        Toast toast = Toast.makeText(QuotesFragment.this.getActivity(), QuotesFragment.this.getActivity().getResources().getString(R.string.copy_quote_toast), Toast.LENGTH_SHORT);
                        toast.show();

                        GAEventTracker gaEventTracker = new GAEventTracker();
                        gaEventTracker.trackGAEvent((Application) getActivity().getApplication(),"Quote Copied");
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();

                        ExceptionHandler exceptionHandler = new ExceptionHandler();
                        exceptionHandler.handleException(ex, getActivity());
                    }
                }
            });
        }
        catch(Exception ex){
            ex.printStackTrace();

            ExceptionHandler exceptionHandler = new ExceptionHandler();
            exceptionHandler.handleException(ex, getActivity());
        }
    }
}
