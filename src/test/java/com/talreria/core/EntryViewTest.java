/*
 * Checks that RedirectActivity forwards an entry id to the entry screen, and that both entry
 * screen classes load the entry's content into their web view, fill the header from the
 * configuration and treat dfmp links as app actions.
 */
package com.talreria.core;

import static com.talreria.core.TestService.plist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EntryViewTest extends ScreenTest {

    @Test
    public void redirectOpensTheEntryScreenShowingTheEntryHtml() throws Exception {
        // The content is served escaped; the assertion below expects it unescaped in the web view.
        service.documents.put("Content/7", plist(d("Header", d("CID", "7"), "ContentDetail", "&lt;p&gt;Poker night")));
        RedirectActivity redirect = Robolectric.buildActivity(RedirectActivity.class, new Intent().putExtra("entryId", "7")).create().get();
        Intent intent = next(redirect);
        assertEquals(EntryViewFragmentActivity.class.getName(), intent.getComponent().getClassName());

        // Both classes are started from the same redirect intent, so each shows entry 7.
        for (Class<? extends EntryViewFragmentActivity> screen : Arrays.asList(EntryViewFragmentActivity.class, EntryViewActivity.class)) {
            EntryViewFragmentActivity entry = start(screen, intent);
            WebView web = entry.findViewById(R.id.entryWebView);
            assertEquals("<p>Poker night", shadowOf(web).getLastLoadDataWithBaseURL().data);
            // the header comes from the cached configuration, else from the fresh one later
            TextView logo = entry.findViewById(R.id.logoText);
            assertTrue(TestService.await(() -> "Club".equals(logo.getText().toString())));
            // a dfmp link in the entry is an app action
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "dfmp://Content/8"));
            assertEquals("8", next(entry).getStringExtra("entryId"));
        }
    }
}
