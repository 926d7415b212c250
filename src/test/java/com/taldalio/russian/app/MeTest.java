/*
 * Robolectric tests of the 动态 and 我 tabs. Most tests seed SharedPreferences before launch, then
 * check the rendered summary or the prefs after taps. Theme and text-size tests confirm the choice
 * is saved, that the frame is rebuilt with new nav views, and that a second launch reads the saved
 * value. Backup tests go through the system clipboard: export, clear and restore must bring back
 * the same records, and a non-backup clip must leave them untouched.
 */
package com.taldalio.russian.app;

import static com.taldalio.russian.app.StartTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The 动态 and 我 tabs: progress, theme, text size, backup and reset. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {

    /**
     * A one-entry wrong-answer log in its stored JSON form; after a restore it must come back
     * character for character.
     */
    static final String WRONGS = "[{\"lessonNo\":2,\"prompt\":\"p\",\"chosen\":\"c\",\"correct\":\"r\"}]";

    static ClipboardManager clipboard() {
        return (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * The cast holds only while the root background is a plain ColorDrawable.
     */
    static int background(MainActivity a) { return ((ColorDrawable) a.root.getBackground()).getColor(); }

    @Test public void activityPageShowsProgressStreakPartnersAndRecentLessons() {
        // Seeds two done lessons, study days today and yesterday, a best score and a finish date
        // for lesson 3, and one wrong answer.
        prefs().edit().putStringSet("done", Set.of("1", "3")).putStringSet("days", Set.of(day(0), day(1)))
                .putInt("best_3", 7).putString("doneAt_3", "2026-12-01").putString("wrongs", WRONGS).apply();
        MainActivity a = launch();
        click(a.navBar, "动态");
        List<String> t = texts(a.content);
        // 2 of 4 lessons done, a 2-day streak from today and yesterday, and 1 logged wrong answer.
        assertTrue(t.contains("已完成 2 / 4 课 · 连续学习 2 天 · 错题本 1 条"));
        assertTrue(t.contains("虚拟学习伙伴 · 小俄（AI 生成文案）"));
        assertTrue(t.contains("虚拟学习伙伴 · 阿娜（程序生成）"));
        // Recent lessons are listed from the highest number down; lesson 1 has no stored best or
        // date, so it shows 0/8 and an empty date after the last ·.
        int three = t.indexOf("第 3 课 在城里 · 最好成绩 7/8 · 2026-12-01");
        assertTrue("highest lesson first", three >= 0 && three < t.indexOf("第 1 课 你好与谢谢 · 最好成绩 0/8 · "));
    }

    @Test public void streakCountsConsecutiveDaysFromTodayOrYesterday() {
        MainActivity a = launch();
        // Expected streaks: days 0, 1 and 2 give 3; days 1 and 2 give 2; days 2 and 3 give 0,
        // since neither today nor yesterday is present.
        Object[][] cases = {
                {Set.of(day(0), day(1), day(2), day(4)), 3}, // the gap on day 3 stops the count
                {Set.of(day(1), day(2)), 2}, // no entry today: counting starts from yesterday
                {Set.of(day(2), day(3)), 0}};
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked") Set<String> days = (Set<String>) c[0];
            prefs().edit().putStringSet("days", days).apply();
            // Tapping 动态 again rebuilds the page from the newly written days on the same activity.
            click(a.navBar, "动态");
            assertEquals(days.toString(), 1, count(a.content, "连续学习 " + c[1] + " 天"));
        }
    }

    @Test public void themeChoiceIsSavedAndRebuildsTheFrame() {
        MainActivity a = launch();
        // Before any choice is made the frame uses the light background.
        assertEquals(Color.parseColor("#FFFCF0"), background(a));
        click(a.navBar, "我");
        // Keep the old first tab view so the test can show that the nav bar was rebuilt and not
        // just recoloured.
        TextView oldNav = (TextView) a.navBar.getChildAt(0);
        click(a.content, "深色");
        assertEquals("dark", prefs().getString("theme", null));
        assertEquals(Color.parseColor("#100F0F"), background(a));
        assertEquals(Color.parseColor("#1C1B1A"), ((ColorDrawable) a.navBar.getBackground()).getColor());
        assertNotSame(oldNav, a.navBar.getChildAt(0));
        // Child 4 is the 我 tab, which is highlighted as the current one.
        assertEquals(a.ACCENT, ((TextView) a.navBar.getChildAt(4)).getCurrentTextColor());
        // A new launch reads the saved theme; the later taps still go to the first activity.
        assertTrue(launch().dark);
        click(a.content, "浅色");
        assertEquals(Color.parseColor("#FFFCF0"), background(a));
        click(a.content, "跟随系统");
        assertEquals("system", prefs().getString("theme", null));
    }

    @Test public void largeTextIsSavedAndResizesTheFrame() {
        MainActivity a = launch();
        float standard = ((TextView) a.navBar.getChildAt(0)).getTextSize();
        click(a.navBar, "我");
        click(a.content, "大字");
        assertEquals(1.18f, prefs().getFloat("fontScale", 0), 0);
        // A 0.5 px tolerance absorbs rounding of the scaled size.
        assertEquals(standard * 1.18f, ((TextView) a.navBar.getChildAt(0)).getTextSize(), 0.5f);
        assertEquals(1.18f, launch().fontScale, 0);
        click(a.content, "标准");
        assertEquals(1f, prefs().getFloat("fontScale", 0), 0);
        assertEquals(standard, ((TextView) a.navBar.getChildAt(0)).getTextSize(), 0.5f);
    }

    @Test public void backupExportedToTheClipboardRestoresProgress() throws Exception {
        prefs().edit().putStringSet("done", Set.of("2")).putStringSet("days", Set.of("2026-12-01"))
                .putString("wrongs", WRONGS).apply();
        MainActivity a = launch();
        click(a.navBar, "我");
        // Export must produce a clip whose JSON holds the done set.
        click(a.content, "导出备份（复制）");
        assertEquals("备份已复制到剪贴板，请粘贴保存", ShadowToast.getTextOfLatestToast());
        assertTrue(clipboard().getPrimaryClip().getItemAt(0).getText().toString().contains("\"done\":[\"2\"]"));
        // Clearing empties every pref, so the restore has to rebuild all the records from the clip
        // alone.
        click(a.content, "清空本机记录");
        assertTrue(prefs().getAll().isEmpty());
        click(a.content, "从剪贴板恢复");
        // The toast counts the restored done lessons.
        assertEquals("备份已恢复：完成 1 课", ShadowToast.getTextOfLatestToast());
        assertEquals(Set.of("2"), prefs().getStringSet("done", null));
        assertEquals(Set.of("2026-12-01"), prefs().getStringSet("days", null));
        assertEquals(WRONGS, prefs().getString("wrongs", null));
    }

    @Test public void aClipThatIsNotABackupChangesNothing() {
        prefs().edit().putStringSet("done", Set.of("2")).putString("wrongs", WRONGS).apply();
        MainActivity a = launch();
        click(a.navBar, "我");
        // Plain text that is not a backup must fail with a toast and leave the done set and the
        // log untouched.
        clipboard().setPrimaryClip(ClipData.newPlainText("x", "hello"));
        click(a.content, "从剪贴板恢复");
        assertEquals("恢复失败：剪贴板里不是有效的备份", ShadowToast.getTextOfLatestToast());
        assertEquals(Set.of("2"), prefs().getStringSet("done", null));
        assertEquals(WRONGS, prefs().getString("wrongs", null));
    }

    @Test public void clearingWipesEveryRecordAndShowsSourcesAndAbout() {
        // Theme and text size are seeded as well, so clearing must also reset the in-memory font
        // scale to 1.
        prefs().edit().putStringSet("done", Set.of("1")).putString("theme", "dark").putFloat("fontScale", 1.18f).apply();
        MainActivity a = launch();
        click(a.navBar, "我");
        click(a.content, "清空本机记录");
        assertEquals("已清空本机记录", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(1f, a.fontScale, 0);
        // The settings page keeps showing its sections after the wipe.
        List<String> t = texts(a.content);
        assertTrue(t.contains("参考来源"));
        assertTrue(t.contains("关于"));
        assertTrue(t.contains("设置"));
    }
}
