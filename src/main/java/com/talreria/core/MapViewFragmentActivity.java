/*
 * Shows a map of one content item or of a list of items, with the user's position. The activity
 * adds MVLMapFragment once, passing the intent's "itemId" and "listId" as fragment arguments. The
 * fragment inflates its MapView once and forwards lifecycle calls to it, then asks for the map.
 * When the map is ready, onMapReady sets up the map UI and location updates, then calls showItems.
 * showItems fetches the content through the resource manager and draws pins with setItems on the
 * UI thread. mGoogleMap is set only in onMapReady, so setItems and the location callbacks depend
 * on it having run first.
 */
package com.talreria.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentLocation;
import com.talreria.core.model.MapItem;
import com.talreria.core.resources.XmlResourceLoadedCallback;

import java.util.ArrayList;

/**
 * Hosts MVLMapFragment; the activity only adds the fragment, supplies the fragment helper, hides
 * the title bar and routes back presses. It builds no other UI, so initUI is left empty.
 */
public class MapViewFragmentActivity extends MVLBaseAppActivity {

    private static final String TAG = "MapViewFragmentActivity";

    /**
     * Created on first use by getBaseAppActivityHelper; every lifecycle, click and back-key
     * forward in this class goes through that getter rather than this field.
     */
    private BaseAppActivityFragmentHelper mBaseAppActivityHelper;

    @Override
    public BaseAppActivityFragmentHelper getBaseAppActivityHelper() {
        // One helper per activity instance; later calls reuse it, so onResume and onPause reach
        // the same object.
        if (mBaseAppActivityHelper == null) {
            mBaseAppActivityHelper = new BaseAppActivityFragmentHelper(this);
        }
        return mBaseAppActivityHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the fragment transaction puts content in the window, since Android accepts
        // window features only before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // On recreation the fragment manager restores the existing fragment itself; adding another
        // here would stack a second map fragment over it.
        if (savedInstanceState == null) {
            // The intent's item / list become the fragment's "category" / "map_list_category"
            Bundle arguments = new Bundle();
            arguments.putString("category", getIntent().getStringExtra("itemId"));
            arguments.putString("map_list_category", getIntent().getStringExtra("listId"));
            MVLMapFragment mapFragment = new MVLMapFragment();
            mapFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, mapFragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getBaseAppActivityHelper().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getBaseAppActivityHelper().onPause();
    }

    @Override
    public void onClick(View v) {
        getBaseAppActivityHelper().onClick(v);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // when started as the entry screen, let the helper handle going back
            if (getIntent().getBooleanExtra("start",false)) {
                getBaseAppActivityHelper().onBackPressed();
            }
            else {
                super.onKeyDown(keyCode, event);
            }
            // The back key is reported as consumed in both branches; in the else branch the
            // default handling still runs, but its return value is discarded.
            return true;
        }
        else {
            // Every other key keeps the default behaviour and result.
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void initUI(ApplicationConfiguration ac) throws Exception {
    }

    /**
     * Registers itself as the LocationManager listener, as the getMapAsync target and as the
     * configuration callback whose onResult repeats init.
     */
    public static class MVLMapFragment extends Fragment implements  LocationListener, BaseAppHelper.ApplicationConfigurationCallbackHandler, OnMapReadyCallback {

        /**
         * Item id requested when neither an item nor a list is given and the configuration has no
         * default map list id.
         */
        public static final String DEFAULT_MAP = "Map-Default";

        /**
         * itemId, listId and categoryKey are filled from the fragment arguments in onMapReady;
         * itemId and categoryKey both read the "category" key.
         */
        String itemId;

        /**
         * Null until onMapReady runs; setItems and onLocationChanged use it without checking, so
         * they may only run after the map is ready.
         */
        private GoogleMap mGoogleMap;

        /**
         * Last fix received while fine location permission was granted; updateLocationUI turns the
         * my-location layer on or off from it.
         */
        Location mCurrentLocation;
        private MapView mMapView;
        private ApplicationConfiguration ac;
        String listId;

        /**
         * Inflated once and kept, so later onCreateView calls return the same view and skip
         * MapView.onCreate.
         */
        private View mMapViewContainer = null;

        String categoryKey;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

        @Override
        public void onHiddenChanged(boolean hidden) {
            super.onHiddenChanged(hidden);
        }

        @Override
        public void onPause() {
            super.onPause();
            // MapView needs its host to forward lifecycle events; the null check covers calls made
            // before onCreateView has inflated it.
            if (mMapView != null) mMapView.onPause();
        }

        /** Called when the fragment becomes active */
        @Override
        public void onResume() {
            super.onResume();
            if (mMapView != null) mMapView.onResume();
        }

        /** Passes the saved state on to the map view */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Lets the MapView store its own state in the fragment's bundle, which onCreateView
            // hands back to mMapView.onCreate.
            if (mMapView != null) mMapView.onSaveInstanceState(outState);
        }

        @Override
        public void onStart() {
            super.onStart();
            if (mMapView != null) mMapView.onStart();
        }

        @Override
        public void onStop() {
            super.onStop();
            if (mMapView != null) mMapView.onStop();
        }

        @Override
        public void onLowMemory() {
            super.onLowMemory();
            if (mMapView != null) mMapView.onLowMemory();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The base implementation's return value is discarded; this method returns its own
            // layout.
            super.onCreateView(inflater, container, savedInstanceState);

            if (mMapViewContainer == null) {
                mMapViewContainer = inflater.inflate(R.layout.map_view, container, false);

                mMapView = (MapView) mMapViewContainer.findViewById(R.id.map);
                mMapView.setFitsSystemWindows(true);
                mMapView.animate();
                mMapView.startLayoutAnimation();
                // MapView.onCreate has to run before getMapAsync; savedInstanceState lets it
                // restore what onSaveInstanceState stored.
                mMapView.onCreate(savedInstanceState);
            }

            // Runs on every view creation, so each one asks for the map again and onMapReady
            // repeats the whole setup and item load.
            init(((MVLBaseAppActivity)getActivity()).getApplicationConfiguration());

            return mMapViewContainer;

        }

        @Override
        public void onMapReady(GoogleMap googleMap) {

            mGoogleMap = googleMap;

            if (mGoogleMap != null) {

                // getInfoWindow returns a complete view, which replaces the default window frame;
                // getInfoContents is consulted only when getInfoWindow returns null.
                mGoogleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                    @Override
                    public View getInfoWindow(Marker marker) {
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Inflated without a parent because the map draws the returned view as a
                        // snapshot and never attaches it.
                        View v = inflater.inflate(R.layout.map_info_window, null);
                        TextView locality = (TextView)v.findViewById(R.id.tv_locality);
                        TextView snippet = (TextView)v.findViewById(R.id.tv_snippet);
                        marker.getPosition();
                        locality.setText(marker.getTitle());
                        snippet.setText(marker.getSnippet());
                        return v;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }
                });
            }

            // zoomBy changes the zoom relative to the current level; moveCamera calls later in
            // this method and in setItems set the final view.
            mGoogleMap.animateCamera(CameraUpdateFactory.zoomBy(15.0f));
            mGoogleMap.setBuildingsEnabled(true);
            mGoogleMap.setIndoorEnabled(true);

            mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
            mGoogleMap.getUiSettings().setAllGesturesEnabled(true);
            mGoogleMap.getUiSettings().setMapToolbarEnabled(true);
            // show the current location in the map
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
            // show the compass if the map is tilted
            mGoogleMap.getUiSettings().setCompassEnabled(true);
            // show the indoor level picker
            mGoogleMap.getUiSettings().setIndoorLevelPickerEnabled(true);

            // Chooses a provider for low-power, fine-accuracy fixes without altitude or bearing;
            // the true flag limits the choice to enabled providers.
            LocationManager mgr = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            String bestProvider = mgr.getBestProvider(criteria, true);

            // A null provider, meaning none is enabled, skips the last-known fix and the update
            // subscription alike.
            if (bestProvider != null) {
                // Without fine location permission nothing is read or subscribed here, and the
                // my-location layer is left as it is.
                if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Location loc = mgr.getLastKnownLocation(bestProvider);

                    if (loc != null) {
                        // Routes the cached fix through onLocationChanged first, so the
                        // my-location layer is enabled before the camera centres on it at zoom 15.
                        onLocationChanged(loc);
                        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 15));
                    }
                    // 60 * 1000 = 60000 ms between updates and a 1 m minimum distance; onDestroy
                    // removes this listener again.
                    mgr.requestLocationUpdates(bestProvider, 60 * 1000, 1, this);
                }
            }

            categoryKey = getArguments().getString("category");
            ac = ((MVLBaseAppActivity) getActivity()).getApplicationConfiguration();

            itemId = getArguments().getString("category");
            listId = getArguments().getString("map_list_category");
            // Runs after the camera is placed on the user, so the item pins, which load later,
            // move the camera away from it.
            showItems(ac, itemId, listId);

        }

        // show 1 pin
        private void setItems(MapItem mapItem) {

            // The item's location and header are used without null checks, so both must be
            // present.
            ContentLocation location = mapItem.getContentLocation();

            ContentHeader header = mapItem.getContentHeader();

            // The map is kept across view recreations and late results, so earlier pins go first.
            mGoogleMap.clear();

            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            // move the camera to the new marker position
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);

            markerOptions.title(header.getTitle());
            markerOptions.snippet(header.getSummary());
            // add a pin with the item details
            Marker marker = mGoogleMap.addMarker(markerOptions);

            // Only the exact lowercase values "red", "green" and "purple" recolour the pin, with
            // purple using the violet hue; any other value or null keeps the default marker.
            if (header.getColorCode() != null) {
                switch (header.getColorCode()) {
                    case "red":
                        marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                        break;
                    case "green":
                        marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                        break;
                    case "purple":
                        marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
                        break;
                }
            }

            Log.wtf(TAG, "Map Type: " + location.getMapViewType());

            // Resets to normal first so that an unknown type, or the type of a previously shown
            // item, does not carry over.
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            // The type must be non-null, since a switch on a null String throws
            // NullPointerException. For example, "Satellite" gives MAP_TYPE_SATELLITE and "Custom"
            // gives terrain; any other value stays normal.
            switch(location.getMapViewType()) {
                case "Hybrid":
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    break;
                case "Map":
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
                case "Satellite":
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    break;
                case "Custom":
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    break;
                default:
                    break;
            }

            // this moves the map to the item's location
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

            // show the info window for the marker
            marker.showInfoWindow();

        }

        // show many pins
        private void setItems(CategoryContentList list) {

            // Collects the position of every pin actually drawn, so the final camera frames
            // exactly those pins.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // Removes pins from earlier loads, because the same map instance is reused across
            // results.
            mGoogleMap.clear();

            for (CategoryContent cc : list.getCategoryContent()) {

                ArrayList<ContentHeader> headers = cc.getHeaders();

                for (ContentHeader header : headers) {

                    // A header at (0, 0) counts as having no location: it gets no pin and does not
                    // widen the bounds.
                    if (header.getLatitude() == 0 && header.getLongitude() == 0)
                        continue;

                    Marker marker = mGoogleMap.addMarker(
                            new MarkerOptions()
                                    .position(new LatLng(header.getLatitude(), header.getLongitude()))
                                    .title(header.getTitle())
                                    .snippet(header.getSummary())
                    );

                    if (header.getColorCode() != null) {
                        switch (header.getColorCode()) {
                            case "red":
                                marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                                break;
                            case "green":
                                marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                                break;
                            case "purple":
                                marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
                                break;
                        }
                    }

                    builder.include(marker.getPosition());
                }
            }

            // At least one header must have non-zero coordinates, because build() throws
            // IllegalStateException when nothing has been included.
            LatLngBounds bounds = builder.build();
            // Here 15 is the padding in pixels around the bounds, not a zoom level.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 15);

            mGoogleMap.animateCamera(cu);
        }

        @Override
        public void onDestroy() {
            // Updates are removed under the same permission condition that guarded their
            // registration in onMapReady.
            if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationManager mgr = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                mgr.removeUpdates(this);
            }
            super.onDestroy();
            // mMapView is used here without a null check, so onCreateView must have run for this
            // fragment.
            mMapView.onDestroy();
        }

        @Override
        public void onLocationChanged(Location location) {

            // setMyLocationEnabled needs location permission, so the layer is enabled and the fix
            // stored only when it is granted.
            if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mGoogleMap.setMyLocationEnabled(true);
                mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);

                mCurrentLocation = location;
            }

            // Runs even without permission; with no stored fix it turns the my-location layer and
            // button off.
            updateLocationUI();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onResult(ApplicationConfiguration ac) {
            // A late configuration result repeats init, so the map is requested again and
            // onMapReady reloads the items.
            init(ac);
        }

        private void init(ApplicationConfiguration ac) {
            // The configuration argument is not read; the only step is the map request, and
            // onMapReady continues once the map is available.
            mMapView.getMapAsync(this);
        }

        private void showItems(ApplicationConfiguration ac, String itemId, String listId) {

            // allow the resource loading to run without the strict thread policy
            Utils.disableThreadPolicy();

            // if we get an item id, then we are looking at an individual item map
            // if we get only a list id, then we are looking at a category/list location map
            if (itemId == null && listId == null) {
                // Chooses the target when no arguments are given. For example, a default list id
                // "X" selects the list path with "X"; a null or empty default selects item
                // DEFAULT_MAP. Only the local parameters change, not the fields.
                if (ac.getDefaultMapListID() != null && ac.getDefaultMapListID().length() > 0) {
                    listId = ac.getDefaultMapListID();
                } else {
                    itemId = DEFAULT_MAP;
                }
            }

            try {
                // An item id wins when both ids are present.
                if (itemId != null) {

                    // The callback may run off the main thread, so drawing is posted with
                    // runOnUiThread; a null result draws nothing and leaves earlier pins in place.
                    BaseAppHelper.getResourceManager().getMapItem(((MVLBaseAppActivity) getActivity()).getSessionId(false), itemId, new XmlResourceLoadedCallback<MapItem>() {
                        @Override
                        public void xmlResourceLoaded(final MapItem mapItem) {
                            if (mapItem != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        mMapView.invalidate();
                                        setItems(mapItem);
                                    }
                                });
                            }
                        }
                    });

                } else {
                    BaseAppHelper.getResourceManager().getCategoryContentList(((MVLBaseAppActivity) getActivity()).getApplicationConfiguration(),
                            ((MVLBaseAppActivity) getActivity()).getSessionId(false), listId, false, null, new XmlResourceLoadedCallback<CategoryContentList>() {
                                @Override
                                public void xmlResourceLoaded(final CategoryContentList list) {
                                    if (list != null) {

                                        ArrayList<CategoryContent> contents = list.getCategoryContent();
                                        // if there is only 1 item within 1 category.
                                        // load the map detail.
                                        if (contents.size() == 1 && contents.get(0).getHeaders().size() == 1) {
                                            try {
                                                // One category holding exactly one header is shown
                                                // as that header's detail, fetched by its cid. One
                                                // category with two headers, or two categories with
                                                // one header each, takes the list path below.
                                                BaseAppHelper.getResourceManager().getMapItem(((MVLBaseAppActivity) getActivity()).getSessionId(false), contents.get(0).getHeaders().get(0).getCid(), new XmlResourceLoadedCallback<MapItem>() {
                                                    @Override
                                                    public void xmlResourceLoaded(final MapItem mapItem) {
                                                        if (mapItem != null) {
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    mMapView.invalidate();
                                                                    setItems(mapItem);
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            } catch (Exception e) {
                                                Log.e(TAG, "init activity", e);
                                            }
                                        }
                                        else {
                                            // This branch also receives an empty list, which
                                            // reaches setItems with no pins to frame.
                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    mMapView.invalidate();
                                                    setItems(list);
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                }

            }
            catch (Exception e) {
                // Only failures while issuing the requests land here; they are logged and the map
                // stays as it was.
                Log.e(TAG, "init activity", e);
            }
        }


        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // The title override applies to the menu's second entry, at index 1, and only once
            // onMapReady has set ac to a configuration with non-empty button text.
            inflater.inflate(R.menu.map, menu);

            if (ac != null && ac.getDefaultMapButtonText() != null && !ac.getDefaultMapButtonText().equals("")) {
                menu.getItem(1).setTitle(ac.getDefaultMapButtonText());
            }
        }

        /**
         * Keeps the my-location layer and its button in step with whether a fix has been stored;
         * it does nothing before the map exists.
         */
        private void updateLocationUI() {
            if (mGoogleMap == null) {
                return;
            }

            if (mCurrentLocation != null) {
                mGoogleMap.setMyLocationEnabled(true);
                mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);

            }
            else {
                mGoogleMap.setMyLocationEnabled(false);
                mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);

                mCurrentLocation = null;
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Every menu selection is reported as handled and nothing else happens.
            return true;
        }
    }
}
