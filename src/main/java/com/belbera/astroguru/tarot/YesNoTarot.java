/*
 * Asks a yes/no question, shows one face-down major arcana card, then opens
 * YesNoTarotResultActivity with the card and the question. The card can be flipped only while the
 * question field holds text, and the result opens only after the flip. On creation the screen also
 * records the current language as an analytics dimension and logs a screen view. The draw happens
 * once in onCreate, and the flip and show-reading handlers share the cardFlipped field.
 */
package com.belbera.astroguru.tarot;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belbera.astroguru.Application;
import com.belbera.astroguru.GAEventTracker;
import com.belbera.astroguru.R;
import com.belbera.astroguru.detection.ScreenTracker;
import com.belbera.astroguru.utils.AdLoader;
import com.belbera.astroguru.utils.LocaleHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.wajahatkarim3.easyflipview.EasyFlipView;

import java.util.List;

public class YesNoTarot extends AppCompatActivity {

    /**
     * Becomes true only after a flip allowed by a non-empty question.
     */
    boolean cardFlipped = false;
    /**
     * Assigned after the flip listener is created. The listener reads it only on a tap, which
     * comes after onCreate has finished, so it is set by then.
     */
    private EditText questionField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onCreate(getApplicationContext());
        LocaleHelper.updateContext(getApplicationContext());

        setContentView(R.layout.activity_yesno_tarot);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar tb = getSupportActionBar();
        Drawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.purple_1));
        tb.setBackgroundDrawable(colorDrawable);

        getSupportActionBar().setElevation(0f);
        tb.setDisplayHomeAsUpEnabled(true);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        GAEventTracker gaEventTracker = new GAEventTracker();
        // Records the current language from LocaleHelper for analytics before any card is drawn.
        gaEventTracker.trackGADimension((Application) getApplication(),"YesNoSession", "Language", LocaleHelper.language, 4);
        ScreenTracker screenTracker = new ScreenTracker();
        screenTracker.trackScreen("YesNoTarot", (Application) getApplication());

        // Three names are shuffled out, but only the first is shown and passed on; unlike
        // OneCardTarot, no reversal is chosen here.
        final List<String> majorCards = TarotHelper.getMajorCards(3);

        final EasyFlipView tarotCard = findViewById(R.id.tarotCard);

        ImageView tarotImage = findViewById(R.id.tarotImage);
        Drawable tarotDrawable = TarotHelper.getImageForCard(majorCards.get(0),getApplicationContext());

        if(tarotDrawable != null) {
            tarotImage.setImageDrawable(tarotDrawable);
        }

        tarotCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty question blocks the flip and shows an instruction. The listener stays
                // attached, so the user can tap again after typing.
                if(TextUtils.isEmpty(questionField.getText())) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_question_instruction), Toast.LENGTH_SHORT).show();
                } else {
                    tarotCard.flipTheView();
                    // Removing the listener keeps the card face up after the first successful
                    // flip.
                    tarotCard.setOnClickListener(null);
                    cardFlipped = true;
                }
            }
        });

        questionField = findViewById(R.id.yes_no_question);

        View showTarotReading = findViewById(R.id.showReading);
        showTarotReading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cardFlipped){
                    Intent oneCardTarotResultActivity = new Intent(getApplicationContext(), YesNoTarotResultActivity.class);
                    oneCardTarotResultActivity.putExtra("card1", majorCards.get(0));
                    // The question is read at tap time, so any edits made after the flip are what
                    // gets sent.
                    oneCardTarotResultActivity.putExtra("question", questionField.getText().toString());
                    startActivity(oneCardTarotResultActivity);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.open_tarot_instruction), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back is routed to AdLoader with this screen's tag; the default back action runs only
        // through back().
        AdLoader.showAd(YesNoTarot.this, "YesNoTarot");
    }

    public void back(){
        try {
            super.onBackPressed();
        } catch (Exception ignored) {
        }
    }

}
