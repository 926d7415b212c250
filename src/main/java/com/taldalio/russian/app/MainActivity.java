/*
 * Builds a five-tab offline Russian course app in a single activity, reading every lesson,
 * dictionary entry and audio index from bundled JSON assets. onCreate loads preferences, resolves
 * the colour theme, parses the assets and builds a fixed frame: a scrolling content column above a
 * bottom tab bar. Each page method fills the shared content column after clear() empties it, so
 * navigating always redraws from scratch. Progress, the set of study days, the wrong-answer log,
 * best scores and display settings all live in one SharedPreferences file. A single shared
 * MediaPlayer serves both one-off clips and the sentence-by-sentence read-aloud sequence, so
 * starting any sound releases whatever was playing.
 */
package com.taldalio.russian.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 俄语学习主界面：课程 / 学 / 练习 / 动态 / 我 五个页签，数据全部从 assets 离线读取。
 * 视觉：Flexoki 配色（浅色与深色两套）。
 */
public class MainActivity extends Activity {

    /**
     * Theme colours as packed ARGB ints. They are filled by applyTheme and read by every view
     * builder, so they must be set before buildRoot or any page runs.
     */
    int BG, SURFACE, TEXT, DIM, BORDER, ACCENT, ACCENT_SOFT, OK, BAD, ON_ACCENT;
    /**
     * Resolved from the saved "theme" preference, or from the system night-mode flag when that
     * preference is "system".
     */
    boolean dark; // 当前是否深色模式

    /**
     * Multiplier applied to every text size through tv, btn and searchBox. It is either 1 or 1.18
     * and is persisted under "fontScale".
     */
    float fontScale = 1f;

    /**
     * Single preferences file holding done lessons, study days, wrong answers, per-lesson best
     * scores and dates, reading-translation visibility, theme and font scale.
     */
    SharedPreferences sp;

    /**
     * Parsed lesson bundle. STAGES, LESSONS, PLACEMENT and COURSE_WORDS below are arrays taken
     * from it, and its humanFiles and dictHuman counts feed page text.
     */
    JSONObject DATA;      // data.json（课程数据）
    /**
     * LESSONS is indexed by lesson number minus one throughout, so lesson numbers must run from 1
     * in array order.
     */
    JSONArray STAGES, LESSONS, PLACEMENT, COURSE_WORDS;
    JSONArray DICT;       // dict.json：词典
    /**
     * Dictionary entries keyed by lower-cased headword (Locale.ROOT). If two entries share a
     * headword, the later one replaces the earlier.
     */
    HashMap<String, JSONArray> dictByWord = new HashMap<>();
    /**
     * Audio file indexes. HUMAN is keyed by trimmed, lower-cased text, while AUDIO is keyed by
     * accent, a pipe and the trimmed text in its original case.
     */
    JSONObject AUDIO, HUMAN; // AI 合成音 / 真人发音索引（离线）
    JSONArray LISTENING; // FLEURS 真人听力（离线）
    /**
     * Prefix for AUDIO keys. onCreate, importBackup and the clear button all reset it to the same
     * value.
     */
    String accent = "ru"; // 固定俄语标准音
    /**
     * The frame built by buildRoot. Pages only add to content; navBar holds one tagged TextView
     * per tab.
     */
    LinearLayout root, content, navBar;
    ScrollView scroll;
    /**
     * The one active MediaPlayer, or null. Every play path releases it before creating a new one.
     */
    MediaPlayer player;
    /**
     * Current tab label, compared against each nav item's tag in refreshNav.
     */
    String tab = "课程";

    // —— 段落连读（高亮逐句 + 自动播放）状态 ——
    List<String> seqTexts = new ArrayList<>();
    /**
     * Sentence texts and their TextViews for the running read-aloud; the two lists are parallel,
     * index for index. A play button in addReadingBlock swaps in its own lists.
     */
    List<TextView> seqViews = new ArrayList<>();
    /**
     * seqIdx is the sentence now playing; seqStop, set by the stop button and by clear() on any
     * page change, makes the next playSeqStep call reset colours and end the chain.
     */
    int seqIdx = 0;
    boolean seqStop = false;
    /**
     * Quiz cursor shared by lesson quizzes and the placement test. quizLesson is a 1-based lesson
     * number used only when placementMode is false.
     */
    int quizLesson = 0, quizIdx = 0, quizScore = 0;
    boolean placementMode = false;
    /**
     * PLACEMENT indexes of correctly answered placement questions, used by quizDone to pick a
     * starting stage.
     */
    List<Integer> placementOk = new ArrayList<>();

    /**
     * Order matters here: the theme colours must exist before buildRoot, and the data must be
     * loaded before showTab draws pages that read LESSONS and DICT.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Private preferences file shared by all progress and settings code in this activity.
        sp = getSharedPreferences("miku_ru", MODE_PRIVATE);
        accent = "ru"; // 固定俄语标准音
        fontScale = sp.getFloat("fontScale", 1f);
        // Also colours the status and navigation bars, which needs the window, so it runs after
        // super.onCreate.
        applyTheme();
        loadData();
        buildRoot();
        showTab("课程");
    }

    /**
     * Picks dark or light from the saved "theme" value. "dark" and "light" force a mode, and any
     * other value, including the default "system", follows the configuration's night-mode bits.
     */
    void applyTheme() {
        String m = sp.getString("theme", "system");
        if ("dark".equals(m)) dark = true;
        else if ("light".equals(m)) dark = false;
        else dark = (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        // Each branch assigns the same ten colour slots, so views built later never see a colour
        // from the previous mode.
        if (dark) {
            BG=Color.parseColor("#100F0F"); SURFACE=Color.parseColor("#1C1B1A");
            TEXT=Color.parseColor("#FFFCF0"); DIM=Color.parseColor("#B7B5AC");
            BORDER=Color.parseColor("#343331"); ACCENT=Color.parseColor("#E8A33D");
            ACCENT_SOFT=Color.parseColor("#2E2413"); OK=Color.parseColor("#A0AF54");
            BAD=Color.parseColor("#D14D41"); ON_ACCENT=Color.parseColor("#100F0F");
        } else { // Flexoki 浅（paper）
            BG=Color.parseColor("#FFFCF0"); SURFACE=Color.parseColor("#FFFFFF");
            TEXT=Color.parseColor("#100F0F"); DIM=Color.parseColor("#6F6E69");
            BORDER=Color.parseColor("#E6E4D9"); ACCENT=Color.parseColor("#BC5215");
            ACCENT_SOFT=Color.parseColor("#FDF0DC"); OK=Color.parseColor("#66800B");
            BAD=Color.parseColor("#AF3029"); ON_ACCENT=Color.parseColor("#FFFCF0");
        }
        // The system bars are tinted to match the page background and the tab bar surface.
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(SURFACE);
    }

    /**
     * Reads a whole asset into a String, or returns null on any I/O failure.
     */
    String readAsset(String name) {
        try {
            InputStream is = getAssets().open(name);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[65536]; int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            is.close();
            return bo.toString("UTF-8");
        } catch (Exception e) { return null; }
    }

    /**
     * Parses five assets in a fixed order inside one try block. The first failure stops the
     * remaining assignments, and the catch shows a toast instead of crashing.
     */
    void loadData() {
        try {
            // A null from readAsset makes the JSON constructor throw, so a missing asset ends up
            // in the catch below.
            DATA = new JSONObject(readAsset("data.json"));     // 课程数据
            STAGES = DATA.getJSONArray("stages");
            LESSONS = DATA.getJSONArray("lessons");
            PLACEMENT = DATA.getJSONArray("placement");
            COURSE_WORDS = DATA.getJSONArray("words");
            DICT = new JSONArray(readAsset("dict.json"));
            AUDIO = new JSONObject(readAsset("audio-index.json"));
            HUMAN = new JSONObject(readAsset("human-index.json"));
            LISTENING = new JSONArray(readAsset("listening.json"));
            // Builds the case-insensitive lookup used by showDictWord and drawDict. Element 0 of
            // each entry is taken as the headword.
            for (int i = 0; i < DICT.length(); i++) {
                JSONArray e = DICT.getJSONArray(i);
                dictByWord.put(e.getString(0).toLowerCase(Locale.ROOT), e);
            }
        } catch (Exception e) {
            // Shows the parser's message in a long toast; the activity stays open with whatever
            // fields were set before the failure.
            Toast.makeText(this, "数据加载失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Converts density-independent pixels to pixels, truncating the result. For example, 16 dp at
     * density 2.75 gives 44 px.
     */
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    /**
     * Rebuilds the whole frame and replaces the content view. pageMe calls it again after a theme
     * or font change, so new colours and sizes reach the tab bar as well.
     */
    void buildRoot() {
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(BG); root.setFitsSystemWindows(true);
        scroll = new ScrollView(this); scroll.setFillViewport(true);
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(16), dp(16), dp(24));
        scroll.addView(content);
        // Height 0 with weight 1 lets the scroll view take all the height the tab bar leaves.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // 底部导航
        navBar = new LinearLayout(this); navBar.setOrientation(LinearLayout.HORIZONTAL);
        navBar.setBackgroundColor(SURFACE); navBar.setPadding(0, dp(6), 0, dp(10));
        // The labels here must match the cases in showTab; each label is also stored as the view's
        // tag for refreshNav.
        for (String t : new String[]{"课程", "学", "练习", "动态", "我"}) {
            TextView tv = new TextView(this); tv.setText(t); tv.setGravity(Gravity.CENTER);
            tv.setTextSize(16 * fontScale); tv.setPadding(0, dp(8), 0, dp(8)); tv.setTag(t);
            // The lambda captures the loop's label, so each tab item opens its own page.
            tv.setOnClickListener(v -> showTab(t));
            navBar.addView(tv, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        root.addView(navBar);
        setContentView(root);
    }

    /**
     * Highlights the item whose tag equals tab: accent colour and bold for it, dim and normal for
     * the rest.
     */
    void refreshNav() {
        for (int i = 0; i < navBar.getChildCount(); i++) {
            TextView tv = (TextView) navBar.getChildAt(i);
            boolean sel = tab.equals(tv.getTag());
            tv.setTextColor(sel ? ACCENT : DIM);
            tv.setTypeface(null, sel ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /**
     * Empties the content column and jumps to the top. Every page builder calls this first,
     * directly or through showTab, so it also ends a running read-aloud after its current clip.
     */
    void clear() { seqStop = true; content.removeAllViews(); scroll.scrollTo(0, 0); }

    /**
     * Records the tab, restyles the nav bar and clears content before dispatching, so a page
     * always starts on an empty column.
     */
    void showTab(String t) {
        tab = t; refreshNav(); clear();
        switch (t) {
            case "课程": pageCourses(); break;
            case "学": pageLearn(); break;
            case "练习": pagePractice(); break;
            case "动态": pageActivity(); break;
            // Any label other than the four above, including "我", opens the settings page.
            default: pageMe(); break;
        }
    }

    // —— 通用 UI 辅助 ——
    TextView tv(String s, float size, int color, boolean bold) {
        // Builds a text view whose size in sp is scaled by fontScale, so one setting resizes all
        // text created after it changes.
        TextView t = new TextView(this); t.setText(s); t.setTextSize(size * fontScale);
        t.setTextColor(color); if (bold) t.setTypeface(null, Typeface.BOLD);
        // Adds no extra spacing but multiplies line height by 1.25.
        t.setLineSpacing(0, 1.25f);
        return t;
    }
    /**
     * Adds to the shared content column with default layout params.
     */
    void add(View v) { content.addView(v); }
    /**
     * Full-width variant with a top gap in dp, used to space cards vertically.
     */
    void add(View v, int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.topMargin = dp(topDp); content.addView(v, p);
    }
    /**
     * Vertical container with a rounded SURFACE fill and a one-dp BORDER stroke. Most page
     * sections are built inside one of these.
     */
    LinearLayout card() {
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable g = new GradientDrawable(); g.setColor(SURFACE);
        g.setCornerRadius(dp(12)); g.setStroke(dp(1), BORDER);
        c.setBackground(g); c.setPadding(dp(16), dp(14), dp(16), dp(14));
        return c;
    }
    /**
     * Pill-shaped button: the 999 dp radius exceeds any button height, so the ends are fully
     * round. Primary buttons are filled with ACCENT, and others are outlined.
     */
    Button btn(String s, boolean primary) {
        Button b = new Button(this); b.setText(s); b.setTextSize(15 * fontScale);
        b.setAllCaps(false);
        // Colours are read when the button is built, so buttons created before a theme change keep
        // the old colours.
        GradientDrawable g = new GradientDrawable(); g.setCornerRadius(dp(999));
        if (primary) { g.setColor(ACCENT); b.setTextColor(ON_ACCENT); }
        else { g.setColor(SURFACE); g.setStroke(dp(1), BORDER); b.setTextColor(TEXT); }
        b.setBackground(g); b.setPadding(dp(18), dp(8), dp(18), dp(8));
        return b;
    }
    /**
     * Horizontal container with its children centred vertically, used for rows of buttons.
     */
    LinearLayout row() {
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL); return r;
    }

    // 离线发音文件：真人优先，无则回退 AI 合成音，都没有返回空串。
    String audioFileFor(String text) {
        // Human recordings are looked up by trimmed, lower-cased text, the same key form used in
        // addAudioButtons and hasAudio.
        String h = HUMAN.optString(text.trim().toLowerCase(Locale.ROOT), "");
        if (!h.isEmpty()) return h;
        // The synthetic index keeps the text's case, so "Да" and "да" are different keys.
        return AUDIO.optString(accent + "|" + text.trim(), "");
    }

    // 逐句高亮播放下一句；每句先播真人发音，无则回退合成音，都无则跳过。
    void playSeqStep() {
        // Ends the chain when stopped or past the last sentence, restoring the normal colour on
        // every sentence view.
        if (seqStop || seqIdx >= seqTexts.size()) {
            for (TextView v : seqViews) v.setTextColor(TEXT);
            return;
        }
        // Only the current sentence gets the accent colour; all others revert, so exactly one is
        // highlighted.
        for (int i = 0; i < seqViews.size(); i++) {
            seqViews.get(i).setTextColor(i == seqIdx ? ACCENT : TEXT);
        }
        TextView cur = seqViews.get(seqIdx);
        // Posted so the view has been laid out and has a real size before it asks the scroll view
        // to bring it on screen.
        cur.post(() -> cur.requestRectangleOnScreen(new Rect(0, 0, cur.getWidth(), cur.getHeight()), false));
        String file = audioFileFor(seqTexts.get(seqIdx));
        // A sentence with no audio file is skipped at once by recursing to the next index.
        if (file.isEmpty()) { seqIdx++; playSeqStep(); return; }
        try {
            // Releasing the previous player first means a sequence and a one-off clip never play
            // at the same time.
            if (player != null) { player.release(); player = null; }
            AssetFileDescriptor afd = getAssets().openFd(file);
            player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // Each finished clip frees its player, clears the field only if no newer player has
            // replaced it, and then moves on. That callback is what drives the sequence forward.
            player.setOnCompletionListener(mp -> {
                mp.release(); if (player == mp) player = null;
                seqIdx++; playSeqStep();
            });
            // Returning true marks the error as handled, so the completion callback does not also
            // fire and advance the index a second time.
            player.setOnErrorListener((mp, w, ex) -> { seqIdx++; playSeqStep(); return true; });
            player.prepare(); player.start();
        } catch (Exception e) { seqIdx++; playSeqStep(); }
    }

    // —— 段落呈现块（被课程精读与阅读页复用）——
    // 正文先整段露出，「全篇连读」只负责朗读并逐句高亮，不折叠；点词查词典在句子与单句里都生效。
    void addReadingBlock(LinearLayout host, JSONArray reading, boolean showZh) {
        // Joins every sentence's "fr" text with single spaces into one clickable paragraph, shown
        // first and never collapsed.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < reading.length(); i++) { if (i > 0) sb.append(" "); sb.append(reading.optJSONObject(i).optString("fr")); }
        host.addView(clickableSentence(sb.toString(), 17));
        LinearLayout bar = row();
        Button play = btn("▶ 全篇连读", true);
        // These lists are filled by the loop below after the listener is attached. The lambda
        // holds them by reference, so by the time of a click they contain every sentence.
        List<String> texts = new ArrayList<>(); List<TextView> views = new ArrayList<>();
        play.setOnClickListener(v -> {
            // Installs this block's lists as the sequence source and starts at sentence 0, taking
            // over from any sequence from another block.
            seqTexts = texts; seqViews = views; seqIdx = 0; seqStop = false; playSeqStep();
        });
        bar.addView(play);
        Button stop = btn("停止", false);
        stop.setOnClickListener(v -> {
            // Setting seqStop stops the chain. Releasing the player also stops the current clip,
            // so its completion callback never runs.
            seqStop = true; if (player != null) { player.release(); player = null; }
            for (TextView sentence : views) sentence.setTextColor(TEXT);
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); lp.leftMargin = dp(8); bar.addView(stop, lp);
        host.addView(bar);
        host.addView(tv("逐句精讲（单句可单独播放）：", 14, DIM, true));
        // Each sentence is shown separately with its own audio buttons, an optional translation
        // controlled by showZh, and its note when that is non-empty.
        for (int i = 0; i < reading.length(); i++) {
            JSONObject s = reading.optJSONObject(i);
            TextView t = clickableSentence(s.optString("fr"), 16);
            // Only these per-sentence views enter the sequence, so highlighting happens here and
            // not in the joined paragraph above.
            host.addView(t); texts.add(s.optString("fr")); views.add(t);
            LinearLayout audioBar = row(); addAudioButtons(audioBar, s.optString("fr")); host.addView(audioBar);
            if (showZh) host.addView(tv(s.optString("zh"), 14, DIM, false));
            if (!s.optString("note").isEmpty()) host.addView(tv("精讲：" + s.optString("note"), 13, DIM, false));
        }
    }

    /**
     * Plays one asset clip through the shared player. It opens the asset with a file descriptor,
     * offset and length, so it can read directly from the packaged file.
     */
    void play(String file) {
        try {
            if (player != null) { player.release(); player = null; }
            AssetFileDescriptor afd = getAssets().openFd(file);
            player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // The player frees itself when done; the identity check keeps a newer player from
            // being dropped from the field.
            player.setOnCompletionListener(mp -> { mp.release(); if (player == mp) player = null; });
            player.prepare(); player.start();
        } catch (Exception e) {
            // Any failure, such as a missing asset or a prepare error, shows a short toast and
            // leaves no player running.
            Toast.makeText(this, "播放失败，请再点一次", Toast.LENGTH_SHORT).show();
        }
    }

    // 发音按钮：有真人录音显示「真人」，有 AI 合成音另显示标明合成的按钮
    void addAudioButtons(LinearLayout host, String fr) {
        // Adds up to two buttons: a green human-recording button when HUMAN has the text, and a
        // synthetic one when AUDIO has it. If neither has the text, the row stays empty.
        String key = fr.trim().toLowerCase(Locale.ROOT);
        String h = HUMAN.optString(key, "");
        if (!h.isEmpty()) {
            Button bh = btn("▶ 真人", false); bh.setTextColor(OK);
            bh.setOnClickListener(v -> play(h));
            host.addView(bh);
        }
        // The synthetic key keeps case and trims only whitespace, matching audioFileFor.
        String s = AUDIO.optString(accent + "|" + fr.trim(), "");
        if (!s.isEmpty()) {
            Button by = btn("▶ 俄语·AI合成", false);
            by.setOnClickListener(v -> play(s));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); lp.leftMargin = dp(8); host.addView(by, lp);
        }
    }

    /**
     * Uses the same two lookups as addAudioButtons, so drawQuiz can skip an empty button row.
     */
    boolean hasAudio(String fr) {
        return !HUMAN.optString(fr.trim().toLowerCase(Locale.ROOT), "").isEmpty()
                || !AUDIO.optString(accent + "|" + fr.trim(), "").isEmpty();
    }

    // —— 进度：完成状态 + 连续天数 + 错题 ——
    Set<String> doneSet() { return new HashSet<>(sp.getStringSet("done", new HashSet<String>())); }
    /**
     * Adds today's date, as year-month-day in the device's time zone, to the saved set. A second
     * call on the same day changes nothing because the set ignores duplicates.
     */
    void markStudiedToday() {
        // The fixed, locale-neutral pattern keeps the stored strings comparable with those streak
        // builds.
        String d = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        Set<String> days = new HashSet<>(sp.getStringSet("days", new HashSet<String>()));
        days.add(d); sp.edit().putStringSet("days", days).apply();
    }
    /**
     * Counts consecutive study days ending today, or ending yesterday if today has no entry yet.
     */
    int streak() {
        Set<String> days = sp.getStringSet("days", new HashSet<String>());
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        Calendar c = Calendar.getInstance();
        // 今天没记录从昨天起算
        if (!days.contains(f.format(c.getTime()))) c.add(Calendar.DAY_OF_YEAR, -1);
        int n = 0;
        // For example, with entries for yesterday and the day before but not today, the count
        // starts at yesterday, finds both days, stops at the gap and returns 2.
        while (days.contains(f.format(c.getTime()))) { n++; c.add(Calendar.DAY_OF_YEAR, -1); }
        return n;
    }
    /**
     * Wrong-answer log stored as a JSON string. Missing or unparsable data yields an empty array.
     */
    JSONArray wrongs() {
        try { return new JSONArray(sp.getString("wrongs", "[]")); } catch (Exception e) { return new JSONArray(); }
    }
    /**
     * Puts the new entry first and keeps at most 199 older ones, so the log is newest-first and
     * capped at 200 entries.
     */
    void addWrong(JSONObject w) {
        JSONArray a = wrongs(), out = new JSONArray();
        out.put(w);
        // With 200 stored entries, the oldest one (index 199) is dropped to make room for the new
        // one.
        for (int i = 0; i < a.length() && i < 199; i++) out.put(a.opt(i));
        sp.edit().putString("wrongs", out.toString()).apply();
    }

    // ============================================================
    // 课程（分级目录）
    // ============================================================
    void pageCourses() {
        // Course home: a summary line built from data counts, a live title search, and one card
        // per stage with its finished-lesson count.
        add(tv("俄语学习", 26, TEXT, true));
        add(tv("完整版 · 无登录、无会员、无广告、无联网 · 共 " + LESSONS.length()
                + " 课（CEFR Pre-A1→C2 + 笔译专业段）· " + DICT.length()
                + " 词辞典 · 真人单词录音 " + DATA.optInt("humanFiles") + " 条 + 真人听力 "
                + LISTENING.length() + " 句，句子为标明的 AI 合成音。点开一课只算在学，本课测验答对八成才算已学。", 14, DIM, false), 6);

        // Read once and reused for both the heading and the per-stage counts below.
        Set<String> dn = doneSet();
        LinearLayout search = card();
        search.addView(tv(dn.isEmpty() ? "从第一课开始"
                : "已完成 " + dn.size() + " / " + LESSONS.length() + " 课", 17, TEXT, true));
        EditText q = new EditText(this);
        q.setHint("按中文或俄语课名搜索全部课程，如：六格、字母、Приве́т");
        q.setTextColor(TEXT); q.setHintTextColor(DIM); q.setTextSize(15 * fontScale);
        search.addView(q);
        LinearLayout result = new LinearLayout(this); result.setOrientation(LinearLayout.VERTICAL);
        search.addView(result);
        // Rebuilds the search results on every text change; a blank query shows nothing.
        Runnable draw = () -> {
            result.removeAllViews();
            String raw = q.getText().toString().trim();
            String s = raw.toLowerCase(Locale.ROOT);
            if (s.isEmpty()) return;
            int n = 0;
            // Stops after 20 matches, so long result lists are cut off.
            for (int i = 0; i < LESSONS.length() && n < 20; i++) {
                JSONObject ls = LESSONS.optJSONObject(i);
                // Chinese titles are matched with the query as typed, and Russian titles
                // case-insensitively using the lower-cased query.
                if (ls.optString("titleZh").contains(raw)
                        || ls.optString("titleFr").toLowerCase(Locale.ROOT).contains(s)) {
                    result.addView(lessonRow(ls)); n++;
                }
            }
            if (n == 0) result.addView(tv("没有找到课名里带「" + raw + "」的课。", 14, DIM, false));
        };
        // Only afterTextChanged matters; the other two callbacks are required by the interface.
        q.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence c, int a, int b, int d) {}
            public void onTextChanged(CharSequence c, int a, int b, int d) {}
            public void afterTextChanged(Editable e) { draw.run(); }
        });
        add(search, 14);

        // Counts a lesson as finished only if it belongs to this stage and its number, as a
        // string, is in the done set.
        for (int i = 0; i < STAGES.length(); i++) {
            JSONObject st = STAGES.optJSONObject(i);
            String key = st.optString("key");
            int finished = 0;
            for (int j = 0; j < LESSONS.length(); j++) {
                JSONObject ls = LESSONS.optJSONObject(j);
                if (key.equals(ls.optString("stageKey")) && dn.contains(String.valueOf(ls.optInt("no")))) finished++;
            }
            LinearLayout c = card();
            c.addView(tv(st.optString("cefr") + " · " + st.optString("name"), 18, TEXT, true));
            // The exam label is left out when the stage's exam field is "—".
            String exam = st.optString("exam");
            c.addView(tv(st.optString("blurb") + "\n" + st.optInt("count") + " 课 · 已完成 " + finished + " 课"
                    + ("—".equals(exam) ? "" : " · 出口标注：" + exam), 14, DIM, false));
            Button go = btn("进入", true);
            go.setOnClickListener(v -> pageStage(key));
            c.addView(go);
            add(c, 12);
        }
    }

    /**
     * One tappable line per lesson, marked with a check when the lesson number is in the done set.
     * Tapping it opens the full lesson.
     */
    TextView lessonRow(JSONObject ls) {
        boolean done = doneSet().contains(String.valueOf(ls.optInt("no")));
        TextView t = tv("第" + ls.optInt("no") + "课  " + ls.optString("titleZh")
                + (done ? "  ✓" : "") + "   " + ls.optString("titleFr"), 16, TEXT, false);
        t.setPadding(0, dp(10), 0, dp(10));
        t.setOnClickListener(v -> pageLesson(ls.optInt("no")));
        return t;
    }

    /**
     * Lists every lesson whose stageKey equals key. The stage object is found by a linear scan,
     * where the last match wins.
     */
    void pageStage(String key) {
        clear();
        JSONObject st = null;
        for (int i = 0; i < STAGES.length(); i++) if (key.equals(STAGES.optJSONObject(i).optString("key")))
            st = STAGES.optJSONObject(i);
        Button back = btn("← 课程", false); back.setOnClickListener(v -> showTab("课程")); add(back);
        add(tv(st.optString("cefr") + " · " + st.optString("name"), 22, TEXT, true), 12);
        add(tv(st.optString("blurb"), 14, DIM, false), 4);
        LinearLayout c = card();
        for (int j = 0; j < LESSONS.length(); j++) {
            JSONObject ls = LESSONS.optJSONObject(j);
            if (key.equals(ls.optString("stageKey"))) c.addView(lessonRow(ls));
        }
        add(c, 12);
    }

    /**
     * Renders lesson n in fixed sections: scene, review words, words, grammar, patterns, reading,
     * quiz entry and prev/next navigation.
     */
    void pageLesson(int n) {
        clear();
        // Lesson numbers are 1-based, so lesson 1 is array element 0.
        JSONObject L = LESSONS.optJSONObject(n - 1);
        Button back = btn("← 返回", false);
        back.setOnClickListener(v -> pageStage(L.optString("stageKey")));
        add(back);
        add(tv("第 " + n + " 课 / 共 " + LESSONS.length() + " 课 · " + L.optString("stageName"), 14, DIM, false), 10);
        add(tv(L.optString("titleZh"), 24, TEXT, true), 4);
        add(tv(L.optString("titleFr"), 19, ACCENT, true), 2);
        add(tv(L.optString("objective"), 15, TEXT, false), 6);

        // The scene card appears only when the lesson has Russian scene text.
        if (!L.optString("sceneFr").isEmpty()) {
            LinearLayout sc = card();
            sc.addView(tv("场景", 16, TEXT, true));
            sc.addView(tv(L.optString("sceneZh"), 14, DIM, false));
            sc.addView(clickableSentence(L.optString("sceneFr"), 16));
            LinearLayout sb = row(); addAudioButtons(sb, L.optString("sceneFr")); sc.addView(sb);
            sc.addView(tv("场景俄语句可点读（单人朗读，合成音标明）。", 12, DIM, false));
            add(sc, 12);
        }

        // The review section is optional and skipped when it is missing or empty.
        JSONArray review = L.optJSONArray("review");
        if (review != null && review.length() > 0) {
            add(tv("旧词复习（前面学过的词反复出现）", 17, TEXT, true), 18);
            LinearLayout rc = card();
            for (int i = 0; i < review.length(); i++) {
                JSONObject r = review.optJSONObject(i);
                rc.addView(tv(r.optString("fr") + "  " + r.optString("ipa") + "  " + r.optString("zh"), 15, TEXT, false));
                LinearLayout rb = row(); addAudioButtons(rb, r.optString("fr")); rc.addView(rb);
            }
            add(rc, 8);
        }

        add(tv("单词", 19, TEXT, true), 20);
        JSONArray words = L.optJSONArray("words");
        for (int i = 0; i < words.length(); i++) {
            JSONObject w = words.optJSONObject(i);
            LinearLayout wc = card();
            LinearLayout head = row();
            head.addView(tv(w.optString("fr") + "  ", 19, TEXT, true));
            head.addView(tv(w.optString("ipa") + "  " + w.optString("zh"), 15, DIM, false));
            wc.addView(head);
            LinearLayout b1 = row(); addAudioButtons(b1, w.optString("fr")); wc.addView(b1);
            wc.addView(tv(w.optString("exEs"), 15, TEXT, false));
            LinearLayout b2 = row(); addAudioButtons(b2, w.optString("exEs")); wc.addView(b2);
            wc.addView(tv(w.optString("exZh"), 14, DIM, false));
            if (!w.optString("note").isEmpty()) wc.addView(tv("精讲：" + w.optString("note"), 14, DIM, false));
            add(wc, 10);
        }

        // Grammar, words and patterns are read without null checks, so every lesson must provide
        // them.
        JSONObject g = L.optJSONObject("grammar");
        add(tv("语法 · " + g.optString("title"), 19, TEXT, true), 20);
        LinearLayout gc = card();
        gc.addView(tv(g.optString("body"), 15, TEXT, false));
        JSONArray gx = g.optJSONArray("examples");
        for (int i = 0; i < gx.length(); i++) {
            JSONObject e = gx.optJSONObject(i);
            gc.addView(tv(e.optString("fr"), 16, TEXT, true));
            LinearLayout gb = row(); addAudioButtons(gb, e.optString("fr")); gc.addView(gb);
            gc.addView(tv(e.optString("zh"), 14, DIM, false));
        }
        add(gc, 10);

        add(tv("句型", 19, TEXT, true), 20);
        LinearLayout pc = card();
        JSONArray pat = L.optJSONArray("patterns");
        for (int i = 0; i < pat.length(); i++) {
            JSONObject p = pat.optJSONObject(i);
            pc.addView(tv(p.optString("fr"), 16, TEXT, true));
            LinearLayout pb = row(); addAudioButtons(pb, p.optString("fr")); pc.addView(pb);
            pc.addView(tv(p.optString("zh"), 14, DIM, false));
        }
        add(pc, 10);

        add(tv("阅读 · " + L.optString("readingTitle"), 19, TEXT, true), 20);
        LinearLayout readingCard = card();
        // Passing true always shows the Chinese lines here, unlike pageRead, which follows the
        // saved toggle.
        addReadingBlock(readingCard, L.optJSONArray("reading"), true);
        readingCard.addView(tv("正文先整段读，点词查辞典；下面逐句精讲。句子发音为标明的 AI 合成音。", 13, DIM, false));
        add(readingCard, 10);

        LinearLayout endCard = card();
        endCard.addView(tv("学完之后", 17, TEXT, true));
        endCard.addView(tv("先学完上面的内容，再做本课练习。答对八成以上才算已学；点开一课不算已学。", 14, DIM, false));
        Button quiz = btn("做本课练习", true);
        // The quiz is the only path that marks a lesson done; opening the page does not.
        quiz.setOnClickListener(v -> startQuiz(n));
        endCard.addView(quiz);
        add(endCard, 16);

        LinearLayout nav = row();
        // Previous and next buttons appear only inside 1..LESSONS.length().
        if (n > 1) { Button prev = btn("上一课", false); prev.setOnClickListener(v -> pageLesson(n - 1)); nav.addView(prev); }
        if (n < LESSONS.length()) {
            Button next = btn("下一课", false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); lp.leftMargin = dp(10);
            next.setOnClickListener(v -> pageLesson(n + 1)); nav.addView(next, lp);
        }
        add(nav, 16);

        markStudiedToday(); // 点开一课不等于已学，只记录当天在学
    }

    // —— 俄语句子：按连续字母切词，每个词可点（点词在辞典查）——
    TextView clickableSentence(String text, float size) {
        // Splits the text into maximal runs that start with a letter and go on over letters and
        // combining marks (such as the stress accent), and makes each run a tappable span whose
        // lookup drops the stress accents. Spaces, punctuation and digits stay plain text.
        TextView t = tv("", size, TEXT, false);
        SpannableString ss = new SpannableString(text);
        int i = 0, n = text.length();
        while (i < n) {
            // For example, "Да, спасибо." yields two spans, "Да" and "спасибо"; the comma, space
            // and period are not clickable.
            if (Character.isLetter(text.charAt(i))) {
                int j = i;
                while (j < n && (Character.isLetter(text.charAt(j))
                        || Character.getType(text.charAt(j)) == Character.NON_SPACING_MARK)) j++;
                String word = text.substring(i, j).replaceAll("[\u0300\u0301]", "");
                // Each span captures its own word, and span positions match the string because the
                // SpannableString wraps the same text.
                ss.setSpan(new ClickableSpan() {
                    public void onClick(View widget) { showDictWord(word); }
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(TEXT); ds.setUnderlineText(true);
                    }
                }, i, j, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                i = j;
            } else i++;
        }
        t.setText(ss);
        // Spans do not react to taps without a link movement method.
        t.setMovementMethod(LinkMovementMethod.getInstance());
        return t;
    }

    // —— 点词：在页面顶部展示辞典条目（词形、词性、释义、真人/合成发音）——
    void showDictWord(String word) {
        // Looks up the tapped form case-insensitively. If there is no entry, it shows a hint card
        // instead.
        JSONArray e = dictByWord.get(word.toLowerCase(Locale.ROOT));
        LinearLayout pop = card();
        if (e == null) {
            pop.addView(tv(word, 18, TEXT, true));
            pop.addView(tv("辞典里没有这个词形（可能是动词变位），到「学 · 万能大辞典」搜它的原形。", 14, DIM, false));
        } else {
            fillDictCard(pop, e);
        }
        // Inserting at index 0 and scrolling up puts the card above the current page. Repeated
        // taps stack cards until the next page redraw clears them.
        content.addView(pop, 0);
        scroll.scrollTo(0, 0);
    }

    /**
     * Fills a card from one dictionary entry array: elements 0 and 1 form the heading; 2, the
     * optional 3, 5 and the rank in 6 form the detail line; 4 is the meaning; and 7 is the
     * human-audio path.
     */
    void fillDictCard(LinearLayout pop, JSONArray e) {
        pop.addView(tv(e.optString(0) + "  " + e.optString(1), 19, TEXT, true));
        // Element 3 and its separator are left out when it is empty.
        String mod = e.optString(3).isEmpty() ? "" : " · " + e.optString(3);
        pop.addView(tv(e.optString(2) + mod + " · " + e.optString(5) + " · 词频第" + e.optInt(6), 13, DIM, false));
        pop.addView(tv(e.optString(4), 16, TEXT, false));
        LinearLayout pb = row();
        String hum = e.optString(7);
        if (!hum.isEmpty()) {
            Button bh = btn("▶ 真人", false); bh.setTextColor(OK);
            String p = hum.replace(".opus", ".mp3"); // 播放同名 mp3
            bh.setOnClickListener(v -> play(p));
            pb.addView(bh);
        } else {
            pb.addView(tv("暂无真人录音 · 待补", 13, DIM, false));
        }
        // The synthetic lookup uses the headword exactly as stored, with no lower-casing.
        String syn = AUDIO.optString(accent + "|" + e.optString(0), "");
        if (!syn.isEmpty()) {
            Button by = btn("▶ AI合成", false);
            by.setOnClickListener(v -> play(syn));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); lp.leftMargin = dp(8); pb.addView(by, lp);
        }
        pop.addView(pb);
    }

    // ============================================================
    // 学（课内单词 / 万能大辞典 / 阅读 / 真人听力）
    // ============================================================
    void entryCard(String title, String desc, Runnable go) {
        // Adds a card with a title, a description and an "enter" button that runs the given page
        // builder.
        LinearLayout c = card();
        c.addView(tv(title, 18, TEXT, true));
        c.addView(tv(desc, 14, DIM, false));
        Button b = btn("进入", true); b.setOnClickListener(v -> go.run()); c.addView(b);
        add(c, 12);
    }

    void pageLearn() {
        add(tv("学", 26, TEXT, true));
        // The counts come from the loaded data, so the text follows the asset contents.
        entryCard("单词", "课程里出现的 " + COURSE_WORDS.length() + " 个不同词，带例句。标「真人」的是真人录音，AI 合成音另行标明。", this::pageCourseWords);
        entryCard("万能大辞典", DICT.length() + " 词离线可查；" + DATA.optInt("dictHuman") + " 词有真人录音，没有的如实标待补。", this::pageDict);
        entryCard("阅读", LESSONS.length() + " 篇分级阅读（每课一篇，正文整段呈现，逐句精讲，点词查辞典）。", this::pageReadingList);
        entryCard("真人听力", LISTENING.length() + " 句母语者真人朗读（FLEURS），先听，再点「详情」看原文和中文。", this::pageListening);
    }

    /**
     * Single-line search field styled with the current theme colours and font scale.
     */
    EditText searchBox(String hint) {
        EditText q = new EditText(this);
        q.setHint(hint); q.setTextColor(TEXT); q.setHintTextColor(DIM); q.setTextSize(15 * fontScale);
        q.setSingleLine(true); return q;
    }

    /**
     * Draws the full list once, then redraws it into the same container on every edit.
     */
    void pageCourseWords() {
        clear();
        Button back = btn("← 学", false); back.setOnClickListener(v -> showTab("学")); add(back);
        add(tv("课内单词", 24, TEXT, true), 12);
        EditText q = searchBox("搜俄语词或中文意思，如：дом、房子");
        add(q, 8);
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        add(list, 8);
        drawCourseWords(list, "");
        q.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence c, int a, int b, int d) {}
            public void onTextChanged(CharSequence c, int a, int b, int d) {}
            // The query is trimmed before drawing, so whitespace alone counts as empty and shows
            // everything.
            public void afterTextChanged(Editable e) { drawCourseWords(list, e.toString().trim()); }
        });
    }

    // 课内单词列表：空查询显示全部，最多 100 条
    void drawCourseWords(LinearLayout list, String raw) {
        // Clears and refills the list, stopping after 100 matching cards.
        list.removeAllViews();
        String s = raw.toLowerCase(Locale.ROOT);
        int n = 0;
        for (int i = 0; i < COURSE_WORDS.length() && n < 100; i++) {
            JSONObject w = COURSE_WORDS.optJSONObject(i);
            // An empty query matches every word. Otherwise the Russian form is matched
            // case-insensitively and the Chinese meaning as typed.
            if (raw.isEmpty() || w.optString("fr").toLowerCase(Locale.ROOT).contains(s)
                    || w.optString("zh").contains(raw)) {
                LinearLayout wc = card();
                wc.addView(tv(w.optString("fr") + "  " + w.optString("ipa") + "  " + w.optString("zh"), 17, TEXT, true));
                LinearLayout b = row(); addAudioButtons(b, w.optString("fr")); wc.addView(b);
                wc.addView(tv(w.optString("exEs") + "\n" + w.optString("exZh")
                        + "\n首次出现：第 " + w.optInt("firstLesson") + " 课（" + w.optString("stage") + "）", 14, DIM, false));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = dp(10);
                list.addView(wc, lp); n++;
            }
        }
        if (n == 0) list.addView(tv("没有找到。", 14, DIM, false));
    }

    /**
     * Same pattern as pageCourseWords but over the large dictionary, with its own cap rules in
     * drawDict.
     */
    void pageDict() {
        clear();
        Button back = btn("← 学", false); back.setOnClickListener(v -> showTab("学")); add(back);
        add(tv("万能大辞典", 24, TEXT, true), 12);
        add(tv("共 " + DICT.length() + " 词，其中 " + DATA.optInt("dictHuman")
                + " 词有真人录音。没有的如实标待补，不拿合成音冒充真人。CEFR 为按词频段的参考估计。", 14, DIM, false), 4);
        EditText q = searchBox("搜俄语词或中文意思，如：дом、房子、спаси́бо");
        add(q, 8);
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        add(list, 8);
        drawDict(list, "");
        q.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence c, int a, int b, int d) {}
            public void onTextChanged(CharSequence c, int a, int b, int d) {}
            public void afterTextChanged(Editable e) { drawDict(list, e.toString().trim()); }
        });
    }

    // 默认显示前 50 条；有查询时精确命中置顶，其余关键词命中最多到 60 条
    void drawDict(LinearLayout list, String raw) {
        // Exact headword hits are shown first, then substring hits on the headword or meaning. A
        // non-empty query shows at most 60 cards in all.
        list.removeAllViews();
        String s = raw.toLowerCase(Locale.ROOT);
        JSONArray exact;
        int n = 0; // 已渲染条目数（精确命中 + 关键词）
        // The exact hit comes from the map, so it is found even when it lies beyond the scan cap
        // below.
        if (!raw.isEmpty() && (exact = dictByWord.get(s)) != null) {
            LinearLayout hc = card();
            fillDictCard(hc, exact);
            list.addView(hc); n = 1;
        }
        // n already counts the exact hit, so for example one exact hit leaves room for at most 59
        // substring hits.
        for (int i = 0; i < DICT.length() && n < 60; i++) {
            JSONArray e = DICT.optJSONArray(i);
            if (!raw.isEmpty()) {
                // Skips the exact headword in the scan so it is not shown twice.
                boolean isExact = e.optString(0).equalsIgnoreCase(raw);
                boolean hit = e.optString(0).toLowerCase(Locale.ROOT).contains(s)
                        || e.optString(4).contains(raw);
                if (isExact || !hit) continue; // 精确命中已置顶
            } else if (i >= 50) break; // 默认只看前 50 条
            LinearLayout c = card();
            fillDictCard(c, e);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = dp(10);
            list.addView(c, lp); n++;
        }
        // The overflow note appears only for a real query that reached the 60-card cap.
        if (n == 0) list.addView(tv("辞典里没有找到这个词。", 14, DIM, false));
        else if (!raw.isEmpty() && n >= 60)
            list.addView(tv("只显示前 60 条，输入更完整可缩小范围。", 13, DIM, false));
    }

    /**
     * Groups the reading titles by stage, in stage order. Tapping a title opens that lesson's
     * reading page.
     */
    void pageReadingList() {
        clear();
        Button back = btn("← 学", false); back.setOnClickListener(v -> showTab("学")); add(back);
        add(tv("阅读", 24, TEXT, true), 12);
        add(tv(LESSONS.length() + " 篇分级阅读，按 CEFR 段排，正文整段呈现、逐句精讲，点任意俄语词查辞典。句子发音为标明的 AI 合成音。", 14, DIM, false), 4);
        for (int i = 0; i < STAGES.length(); i++) {
            JSONObject st = STAGES.optJSONObject(i);
            add(tv(st.optString("cefr") + " · " + st.optString("name"), 18, TEXT, true), 18);
            LinearLayout c = card();
            for (int j = 0; j < LESSONS.length(); j++) {
                JSONObject ls = LESSONS.optJSONObject(j);
                if (st.optString("key").equals(ls.optString("stageKey"))) {
                    // The sentence count is the length of the lesson's reading array.
                    TextView t = tv("第" + ls.optInt("no") + "篇  " + ls.optString("readingTitle")
                            + "   " + ls.optJSONArray("reading").length() + " 句", 16, TEXT, false);
                    t.setPadding(0, dp(10), 0, dp(10));
                    int no = ls.optInt("no");
                    t.setOnClickListener(v -> pageRead(no));
                    c.addView(t);
                }
            }
            add(c, 8);
        }
    }

    /**
     * Standalone reading view for lesson n. It reuses addReadingBlock and follows the saved
     * translation setting.
     */
    void pageRead(int n) {
        clear();
        JSONObject L = LESSONS.optJSONObject(n - 1);
        Button back = btn("← 阅读", false); back.setOnClickListener(v -> pageReadingList()); add(back);
        add(tv("第 " + n + " 篇 · " + L.optString("stageName") + " · 点词查辞典", 14, DIM, false), 10);
        add(tv(L.optString("readingTitle"), 22, TEXT, true), 4);
        // Defaults to showing translations until the user toggles them.
        boolean show = sp.getBoolean("readZh", true);
        LinearLayout bar = row();
        Button zh = btn(show ? "隐藏中文" : "显示中文", false);
        // Flips the stored flag and redraws the page, so the button label and the translations
        // change together.
        zh.setOnClickListener(v -> { sp.edit().putBoolean("readZh", !sp.getBoolean("readZh", true)).apply(); pageRead(n); });
        bar.addView(zh);
        Button lesson = btn("去第 " + n + " 课", false);
        lesson.setOnClickListener(v -> pageLesson(n));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); lp.leftMargin = dp(10); bar.addView(lesson, lp);
        add(bar, 10);

        LinearLayout c = card();
        addReadingBlock(c, L.optJSONArray("reading"), show);
        add(c, 12);
        LinearLayout nav = row();
        if (n > 1) { Button prev = btn("上一篇", false); prev.setOnClickListener(v -> pageRead(n - 1)); nav.addView(prev); }
        if (n < LESSONS.length()) {
            Button next = btn("下一篇", false);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); lp2.leftMargin = dp(10);
            next.setOnClickListener(v -> pageRead(n + 1)); nav.addView(next, lp2);
        }
        add(nav, 14);
        markStudiedToday();
    }

    /**
     * One card per listening item, numbered from 1. Text and translation stay hidden until
     * "details" is tapped.
     */
    void pageListening() {
        clear();
        Button back = btn("← 学", false); back.setOnClickListener(v -> showTab("学")); add(back);
        add(tv("真人听力", 24, TEXT, true), 12);
        add(tv(LISTENING.length() + " 句母语者真人朗读（FLEURS，CC BY 4.0）。先听，再点「详情」看原文和中文。", 14, DIM, false), 4);
        for (int i = 0; i < LISTENING.length(); i++) {
            JSONObject l = LISTENING.optJSONObject(i);
            LinearLayout c = card();
            c.addView(tv("第 " + (i + 1) + " 句", 16, TEXT, true));
            LinearLayout b = row();
            Button bh = btn("▶ 真人听力", false); bh.setTextColor(OK);
            // The path is rewritten from .opus to .mp3 before playback, as in fillDictCard.
            String mp3 = l.optString("f").replace(".opus", ".mp3");
            bh.setOnClickListener(v -> play(mp3));
            b.addView(bh);
            TextView detail = tv(l.optString("text") + "\n" + l.optString("zh"), 15, TEXT, false);
            // GONE also removes the view's space, so collapsed cards stay compact.
            detail.setVisibility(View.GONE);
            Button det = btn("详情", false);
            det.setOnClickListener(v -> detail.setVisibility(detail.getVisibility() == View.GONE
                    ? View.VISIBLE : View.GONE));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); lp.leftMargin = dp(8);
            b.addView(det, lp);
            c.addView(b); c.addView(detail);
            add(c, 10);
        }
    }

    // ============================================================
    // 练习（抽卡 / 定级测试 / 错题本）
    // ============================================================
    void pagePractice() {
        // Practice hub: flashcards, the placement test, and the wrong-answer log with a clear
        // button.
        add(tv("练习", 26, TEXT, true));
        add(tv("学完之后集中练。每课 8 题，错题自动进错题本（存本机）。", 14, DIM, false), 4);

        LinearLayout flash = card();
        flash.addView(tv("复习抽卡", 17, TEXT, true));
        flash.addView(tv("随机抽课内单词，先想意思，再翻面核对，点按钮听真人发音。", 14, DIM, false));
        Button fb = btn("开始抽卡", true);
        fb.setOnClickListener(v -> pageFlashcard());
        flash.addView(fb);
        add(flash, 14);

        LinearLayout place = card();
        place.addView(tv("入学定级测试（" + PLACEMENT.length() + " 题）", 17, TEXT, true));
        place.addView(tv("测完推荐起始段位，目录里随时可换。", 14, DIM, false));
        Button pb = btn("开始定级", true);
        pb.setOnClickListener(v -> startPlacement());
        place.addView(pb);
        add(place, 12);

        // The log is newest-first, so the cards below show the most recent mistakes.
        JSONArray wr = wrongs();
        LinearLayout err = card();
        err.addView(tv("错题本（" + wr.length() + " 条）", 17, TEXT, true));
        if (wr.length() == 0) err.addView(tv("还没有错题。去课程里学完一课，再做课尾练习。", 14, DIM, false));
        else {
            // Shows at most 50 of the up to 200 stored entries.
            for (int i = 0; i < Math.min(wr.length(), 50); i++) {
                JSONObject w = wr.optJSONObject(i);
                err.addView(tv("第" + w.optInt("lessonNo") + "课 · " + w.optString("prompt")
                        + "\n你选：" + w.optString("chosen") + "；正确：" + w.optString("correct"), 14, TEXT, false));
            }
            Button clr = btn("清空错题本", false);
            // Resets the log to an empty array and redraws the tab so the count updates.
            clr.setOnClickListener(v -> { sp.edit().putString("wrongs", "[]").apply(); showTab("练习"); });
            err.addView(clr);
        }
        add(err, 12);
    }

    /**
     * Shows one random course word with its answer hidden. "Next" calls this method again, so each
     * card is drawn independently and may repeat.
     */
    void pageFlashcard() {
        clear();
        Button back = btn("← 练习", false); back.setOnClickListener(v -> showTab("练习")); add(back);
        // A fresh Random on each call; the index is uniform over all course words.
        JSONObject w = COURSE_WORDS.optJSONObject(new Random().nextInt(COURSE_WORDS.length()));
        LinearLayout c = card();
        c.addView(tv(w.optString("fr"), 30, TEXT, true));
        c.addView(tv(w.optString("ipa"), 16, DIM, false));
        LinearLayout b = row(); addAudioButtons(b, w.optString("fr")); c.addView(b);
        TextView ans = tv(w.optString("zh") + "\n" + w.optString("exEs") + "\n" + w.optString("exZh"), 16, TEXT, false);
        ans.setVisibility(View.GONE);
        c.addView(ans);
        Button show = btn("翻面看意思", true); show.setOnClickListener(v -> ans.setVisibility(View.VISIBLE));
        c.addView(show);
        Button next = btn("下一张", false); next.setOnClickListener(v -> pageFlashcard());
        c.addView(next);
        add(c, 16);
        markStudiedToday();
    }

    // —— 定级测试 / 课尾测验 共用（题目来自本地数据）——
    void startQuiz(int lessonNo) {
        // Resets the shared quiz cursor for a lesson quiz. placementMode must be cleared so
        // drawQuiz reads the lesson's questions.
        placementMode = false; quizLesson = lessonNo; quizIdx = 0; quizScore = 0;
        drawQuiz();
    }
    void startPlacement() {
        // Placement also clears placementOk, so answers from an earlier run do not affect the
        // result.
        placementMode = true; quizIdx = 0; quizScore = 0; placementOk.clear();
        drawQuiz();
    }
    /**
     * Draws the question at quizIdx, or the result screen once every question has been answered.
     * Each answer leaves a "next" button that advances quizIdx and calls this again.
     */
    void drawQuiz() {
        clear();
        // The question source depends on the mode: the shared PLACEMENT array, or the lesson's own
        // quiz array.
        JSONArray qs = placementMode ? PLACEMENT : LESSONS.optJSONObject(quizLesson - 1).optJSONArray("quiz");
        // Past the last question, quizDone receives the question count as the denominator.
        if (quizIdx >= qs.length()) { quizDone(qs.length()); return; }
        JSONObject q = qs.optJSONObject(quizIdx);
        Button back = btn("← 练习", false); back.setOnClickListener(v -> showTab("练习")); add(back);
        add(tv((placementMode ? "入学定级" : "第 " + quizLesson + " 课练习") + " · " + (quizIdx + 1) + " / " + qs.length()
                + (q.has("kind") ? " · " + q.optString("kind") : ""), 14, DIM, false), 10);
        LinearLayout c = card();
        c.addView(tv(q.optString("prompt"), 18, TEXT, true));
        String speakFr = q.optString("speakText", "");
        // The audio row appears only when the question names speakText and some audio exists for
        // it.
        if (!speakFr.isEmpty() && hasAudio(speakFr)) {
            LinearLayout sb = row(); addAudioButtons(sb, speakFr); c.addView(sb);
        }
        JSONArray opts = q.optJSONArray("options");
        LinearLayout choices = new LinearLayout(this); choices.setOrientation(LinearLayout.VERTICAL);
        List<Button> btnList = new ArrayList<>();
        // 最后多一个「不知道」选项，下标记为 -1
        for (int i = 0; i <= opts.length(); i++) {
            // The loop runs one step past the options to add a "don't know" button, whose pick is
            // -1.
            final int pick = i < opts.length() ? i : -1;
            String label = pick < 0 ? "不知道·不会，不猜" : opts.optString(pick);
            Button b = btn(label, false);
            b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            b.setOnClickListener(v -> {
                // The answer is compared as an option index, so "don't know" never counts as
                // correct.
                boolean ok = (pick == q.optInt("answer"));
                // A correct answer raises the score and, in placement, records the question index.
                // A wrong answer is logged only in lesson mode, with the correct and chosen texts.
                if (ok) { quizScore++; if (placementMode) placementOk.add(quizIdx); } else if (!placementMode) {
                    try {
                        JSONObject wr = new JSONObject();
                        wr.put("lessonNo", quizLesson);
                        wr.put("prompt", q.optString("prompt"));
                        wr.put("correct", opts.optString(q.optInt("answer")));
                        wr.put("chosen", pick < 0 ? "不知道·不会，不猜" : opts.optString(pick));
                        addWrong(wr);
                    } catch (Exception ignore) {}
                }
                // Disables every button so a question is answered once. The correct option turns
                // green and a wrong pick red.
                for (int k = 0; k < btnList.size(); k++) {
                    btnList.get(k).setEnabled(false);
                    if (k == q.optInt("answer")) btnList.get(k).setTextColor(OK);
                    else if (k == pick) btnList.get(k).setTextColor(BAD);
                }
                // The choices container below the buttons is replaced with feedback, the
                // explanation and the next button.
                choices.removeAllViews();
                choices.addView(tv(ok ? "答对了。" : "正确答案见绿色选项。", 15, TEXT, true));
                choices.addView(tv(q.optString("explain"), 14, DIM, false));
                Button nxt = btn("下一题", true);
                // Only this button advances quizIdx, so the index moves one question per answer.
                nxt.setOnClickListener(v2 -> { quizIdx++; drawQuiz(); });
                choices.addView(nxt);
            });
            btnList.add(b);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = dp(8);
            c.addView(b, lp);
        }
        c.addView(choices);
        add(c, 12);
    }

    /**
     * Records a study day, then shows either a placement recommendation or the lesson result with
     * best score and follow-up buttons.
     */
    void quizDone(int total) {
        markStudiedToday();
        LinearLayout c = card();
        if (placementMode) {
            int top = 0; // 推荐起始段：答对题涉及的最高段之下一段
            // For example, correct answers on questions whose stageIdx values are 0 and 2 give top
            // 3. With no correct answers, top stays 0.
            for (int i : placementOk) top = Math.max(top, PLACEMENT.optJSONObject(i).optInt("stageIdx") + 1);
            // Clamped to the last stage, so a perfect run on the top stage still maps to a real
            // stage.
            int start = Math.min(top, STAGES.length() - 1);
            JSONObject st = STAGES.optJSONObject(start);
            c.addView(tv("定级完成", 20, TEXT, true));
            c.addView(tv("答对 " + quizScore + " / " + total + " 题。推荐从 " + st.optString("name")
                    + "（第 " + st.optInt("start") + " 课）开始，目录里随时可换。", 15, TEXT, false));
            Button go = btn("去第 " + st.optInt("start") + " 课", true);
            go.setOnClickListener(v -> pageLesson(st.optInt("start")));
            c.addView(go);
        } else {
            Set<String> dn = doneSet();
            // Whole-number check of score/total ≥ 0.8. With 8 questions, 7 passes (70 ≥ 64) and 6
            // does not (60 < 64).
            boolean passed = quizScore * 10 >= total * 8;
            // Passing only adds to the done set; a later failed attempt never removes a lesson.
            if (passed) { dn.add(String.valueOf(quizLesson)); sp.edit().putStringSet("done", dn).apply(); }
            // Keeps the highest score across attempts.
            int best = Math.max(sp.getInt("best_" + quizLesson, 0), quizScore);
            // The date is written on every attempt, passed or not, and the activity page shows it
            // beside the lesson.
            sp.edit().putInt("best_" + quizLesson, best)
                    .putString("doneAt_" + quizLesson, new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date())).apply();
            c.addView(tv("第 " + quizLesson + " 课练习完成", 20, TEXT, true));
            c.addView(tv("答对 " + quizScore + " / " + total + " 题" + (passed ? "，答对八成，本课已学 ✓" : "，未到八成，还不算已学，建议回看本课再练一次") + "。最好成绩 " + best + "/" + total + "。", 15, TEXT, false));
            Button again = btn("再练一次", true);
            again.setOnClickListener(v -> startQuiz(quizLesson));
            c.addView(again);
            Button lesson = btn("回本课", false);
            lesson.setOnClickListener(v -> pageLesson(quizLesson));
            c.addView(lesson);
            if (quizLesson < LESSONS.length()) {
                Button nextL = btn("下一课", false);
                nextL.setOnClickListener(v -> pageLesson(quizLesson + 1));
                c.addView(nextL);
            }
        }
        add(c, 16);
    }

    // ============================================================
    // 动态（学习记录 + 虚拟伙伴文案）
    // ============================================================
    void pageActivity() {
        // Activity page: totals and streak, two generated partner lines that change daily, and
        // recently finished lessons.
        add(tv("动态", 26, TEXT, true));
        add(tv("纯本地学习记录，存在这台手机里，不上传。", 14, DIM, false), 4);
        Set<String> dn = doneSet();
        LinearLayout stat = card();
        stat.addView(tv("已完成 " + dn.size() + " / " + LESSONS.length() + " 课 · 连续学习 "
                + streak() + " 天 · 错题本 " + wrongs().length() + " 条", 16, TEXT, true));
        add(stat, 14);

        // 虚拟伙伴：以当天日期为随机种子，逐日变化
        long day = System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS;
        // Whole days since the epoch in UTC, so both partner seeds stay fixed for a day and change
        // at the next UTC midnight.
        String[] lines = {
                "小俄今天在练六格，错了三道题，说明天再战。",
                "小俄读完了一篇关于莫斯科的短文，收藏了五个生词。",
                "小俄今天休息，说明天补上听力。",
                "小俄在复习动词的体，说完成体还是分不清。",
                "小俄跟读了一段对话，觉得颤音 р 有点进步了。",
                "小俄做了定级测试，推荐从 A2 开始，正从头补基础。",
                "小俄今天背了二十个词，记住了一半，另一半明天见。"
        };
        LinearLayout p1 = card();
        p1.addView(tv("虚拟学习伙伴 · 小俄（AI 生成文案）", 16, TEXT, true));
        // The seed depends only on the day, so the same line is chosen all day.
        p1.addView(tv(lines[new Random(31 * day + 7).nextInt(lines.length)]
                + "\n（虚拟伙伴，有自己的课表和进度，不绑定你的学习；文案由 AI 生成、离线打包。）", 14, DIM, false));
        add(p1, 12);

        // 第二个虚拟角色：阿娜，文案由程序模板生成
        LinearLayout p2 = card();
        p2.addView(tv("虚拟学习伙伴 · 阿娜（程序生成）", 16, TEXT, true));
        // A separate seed from the first partner, so the two choices vary independently.
        Random rnd = new Random(17 * day + 3);
        // Cycles through lesson numbers 1 to 150 as the day count rises.
        int lessonHere = (int) (day % 150) + 1;
        // About one day in five is a rest day. Otherwise the new-word count is 3 to 17 and the
        // score 4 to 8 out of 8.
        String anaLine = rnd.nextInt(5) == 0
                ? "阿娜今天休息，没有学习记录。"
                : "阿娜学到第 " + lessonHere + " 课，今天新学 " + (rnd.nextInt(15) + 3) + " 个词，练习答对 " + (rnd.nextInt(5) + 4) + " / 8 题。";
        p2.addView(tv(anaLine
                + "\n（虚拟伙伴，有自己的课表和进度，不绑定你的学习；由程序模板生成。）", 14, DIM, false));
        add(p2, 12);

        LinearLayout recent = card();
        recent.addView(tv("最近完成", 17, TEXT, true));
        List<Integer> ns = new ArrayList<>();
        // Entries that are not integers are skipped.
        for (String s : dn) try { ns.add(Integer.parseInt(s)); } catch (Exception ignore) {}
        Collections.sort(ns);
        if (ns.isEmpty()) recent.addView(tv("还没有完成记录，去课程页开始第一课。", 14, DIM, false));
        else {
            // Shows the ten highest lesson numbers, ordered from highest down, not in completion
            // order.
            int from = Math.max(0, ns.size() - 10);
            for (int i = ns.size() - 1; i >= from; i--) {
                int no = ns.get(i);
                JSONObject l = LESSONS.optJSONObject(no - 1);
                recent.addView(tv("第 " + no + " 课 " + l.optString("titleZh")
                        + " · 最好成绩 " + sp.getInt("best_" + no, 0) + "/8 · " + sp.getString("doneAt_" + no, ""), 14, TEXT, false));
            }
        }
        add(recent, 12);
    }

    // ============================================================
    // 我（设置 / 参考来源 / 关于）
    // ============================================================
    void pageMe() {
        // Settings page: theme, font size, backup and reset, followed by the sources and about
        // cards.
        add(tv("我", 26, TEXT, true));
        LinearLayout st = card();
        st.addView(tv("设置", 18, TEXT, true));
        st.addView(tv("句子发音：俄语标准音（AI 合成音，标明合成；单词优先真人录音）。", 14, DIM, false));

        st.addView(tv("明暗模式：", 14, DIM, false));
        LinearLayout tr = row();
        String mode = sp.getString("theme", "system");
        String[][] opts = {{"system", "跟随系统"}, {"light", "浅色"}, {"dark", "深色"}};
        for (String[] o : opts) {
            // The current mode's button is drawn as primary, so it appears selected.
            Button b = btn(o[1], o[0].equals(mode)); final String m = o[0];
            // Saves the mode, recomputes the colours, and rebuilds the frame so the nav bar picks
            // up the new colours before the page is redrawn.
            b.setOnClickListener(v -> { sp.edit().putString("theme", m).apply(); applyTheme(); buildRoot(); showTab("我"); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); lp.leftMargin = dp(8); tr.addView(b, lp);
        }
        st.addView(tr);

        st.addView(tv("字号：", 14, DIM, false));
        LinearLayout fr = row();
        Button s1 = btn("标准", fontScale == 1f);
        // Both size buttons persist the scale and rebuild, so text already on screen is recreated
        // at the new size.
        s1.setOnClickListener(v -> { fontScale = 1f; sp.edit().putFloat("fontScale", 1f).apply(); buildRoot(); showTab("我"); });
        Button s2 = btn("大字", fontScale > 1f);
        // The large scale is 1.18; the "大字" button is highlighted whenever the scale exceeds 1.
        s2.setOnClickListener(v -> { fontScale = 1.18f; sp.edit().putFloat("fontScale", 1.18f).apply(); buildRoot(); showTab("我"); });
        fr.addView(s1);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); lp.leftMargin = dp(8); fr.addView(s2, lp);
        st.addView(fr);
        st.addView(tv("学习进度、错题本只存在本机。备份可复制到剪贴板保存，换机时粘贴恢复。", 13, DIM, false));
        LinearLayout bk = row();
        Button ex = btn("导出备份（复制）", false); ex.setOnClickListener(v -> exportBackup());
        Button im = btn("从剪贴板恢复", false); im.setOnClickListener(v -> importBackup());
        bk.addView(ex); LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); lp2.leftMargin = dp(8); bk.addView(im, lp2);
        st.addView(bk);
        Button clr = btn("清空本机记录", false); clr.setTextColor(BAD);
        // Clears every preference, including theme, progress, wrong answers and best scores, then
        // resets the in-memory accent and scale and rebuilds the frame in the default theme.
        clr.setOnClickListener(v -> { sp.edit().clear().apply(); accent = "ru"; fontScale = 1f; applyTheme(); buildRoot();
            Toast.makeText(this, "已清空本机记录", Toast.LENGTH_SHORT).show(); showTab("我"); });
        st.addView(clr);
        add(st, 14);

        LinearLayout sc = card();
        sc.addView(tv("参考来源", 18, TEXT, true));
        sc.addView(tv("课程内容：全部 " + LESSONS.length() + " 课为本应用原创编写（小步子：零基础微课起步、逐词逐句精讲、旧词反复出现、测验答对八成才算已学；单人单句朗读，不硬编多角色对话）。课内不同词 " + COURSE_WORDS.length() + " 个；另有 " + DICT.length()
                + " 词万能大辞典（词频序，CEFR 为按词频段的参考估计，非官方词表）。逐课人工精读未抽检。", 14, TEXT, false));
        sc.addView(tv("真人音频：Lingua Libre（Wikimedia Commons）真人单词录音 " + DATA.optInt("humanFiles")
                + " 条，许可 CC0 / CC BY / CC BY-SA，逐条署名随包附带（human-credits.json）；FLEURS ru_ru（CC BY 4.0）真人听力 " + LISTENING.length() + " 句。辞典 " + DICT.length() + " 词中 " + DATA.optInt("dictHuman") + " 词有真人录音，未到的如实标待补，继续补抓中。", 14, TEXT, false));
        sc.addView(tv("词表来源：词频 FrequencyWords（hermitdave，CC BY-SA 4.0）；词目/词性/性/IPA/英文义 kaikki.org 英文 Wiktionary 提取（CC BY-SA 4.0，署名 Wiktionary 贡献者与 kaikki.org）；中文义 ECDICT（MIT）经英文义转配，前 5,000 词已校订，其后标「机器转配·未校订」。本词表数据以 CC BY-SA 4.0 同许可提供。", 14, TEXT, false));
        sc.addView(tv("句子音频：Piper 预生成 AI 合成音（标明合成，不是真人录音），ru_RU-dmitri-medium 声线。链接：https://huggingface.co/rhasspy/piper-voices", 14, TEXT, false));
        sc.addView(tv("等级标尺：CEFR（欧洲委员会）Pre-A1 至 C2；DELF / DALF、CATTI 仅作出口标注（水平对照），与考试真题无关，名称归各机构所有。配色：Flexoki（Steph Ango，MIT 许可）。", 14, TEXT, false));
        add(sc, 12);

        LinearLayout ab = card();
        ab.addView(tv("关于", 18, TEXT, true));
        ab.addView(tv("俄语学习 · 完整版 2.0：无登录、无会员、无付费、无广告、零联网（无网络权限）。原生安卓版与网页版共用同一份课程数据。装好后可删除安装包文件省空间。", 14, DIM, false));
        add(ab, 12);
    }

    /**
     * Serialises the done lessons, wrong answers, accent and study days into one JSON object and
     * copies it to the clipboard as plain text.
     */
    void exportBackup() {
        try {
            JSONObject o = new JSONObject();
            // Best scores, completion dates and display settings are not included, so a restore
            // does not carry them.
            o.put("done", new JSONArray(doneSet()));
            o.put("wrongs", wrongs());
            o.put("accent", accent);
            o.put("days", new JSONArray(sp.getStringSet("days", new HashSet<String>())));
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // The clip label only describes the content; importBackup reads the first clip item
            // whatever its label.
            cm.setPrimaryClip(ClipData.newPlainText("russian-backup", o.toString()));
            Toast.makeText(this, "备份已复制到剪贴板，请粘贴保存", Toast.LENGTH_LONG).show();
        } catch (Exception e) { Toast.makeText(this, "导出失败: " + e.getMessage(), Toast.LENGTH_SHORT).show(); }
    }
    /**
     * Parses the clipboard's first item as a backup and overwrites done, days, wrongs and accent.
     * Any exception, including a non-JSON clip, ends in the failure toast.
     */
    void importBackup() {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // A clip that is not text or not JSON throws here or on parsing, which the catch turns
            // into the failure toast.
            CharSequence t = cm.getPrimaryClip().getItemAt(0).getText();
            JSONObject o = new JSONObject(t.toString());
            Set<String> done = new HashSet<>();
            JSONArray da = o.optJSONArray("done");
            if (da != null) for (int i = 0; i < da.length(); i++) done.add(da.optString(i));
            Set<String> days = new HashSet<>();
            JSONArray ds = o.optJSONArray("days");
            if (ds != null) for (int i = 0; i < ds.length(); i++) days.add(ds.optString(i));
            accent = "ru";
            // Each key is replaced wholesale, not merged. A missing array in the backup becomes an
            // empty set or "[]".
            sp.edit().putStringSet("done", done).putStringSet("days", days)
                    .putString("wrongs", o.optJSONArray("wrongs") == null ? "[]" : o.optJSONArray("wrongs").toString())
                    .putString("accent", accent).apply();
            Toast.makeText(this, "备份已恢复：完成 " + done.size() + " 课", Toast.LENGTH_LONG).show();
            showTab("我");
        } catch (Exception e) { Toast.makeText(this, "恢复失败：剪贴板里不是有效的备份", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Releases any playing clip so the MediaPlayer's native resources do not outlive the activity.
     */
    @Override protected void onDestroy() {
        if (player != null) { player.release(); player = null; }
        super.onDestroy();
    }
}
