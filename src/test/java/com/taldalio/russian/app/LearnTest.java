/*
 * Robolectric tests of the 学 tab's four sections: course words, the dictionary, readings and
 * listening. enter opens a section from its card, and the tests then type into the first search
 * box or tap rows and buttons by their exact text. They check row counts, ranking, limits and
 * empty-result messages against the bundled data. Playback checks call clipsPlay first so that
 * clips open in the shadow player.
 */
package com.taldalio.russian.app;

import static com.taldalio.russian.app.StartTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The 学 tab: course words, the dictionary, readings and listening. */
@RunWith(RobolectricTestRunner.class)
public class LearnTest {

    /** Taps 学 in the tab bar, then 进入 on the card titled title. */
    static MainActivity enter(String title) {
        MainActivity a = launch();
        click(a.navBar, "学");
        // Every card has its own 进入, so the tap is scoped to the parent of the title view to pick
        // the right one.
        click((View) find(a.content, title).getParent(), "进入");
        return a;
    }

    @Test public void courseWordsListsAllAndSearchesRussianOrChinese() {
        MainActivity a = enter("单词");
        // All 16 course words are listed, and each row says where the word first appears.
        assertEquals(16, count(a.content, "首次出现"));
        EditText q = box(a.content);
        // The Cyrillic capitals match lowercase words, so the search ignores case.
        q.setText("МА");
        assertEquals(2, count(a.content, "首次出现")); // мама, магазин
        q.setText("书");
        // A Chinese query matches the meaning, and the row names the lesson and the stage.
        assertEquals(1, count(a.content, "首次出现：第 4 课（进阶段）"));
        q.setText("zzz");
        assertEquals(0, count(a.content, "首次出现"));
        assertTrue(texts(a.content).contains("没有找到。"));
    }

    @Test public void dictionaryShowsFiftyAndItsHumanButtonPlaysTheMp3() {
        clipsPlay();
        MainActivity a = enter("万能大辞典");
        // An empty query shows the first 50 entries.
        assertEquals(50, count(a.content, "词频第"));
        box(a.content).setText("谢谢");
        assertEquals(1, count(a.content, "词频第"));
        assertTrue(texts(a.content).contains("谢谢"));
        click(a.content, "▶ 真人");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(a.player.isPlaying());
    }

    @Test public void dictionarySearchRules() {
        MainActivity a = enter("万能大辞典");
        EditText q = box(a.content);
        // The results list is the last child of content; the same reference is read after each
        // setText, so the list must be refilled in place.
        LinearLayout list = (LinearLayout) a.content.getChildAt(a.content.getChildCount() - 1);
        q.setText("то"); // что and это come before то in dict.json
        // The exact hit то comes first and the other entries that contain the query follow.
        assertTrue(texts(list.getChildAt(0)).get(0).startsWith("то  "));
        assertTrue(texts(list.getChildAt(1)).get(0).startsWith("что  "));
        assertEquals("the exact hit is not shown twice", 1, count(list, "то  to"));
        // A single letter matches more than 60 entries, so the list is capped at 60 and the note
        // is added.
        q.setText("о");
        assertEquals(60, count(list, "词频第"));
        assertTrue(texts(list).contains("只显示前 60 条，输入更完整可缩小范围。"));
        // A narrower query stays under the cap and the note goes away.
        q.setText("ты");
        assertFalse(texts(list).contains("只显示前 60 条，输入更完整可缩小范围。"));
        q.setText("щщщ");
        // No match leaves only the message in the list.
        assertEquals(List.of("辞典里没有找到这个词。"), texts(list));
    }

    @Test public void readingPageTogglesChineseAndMovesBetweenReadings() {
        MainActivity a = enter("阅读");
        assertTrue(texts(a.content).contains("A1 · 入门段"));
        click(a.content, "第1篇  我的房子   4 句");
        assertTrue(texts(a.content).contains("这是我的家。"));
        click(a.content, "隐藏中文");
        // Hiding the Chinese is saved as readZh = false.
        assertFalse(prefs().getBoolean("readZh", true));
        assertFalse(texts(a.content).contains("这是我的家。"));
        click(a.content, "下一篇");
        assertTrue(texts(a.content).contains("全家福"));
        // The next reading starts with the Chinese hidden and the button offering 显示中文.
        assertTrue("the choice persists", texts(a.content).contains("显示中文"));
        assertFalse(texts(a.content).contains("这是我的家人。"));
        click(a.content, "显示中文");
        assertTrue(texts(a.content).contains("这是我的家人。"));
        click(a.content, "上一篇");
        assertTrue(texts(a.content).contains("我的房子"));
        // A reading links to its lesson, whose page shows the quiz button.
        click(a.content, "去第 1 课");
        assertTrue(texts(a.content).contains("做本课练习"));
    }

    @Test public void listeningPlaysEachItemAndShowsItsDetails() {
        clipsPlay();
        MainActivity a = enter("真人听力");
        assertEquals(3, count(a.content, "▶ 真人听力"));
        // Each item's details join the Russian and the Chinese with a newline and start hidden.
        View detail = find(a.content, "Сегодня в городе тепло.\n今天城里很暖和。");
        assertEquals(View.GONE, detail.getVisibility());
        // 详情 toggles visibility, so a second tap hides it again.
        click(a.content, "详情");
        assertEquals(View.VISIBLE, detail.getVisibility());
        click(a.content, "详情");
        assertEquals(View.GONE, detail.getVisibility());
        click(a.content, "▶ 真人听力");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(a.player.isPlaying());
    }
}
