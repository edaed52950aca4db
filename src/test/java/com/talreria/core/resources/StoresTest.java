/*
 * Tests for the app's local stores: bookmarks, notes, pins, scanned codes, passkeys, notifications
 * and downloaded files. Each store is used through its getInstance singleton, and reset, run both
 * before and after each test, clears those singletons through TestService so that every test works
 * with fresh managers. The download tests serve files from TestService, and for a cut-off download
 * they use a raw socket that sends part of a chunked body and closes, then check that no record,
 * file or open descriptor is left behind.
 */
package com.talreria.core.resources;

import static com.talreria.core.resources.ResourceManagerTest.passkey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talreria.core.TestService;
import com.talreria.core.Utils;
import com.talreria.core.model.Bookmark;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.Note;
import com.talreria.core.model.Notification;
import com.talreria.core.model.Passkey;
import com.talreria.core.model.Pin;
import com.talreria.core.model.QRItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    /**
     * Running the reset before and after each test means no manager carries over from another test
     * class.
     */
    @Before
    @After
    public void reset() throws Exception {
        TestService.reset();
    }

    @Test
    public void bookmarksNotesPinsAndScannedCodes() {
        BookmarkManager bookmarks = BookmarkManager.getInstance();
        Bookmark bookmark = new Bookmark();
        bookmark.setId("7");
        bookmark.setTitle("Poker");
        bookmarks.saveBookmark(bookmark);
        // A bookmark is looked up by its id, and removing it by id clears it.
        assertTrue(bookmarks.isBookmarked("7"));
        assertFalse(bookmarks.isBookmarked("8"));
        assertEquals("Poker", bookmarks.getAllBookmarks().get(0).getTitle());
        bookmarks.removeBookmark("7");
        assertFalse(bookmarks.isBookmarked("7"));

        NotesManager notes = NotesManager.getInstance();
        Note first = note("first", 1000);
        notes.saveNote(first);
        notes.saveNote(note("second", 2000));
        // Removing the first note leaves only the second, with its text and modified date intact.
        notes.removeNote(first);
        assertEquals(1, notes.getAllNotes().size());
        assertEquals("second", notes.getAllNotes().get(0).getNote());
        assertEquals(new Date(2000), notes.getAllNotes().get(0).getLastModified());

        PinManager pins = PinManager.getInstance();
        pins.addPin(pin("Bar", 51, -1));
        pins.addPin(pin("Bar", 52, -2));
        pins.addPin(pin("Spa", 50, 3));
        // Two pins with the same title at different places are both kept.
        assertEquals(3, pins.getAllPins().size());
        // A pin with title "Bar" at 0,0 removes both "Bar" pins, so only "Spa" is left.
        pins.dropPin(pin("Bar", 0, 0));
        assertEquals("Spa", pins.getAllPins().get(0).getTitle());
        assertEquals(3, pins.getAllPins().get(0).getLongitude());

        QRManager codes = QRManager.getInstance();
        QRItem code = new QRItem();
        code.setType("QR");
        code.setContent("dfmp://Content/7");
        code.setCreated(new Date(5000));
        codes.addItem(code);
        // The scanned code keeps its created date and content, and clearQRItems empties the list.
        assertEquals(new Date(5000), codes.getAllQRItems().get(0).getCreated());
        assertEquals("dfmp://Content/7", codes.getAllQRItems().get(0).getContent());
        codes.clearQRItems();
        assertTrue(codes.getAllQRItems().isEmpty());
    }

    @Test
    public void passkeysAndNotifications() {
        PasskeysManager passkeys = PasskeysManager.getInstance();
        passkeys.savePasskey(passkey("gold"));
        // hiddenVip is stored but is left out of the visible list.
        passkeys.savePasskey(passkey("hiddenVip"));
        Passkey swappable = passkey("hidden||a");
        passkeys.savePasskey(swappable);
        // Saving sets flags on the passkey object itself: "hidden||a" is both hidden and
        // swappable.
        assertTrue(swappable.isHidden() && swappable.isSwappable());
        assertEquals(List.of("gold"), keys(passkeys.getVisiblePasskeys()));
        passkeys.savePasskey(passkey("b||c"));
        // Once "b||c" is saved, "hidden||a" is gone from the full list, and havePasskey does not
        // find it.
        assertEquals(List.of("gold", "hiddenVip", "b||c"), keys(passkeys.getAllPasskeys()));
        assertEquals(List.of("gold", "b||c"), keys(passkeys.getVisiblePasskeys()));
        assertFalse(passkeys.havePasskey("hidden||a"));

        NotificationManager notifications = NotificationManager.getInstance();
        notifications.saveNotification(notification("42", true, false));
        notifications.saveNotification(notification("7", false, false));
        notifications.saveNotification(notification("8", false, true));
        // Two of the three notifications were saved unread.
        assertEquals(2, notifications.getUnreadCount());
        notifications.updateReadMessage("42");
        assertEquals(1, notifications.getUnreadCount());
        // The first notification is "42", now read and marked as a content list.
        Notification saved = notifications.getAllNotifications().get(0);
        assertEquals("Sale", saved.getSummary());
        assertTrue(saved.isContentList() && saved.isRead());
        notifications.removeNotification("7");
        // Removing "7" by id leaves 2 of the 3 notifications.
        assertEquals(2, notifications.getAllNotifications().size());
    }

    @Test
    public void downloadsAreRecordedWithTheirLocalCopyAndETag() throws Exception {
        DownloadManager downloads = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
        // try-with-resources stops the service before the local-file part of the test.
        try (TestService service = new TestService()) {
            service.documents.put("files/menu.pdf", "menu");
            String url = service.url + "files/menu.pdf";
            downloads.downloadAndSave(url, "c1", "application/pdf");
            // The download runs in the background, so the test waits until its record appears.
            assertTrue(TestService.await(() -> downloads.getDownloadedFile(url) != null));
            DownloadedFile file = downloads.getDownloadedFile(url);
            assertEquals("menu", Files.readString(new File(file.getLocalPath()).toPath()));
            // The ETag is stored exactly as TestService sends it: quotes around the hex hashCode
            // of the body.
            assertEquals("\"" + Integer.toHexString("menu".hashCode()) + "\"", file.geteTag());
            assertEquals("application/pdf", file.getContentType());
            // The content id given to downloadAndSave maps back to the download URL.
            assertEquals(url, downloads.getContentPath("c1"));
            assertFalse(downloads.isUpdatedVersionExists(file));
            // Changing the served body changes the ETag that TestService sends, and the check then
            // reports a newer version.
            service.documents.put("files/menu.pdf", "new menu");
            assertTrue(downloads.isUpdatedVersionExists(file));
        }
        File source = File.createTempFile("map", ".png");
        Files.writeString(source.toPath(), "png");
        // save records a local file under a URL with the given content type and ETag, and the
        // stored copy has the file's contents.
        downloads.save("http://cdn.test/map.png", "image", "e2", source);
        DownloadedFile saved = downloads.getDownloadedFile("http://cdn.test/map.png");
        assertEquals("png", Files.readString(new File(saved.getLocalPath()).toPath()));
        assertEquals("e2", saved.geteTag());
        // The PDF download and this saved image make two records.
        assertEquals(2, downloads.getDownloadedFiles().size());
        // A source that is not there is not recorded.
        downloads.save("http://cdn.test/gone.png", "image", "e3", new File(source.getParent(), "gone.png"));
        assertNull(downloads.getDownloadedFile("http://cdn.test/gone.png"));
    }

    @Test
    public void aDownloadCutOffMidwayLeavesNoFileBehindOrOpen() throws Exception {
        DownloadManager downloads = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
        // A one-connection listener on loopback that plays a server which breaks off.
        try (TestService service = new TestService();
             ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                // The thread reads the request, sends headers and a single 4-byte chunk, and
                // closes the socket without the final zero-length chunk, so the body ends early.
                try (Socket socket = cut.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\nmenu\r\n".getBytes());
                } catch (Exception ignored) {
                }
            }).start();
            String url = "http://127.0.0.1:" + cut.getLocalPort() + "/cut.pdf";
            // The single-argument form of downloadAndSave.
            downloads.downloadAndSave(url);
            // The next download is taken once the cut one is over.
            service.documents.put("next.pdf", "next");
            // Waiting for this second download means the cut one has been handled by then.
            downloads.downloadAndSave(service.url + "next.pdf");
            assertTrue(TestService.await(() -> downloads.getDownloadedFile(service.url + "next.pdf") != null));
            // The cut download has no record and no partial file under the name
            // Utils.urlToFileName gives it.
            assertNull(downloads.getDownloadedFile(url));
            File partial = new File(RuntimeEnvironment.getApplication().getFilesDir(), Utils.urlToFileName(url));
            assertFalse(partial.exists());
            // Every open descriptor of the process is listed under /proc/self/fd, and none may
            // point at the partial file.
            for (String fd : new File("/proc/self/fd").list()) {
                try {
                    assertFalse(Files.readSymbolicLink(Path.of("/proc/self/fd", fd)).toString().contains(partial.getPath()));
                } catch (NoSuchFileException closed) {
                }
            }
        }
    }

    private static List<String> keys(List<Passkey> passkeys) {
        List<String> keys = new ArrayList<>();
        for (Passkey passkey : passkeys) {
            keys.add(passkey.getKey());
        }
        return keys;
    }

    /**
     * Builds a note with the given text and modified time in milliseconds.
     */
    private static Note note(String text, long time) {
        Note note = new Note();
        note.setNote(text);
        note.setLastModified(new Date(time));
        return note;
    }

    private static Pin pin(String title, int latitude, int longitude) {
        Pin pin = new Pin();
        pin.setTitle(title);
        pin.setLatitude(latitude);
        pin.setLongitude(longitude);
        return pin;
    }

    private static Notification notification(String id, boolean contentList, boolean read) {
        Notification notification = new Notification();
        notification.setId(id);
        notification.setSummary("Sale");
        // The id doubles as the timestamp, so each notification has its own.
        notification.setTimestamp(id);
        notification.setContentList(contentList);
        notification.setRead(read);
        return notification;
    }
}
