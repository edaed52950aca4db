/*
 * Tests for ContentHeader: building one from a plist-style map, with defaults for missing keys and
 * conversion of string and Long values; keeping its fields through its own serialize and
 * deserialize and through deepCopy; and the difference between equals and deepEquals. A further
 * test reads a stream that stops before the radius and interval fields, as an older writer would
 * produce, and another checks the expiry used when none is given.
 */
package com.talreria.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ContentHeaderTest {

    @Test
    public void builtFromAPlistMapAndKeptThroughSerializeAndCopy() throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("CID", "7");
        data.put("Title", "Poker");
        // Latitude arrives as a string and is read as a double.
        data.put("Latitude", "51.5");
        // ImageWidth arrives as a Long and is read back as an int.
        data.put("ImageWidth", 120L);
        data.put("IsForBookmark", true);
        data.put("ExpirationDate", "2030-01-02T03:04:05Z");
        data.put("GeofencingMultipleLocations", List.of(Map.of("Latitude", 1.0)));
        ContentHeader header = new ContentHeader(data);
        assertEquals(51.5, header.getLatitude(), 0);
        assertEquals(120, header.getImageWidth());
        // hasContent is true here although the map has no key of that name.
        assertTrue(header.isForBookmark() && header.isHasContent());
        assertFalse(header.isViewed());
        // A missing Summary reads as "", and a missing date as the epoch, new Date(0).
        assertEquals("", header.getSummary());
        assertEquals(new Date(0), header.getDate());
        assertEquals(1, header.getGeoFences().size());
        // The epoch milliseconds of the ExpirationDate string read as a UTC instant.
        assertEquals(1893553445000L, header.getExpirationDate().getTime());

        // Viewed is set before writing, so the round trip below checks that it is kept.
        header.setViewed(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        header.serialize(out);
        out.close();
        ContentHeader restored = ContentHeader.deserialize(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertTrue(header.deepEquals(restored) && restored.isViewed());
        // Geofences are not carried through serialize and deserialize, nor through deepCopy below.
        assertNull(restored.getGeoFences());

        ContentHeader copy = header.deepCopy();
        assertTrue(header.deepEquals(copy) && copy.isViewed());
        // The copy shares the same Date object with the original.
        assertSame(header.getDate(), copy.getDate());
        assertNull(copy.getGeoFences());

        data.put("Title", "Blackjack");
        ContentHeader changed = new ContentHeader(data);
        // Two headers that differ only in Title are equal under equals but not under deepEquals.
        assertTrue(changed.equals(header));
        assertFalse(changed.deepEquals(header));
    }

    @Test
    public void anOlderStreamEndingBeforeTheRadiusFieldsIsRead() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            new ContentHeader(Map.of("CID", "7", "Title", "Poker")).serialize(out);
        }
        // The header's fields without the stream and block headers (6 bytes) and without the
        // radius and interval fields (four empty strings and an int, 12 bytes).
        byte[] fields = Arrays.copyOfRange(bytes.toByteArray(), 6, bytes.size() - 12);
        ByteArrayOutputStream older = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(older)) {
            // write() wraps the raw field bytes in a fresh stream header and block record, so
            // deserialize reads the fields and then reaches the end of the data.
            out.write(fields);
        }
        ContentHeader restored = ContentHeader.deserialize(new ObjectInputStream(new ByteArrayInputStream(older.toByteArray())));
        assertEquals("Poker", restored.getTitle());
        // With no radius fields in the stream, the zoom radius stays null.
        assertNull(restored.getZoomRadius());
    }

    @Test
    public void noExpiryMeansOneYearAhead() {
        // A year ahead of now; a two-day margin allows for clock movement and for leap-year
        // arithmetic.
        long yearAhead = System.currentTimeMillis() + 365L * 24 * 3600 * 1000;
        long expiry = new ContentHeader(Map.of("CID", "8")).getExpirationDate().getTime();
        assertTrue(Math.abs(expiry - yearAhead) < 2L * 24 * 3600 * 1000);
    }
}
