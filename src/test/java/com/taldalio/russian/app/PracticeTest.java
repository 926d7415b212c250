/*
 * Robolectric tests of the 练习 tab and the lesson quiz. Quiz questions are answered through
 * StartTest.answer, which reads the current question from the activity's placement or lesson data
 * and taps either the correct option or 不知道. The tests trace scores to the stage recommendation,
 * to the 80% pass mark, to the best score and done set, and to the wrong-answer log and its size
 * limits. Every check is made on rendered text or on the stored preferences.
 */
package com.taldalio.russian.app;

import static com.taldalio.russian.app.StartTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 练习 tab: flashcards, placement, lesson quizzes and the wrong-answer log. */
@RunWith(RobolectricTestRunner.class)
public class PracticeTest {

    /** Answers every question left on screen, right where right[i] is true. */
    static void answerAll(MainActivity a, boolean... right) throws Exception {
        // Each answer also taps 下一题, so right must not be longer than the number of questions
        // left.
        for (boolean r : right) answer(a, r);
    }

    static MainActivity placement(boolean... right) throws Exception {
        MainActivity a = launch();
        click(a.navBar, "练习");
        click(a.content, "开始定级");
        answerAll(a, right);
        return a;
    }

    @Test public void flashcardTurnsOverAndDrawsAnother() throws Exception {
        MainActivity a = launch();
        click(a.navBar, "练习");
        click(a.content, "开始抽卡");
        for (int card = 0; card < 2; card++) {
            // The second text on the card page is the Russian side of the word that was drawn.
            String fr = texts(a.content).get(1);
            JSONObject w = null;
            for (int i = 0; i < a.COURSE_WORDS.length(); i++)
                if (a.COURSE_WORDS.getJSONObject(i).getString("fr").equals(fr)) w = a.COURSE_WORDS.getJSONObject(i);
            // The back of the card joins zh, exEs and exZh with newlines and stays hidden until
            // the card is turned over.
            View ans = find(a.content, w.getString("zh") + "\n" + w.getString("exEs") + "\n" + w.getString("exZh"));
            assertEquals(View.GONE, ans.getVisibility());
            click(a.content, "翻面看意思");
            assertEquals(View.VISIBLE, ans.getVisibility());
            click(a.content, "下一张");
        }
        // Drawing cards counts as studying today.
        assertEquals(Set.of(day(0)), prefs().getStringSet("days", null));
    }

    @Test public void placementWithEveryAnswerRightRecommendsTheLastStage() throws Exception {
        // All six placement questions right leads to the last stage, lesson 4.
        MainActivity a = placement(true, true, true, true, true, true);
        List<String> t = texts(a.content);
        assertTrue(t.contains("定级完成"));
        assertTrue(t.contains("答对 6 / 6 题。推荐从 进阶段（第 4 课）开始，目录里随时可换。"));
        click(a.content, "去第 4 课");
        assertTrue(texts(a.content).contains("去商店"));
    }

    @Test public void placementRecommendsTheStageAfterTheHighestAnsweredRight() throws Exception {
        MainActivity a = placement(false, false, false, false, false, false);
        assertEquals(1, count(a.content, "推荐从 入门段（第 1 课）"));
        // Placement answers are never added to the wrong-answer log.
        assertEquals("placement logs no wrong answers", 0, a.wrongs().length());
        a = placement(true, true, false, false, false, false);
        assertEquals(1, count(a.content, "推荐从 基础段（第 3 课）"));
        // Two right answers here give a later stage than two right answers above, so the
        // recommendation follows the highest question answered right, not the score.
        a = placement(true, false, false, true, false, false);
        assertEquals(1, count(a.content, "推荐从 进阶段（第 4 课）"));
    }

    @Test public void lessonQuizGivesFeedbackLogsTheWrongAnswerAndMarksTheLessonDone() throws Exception {
        MainActivity a = CourseTest.lessonOne();
        click(a.content, "做本课练习");
        assertEquals(1, count(a.content, "第 1 课练习 · 1 / 8 · 词义"));
        Button right = (Button) find(a.content, "你好"), wrong = (Button) find(a.content, "谢谢");
        // A wrong tap marks the chosen option BAD and the right one OK, and disables the options.
        wrong.performClick();
        assertEquals(a.BAD, wrong.getCurrentTextColor());
        assertEquals(a.OK, right.getCurrentTextColor());
        assertFalse(right.isEnabled());
        assertTrue(texts(a.content).contains("正确答案见绿色选项。"));
        assertTrue(texts(a.content).contains("привет 是熟人之间的“你好”。"));
        // The newest wrong answer sits at index 0 with its lesson, prompt, chosen and correct
        // fields.
        JSONObject w = a.wrongs().getJSONObject(0);
        assertEquals(1, w.getInt("lessonNo"));
        assertEquals("привет 的意思是？", w.getString("prompt"));
        assertEquals("谢谢", w.getString("chosen"));
        assertEquals("你好", w.getString("correct"));
        click(a.content, "下一题");
        JSONObject q2 = a.LESSONS.getJSONObject(0).getJSONArray("quiz").getJSONObject(1);
        // The right option of question 2 is looked up from the lesson data by its answer index.
        click(a.content, q2.getJSONArray("options").getString(q2.getInt("answer")));
        assertTrue(texts(a.content).contains("答对了。"));
        click(a.content, "下一题");
        // One miss and seven right answers: 7/8 is 87.5%, which reaches 80%, so the lesson is
        // marked done and its date is saved.
        answerAll(a, true, true, true, true, true, true);
        assertTrue(texts(a.content).contains("答对 7 / 8 题，答对八成，本课已学 ✓。最好成绩 7/8。"));
        assertEquals(Set.of("1"), prefs().getStringSet("done", null));
        assertEquals(7, prefs().getInt("best_1", 0));
        assertEquals(day(0), prefs().getString("doneAt_1", null));
        click(a.content, "下一课");
        assertTrue(texts(a.content).contains("我的家人"));
    }

    @Test public void quizPassMarkAndBestScore() throws Exception {
        MainActivity a = CourseTest.lessonOne();
        click(a.content, "做本课练习");
        // 6/8 is 75%, below 80%, so the lesson is not done but the best score of 6 is still saved.
        answerAll(a, false, false, true, true, true, true, true, true);
        assertEquals(1, count(a.content, "答对 6 / 8 题，未到八成"));
        assertNull(prefs().getStringSet("done", null));
        assertEquals(6, prefs().getInt("best_1", 0));
        click(a.content, "再练一次");
        answerAll(a, true, true, true, true, true, true, true, true);
        assertEquals(Set.of("1"), prefs().getStringSet("done", null));
        click(a.content, "再练一次");
        // A later 0/8 keeps both the done mark and the best score of 8.
        answerAll(a, false, false, false, false, false, false, false, false);
        assertTrue(texts(a.content).contains("答对 0 / 8 题，未到八成，还不算已学，建议回看本课再练一次。最好成绩 8/8。"));
        assertEquals("a later fail keeps the lesson done", Set.of("1"), prefs().getStringSet("done", null));
        assertEquals(8, prefs().getInt("best_1", 0));
        click(a.content, "回本课");
        assertTrue(texts(a.content).contains("你好与谢谢"));
    }

    @Test public void wrongLogListsAndClears() throws Exception {
        prefs().edit().putString("wrongs", "[{\"lessonNo\":2,\"prompt\":\"p\",\"chosen\":\"c\",\"correct\":\"r\"}]").apply();
        MainActivity a = launch();
        click(a.navBar, "练习");
        assertTrue(texts(a.content).contains("错题本（1 条）"));
        assertTrue(texts(a.content).contains("第2课 · p\n你选：c；正确：r"));
        click(a.content, "清空错题本");
        // Clearing stores an empty JSON array instead of removing the key.
        assertEquals("[]", prefs().getString("wrongs", null));
        assertTrue(texts(a.content).contains("错题本（0 条）"));
        assertTrue(texts(a.content).contains("还没有错题。去课程里学完一课，再做课尾练习。"));
    }

    @Test public void wrongLogIsNewestFirstKeeps200AndShows50() throws Exception {
        JSONArray old = new JSONArray();
        // Seeds exactly 200 old entries, old0 to old199.
        for (int i = 0; i < 200; i++) old.put(new JSONObject().put("lessonNo", 9).put("prompt", "old" + i));
        prefs().edit().putString("wrongs", old.toString()).apply();
        MainActivity a = CourseTest.lessonOne();
        click(a.content, "做本课练习");
        answer(a, false);
        JSONArray w = a.wrongs();
        // The new entry goes to the front and the oldest, old199, is dropped, so old198 becomes
        // the last of 200.
        assertEquals(200, w.length());
        assertEquals("привет 的意思是？", w.getJSONObject(0).getString("prompt"));
        assertEquals("old198", w.getJSONObject(199).getString("prompt"));
        click(a.navBar, "练习");
        assertTrue(texts(a.content).contains("错题本（200 条）"));
        assertEquals(50, count(a.content, "你选："));
        assertEquals(1, count(a.content, "第1课 · привет 的意思是？"));
        // With the new entry at index 0, old48 is the 50th row shown and old49 would be the 51st,
        // so it is not rendered.
        assertEquals(0, count(a.content, "old49"));
    }
}
