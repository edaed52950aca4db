/*
 * Tests where the map screen gets its pins: a single map item, a content list, or, when the intent
 * names neither, the configured default list and then the default map item. mapFor starts the
 * screen, reaches the map view inside its first fragment and waits for the asynchronous map.
 * serveItemAndList serves one located item, a list of three headers and a list whose only header
 * points at that item. Assertions cover marker titles, snippets, colour hues, camera target, map
 * type and the info window.
 */
package com.talreria.core;

import static com.talreria.core.TestService.plist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

public class MapViewTest extends ScreenTest {

    /**
     * getMapAsync delivers its callback through the main looper; the one-slot array lets the
     * lambda store the map, and idling runs the callback before the slot is read, otherwise null
     * would come back.
     */
    private GoogleMap mapFor(Intent intent) {
        MapViewFragmentActivity activity = start(MapViewFragmentActivity.class, intent);
        MapView mapView = activity.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private void serveItemAndList() {
        service.documents.put("Map/m1", plist(d("Header", d("Title", "Club", "Summary", "Main St", "ColorCode", "green"),
                "Location", d("Latitude", "51.5", "Longitude", "-0.1", "MapViewType", "Satellite"))));
        // "Nowhere" has no coordinates and gets no pin, so this list yields two markers; B has no
        // ColorCode, so its hue stays null.
        service.documents.put("ContentList/locs", plist(d("CategoryContent", a(d("Headers", a(
                d("Title", "A", "Latitude", "51", "Longitude", "0", "ColorCode", "red"),
                d("Title", "B", "Latitude", "53", "Longitude", "2"), d("Title", "Nowhere")))))));
        // The only header of list "one" has CID m1, the item served above.
        service.documents.put("ContentList/one", plist(d("CategoryContent", a(d("Headers", a(d("CID", "m1")))))));
    }

    @Test
    public void oneItemIsOnePinAListAPinPerLocatedHeader() throws Exception {
        serveItemAndList();
        GoogleMap map = mapFor(new Intent().putExtra("itemId", "m1"));
        Marker pin = map.getMarkers().get(0);
        assertEquals(1, map.getMarkers().size());
        assertEquals("Main St", pin.getSnippet());
        // ColorCode "green" gives hue 120 and "red" below gives 0, the standard marker hues for
        // those colours.
        assertEquals(120f, pin.getHue(), 0);
        assertEquals(new LatLng(51.5, -0.1), map.getCameraPosition().target);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertTrue(pin.isInfoWindowShown());
        assertEquals("Club", ((TextView) pin.getInfoWindowView().findViewById(R.id.tv_locality)).getText().toString());
        assertTrue(map.isBuildingsEnabled() && map.getUiSettings().isZoomControlsEnabled());

        // the map list action opens the map screen with the list
        EntryViewFragmentActivity host = start(EntryViewFragmentActivity.class, new Intent());
        // The MapList link starts the map screen with listId "locs"; next(host) passes that intent
        // on to mapFor.
        host.getBaseAppActivityHelper().doAction(null, null, "dfmp://MapList/locs");
        map = mapFor(next(host));
        assertEquals(2, map.getMarkers().size());
        assertEquals("A", map.getMarkers().get(0).getTitle());
        assertEquals(0f, map.getMarkers().get(0).getHue(), 0);
        assertNull(map.getMarkers().get(1).getHue());
        // The camera centres between the two pins: latitude 52 lies halfway between 51 and 53, and
        // longitude 1 halfway between 0 and 2.
        assertEquals(new LatLng(52, 1), map.getCameraPosition().target);
    }

    @Test
    public void aOneItemListShowsTheItemNothingGivenTheDefaultListElseTheDefaultMap() throws Exception {
        serveItemAndList();
        // A list with exactly one header shows that header's item, so the title is the item's
        // "Club".
        assertEquals("Club", mapFor(new Intent().putExtra("listId", "one")).getMarkers().get(0).getTitle());

        // With no itemId or listId, the screen falls back to the configuration's DefaultMapListID.
        configure("DefaultMapListID", "locs");
        assertEquals(2, mapFor(new Intent()).getMarkers().size());

        // Reloading the configuration without that key leaves only the Map-Default item as the
        // fallback.
        configure();
        service.documents.put("Map/Map-Default", plist(d("Header", d("Title", "Home"),
                "Location", d("Latitude", "1", "Longitude", "2", "MapViewType", "Hybrid"))));
        GoogleMap map = mapFor(new Intent());
        assertEquals("Home", map.getMarkers().get(0).getTitle());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
    }
}
