/*
 * Shows three language rows (English, Spanish, French), marks the chosen one and applies it. Each
 * select method clears every row, highlights its own and calls updateLanguage. updateLanguage sets
 * the default Locale, updates MainActivity's resources, saves the code and tells MainActivity and
 * SettingMain to refresh. onCreate reads the current code, playback state, title and logo from the
 * static MainActivity.main, so that activity must already exist. The title scrolls sideways while
 * pressed, driven by a background thread that posts one-pixel steps to the UI thread.
 */
package org.bratebex.lovefmguinee2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Locale;

/**
 * This class allows the user to choose a language between English, French and Spanish.
 *
 */
public class LanguageSettings extends Activity {

    /**
     * Row containers for the three languages; their background shows which row is selected.
     */
    View englishV, spanishV, frenchV;
    /**
     * Check marks inside the rows; at most one is visible after any select method runs.
     */
    View englishChk, spanishChk, frenchChk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_settings);
        // Here we select the proper default language

         englishV = findViewById(R.id.lang1);
         spanishV = findViewById(R.id.lang2);
         frenchV = findViewById(R.id.lang3);

        englishChk = findViewById(R.id.lang1_chk);
        spanishChk = findViewById(R.id.lang2_chk);
        frenchChk = findViewById(R.id.lang3_chk);
        // Codes are "en", "sp" and "fr"; null, empty or any other code falls back to English.
        // Selecting here also runs updateLanguage, so opening the screen re-saves and
        // re-broadcasts the current language.
        String lang = MainActivity.main.lang;
        if (lang != null && !lang.isEmpty()) {
            if (lang.equals("en")) {
                selectEnglish(null);
            } else if (lang.equals("sp")) {
                selectSpanish(null);
            } else if (lang.equals("fr")) {
                selectFrench(null);
            } else {
                selectEnglish(null);
            }
        } else {
            selectEnglish(null);
        }

        // Here we update the play button
        ToggleButton bgPlayPause = (ToggleButton) findViewById(R.id.playbutton);
        // Mirrors the shared playing flag; the icon below shows pause while playing and play while
        // stopped.
        bgPlayPause.setChecked(MainActivity.main.playing);
        // update the default play/pause icon
        if (bgPlayPause.isChecked()) {
            bgPlayPause.setBackgroundResource(R.drawable.barpausebutton1);
        } else {
            bgPlayPause.setBackgroundResource(R.drawable.barplaybutton1);
        }

        // The background play control is hidden here only while nothing plays.
        if (!MainActivity.main.playing) {
            findViewById(R.id.background_play).setVisibility(View.GONE);
        }

        try {
            // Update title and numbers:
            TextView stationname = (TextView) findViewById(R.id.login_instruction);

            // Code to auto scroll the title:
            stationname.setOnTouchListener(new View.OnTouchListener() {
                // Shared by the touch callback, the UI-thread runnables and the scroller thread,
                // hence volatile; the thread loops only while it stays true.
                private volatile boolean pressed;
                // The running scroller thread, if any; a new one starts only when this is null or
                // has ended.
                private Thread scroller;

                public boolean onTouch(View v, MotionEvent event) {
                    final HorizontalScrollView titleScroll;
                    boolean res = false;
                    titleScroll = (HorizontalScrollView) findViewById(R.id.title_scroll);
                    // Every event clears the flag first; for DOWN and MOVE the posted runnable
                    // sets it again, so a live scroller keeps going across move events, while any
                    // other event leaves it cleared and lets the thread end.
                    pressed = false;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:

                            // animate
                            titleScroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    pressed = true;
                                    // one scrolling thread at a time, which the move events keep going
                                    if (scroller != null && scroller.isAlive()) {
                                        return;
                                    }
                                    scroller = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // With a 1-pixel step every 20 ms the title moves
                                            // about 50 pixels per second; the flag is rechecked
                                            // after each step, so the thread stops within one step
                                            // of release.
                                            while (pressed) {
                                                try {
                                                    Thread.sleep(20);
                                                    titleScroll.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            titleScroll.smoothScrollBy(1, 0);
                                                        }
                                                    });
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                                    scroller.start();
                                }
                            });

                            // Consuming DOWN is what lets this view receive the MOVE and UP events
                            // that follow.
                            res = true;
                            break;
                        case MotionEvent.ACTION_UP:
                            titleScroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        pressed = false;
                                        titleScroll.smoothScrollTo(0, 0);
                                    } catch (Exception e) {

                                    }
                                }
                            });
                            res = true;
                            break;
                        default:
                            // Other actions, such as cancel, are not consumed and leave the flag
                            // cleared.
                            res = false;
                    }
                    return res;

                }
            });
            stationname.setText(MainActivity.main.titleStr);

            // Load Station logo

            Button stationBG = (Button) findViewById(R.id.thumbnail);
            Bitmap background = MainActivity.main.getBackground();
            BitmapDrawable bdrawable = new BitmapDrawable(background);
            // Falls back to the bundled station logo when MainActivity has no background bitmap.
            if (background != null) {
                stationBG.setBackground(bdrawable);
            } else {
                stationBG.setBackgroundResource(R.drawable.station_logo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void back(View view) {
        finish();
        // Called after finish() so this pair replaces the default closing animation.
        overridePendingTransition(R.anim.left_to_right2, R.anim.right_to_left2);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem settingsItem = menu.findItem(R.id.action_settings);
        if (settingsItem != null) {
            settingsItem.setVisible(false);
        }
        // Returning false means the options menu is not displayed for this activity.
        return false;
    }

    /**
     * Resets all three rows to the unselected background and hides every check mark before a
     * select method marks one.
     */
    public void clearSelection() {
        englishV.setBackgroundResource(R.drawable.row_selector);
        spanishV.setBackgroundResource(R.drawable.row_selector);
        frenchV.setBackgroundResource(R.drawable.row_selector);

        englishChk.setVisibility(View.GONE);
        spanishChk.setVisibility(View.GONE);
        frenchChk.setVisibility(View.GONE);
    }

    /**
     * This function updates the language based on desired string lang.
     *
     * @param lang two letters string representing the desired language.
     */
    private void updateLanguage(String lang) {
        Locale locale = new Locale(lang);
        // Changes the process-wide default Locale, not just this screen's resources.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;

        MainActivity.main.getBaseContext().getResources().updateConfiguration(config,
                MainActivity.main.getBaseContext().getResources().getDisplayMetrics());

        // Save current value:
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("language", lang);
        // commit() writes synchronously, so the choice is stored before the other screens are told
        // to refresh.
        editor.commit();

        MainActivity.main.lang = lang;
        ((TextView) findViewById(R.id.app_title)).setText(R.string.language);


        MainActivity.main.updateLanguage(lang);

        // Requires SettingMain.setting to be set; it is dereferenced on every selection, including
        // the one made from onCreate.
        SettingMain.setting.updateLanguage(lang);
    }

    /**
     * Click handler, also called from onCreate with null; the view argument is not used.
     */
    public void selectEnglish(View view) {
        clearSelection();
        englishV.setBackgroundResource(R.drawable.selrow_selector);
        englishChk.setVisibility(View.VISIBLE);
        updateLanguage("en");
    }

    public void selectSpanish(View view) {
        clearSelection();
        spanishV.setBackgroundResource(R.drawable.selrow_selector);
        spanishChk.setVisibility(View.VISIBLE);
        updateLanguage("sp");
    }

    public void selectFrench(View view) {
        clearSelection();
        frenchV.setBackgroundResource(R.drawable.selrow_selector);
        frenchChk.setVisibility(View.VISIBLE);
        updateLanguage("fr");
    }


    /**
     * Sets the icon from the toggle's new checked state, then passes true to MainActivity when the
     * button is now unchecked, and refreshes SettingMain's background-play control.
     */
    public void clickPlayPause(View view) {
        ToggleButton bgPlayPause = (ToggleButton) view;
        if (bgPlayPause.isChecked()) {
            bgPlayPause.setBackgroundResource(R.drawable.barpausebutton1);
        } else {
            bgPlayPause.setBackgroundResource(R.drawable.barplaybutton1);
        }
        MainActivity.main.makeDataCall(!bgPlayPause.isChecked());
        SettingMain.setting.updateBGPlay();
    }

    public void goToStation(View view) {
        finish();
        overridePendingTransition(android.R.anim.slide_out_right, android.R.anim.slide_in_left);

        // Finishes this screen and then runs SettingMain's back handler with the same view.
        SettingMain.setting.back(view);
    }

}
