package di.que.translator;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.Window;
import android.widget.Spinner;

import com.memetix.mst.language.Language;
import com.memetix.mst.language.SpokenDialect;
import com.memetix.mst.speak.Speak;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import standin.TranslatorService;

/**
 * Launches TranslateActivity from the manifest under Robolectric and runs each of its jobs. The
 * JDK's own TLS serves the translator stand-in: Conscrypt, once installed, breaks its start-up.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TranslateActivityTest {

    private TranslateActivity activity;

    @BeforeClass
    public static void startTranslatorService() throws Exception {
        TranslatorService.start();
    }

    @Before
    public void launch() {
        // AsyncTasks run their background part at once; onPostExecute waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(TranslateActivity.class).setup().get();
    }

    private void translate(String text, int target) {
        activity.textTranslate.setText(text);
        activity.selectTarget.setSelection(target);
        activity.translateNow.performClick();
        assertEquals(View.INVISIBLE, activity.translateNow.getVisibility());
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void startListsTheLanguagesInEnumOrderAndHidesTheResult() {
        assertEquals(TranslateActivity.class.getName(), activity.getPackageManager()
                .getLaunchIntentForPackage("di.que.translator").getComponent().getClassName());
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        for (Spinner spinner : new Spinner[]{activity.selectOri, activity.selectTarget}) {
            assertEquals(Language.values().length, spinner.getCount());
            for (Language language : Language.values()) {
                assertEquals(Arrays.stream(language.name().split("_"))
                                .map(word -> word.charAt(0) + word.substring(1).toLowerCase())
                                .collect(Collectors.joining(" ")),
                        spinner.getItemAtPosition(language.ordinal()));
            }
        }
        assertEquals("Auto Detect", activity.selectOri.getSelectedItem());
        assertEquals("Chinese Simplified", activity.selectTarget.getSelectedItem());
        assertEquals(View.INVISIBLE, activity.showTranslated.getVisibility());
        assertEquals(View.INVISIBLE, activity.loading.getVisibility());
        assertEquals(View.VISIBLE, activity.translateNow.getVisibility());
    }

    @Test
    public void translateShowsTheTargetNameAndTheTranslationOfTheDetectedLanguage() {
        translate("Привет мир", 12);
        assertEquals("[fr] Привет мир", activity.textTranslated.getText().toString());
        assertEquals("FRENCH", activity.targetLanguage.getText().toString());
        assertEquals(View.VISIBLE, activity.showTranslated.getVisibility());
        assertEquals(View.VISIBLE, activity.translateNow.getVisibility());
        assertEquals(View.INVISIBLE, activity.loading.getVisibility());
        assertEquals("Russian", activity.detectedLanguage);
    }

    @Test
    public void refusedTranslationShowsTheErrorAndKeepsTheEarlierTranslationForCopy() {
        translate("Hello", 12);
        translate("Hello", 0);
        assertEquals("Unable to translate", activity.textTranslated.getText().toString());
        activity.copyTranslated.performClick();
        assertEquals("[fr] Hello", activity.getSystemService(ClipboardManager.class).getText().toString());
    }

    @Test
    public void speakPlaysTheUrlTheServiceGivesForTheTargetDialect() throws Exception {
        translate("Hello", 12);
        String url = Speak.execute("[fr] Hello", SpokenDialect.FRENCH_FRANCE);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        activity.speechTranslated.performClick();
        assertEquals(View.VISIBLE, activity.loadingSpeech.getVisibility());
        assertEquals(View.INVISIBLE, activity.shareTranslated.getVisibility());
        shadowOf(getMainLooper()).idle();
        assertEquals(View.INVISIBLE, activity.loadingSpeech.getVisibility());
        assertEquals(View.VISIBLE, activity.shareTranslated.getVisibility());
        assertTrue(player[0].isPlaying());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
    }

    @Test
    public void spokenDialectIsTheLanguagesOwnOrUsEnglish() {
        assertEquals(SpokenDialect.FRENCH_FRANCE, activity.getSpokenDialect(Language.FRENCH));
        assertEquals(SpokenDialect.ENGLISH_UNITED_STATES, activity.getSpokenDialect(Language.RUSSIAN));
    }

    @Test
    public void switchSwapsTheLanguages() {
        activity.selectOri.setSelection(12);
        activity.spinswitch.performClick();
        assertEquals(4, activity.selectOri.getSelectedItemPosition());
        assertEquals(12, activity.selectTarget.getSelectedItemPosition());
    }

    @Test
    public void copyAndLongPressPutTheTranslationOnTheClipboard() {
        translate("Hello", 12);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        activity.copyTranslated.performClick();
        assertEquals("[fr] Hello", clipboard.getText().toString());
        clipboard.setText("");
        activity.textTranslated.performLongClick();
        assertEquals("[fr] Hello", clipboard.getText().toString());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheTranslationAsPlainText() {
        translate("Hello", 12);
        activity.shareTranslated.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("[fr] Hello", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void voiceInputFillsTheTextBoxWithTheBestResultOnly() {
        Intent reply = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("bonjour", "bon jour")));
        activity.voiceTranslate.performClick();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, reply);
        assertEquals("", activity.textTranslate.getText().toString());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, reply);
        assertEquals("bonjour", activity.textTranslate.getText().toString());

        shadowOf(activity.getApplication()).checkActivities(true);
        activity.voiceTranslate.performClick();
        assertEquals("Speech input is not supported on this device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateOpensTheStoreAppOrElseTheStorePage() {
        activity.rateApp.performClick();
        assertEquals(Uri.parse("market://details?id=di.que.translator"),
                shadowOf(activity).getNextStartedActivity().getData());

        Uri page = Uri.parse("http://play.google.com/store/apps/details?id=di.que.translator");
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, page), new ResolveInfo());
        activity.rateApp.performClick();
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void tappingTheTextBoxClearsTheHintAndPutsTheCursorAtTheEnd() {
        activity.textTranslate.setText("Hello");
        activity.textTranslate.setSelection(0);
        activity.textTranslate.performClick();
        assertEquals("", activity.textTranslate.getHint().toString());
        assertEquals(5, activity.textTranslate.getSelectionStart());
    }

    @Test
    public void interstitialShowsOnStartAndAgainAfterAnAction() {
        assertEquals(1, ShadowLog.getLogsForTag("Ads").size());
        activity.copyTranslated.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, ShadowLog.getLogsForTag("Ads").size());
    }
}
