/*
 * Runs a single translation screen: two spinners pick the source and target languages, and text
 * that is typed or dictated through the platform speech recognizer goes to the translation library
 * on a background task. The result is shown with copy, share and read-aloud actions. Spinner
 * positions index directly into Language.values(), so the label order built by GetAllValues must
 * line up with that enum's order. The activity field translatedText is the shared state:
 * translateText writes it off the UI thread, and the copy, share and speak handlers read it later.
 * Most user actions also call showInterstitial, which either shows an interstitial ad or loads one
 * and shows it once it is ready.
 */
package di.que.translator;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.memetix.mst.detect.Detect;
import com.memetix.mst.language.Language;
import com.memetix.mst.language.SpokenDialect;
import com.memetix.mst.speak.Speak;
import com.memetix.mst.translate.Translate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class TranslateActivity extends Activity {

    Spinner selectOri;
    Spinner selectTarget;
    EditText textTranslate;
    ImageView voiceTranslate;
    Button translateNow;
    ImageView spinswitch;
    TextView targetLanguage;
    TextView textTranslated;
    ImageView copyTranslated;
    ImageView speechTranslated;
    ImageView shareTranslated;
    ProgressBar loading;
    ProgressBar loadingSpeech;
    ImageView rateApp;
    LinearLayout showTranslated;

    String inputText;
    /**
     * Written by translateText on bgStuff's background thread and read by the copy, share and
     * speak handlers. If translation throws, this field keeps whatever it held before, because the
     * error message only goes into bgStuff's own field.
     */
    String translatedText;
    String recordedText;

    private InterstitialAd interstitialAd;

    /**
     * Indexed by spinner position in translateText and bgSpeak, so entry i of GetAllValues must
     * name the same language as languages[i].
     */
    Language[] languages = Language.values();
    SpokenDialect[] dialects = SpokenDialect.values();

    final int REQ_CODE_SPEECH_INPUT = 100;
    /**
     * Scratch slot used by the switch handler to swap the two spinner selections.
     */
    int tempidx = 0;
    /**
     * Set to the English name of the detected source language on each translateText call that gets
     * past the translation step.
     */
    String detectedLanguage = "";

    @Override
    protected void onCreate(Bundle icicle) {

        // Window features must be requested before any content is set, so this call has to stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(icicle);
        setContentView(R.layout.activity_translate);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

        // Called before initialView, so the first ad load starts as soon as the screen is created.
        showInterstitial();

        initialView();
    }

    public void showInterstitial() {
        // If an ad is already loaded it is shown at once; otherwise a load starts and the listener
        // shows the ad when it arrives. Each call made while nothing is loaded sets a fresh
        // listener, replacing the one set by an earlier call.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            interstitialAd.loadAd(adRequest);
            AdListener adListener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    interstitialAd.show();
                }
            };
            interstitialAd.setAdListener(adListener);
        }
    }

    public void initialView() {

        selectOri = (Spinner) findViewById(R.id.SELECT_ORI_LANGUAGE);
        selectTarget = (Spinner) findViewById(R.id.SELECT_TARGET_LANGUAGE);
        textTranslate = (EditText) findViewById(R.id.TEXT_TRANSLATE);
        voiceTranslate = (ImageView) findViewById(R.id.VOICE_TRANSLATE);
        translateNow = (Button) findViewById(R.id.TRANSLATE);
        spinswitch = (ImageView) findViewById(R.id.switch_btn);
        showTranslated = (LinearLayout) findViewById(R.id.SHOW_TRANSLATED);
        targetLanguage = (TextView) findViewById(R.id.TARGET_LANGUAGE);
        textTranslated = (TextView) findViewById(R.id.TEXT_TRANSLATED);
        copyTranslated = (ImageView) findViewById(R.id.COPY_TRANSLATED);
        speechTranslated = (ImageView) findViewById(R.id.SPEECH_TRANSLATED);
        shareTranslated = (ImageView) findViewById(R.id.SHARE_TRANSLATED);
        rateApp = (ImageView) findViewById(R.id.RATING_APP);

        // One adapter backs both spinners, so both offer the same list in the same order.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (this, R.layout.spinner, GetAllValues());
        adapter.setDropDownViewResource(R.layout.spinner_dropdown);
        selectOri.setAdapter(adapter);
        selectTarget.setAdapter(adapter);
        selectOri.setSelection(0, true);
        // The default target is position 4, the entry built from R.string.zh_chs. Position 0 of
        // the source spinner is the entry built from R.string.auto_detect.
        selectTarget.setSelection(4, true);

        textTranslate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the input clears the hint and moves the cursor to the end of the current
                // text.
                textTranslate.setHint("");
                textTranslate.setCursorVisible(true);
                textTranslate.setSelection(textTranslate.getText().length());
            }
        });

        inputText = textTranslate.getText().toString();
        translatedText = textTranslated.getText().toString();
        // The result area and its actions start hidden; bgStuff's onPostExecute reveals them after
        // the first translation finishes.
        speechTranslated.setVisibility(View.INVISIBLE);
        loadingSpeech = (ProgressBar) findViewById(R.id.LOAD_SPEECH);

        shareTranslated.setVisibility(View.INVISIBLE);
        loadingSpeech.setVisibility(View.INVISIBLE);
        showTranslated.setVisibility(View.INVISIBLE);


        spinswitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the selections by saving the target position, moving the source position
                // into the target, then putting the saved value into the source. For example,
                // source 0 and target 4 become source 4 and target 0.
                tempidx = selectTarget.getSelectedItemPosition();
                selectTarget.setSelection(selectOri.getSelectedItemPosition(), true);
                selectOri.setSelection(tempidx, true);
            }
        });

        copyTranslated.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // The clipboard is written before the null check; the toast and the ad only follow
                // when translation text exists.
                cm.setText(translatedText);
                if (translatedText != null) {
                    Toast.makeText(getApplicationContext(), R.string.copied, Toast.LENGTH_SHORT).show();
                    showInterstitial();
                }
            }
        });

        textTranslated.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public boolean onLongClick(View v) {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                cm.setText(translatedText);
                if (translatedText != null) {
                    Toast.makeText(getApplicationContext(), R.string.copied, Toast.LENGTH_SHORT).show();
                    showInterstitial();
                }
                // Returning false leaves the long click unconsumed, so other long-click handling
                // on the view can still run.
                return false;
            }
        });

        voiceTranslate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptSpeechInput();
            }
        });

        loading = (ProgressBar) findViewById(R.id.TRANSLATE_LOAD);

        translateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard so the result area stays visible. It also hides the button
                // until onPostExecute shows it again, which keeps a second translation from
                // starting while one is running.
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(translateNow.getWindowToken(), 0);
                translateNow.setVisibility(View.INVISIBLE);
                new bgStuff().execute();
                showInterstitial();
            }
        });

        speechTranslated.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Speaks whatever translatedText holds now, which is the last translation and not
                // the current input.
                new bgSpeak().execute();
                showInterstitial();
            }
        });

        shareTranslated.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, translatedText);
                startActivity(Intent.createChooser(i, "Share"));
                showInterstitial();
            }
        });

        rateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the store app's market URI first; if no activity handles it, falls back to
                // the web page for the same package id.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id="
                                    + getPackageName())));
                }
            }
        });

        targetLanguage.setVisibility(View.INVISIBLE);
        textTranslated.setVisibility(View.INVISIBLE);
        loading.setVisibility(View.INVISIBLE);
    }

    /**
     * Called from bgStuff's background thread, since both library calls make network requests.
     * Credentials are set before each call, then the text is translated from the source spinner's
     * language to the target's, and a second call detects the source language. An exception from
     * either call propagates to bgStuff, which shows an error string in its place.
     */
    public String translateText() throws Exception {
        Translate.setClientId(getString(R.string.ClientId));
        Translate.setClientSecret(getString(R.string.ClientSecret));

        translatedText = Translate.execute(textTranslate.getText().toString(),
                languages[selectOri.getSelectedItemPosition()],
                languages[selectTarget.getSelectedItemPosition()]);
        detectedLanguage = Detect.execute(textTranslate.getText().toString())
                .getName(Language.ENGLISH);
        return translatedText;
    }

    /**
     * Builds the spinner labels. Position p here is used as languages[p], so adding, removing or
     * reordering one entry shifts the language used for every later position.
     */
    public String[] GetAllValues() {
        return new String[]
                {
                        getString(R.string.auto_detect),
                        getString(R.string.ar),
                        getString(R.string.bg),
                        getString(R.string.ca),
                        getString(R.string.zh_chs),
                        getString(R.string.zh_cht),
                        getString(R.string.cs),
                        getString(R.string.da),
                        getString(R.string.nl),
                        getString(R.string.en),
                        getString(R.string.et),
                        getString(R.string.fi),
                        getString(R.string.fr),
                        getString(R.string.de),
                        getString(R.string.el),
                        getString(R.string.ht),
                        getString(R.string.he),
                        getString(R.string.hi),
                        getString(R.string.mww),
                        getString(R.string.hu),
                        getString(R.string.id),
                        getString(R.string.it),
                        getString(R.string.ja),
                        getString(R.string.ko),
                        getString(R.string.lv),
                        getString(R.string.lt),
                        getString(R.string.no),
                        getString(R.string.pl),
                        getString(R.string.pt),
                        getString(R.string.ro),
                        getString(R.string.ru),
                        getString(R.string.sk),
                        getString(R.string.sl),
                        getString(R.string.es),
                        getString(R.string.sv),
                        getString(R.string.th),
                        getString(R.string.tr),
                        getString(R.string.uk),
                        getString(R.string.vi)
                };
    }

    /**
     * Translation task: onPreExecute shows the progress bar, doInBackground calls translateText
     * off the UI thread, and onPostExecute reveals the result views on the UI thread.
     */
    class bgStuff extends AsyncTask<Void, Void, Void> {
        /**
         * Shadows the activity field of the same name. onPostExecute displays this copy, which
         * holds either the translation or the unable_translate message.
         */
        String translatedText = "";

        @Override
        protected void onPreExecute() {
            loading.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                translatedText = translateText();
            } catch (Exception e) {
                // Any exception becomes a user-facing message instead of ending the task with an
                // error.
                translatedText = getString(R.string.unable_translate);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            speechTranslated.setVisibility(View.VISIBLE);
            targetLanguage.setVisibility(View.VISIBLE);
            textTranslated.setVisibility(View.VISIBLE);
            shareTranslated.setVisibility(View.VISIBLE);
            textTranslated.setText(translatedText);
            // The label is the selected spinner text in upper case, read when the task completes,
            // so changing the target spinner during a translation changes the label.
            targetLanguage.setText(
                    selectTarget.getSelectedItem().toString().toUpperCase());
            loading.setVisibility(View.INVISIBLE);
            translateNow.setVisibility(View.VISIBLE);
            showTranslated.setVisibility(View.VISIBLE);
            super.onPostExecute(result);
        }
    }

    /**
     * Read-aloud task: asks the speech service for an audio URL for translatedText in the target
     * language's dialect, then streams that URL with MediaPlayer.
     */
    public class bgSpeak extends AsyncTask<Void, Void, Void> {

        ProgressDialog dialog;
        /**
         * Stays as initialised if the Speak call throws, and that value is still handed to the
         * player in onPostExecute.
         */
        String url = "";

        @Override
        protected void onPreExecute() {
            loadingSpeech.setVisibility(View.VISIBLE);
            // Share is hidden while the audio loads; the prepared path, the error listener and
            // each catch block show it again.
            shareTranslated.setVisibility(View.INVISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Credentials are set on the background thread just before the request, as
            // translateText does for Translate.
            Speak.setClientId(getString(R.string.ClientId));
            Speak.setClientSecret(getString(R.string.ClientSecret));

            try {
                // The target spinner position picks the Language, which getSpokenDialect turns
                // into a dialect. For example, FRENCH becomes FRENCH_FRANCE, and a language
                // without a mapping is spoken as ENGLISH_UNITED_STATES.
                url = Speak.execute(translatedText, getSpokenDialect(languages[selectTarget
                        .getSelectedItemPosition()]));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A new player is created for each request and is only held by this local variable; it
            // is released on completion or in the catch blocks.
            MediaPlayer mediaPlayer = new MediaPlayer();
            try {

                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(url);
                // prepareAsync returns immediately and buffering happens off the UI thread. The
                // listeners below are attached in this same callback, before control returns to
                // the main looper that delivers their events.
                mediaPlayer.prepareAsync();

                // Playback starts only once the asynchronous prepare finishes. That is also when
                // the share button, hidden in onPreExecute, comes back, as it does on a failure.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        loadingSpeech.setVisibility(View.INVISIBLE);
                        shareTranslated.setVisibility(View.VISIBLE);
                        mp.start();
                    }
                });

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Returning false tells MediaPlayer the error was not handled, so it also
                        // calls the completion listener, which releases the player.
                        loadingSpeech.setVisibility(View.INVISIBLE);
                        shareTranslated.setVisibility(View.VISIBLE);
                        return false;
                    }
                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });

            } catch (IllegalArgumentException e) {
                // Each of the four setup exceptions is handled the same way: log it, release the
                // player, and restore the loading and share views.
                e.printStackTrace();
                mediaPlayer.release();
                loadingSpeech.setVisibility(View.INVISIBLE);
                shareTranslated.setVisibility(View.VISIBLE);
            } catch (SecurityException e) {
                e.printStackTrace();
                mediaPlayer.release();
                loadingSpeech.setVisibility(View.INVISIBLE);
                shareTranslated.setVisibility(View.VISIBLE);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                mediaPlayer.release();
                loadingSpeech.setVisibility(View.INVISIBLE);
                shareTranslated.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.release();
                loadingSpeech.setVisibility(View.INVISIBLE);
                shareTranslated.setVisibility(View.VISIBLE);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Launches the platform recognizer in free-form mode with the device's default locale; the
     * result comes back to onActivityResult under REQ_CODE_SPEECH_INPUT.
     */
    public void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.heard));

        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getApplicationContext(),
                    R.string.unable_speech,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                // A cancelled or empty return leaves the input unchanged.
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // The first entry of EXTRA_RESULTS is the recognizer's best match. It replaces
                    // the input text but does not start a translation.
                    recordedText = result.get(0);
                    textTranslate.setText(recordedText);
                    showInterstitial();
                }
                break;
            }
        }
    }

    /**
     * Maps a Language to the SpokenDialect used for speech. Eleven languages have their own entry,
     * and any other value falls back to ENGLISH_UNITED_STATES, the same dialect used for ENGLISH.
     * For example, GERMAN gives GERMAN_GERMANY, while a language missing from this chain is still
     * read in US English.
     */
    public SpokenDialect getSpokenDialect(Language langauge_speech) {
        return (langauge_speech == Language.FRENCH) ? SpokenDialect.FRENCH_FRANCE :
                (langauge_speech == Language.GERMAN) ? SpokenDialect.GERMAN_GERMANY :
                        (langauge_speech == Language.ENGLISH) ? SpokenDialect.ENGLISH_UNITED_STATES :
                                (langauge_speech == Language.ITALIAN) ? SpokenDialect.ITALIAN_ITALY :
                                        (langauge_speech == Language.PORTUGUESE) ? SpokenDialect.PORTUGUESE_PORTUGAL :
                                                (langauge_speech == Language.SPANISH) ? SpokenDialect.SPANISH_SPAIN :
                                                        (langauge_speech == Language.CHINESE_SIMPLIFIED) ? SpokenDialect.CHINESE_SIMPLIFIED_PEOPLES_REPUBLIC_OF_CHINA :
                                                                (langauge_speech == Language.DANISH) ? SpokenDialect.DANISH_DENMARK :
                                                                        (langauge_speech == Language.JAPANESE) ? SpokenDialect.JAPANESE_JAPAN :
                                                                                (langauge_speech == Language.KOREAN) ? SpokenDialect.KOREAN_KOREA :
                                                                                        (langauge_speech == Language.SWEDISH) ? SpokenDialect.SWEDISH_SWEDEN :
                                                                                                SpokenDialect.ENGLISH_UNITED_STATES;
    }
}
