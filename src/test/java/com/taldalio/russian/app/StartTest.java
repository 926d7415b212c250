package com.taldalio.russian.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: MainActivity as Android launches it, found through the manifest's launcher
 * intent and driven by Robolectric's ActivityController. Run alone with mvn test -Dtest=StartTest.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the launcher activity of this package: create, start, resume, visible. */
    static MainActivity launch() {
        Intent i = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.taldalio.russian.app");
        assertNotNull("no launcher intent in the manifest", i);
        return (MainActivity) Robolectric.buildActivity(MainActivity.class, i)
                .create().start().resume().visible().get();
    }

    /** v and every view under it, depth first. */
    static List<View> views(View v) {
        List<View> out = new ArrayList<>(List.of(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** Every TextView text under v, depth first. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        for (View x : views(v)) if (x instanceof TextView) out.add(((TextView) x).getText().toString());
        return out;
    }

    /** The first TextView (or Button) under v whose text is exactly s, depth first, or null. */
    static TextView find(View v, String s) {
        for (View x : views(v)) if (x instanceof TextView && ((TextView) x).getText().toString().equals(s)) return (TextView) x;
        return null;
    }

    /** The first search box under v, depth first, or null. */
    static EditText box(View v) {
        for (View x : views(v)) if (x instanceof EditText) return (EditText) x;
        return null;
    }

    /** Taps the view showing s under v, as a user taps a tab, a row or a button. */
    static void click(View v, String s) {
        TextView t = find(v, s);
        assertNotNull("nothing shows " + s, t);
        t.performClick();
    }

    /** Taps the word w inside a clickable sentence under v: runs its ClickableSpan. */
    static boolean tapWord(View v, String w) {
        for (View x : views(v))
            if (x instanceof TextView && ((TextView) x).getText() instanceof Spanned) {
                Spanned sp = (Spanned) ((TextView) x).getText();
                for (ClickableSpan c : sp.getSpans(0, sp.length(), ClickableSpan.class))
                    if (sp.subSequence(sp.getSpanStart(c), sp.getSpanEnd(c)).toString().equals(w)) {
                        c.onClick(x);
                        return true;
                    }
            }
        return false;
    }

    /** How many texts under v contain part. */
    static int count(View v, String part) {
        int n = 0;
        for (String s : texts(v)) if (s.contains(part)) n++;
        return n;
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("miku_ru", 0);
    }

    /** The day daysAgo days before today, as the app stores study days. */
    static String day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(c.getTime());
    }

    /** Lets every clip open, as a 300 ms sound (BUILD.md). */
    static void clipsPlay() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Answers the quiz question on screen, right or with 不知道, then taps 下一题. */
    static void answer(MainActivity a, boolean right) throws Exception {
        JSONArray qs = a.placementMode ? a.PLACEMENT : a.LESSONS.getJSONObject(a.quizLesson - 1).getJSONArray("quiz");
        JSONObject q = qs.getJSONObject(a.quizIdx);
        click(a.content, right ? q.getJSONArray("options").getString(q.getInt("answer")) : "不知道·不会，不猜");
        click(a.content, "下一题");
    }

    @Test public void startShowsTabBarAndOneCardPerStage() throws Exception {
        MainActivity a = launch();
        String toast = ShadowToast.getTextOfLatestToast();
        assertNull("toast: " + toast, toast);
        assertEquals(List.of("课程", "学", "练习", "动态", "我"), texts(a.navBar));
        int enter = 0;
        for (String s : texts(a.content)) if (s.equals("进入")) enter++;
        assertEquals("one 进入 per stage of data.json", 3, enter);
    }
}
