package com.talreria.core;

import static com.talreria.core.TestService.plist;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The content service with a configuration (tab "home": List "news", Map "map"); plist helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    TestService service;

    @Before
    public void startService() throws Exception {
        TestService.reset();
        service = new TestService();
        configure();
    }

    @After
    public void stopService() throws Exception {
        service.close();
        TestService.reset();
    }

    /** Serves the configuration (with the extra keys and values) and loads it, as the splash does first. */
    void configure(String... extra) throws Exception {
        List<String> kv = new ArrayList<>(Arrays.asList(extra));
        kv.addAll(Arrays.asList("ClientName", "Club", "PasskeyLabelText", "Code", "Tabs", a(d("Key", "home", "Categories",
                a(d("Key", "news", "Type", "List"), d("Key", "map", "Type", "Map"))))));
        service.documents.put("ApplicationConfiguration", plist(d(kv.toArray(new String[0]))));
        boolean[] loaded = {false};
        BaseAppHelper.getInstance(RuntimeEnvironment.getApplication()).getApplicationConfiguration(true, ac -> loaded[0] = true, true);
        assertTrue(TestService.await(() -> loaded[0]));
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A dict of keys and values: a value starting with '<' is XML, any other a string. */
    static String d(String... kv) {
        StringBuilder s = new StringBuilder("<dict>");
        for (int i = 0; i < kv.length; i += 2) {
            s.append("<key>").append(kv[i]).append("</key>").append(kv[i + 1].startsWith("<") ? kv[i + 1] : "<string>" + kv[i + 1] + "</string>");
        }
        return s.append("</dict>").toString();
    }

    static String a(String... items) {
        return "<array>" + String.join("", items) + "</array>";
    }
}
