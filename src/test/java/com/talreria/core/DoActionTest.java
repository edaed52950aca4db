/*
 * Robolectric tests that drive the entry screen helper's doAction with dfmp, tel and sms URLs and
 * check what each one starts, reports or saves. The setup serves entry 7 from the test service and
 * starts the entry screen for it. It then waits until a configuration callback has fired and the
 * bookmark button carries a tag, so later actions see both. Each test calls act, which asserts
 * that doAction returned true and hands back next(host); a null result means nothing was started.
 * Results are read from started intents, toasts, dialogs, the service's request log and the
 * managers returned by getInstance.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.talreria.core.model.DownloadedFile;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.NotesManager;
import com.talreria.core.resources.PasskeysManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DoActionTest extends ScreenTest {
    /**
     * The entry screen for entry 7 that every action goes through; it is set anew before each
     * test.
     */
    private EntryViewFragmentActivity host;

    @Before
    public void startHost() throws Exception {
        // Entry 7 is titled Poker, which the Bookmark row later saves as the bookmark title.
        service.documents.put("Content/7", TestService.plist(d("Header", d("CID", "7", "Title", "Poker", "Summary", "Fridays"), "ContentDetail", "Hi")));
        host = start(EntryViewFragmentActivity.class, new Intent().putExtra("entryId", "7"));
        // the passkey label comes with a configuration delivered to the host's helper
        boolean[] configured = {false};
        // The callback only flips a flag; a one-element array is used because a lambda can only
        // change an effectively final local through its contents.
        host.getBaseAppActivityHelper().getApplicationConfiguration(ac -> configured[0] = true, true);
        // Both conditions must hold before any test runs, so actions never see the screen without
        // its configuration or without the bookmark button's tag.
        assertTrue(TestService.await(() -> configured[0] && host.findViewById(R.id.setBookmarkButton).getTag() != null));
    }

    /**
     * Passes category news and entry id 7 as the first two arguments and fails with the URL as
     * message if doAction returns false; the result is null when the action started nothing.
     */
    private Intent act(String url) {
        assertTrue(url, host.getBaseAppActivityHelper().doAction("news", "7", url));
        return next(host);
    }

    @Test
    public void eachVerbStartsItsIntentAfterReportingTheAction() throws Exception {
        // Each row is a URL, the expected target, then optionally an extra key and its expected
        // text. The target is the action when the intent has no component, else the simple class
        // name. A null target means no intent is expected, as for tel:555, Bookmark, PushTag and
        // the game rows. The key data compares the data string instead of an extra, so Dial/555
        // must produce tel:555. A missing extra compares as the text null, as in the empty Email
        // row.
        String[][] rows = {
                {"tel:5551234567", Intent.ACTION_DIAL, "data", "tel:5551234567"}, {"tel:555", null},
                {"dfmp://Dial/555", Intent.ACTION_DIAL, "data", "tel:555"},
                {"dfmp://Email/to=a%40b.c&subject=Hi%21&body=Yo", Intent.ACTION_SEND, Intent.EXTRA_SUBJECT, "Hi!"},
                {"dfmp://SMS/to=555&body=Hi%20there", Intent.ACTION_SENDTO, "sms_body", "Hi there"},
                {"dfmp://Email/", Intent.ACTION_SEND, Intent.EXTRA_SUBJECT, "null"}, {"dfmp://SMS/", Intent.ACTION_SENDTO, "data", "smsto:"},
                {"sms:555", Intent.ACTION_SENDTO, "data", "smsto:555"},
                {"dfmp://Browser/http://x.org/a", Intent.ACTION_VIEW, "data", "http://x.org/a"},
                {"dfmp://ContentList/news", "FragmentTabsPager", "category", "news"},
                {"dfmp://ContentGroup/lost", "FragmentTabsPager", "orphanKey", "lost"},
                {"dfmp://Content/9", "EntryViewFragmentActivity", "entryId", "9"},
                {"dfmp://Item/1", "UnityPlayerUniter", null},
                {"dfmp://Map/m1", "FragmentTabsPager", "tag", "map"},
                {"dfmp://MapList/locs", "MapViewFragmentActivity", "listId", "locs"},
                {"dfmp://Search/poker", "FragmentTabsPager", "query", "poker"},
                {"dfmp://PhotoShare/", "ImageThumbnailsActivity", null},
                {"dfmp://Note", "EditNotesActivity", null},
                {"dfmp://Calendar/Add/?title=Meet&start=2026-12-24T18:30:00&end=2026-12-24T19:30:00&location=Hall", Intent.ACTION_EDIT, "eventLocation", "Hall"},
                {"dfmp://Passkey", "EditPasskeyActivity", null},
                {"dfmp://EmbeddedVideo/http://v.org/1.mp4", Intent.ACTION_VIEW, "data", "http://v.org/1.mp4"},
                {"dfmp://Briefcase", "FragmentTabsPager", "openBriefcase", "true"},
                {"dfmp://Rate", Intent.ACTION_VIEW, "data", "market://details?id=com.talreria.core"}, {"dfmp://Bookmark", null},
                {"dfmp://PushTag/Change?tags=vip", null}, {"dfmp://GameRoulette", null}, {"dfmp://GameTotalBlast", null}, {"dfmp://Zappar", null}};
        for (String[] row : rows) {
            Intent intent = act(row[0]);
            // Rows with a null target end after checking that nothing was started, since they have
            // no further columns.
            if (row[1] == null) {
                assertNull(row[0], intent);
                continue;
            }
            // A chooser is unwrapped so the row checks the intent inside it rather than the
            // chooser itself.
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            // The regex removes everything up to the last dot, so a component such as
            // com.talreria.core.FragmentTabsPager compares as FragmentTabsPager.
            String target = intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName().replaceAll(".*\\.", "");
            assertEquals(row[0], row[1], target);
            if (row[2] != null) {
                // String.valueOf turns a missing extra into the text null, and a non-string extra
                // such as the Briefcase boolean into text like true.
                assertEquals(row[0], row[3], row[2].equals("data") ? intent.getDataString() : String.valueOf(intent.getExtras().get(row[2])));
            }
        }
        // These URLs make doAction return false even with null category and entry id, so they are
        // called directly; act would fail its assertion on them.
        for (String url : new String[] {"dfmp://Redirect/http://x.org", "dfmp://InBrowserUrlRedirect/http://x.org", "dfmp://Unknown"}) {
            assertFalse(host.getBaseAppActivityHelper().doAction(null, null, url));
        }
        // Every call must be reported as exactly one notifyDfmp request: 28 table rows plus these
        // 3 make 31, counting calls that returned false or started nothing.
        assertTrue(TestService.await(() -> service.requests.stream().filter(r -> r.startsWith("/notifyDfmp?")).count() == rows.length + 3));
        // The unknown URL is still reported, URL-encoded in the query.
        assertTrue(service.requests.stream().anyMatch(r -> r.startsWith("/notifyDfmp?") && r.contains("url=dfmp%3A%2F%2FUnknown")));
        // The PushTag action forwards its whole query, tags=vip, encoded as the tags parameter.
        assertTrue(service.requests.stream().anyMatch(r -> r.startsWith("/sendPushTags?tags=tags%3Dvip")));
        // Bookmark saved the entry shown; a second time removes it
        assertEquals("Poker", BookmarkManager.getInstance().getAllBookmarks().get(0).getTitle());
        // The table has already run Bookmark once, so this second call is the removal.
        act("dfmp://Bookmark");
        assertEquals("Bookmark removed.", ShadowToast.getTextOfLatestToast());
        assertFalse(BookmarkManager.getInstance().isBookmarked("7"));
    }

    /**
     * Checks that the latest dialog's message equals the given string resource, then returns the
     * dialog so callers can press its buttons.
     */
    private AlertDialog dialog(int message) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(host.getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void downloadIsQueuedThenAlreadyDownloadedAndViewListsItInDocuments() throws Exception {
        // The served body is short; the test only checks that a file is saved, listed and opened,
        // not what it holds.
        service.documents.put("files/menu.pdf", "%PDF");
        String url = service.url + "files/menu.pdf";
        // the app makes the manager at start: its thread is waiting before the first download is queued
        Field thread = DownloadManager.class.getDeclaredField("downloadThread");
        thread.setAccessible(true);
        Thread downloads = (Thread) thread.get(DownloadManager.getInstance(host));
        assertTrue(TestService.await(() -> downloads.getState() == Thread.State.WAITING));
        // A first Download starts no screen and shows the queued dialog; the await then polls
        // until the manager has recorded the file.
        assertNull(act("dfmp://Download/" + url));
        dialog(R.string.item_queued);
        assertTrue(TestService.await(() -> DownloadManager.getInstance(host).getDownloadedFile(url) != null));
        // Once the file is recorded, the same URL shows the already-downloaded dialog instead of
        // queuing it again.
        act("dfmp://Download/" + url);
        dialog(R.string.item_already_downloaded);
        // offline the saved copy stays
        service.close();
        act("dfmp://Download/" + url);
        // The negative button leads to the documents list; idling the main looper lets its click
        // handler run before next is read.
        dialog(R.string.item_already_downloaded).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent documents = next(host);
        assertEquals("Documents", documents.getStringExtra("toolsActionParam"));

        // The tools screen is started with the intent that button produced, so the Documents list
        // it shows is the one checked.
        ToolsFragmentActivity tools = start(ToolsFragmentActivity.class, documents);
        ListView list = tools.findViewById(R.id.toolsList);
        assertEquals("menu.pdf", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        Intent open = next(tools);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        DownloadedFile file = DownloadManager.getInstance(host).getDownloadedFile(url);
        // The opened URI is built from the saved file name, not from the served URL.
        assertEquals("content://com.talreria.core.files/files/" + file.getFileName(), open.getDataString());
    }

    @Test
    public void noteAndPasskeyEditorsSaveThroughTheirManagers() {
        // The editor is started with the Note action's own intent, so it runs with whatever extras
        // that action set.
        EditNotesActivity notes = start(EditNotesActivity.class, act("dfmp://Note"));
        ((EditText) notes.findViewById(R.id.noteText)).setText("Buy chips");
        notes.findViewById(R.id.saveNoteButton).performClick();
        assertEquals("Buy chips", NotesManager.getInstance().getAllNotes().get(0).getNote());
        // A successful save also finishes the editor.
        assertTrue(notes.isFinishing());

        EditPasskeyActivity passkey = start(EditPasskeyActivity.class, act("dfmp://Passkey"));
        // Saving with empty text keeps the editor open; only after a code is typed does save store
        // it and finish.
        passkey.findViewById(R.id.savePasskeyButton).performClick();
        assertFalse(passkey.isFinishing());
        ((EditText) passkey.findViewById(R.id.passkeyText)).setText("vip");
        passkey.findViewById(R.id.savePasskeyButton).performClick();
        assertTrue(PasskeysManager.getInstance().havePasskey("vip") && passkey.isFinishing());
    }

    @Test
    public void passkeyAddToastsAddedThenAlreadyAddedAndAHiddenKeyWaitsForTheConfiguration() throws Exception {
        // getShortClassName starts with a dot for classes in the app's package, which substring(1)
        // drops; a new code starts the main pager, toasts and finishes the entry screen.
        assertEquals("FragmentTabsPager", act("dfmp://Passkey/Add/gold").getComponent().getShortClassName().substring(1));
        assertEquals("Code added.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.isFinishing());
        // The same code again only changes the toast text.
        act("dfmp://Passkey/Add/gold");
        assertEquals("This code is already added.", ShadowToast.getTextOfLatestToast());

        // A code containing || starts nothing right away and shows no toast, so the count stays at
        // the two above. A screen is started only later, which the await polls for, and the code
        // is stored.
        assertNull(act("dfmp://Passkey/Add/hidden||x"));
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(TestService.await(() -> shadowOf(host).peekNextStartedActivity() != null));
        assertTrue(PasskeysManager.getInstance().havePasskey("hidden||x"));
    }
}
