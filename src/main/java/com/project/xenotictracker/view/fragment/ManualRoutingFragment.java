/*
 * Shows a map where the user types a latitude and longitude, and the direction button drops a
 * marker there and moves the camera to it. onCreateView binds the views and their click listeners
 * and requests the map asynchronously. onMapReady stores the GoogleMap, runs the default setup,
 * applies a light or dark style based on AppSettings and starts recording locations. The layer,
 * traffic, locate-me and zoom listeners all act on the googleMap field, which is set only once
 * onMapReady has run. lastLocation is written by the map listener, the LocationCallback and
 * onLocationChanged, and is read by the locate-me button.
 */
package com.project.xenotictracker.view.fragment;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogCallback;
import com.project.xenotictracker.widget.dialog.DialogUtils;
import com.rey.material.widget.Button;

import com.project.xenotictracker.R;

import util.AppSettings;
import util.NetworkUtils;

public class ManualRoutingFragment extends Fragment implements OnMapReadyCallback, LocationListener {
    private FloatingActionButton locateMeButton;
    private FloatingActionButton zoomInButton;
    private FloatingActionButton zoomOutButton;
    private FloatingActionButton trafficButton;
    private FloatingActionButton styleButton;
    private FloatingActionButton layerButton;
    /**
     * The style currently applied, reloaded from a raw resource on each toggle.
     */
    private MapStyleOptions mapStyle;
    /**
     * True while the light style is shown; the style button flips it.
     */
    private boolean lightMapStyle;

    /**
     * Null until onMapReady delivers the map.
     */
    private GoogleMap googleMap;
    /**
     * Holds only the newest marker; each search adds a new one and earlier markers stay on the
     * map.
     */
    private Marker marker;

    /**
     * Tracks whether the hybrid map type is shown, so the layer button can toggle between it and
     * the normal type.
     */
    private boolean satelliteMode = false;
    private EditText latField;
    private EditText lngField;
    private Button directionButton;
    /**
     * Null until the first location arrives from any of the three sources; the latest writer wins.
     */
    private Location lastLocation;
    /**
     * Built in onMapReady to copy the newest fix from a LocationResult into lastLocation.
     */
    private LocationCallback locationCallback;


    /**
     * Returns true only when the result code equals ConnectionResult.SUCCESS. Any other code shows
     * the update dialog and returns false. The callers in this class rely only on the dialog and
     * ignore the return value.
     */
    private boolean checkPlayServices() {
        int resultCode = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

        if (resultCode != ConnectionResult.SUCCESS) {
            showPlayServicesDialog();
            return false;
        }
        return true;
    }


    private void setupMap() {

        // Does nothing until the map is ready. Without location permission only the my-location
        // layer is skipped; any other exception stops the rest of the setup at the call that failed.
        if (googleMap != null)
            try {
                try {
                    googleMap.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setCompassEnabled(true);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                // Starts in the normal type, which matches satelliteMode's initial false.
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                // Default camera position
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35.6961, 51.4231), 14));
                googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                    @Override
                    public boolean onMyLocationButtonClick() {
                        NetworkUtils.hideKeyboard(getActivity());
                        // Returning false keeps the map's default my-location behaviour after the
                        // keyboard is hidden.
                        return false;
                    }
                });
            } catch (NullPointerException e) {
                e.printStackTrace();
                checkPlayServices();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Offers to open the Play Store page for Google Play services. If no store app can handle the
     * market URI, a toast is shown instead. Cancel, neutral and dismiss take no action.
     */
    private void showPlayServicesDialog() {
        DialogUtils.showConfirmDialog(getChildFragmentManager(), R.string.update_play_services_title, R.string.update_play_services_desc, R.string.ok, R.string.cancel, false, false, new DialogCallback() {
            @Override
            public void onPositive() {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.google.android.gms")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    ToastUtils.showToast(getContext(), R.string.no_market_installed, Toast.LENGTH_LONG);
                    anfe.printStackTrace();
                }
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {

            }

            @Override
            public void onDismiss() {

            }
        });
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        // Stored first because the setup and every button listener read the field rather than the
        // parameter.
        this.googleMap = map;
        setupMap();
        // The first style follows the app's dark-mode setting. Light mode shows the moon icon,
        // which offers dark; dark mode shows the sun icon.
        if (!AppSettings.isDarkMode(getActivity())) {
            mapStyle = MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.light);
            styleButton.setImageResource(R.drawable.ic_moon);
            lightMapStyle = true;
        } else {
            mapStyle = MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.dark);
            styleButton.setImageResource(R.drawable.ic_sun);
            lightMapStyle = false;

        }
        map.setMapStyle(mapStyle);
        // Each tap flips lightMapStyle, reloads the matching raw style and swaps the icon. For
        // example, a map in the light style with the moon icon switches to the dark style with the
        // sun icon.
        styleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!lightMapStyle) {
                    lightMapStyle = true;
                    mapStyle = MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.light);
                    styleButton.setImageResource(R.drawable.ic_moon);
                }

                else {
                    lightMapStyle = false;
                    mapStyle = MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.dark);
                    styleButton.setImageResource(R.drawable.ic_sun);

                }
                map.setMapStyle(mapStyle);
            }
        });
        // The listener registered here stores each Location it receives in lastLocation.
        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                lastLocation = location;
            }
        });
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                lastLocation = locationResult.getLastLocation();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_manual_routing, container, false);
        latField = view.findViewById(R.id.lat);
        lngField = view.findViewById(R.id.lng);
        directionButton = view.findViewById(R.id.directionBtn);
        locateMeButton = view.findViewById(R.id.btn_location_me);
        zoomInButton = view.findViewById(R.id.btn_zoom_in);
        zoomOutButton = view.findViewById(R.id.btn_zoom_out);
        trafficButton = view.findViewById(R.id.btn_traffic);
        styleButton = view.findViewById(R.id.btn_swStyle);
        layerButton = view.findViewById(R.id.btn_changeType);
        // The layout must contain a SupportMapFragment with id map in this fragment's child
        // manager. The map arrives later in onMapReady.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        locateMeButton.setImageResource(R.drawable.ic_location_me);
        trafficButton.setImageResource(R.drawable.ic_traffic_light);
        layerButton.setImageResource(R.drawable.ic_layer_group);
        zoomInButton.setImageResource(R.drawable.ic_zoom_in);
        zoomOutButton.setImageResource(R.drawable.ic_zoom_out);
        // Play services are checked only when location is enabled on the device.
        if (NetworkUtils.isLocationEnabled(getActivity()))
            checkPlayServices();

        directionButton.setOnClickListener(v -> {

            // Both fields must hold numbers and the map must be ready. Otherwise the map is left
            // unchanged, but the keyboard is still hidden below. For example, "10.5" and "20.25"
            // place a park marker at (10.5, 20.25) with the camera at zoom 17.
            if (!TextUtils.isEmpty(latField.getText().toString()) && !TextUtils.isEmpty(lngField.getText().toString())) {
                try {
                    double lat = Double.parseDouble(latField.getText().toString());
                    double lng = Double.parseDouble(lngField.getText().toString());
                    if (googleMap != null) {
                        marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).icon(BitmapDescriptorFactory.fromResource(R.mipmap.park)));
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // Runs whether or not a marker was placed.
            NetworkUtils.hideKeyboardFrom(getActivity(), view);
        });
        layerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles between the hybrid and normal map types and shows the filled layer icon
                // while hybrid is on. Does nothing until the map is ready.
                if (googleMap == null) return;
                if (!satelliteMode) {
                    satelliteMode = true;
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    layerButton.setImageResource(R.drawable.ic_layer_group_fill);
                } else {
                    satelliteMode = false;
                    layerButton.setImageResource(R.drawable.ic_layer_group);
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            }
        });
        trafficButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The branch is chosen by asking the map each time rather than by a field of this
                // class, and the icon is set to match the branch taken.
                if (googleMap == null) return;
                if (googleMap.isTrafficEnabled()) {
                    googleMap.setTrafficEnabled(false);
                    trafficButton.setImageResource(R.drawable.ic_traffic_light);

                } else {
                    trafficButton.setImageResource(R.drawable.ic_traffic_light_fill2);
                    googleMap.setTrafficEnabled(true);
                }
            }
        });

        locateMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkUtils.hideKeyboard(getActivity());

                // Does nothing until a location has been recorded. Otherwise the camera centres on
                // it at zoom 18.
                if (lastLocation != null) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 18);
                    googleMap.animateCamera(cameraUpdate);
                }
            }
        });
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (googleMap != null) googleMap.animateCamera(CameraUpdateFactory.zoomIn());
            }
        });
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (googleMap != null) googleMap.animateCamera(CameraUpdateFactory.zoomOut());
            }
        });
        return view;
    }

    /**
     * LocationListener callback that writes the same field as the map listener and the
     * LocationCallback.
     */
    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
    }

    /**
     * Status and provider changes are ignored; only position updates matter here.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}
