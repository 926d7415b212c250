/*
 * Robolectric tests that drive the 课程 tab through StartTest's helpers and check the rendered
 * texts, the stored preferences and the player fields of MainActivity. Each test launches a fresh
 * activity and finds views by their exact text. lessonOne is the shared path into lesson 1, and
 * PracticeTest reuses it. Clip tests call clipsPlay first, so every clip opens as a 300 ms sound,
 * and then advance the main looper with idle so that clips can finish and the next step can run.
 */
package com.taldalio.russian.app;

import static com.taldalio.russian.app.StartTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The 课程 tab: course home, stage lists, the lesson page, tapped words, clips and read-aloud. */
@RunWith(RobolectricTestRunner.class)
public class CourseTest {

    /** Opens lesson 1 the way a user does: 进入 on the first stage, then its first row. */
    static MainActivity lessonOne() {
        MainActivity a = launch();
        // find returns the first match depth first, so this taps the 进入 of the first stage card.
        click(a.content, "进入");
        click(a.content, "第1课  你好与谢谢   Привет и спасибо");
        return a;
    }

    @Test public void courseHomeSearchesTitlesAndCountsDoneLessonsPerStage() {
        // The seed must be written before launch so that the home page reads it when it is first
        // built.
        prefs().edit().putStringSet("done", Set.of("1")).apply();
        MainActivity a = launch();
        assertTrue(texts(a.content).contains("已完成 1 / 4 课"));
        // The first stage holds two lessons, and one of them is done.
        assertEquals(1, count(a.content, "2 课 · 已完成 1 课"));
        EditText q = box(a.content);
        // The mixed-case query still matches Привет, so title search ignores case; the matched row
        // carries ✓ because lesson 1 is seeded as done.
        q.setText("пРиВеТ");
        assertEquals(1, count(a.content, "第1课  你好与谢谢  ✓   Привет и спасибо"));
        q.setText("家人");
        assertEquals(1, count(a.content, "第2课  我的家人"));
        q.setText("xyz");
        assertTrue(texts(a.content).contains("没有找到课名里带「xyz」的课。"));
        // The stage cards stay on screen while the search has no hits, so 进入 can still be tapped.
        click(a.content, "进入");
        assertEquals(2, count(a.content, "第"));
        assertEquals(1, count(a.content, "✓"));
        click(a.content, "第2课  我的家人   Моя семья");
        assertTrue(texts(a.content).contains("我的家人"));
    }

    @Test public void lessonPageShowsEverySectionAndRecordsTheStudyDay() {
        MainActivity a = lessonOne();
        List<String> t = texts(a.content);
        // The reading header is built from lesson 1's readingTitle in the data, so the check
        // follows the data instead of a fixed title.
        for (String s : List.of("你好与谢谢", "Привет и спасибо", "场景", "Привет! Как дела?", "单词", "语法 · 现在时不用“是”",
                "句型", "阅读 · " + a.LESSONS.optJSONObject(0).optString("readingTitle"), "做本课练习", "下一课"))
            assertTrue(s, t.contains(s));
        // Lesson 1 has no previous lesson and no earlier words to review.
        assertFalse(t.contains("上一课"));
        assertFalse(t.contains("旧词复习（前面学过的词反复出现）"));
        // Opening a lesson records today, in yyyy-MM-dd form, as the only study day.
        assertEquals(Set.of(day(0)), prefs().getStringSet("days", null));
        click(a.content, "下一课");
        t = texts(a.content);
        assertTrue(t.contains("我的家人"));
        assertTrue(t.contains("旧词复习（前面学过的词反复出现）"));
        assertTrue(t.contains("上一课"));
    }

    @Test public void tappedWordShowsItsDictionaryCardOrTheInflectedFormHint() {
        MainActivity a = lessonOne();
        assertTrue(tapWord(a.content, "Как"));
        assertTrue(texts(a.content.getChildAt(0)).contains("怎样，如何"));
        // дела is not a dictionary headword, so the card shows the tapped form first and the hint
        // line second.
        assertTrue(tapWord(a.content, "дела"));
        List<String> top = texts(a.content.getChildAt(0));
        assertEquals("дела", top.get(0));
        assertTrue(top.get(1).startsWith("辞典里没有这个词形"));
        // U+0301 is a combining acute accent, so the span must cover Ка́к whole and the lookup
        // must still reach the unstressed entry.
        assertTrue("a stress mark stays inside its word", tapWord(a.clickableSentence("Ка\u0301к дела?", 16), "Ка\u0301к"));
        assertTrue(texts(a.content.getChildAt(0)).contains("怎样，如何"));
    }

    @Test public void humanAndSyntheticButtonsPlayTheirClip() {
        clipsPlay();
        MainActivity a = lessonOne();
        for (String b : List.of("▶ 真人", "▶ 俄语·AI合成")) {
            click(a.content, b);
            assertNull(ShadowToast.getTextOfLatestToast());
            assertTrue(b, a.player.isPlaying());
            // 400 ms runs past the 300 ms clip, and completion must null the player field.
            idle(400);
            assertNull("a finished clip frees the player", a.player);
        }
    }

    @Test public void aClipThatCannotPlayShowsPlaybackFailed() {
        MainActivity a = lessonOne();
        // Without clipsPlay the shadow player has no media info for the clip, so playback fails
        // and the toast appears.
        click(a.content, "▶ 真人");
        assertEquals("播放失败，请再点一次", ShadowToast.getTextOfLatestToast());
    }

    @Test public void readAloudHighlightsThePlayingSentenceSkipsOneWithoutAudioAndStops() {
        clipsPlay();
        MainActivity a = lessonOne();
        click(a.content, "▶ 全篇连读");
        List<TextView> v = a.seqViews;
        assertEquals(4, v.size());
        assertEquals(a.ACCENT, v.get(0).getCurrentTextColor());
        assertEquals(a.TEXT, v.get(1).getCurrentTextColor());
        // At 300 ms sentence 0 ends, sentence 1 has no audio and is skipped, so the index goes
        // straight to 2.
        idle(400); // «Это мой дом.» ends; «Вот окно.» has no audio
        assertEquals(2, a.seqIdx);
        assertEquals(a.TEXT, v.get(0).getCurrentTextColor());
        assertEquals(a.ACCENT, v.get(2).getCurrentTextColor());
        assertTrue(a.player.isPlaying());
        click(a.content, "停止");
        assertNull(a.player);
        for (TextView s : v) assertEquals(a.TEXT, s.getCurrentTextColor());
        // Extra time must not move the index once stop has been tapped.
        idle(1000);
        assertEquals("stopped for good", 2, a.seqIdx);
    }

    @Test public void readAloudRunsToTheLastSentenceAndRestoresTheColours() {
        clipsPlay();
        MainActivity a = lessonOne();
        click(a.content, "▶ 全篇连读");
        // The three sentences with audio take 3 × 300 ms, well inside 2000 ms; the index ends at
        // 4, one past the last sentence.
        idle(2000);
        assertEquals(4, a.seqIdx);
        assertNull(a.player);
        for (TextView s : a.seqViews) assertEquals(a.TEXT, s.getCurrentTextColor());
    }
}
