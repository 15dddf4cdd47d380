/*
 * Lets the user draw one major arcana card face down, flip it with a tap, then open
 * OneCardTarotResultActivity for it. The card and its orientation are chosen once in onCreate and
 * captured by the click listeners. The cardFlipped field links the flip listener to the
 * show-reading button, so the result opens only after the flip.
 */
package com.belbera.astroguru.tarot;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belbera.astroguru.R;
import com.belbera.astroguru.utils.AdLoader;
import com.belbera.astroguru.utils.LocaleHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.wajahatkarim3.easyflipview.EasyFlipView;

import java.util.List;

public class OneCardTarot extends AppCompatActivity {

    /**
     * Set only by the card's tap handler and read by the show-reading handler. The value is not
     * saved, so a recreated activity starts unflipped with a fresh draw.
     */
    boolean cardFlipped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.updateContext(getApplicationContext());

        setContentView(R.layout.activity_onecard_tarot);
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

        // Three distinct names are drawn, but only the first is used on this screen.
        final List<String> majorCards = TarotHelper.getMajorCards(3);

        final EasyFlipView tarotCard = findViewById(R.id.tarotCard);

        ImageView tarotImage = findViewById(R.id.tarotImage);
        Drawable tarotDrawable = TarotHelper.getImageForCard(majorCards.get(0),getApplicationContext());

        boolean reverse = false;
        // Math.random() lies in [0, 1), so a card comes out reversed about 35% of the time.
        if(Math.random()>0.65) {
            reverse = true;
        }
        final boolean is_reversed = reverse;
        // The rotation is applied only when the image resolved. Without a drawable, the layout's
        // image stays upright, but the reversed flag is still passed on.
        if(tarotDrawable != null) {
            if(is_reversed)
                tarotImage.setRotation(180);

            tarotImage.setImageDrawable(tarotDrawable);
        }


        // The listener removes itself after the first flip, so later taps cannot flip the card
        // back face down.
        tarotCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tarotCard.flipTheView();
                tarotCard.setOnClickListener(null);
                cardFlipped = true;
            }
        });

        View showTarotReading = findViewById(R.id.showReading);
        showTarotReading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the name and orientation as "card1" and "isReversed", the extras that
                // OneCardTarotResultActivity reads.
                if (cardFlipped == true) {
                    Intent oneCardTarotResultActivity = new Intent(getApplicationContext(), OneCardTarotResultActivity.class);
                    oneCardTarotResultActivity.putExtra("card1", majorCards.get(0));
                    oneCardTarotResultActivity.putExtra("isReversed", is_reversed);
                    startActivity(oneCardTarotResultActivity);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.open_tarot_instruction), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        AdLoader.showAd(OneCardTarot.this, "OneCardTarot");
    }

    public void back(){
        try {
            super.onBackPressed();
        } catch (Exception ignored) {
        }
    }

}
