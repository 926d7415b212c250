package com.taldalio.russian.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    /** Every TextView text under v, depth first. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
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
