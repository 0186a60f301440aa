/*
 * Lets the user place a circular fence on a map and send it to the server, either as a new fence
 * for a device or as an edit of a Fence passed in the arguments. onCreateView loads the centre
 * into latitude/longitude strings, wires the buttons and the radius seek bar, then calls
 * setMapView, which picks a zoom, sets up the map and draws the circles after 3 seconds. Camera
 * moves and seek-bar changes move the fence to the camera target and redraw both circles. The send
 * button submits the stored centre and radius, and fused location updates run between onResume and
 * onPause.
 */
package com.project.xenotictracker.view.fragment;

import api.ApiClient;
import api.ErrorMessages;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.Fragment;

import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.Fence;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.PersianTextView;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogCallback;
import com.project.xenotictracker.widget.dialog.DialogUtils;
import com.rey.material.widget.Button;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;

import java.util.Locale;

import app.resources.ColorResources;
import app.resources.DrawableResources;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;

import com.google.android.gms.tasks.OnSuccessListener;

import org.neshan.common.model.LatLng;
import org.neshan.mapsdk.MapView;
import org.neshan.mapsdk.model.Circle;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.AppSettings;
import utils.LocationProvider;
import util.NetworkUtils;

import app.device.ResponseErrorHandler;

/**
 * The class is also a LocationListener, but onLocationChanged only stores the fix in
 * currentLocation, the same field that the fused-location callbacks fill.
 */
public class SafeZoneFragment2 extends Fragment implements LocationListener {

    /**
     * Last known fix from LocationProvider, read once in onCreateView to seed the centre of a new
     * fence.
     */
    private Location lastLocation;
    private MapView mapView;
    private boolean nightMode;
    private Button sendButton;
    private FloatingActionButton mapStyleButton;
    private FloatingActionButton layerButton;
    private FloatingActionButton locateButton;
    private FloatingActionButton zoomInButton;
    private FloatingActionButton zoomOutButton;
    private LocationCallback mapCallback;
    private AppCompatSeekBar radiusSeekBar;
    private PersianTextView radiusText;
    /**
     * Fence radius in metres used whenever the circles are redrawn; drawCircles and setRadiusKm
     * set it.
     */
    private int fenceRadiusMeters;
    /**
     * Radius of the border circle, copied from zoomRadius by updateRadiusForZoom; it stays 0 until
     * the first camera move or seek-bar change.
     */
    private double circleRadius;
    private LatLng center;
    private DeviceInformation deviceInfo;
    /**
     * Fence centre kept as strings; the send button submits these, and updateCircles overwrites
     * them with each new camera target.
     */
    private String latitude;
    private String longitude;
    /**
     * Toggled by the layer button, which switches the map between style 4 and style 1.
     */
    private boolean layerFilled;
    private Circle radiusCircle;
    private Circle borderCircle;
    private Location currentLocation;
    /**
     * Last value chosen by updateRadiusForZoom; it is kept when the zoom falls outside every band
     * of that method's table.
     */
    private double zoomRadius;
    /**
     * Either 1 or 2; setMapView picks the value from dark mode and the style button swaps it.
     */
    private int mapStyle;
    private androidx.fragment.app.DialogFragment loadingDialog;
    private Fence fence;
    private FusedLocationProviderClient fusedClient;
    private SettingsClient settingsClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    private LocationSettingsRequest settingsRequest;
    /**
     * Request code passed to startResolutionForResult when the location settings need user action.
     */
    private final int requestCodeResolution = 123;
    /**
     * Used for both the interval and the fastest interval of locationRequest.
     */
    private final int updateIntervalMs = 1000;
    private final int fastestIntervalMs = 2000;
    /**
     * Radius in metres sent to the server. Edit mode takes it from the fence, a new fence starts
     * at 500, and setRadius sets it to kilometres times 1000 from the seek bar.
     */
    private Integer radius = 500;
    /**
     * True only when the arguments carry a Fence under "info"; it decides how setupMap and the
     * delayed drawing initialise the map.
     */
    private boolean editMode;
    /**
     * Initial camera zoom; setMapView replaces it from its radius table when a fence is being
     * edited.
     */
    private float zoomLevel = 7;
    private double radiusMeters;
    private int defaultRadiusKm = 1;
    /**
     * Package-private so SafeZoneDialogTask can read and update these dialog values, which are
     * then sent with the fence.
     */
    Integer alarmType;
    String mode, fenceName;

    /**
     * Most recently enqueued create or edit request.
     */
    private Call requestCall;

    public SafeZoneFragment2() {
        super();
    }

    /**
     * Shows a loading dialog and enqueues addFence with the given values plus the fenceName field.
     * A body of exactly "OK" leaves the screen through onBackPressed. Codes 502 and 400 go to
     * ResponseErrorHandler, and any other non-OK reply, or a reply with neither a body nor an
     * error body, shows the generic message. The dialog is dismissed after handling, or in the
     * catch block if handling throws.
     */
    private void createFence(String latitude, String longitude, Integer deviceId, Integer alarmType, Integer radius, String mode) {
        loadingDialog = DialogUtils.showLoadingDialog(getFragmentManager(), StringRes.pls_wait);
        requestCall = ApiClient.getInstance().addFence(latitude, longitude, deviceId, alarmType, radius, mode, fenceName);
        // A network failure closes the loading dialog and shows the generic message.
        requestCall.enqueue(new Callback<String>() {
            @Override
            public void onFailure(Call<String> call, Throwable throwable) {
                try {
                    loadingDialog.dismiss();
                    ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    // Retrofit fills errorBody for unsuccessful codes, so this branch covers both
                    // a parsed success body and an error response.
                    if (response.body() != null || response.errorBody() != null) {
                        if ("OK".equals(response.body())) {
                            getActivity().onBackPressed();
                        } else {
                            if (response.code() == 502) ResponseErrorHandler.handleError(response, getActivity());
                            else if (response.code() == 400)
                                ResponseErrorHandler.handleError(response, getActivity());
                            else
                                ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                        }
                    } else ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));

                    loadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Returns true only when the check is SUCCESS. Any other value shows the Play Services update
     * dialog and returns false.
     */
    private boolean checkPlayServices() {
        // Also called from setupMap when the map setup throws a NullPointerException.
        if (com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS)
            showPlayServicesDialog();
        else return true;
        return false;
    }

    /**
     * Works like createFence but calls editFence with the fence id instead of the device id; the
     * OK, 502, 400 and generic cases are handled the same way.
     */
    private void updateFence(String latitude, String longitude, Integer fenceId, Integer alarmType, Integer radius, String mode) {
        loadingDialog = DialogUtils.showLoadingDialog(getFragmentManager(), StringRes.pls_wait);
        requestCall = ApiClient.getInstance().editFence(latitude, longitude, fenceId, alarmType, radius, mode, fenceName);
        requestCall.enqueue(new Callback<String>() {
            @Override
            public void onFailure(Call<String> call, Throwable throwable) {
                try {
                    loadingDialog.dismiss();
                    ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    // Unlike createFence, the dialog is closed before the response is examined.
                    loadingDialog.dismiss();
                    if (response.body() != null || response.errorBody() != null) {
                        if ("OK".equals(response.body())) {
                            getActivity().onBackPressed();
                        } else {
                            if (response.code() == 502)
                                ResponseErrorHandler.handleError(response, getActivity());
                            else if (response.code() == 400)
                                ResponseErrorHandler.handleError(response, getActivity());
                            else
                                ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                        }

                    } else
                        ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds a solid line style of the given colour and width with stretch factor 0; updateCircles
     * uses it for both circle outlines.
     */
    private LineStyle createLineStyle(int color, float width) {
        LineStyleBuilder builder = new LineStyleBuilder();
        builder.setColor(new com.carto.graphics.Color(color));
        builder.setWidth(width);
        builder.setStretchFactor(0);

        return builder.buildStyle();
    }

    /**
     * Creates the fused client, the settings client, the callback and the high-accuracy request
     * that startLocationUpdates and stopLocationUpdates depend on. It runs from onStart, which
     * precedes onResume, so these fields exist before updates start.
     */
    private void initLocation() {

        fusedClient = LocationServices.getFusedLocationProviderClient(getActivity());
        settingsClient = LocationServices.getSettingsClient(getActivity());

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // initlizing current location
                currentLocation = locationResult.getLastLocation();
            }
        };

        locationRequest = new LocationRequest();
        locationRequest.setInterval(updateIntervalMs);
        // Both intervals use updateIntervalMs, so the request asks for a fix about every 1000 ms.
        locationRequest.setFastestInterval(updateIntervalMs);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Wrapping the request lets checkLocationSettings test whether the device settings can
        // satisfy it.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        settingsRequest = builder.build();
    }

    /**
     * Sets the map UI flags, installs camera listeners that keep the fence circles on the camera
     * target, and moves the camera to the stored coordinates at the given zoom. A
     * NullPointerException from any step leads to the Play Services check; other exceptions are
     * only logged. Nothing happens when mapView is null.
     */
    private void setupMap(float zoomLevel) {
        if (mapView != null)
            try {
                mapView.setMyLocationEnabled(true);
                mapView.getSettings().setMyLocationButtonEnabled(false);
                mapView.getSettings().setMapRotationEnabled(true);
                mapView.getSettings().setZoomControlsEnabled(false);
                mapView.getSettings().setMarkerClusteringEnabled(true);

                mapView.setOnCameraIdleListener(new MapView.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        // Returns early when both circles exist, so removal here runs only while
                        // at least one of them is still null.
                        if (borderCircle != null && radiusCircle != null) return;
                        try {
                            mapView.removeCircle(borderCircle);
                            mapView.removeCircle(radiusCircle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                mapView.setOnCameraMoveListener(new MapView.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {
                        try {
                            // This removal runs only when a circle is null; in the normal case
                            // updateCircles removes the previous circles itself.
                            if (borderCircle == null || radiusCircle == null) {
                                mapView.removeCircle(borderCircle);
                                mapView.removeCircle(radiusCircle);
                            }
                            // The border radius is recomputed for the new zoom before redrawing,
                            // so updateCircles uses the current circleRadius. For example, zoom
                            // 12.5 matches the 12–13 band and gives a 100 m border.
                            updateRadiusForZoom(mapView.getZoom());
                            updateCircles(mapView.getCameraTargetPosition());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Starts in style 1 whatever the dark-mode setting; setMapView only records the
                // dark-mode style, and it is applied on the first click of the style button.
                mapView.setMapStyle(1);

                // In edit mode the coordinates come from the fence and are parsed directly. A new
                // fence falls back to fixed default coordinates when no last location was found.
                if (editMode) {
                    mapView.moveCamera(new LatLng(Double.valueOf(latitude), Double.valueOf(longitude)), 0.0f);
                    mapView.setZoom(zoomLevel, 0.0f);
                } else {
                    // The defaults are written into the fields, so the send button submits them if
                    // the camera never moves.
                    if (longitude == null || latitude == null) {
                        longitude = "52.7954279";
                        latitude = "33.829233";
                    }
                    mapView.moveCamera(new LatLng(Double.valueOf(latitude), Double.valueOf(longitude)), 0.0f);
                    mapView.setZoom(zoomLevel, 0.0f);
                }


            } catch (NullPointerException npe) {
                npe.printStackTrace();
                checkPlayServices();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Both circles are centred on the stored coordinates. The border circle uses circleRadius and
     * the fence circle uses the given radius.
     */
    private void drawCircles(Integer centralRadius) {
        try {
            // Same fixed fallback as setupMap, used when the delayed drawing runs before any
            // centre has been stored.
            if (longitude == null || latitude == null) {
                longitude = "52.7954279";
                latitude = "33.829233";
            }
            // The fence circle is drawn with the radius given (the stored or default one), and
            // later redraws on camera moves keep it.
            radiusMeters = fenceRadiusMeters = centralRadius;

            center = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
            LatLng borderPosition = new LatLng(
                    Double.valueOf(latitude),
                    Double.valueOf(longitude));

            LineStyleBuilder builder = new LineStyleBuilder();
            builder.setColor(new com.carto.graphics.Color(0xFFFF0000));
            builder.setWidth(0.5f);
            builder.setStretchFactor(0);

            // The border circle takes circleRadius, which is still 0 if no camera move or seek-bar
            // change has happened yet.
            borderCircle = new Circle(borderPosition, circleRadius, new com.carto.graphics.Color(0xFFFF0000), builder.buildStyle());
            mapView.addCircle(borderCircle);

            LineStyleBuilder builder2 = new LineStyleBuilder();
            builder2.setColor(new com.carto.graphics.Color(0xFFFF0000));
            builder2.setWidth(0.5f);
            builder2.setStretchFactor(0);

            // The fence circle is drawn here with a transparent fill; updateCircles redraws it
            // later with a tinted fill and the outline from createLineStyle.
            radiusCircle = new Circle(
                    borderPosition,
                    radiusMeters,
                    new com.carto.graphics.Color(ColorResources.transparent),
                    builder2.buildStyle());
            mapView.addCircle(radiusCircle);

        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Converts kilometres to the metres stored in radius and caps the value at 100 km: 5 gives
     * 5000, and 150 gives 100000.
     */
    private void setRadius(int radiusKm) {
        radius = (radiusKm > 100 ? 100 : radiusKm) * 1000;
    }


    /**
     * Called at the end of onCreateView. When editing, it maps the fence radius to a starting zoom
     * so that larger fences start further out; for example, 3000 m gives 11.5, and anything above
     * 120000 m gives 30. It then sets up the map, the day/night style toggle, and a first drawing
     * of the circles 3 seconds later.
     */
    public void setMapView(MapView mapView) {
        this.mapView = mapView;

        if (fence != null) {
            radius = fence.getRadius();

            // Bands are tested in order, so a radius on a boundary takes the earlier band: exactly
            // 1000 gives 13, and exactly 5000 gives 11.5 rather than 11.
            if (radius <= 1000)
                zoomLevel = 13;
            else if (radius >= 1000 && radius <= 5000)
                zoomLevel = 11.5f;
            else if (radius >= 5000 && radius <= 10000)
                zoomLevel = 11;
            else if (radius >= 10000 && radius <= 15000)
                zoomLevel = 10.5f;
            else if (radius >= 10000 && radius <= 20000)
                zoomLevel = 10;
            else if (radius >= 20000 && radius <= 25000)
                zoomLevel = 9.5f;
            else if (radius >= 25000 && radius <= 30000)
                zoomLevel = 9;
            else if (radius >= 30000 && radius <= 35000)
                zoomLevel = 8.7f;
            else if (radius >= 35000 && radius <= 40000)
                zoomLevel = 8.5f;
            else if (radius >= 40000 && radius <= 45000)
                zoomLevel = 8.1f;
            else if (radius >= 45000 && radius <= 50000)
                zoomLevel = 7.9f;
            else if (radius >= 50000 && radius <= 55000)
                zoomLevel = 7.7f;
            else if (radius >= 55000 && radius <= 60000)
                zoomLevel = 7.5f;
            else if (radius >= 60000 && radius <= 65000)
                zoomLevel = 7.4f;
            else if (radius >= 65000 && radius <= 75000)
                zoomLevel = 7.3f;
            else if (radius >= 75000 && radius <= 80000)
                zoomLevel = 7.2f;
            else if (radius >= 80000 && radius <= 85000)
                zoomLevel = 7.1f;
            else if (radius >= 85000 && radius <= 90000)
                zoomLevel = 7.1f;
            else if (radius >= 90000 && radius <= 95000)
                zoomLevel = 7f;
            else if (radius >= 95000 && radius <= 100000)
                zoomLevel = 6.9f;
            else if (radius >= 100000 && radius <= 105000)
                zoomLevel = 6.8f;
            else if (radius >= 105000 && radius <= 110000)
                zoomLevel = 6.7f;
            else if (radius >= 110000 && radius <= 115000)
                zoomLevel = 6.6f;
            else if (radius >= 115000 && radius <= 120000)
                zoomLevel = 6.5f;
            else
                zoomLevel = 30f;
        }

        setupMap(zoomLevel);

        // Dark mode records style 2 with the sun icon and sets nightMode to false. The click
        // handler swaps between the two pairs, so the first click in dark mode applies style 1.
        if (AppSettings.isDarkMode(getActivity())) {
            mapStyle = 2;
            this.mapStyleButton.setImageResource(DrawableResources.ic_sun);
            nightMode = false;
        } else {
            mapStyle = 1;
            this.mapStyleButton.setImageResource(DrawableResources.ic_moon);
            nightMode = true;
        }

        mapStyleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!nightMode) {
                    mapStyle = 1;
                    mapStyleButton.setImageResource(DrawableResources.ic_moon);
                    nightMode = true;
                } else {
                    mapStyle = 2;
                    mapStyleButton.setImageResource(DrawableResources.ic_sun);
                    nightMode = false;
                }
                mapView.setMapStyle(mapStyle);
            }
        });

        mapCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // initlizing current location
                currentLocation = locationResult.getLastLocation();
            }
        };

        // The circles are drawn 3 seconds later, without blocking the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Edit mode draws the fence radius and sets the seek bar to whole kilometres. If
                // setProgress changes the progress, the seek-bar listener fires and resets radius
                // and fenceRadiusMeters to that whole value, so 2500 m becomes progress 2, "2 Km"
                // and 2000 m.
                if (editMode) {
                    drawCircles(radius);
                    radiusText.setText(defaultRadiusKm + " Km");
                    radiusSeekBar.setProgress(radius / 1000);
                    radiusText.setText(radius / 1000 + " Km");
                } else {
                    // A new fence is drawn at 1 km: radius becomes 1000, which replaces the 500
                    // set in onCreateView, and drawCircles sets both circle-radius fields to 1000.
                    setRadius(defaultRadiusKm);
                    drawCircles(defaultRadiusKm * 1000);
                }
            }
        }, 3000);
    }

    /**
     * Checks the device location settings against settingsRequest. On success it requests fused
     * updates into locationCallback on the calling thread's looper. On failure it either opens the
     * system resolution dialog with requestCodeResolution or, when the settings cannot be changed,
     * shows a long toast. It needs initLocation to have run first.
     */
    private void startLocationUpdates() {
        settingsClient
                .checkLocationSettings(settingsRequest)
                .addOnSuccessListener(getActivity(), new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse response) {
                        requestUpdates(response);
                    }

                    public void requestUpdates(LocationSettingsResponse response) {

                        fusedClient
                                .requestLocationUpdates(locationRequest,
                                        locationCallback, Looper.myLooper());
                    }
                })
                .addOnFailureListener(getActivity(), new com.google.android.gms.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The failure is cast to ApiException to read its status code; status
                        // codes other than the two handled below do nothing.
                        int statusCode = ((com.google.android.gms.common.api.ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    com.google.android.gms.common.api.ResolvableApiException resolution = ((com.google.android.gms.common.api.ResolvableApiException) e);
                                    resolution.startResolutionForResult(getActivity(), requestCodeResolution);
                                } catch (IntentSender.SendIntentException sendEx) {
                                    // the resolution dialog could not be started; nothing else to do
                                }

                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String message = "Location settings are inadequate, " +
                                        "and cannot be fixed here. Fix in Settings.";
                                Toast.makeText(getActivity(), message,
                                        Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Moves the fence to the given position: it stores the position as the new latitude/longitude
     * strings, removes both circles, and redraws them there. runOnUiThread runs the work at once
     * when called on the UI thread; a null activity throws inside the try, and nothing is redrawn.
     */
    private void updateCircles(LatLng position) {
        try {
            getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Storing the camera target here makes the submitted centre follow the
                            // map, because the send button reads these fields.
                            latitude = String.valueOf(position.getLatitude());
                            longitude = String.valueOf(position.getLongitude());

                            mapView.removeCircle(radiusCircle);
                            mapView.removeCircle(borderCircle);

                            // The fence circle is drawn from fenceRadiusMeters and the border
                            // circle from circleRadius.
                            radiusCircle =
                                    new Circle(
                                            position,
                                            fenceRadiusMeters,
                                            new com.carto.graphics.Color(0x220000FF),
                                            createLineStyle(0xFFFF0000, 0.5f));

                            mapView.addCircle(radiusCircle);

                            borderCircle =
                                    new Circle(
                                            position,
                                            circleRadius,
                                            new com.carto.graphics.Color(0xFFFF0000),
                                            createLineStyle(0xFFFF0000, 0.5f));

                            mapView.addCircle(borderCircle);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caps the value at 100 km, shows whole kilometres, and stores the metres in both radiusMeters
     * and fenceRadiusMeters so that the next redraw uses them. For example, progress 101 shows
     * "100 Km" and stores 100000.
     */
    private void setRadiusKm(double radiusKm) {
        radiusKm = (int) (radiusKm > 100 ? 100 : radiusKm);
        radiusText.setText((int) radiusKm + " Km");
        radiusMeters = fenceRadiusMeters = (int) radiusKm * 1000;
    }

    // Picks the border circle radius for the current zoom level.
    private void updateRadiusForZoom(double zoom) {
        // Bands are checked in order, so a shared endpoint takes the earlier value: zoom 3 gives
        // 42000. Zooms below 2, above 21, or strictly between 7 and 7.5 match nothing and leave
        // zoomRadius, and so circleRadius, unchanged.
        if (zoom >= 2 && zoom <= 3)
            this.zoomRadius = 42000;
        else if (zoom >= 3 && zoom <= 4)
            this.zoomRadius = 18000;
        else if (zoom >= 4 && zoom <= 5)
            this.zoomRadius = 12000;
        else if (zoom >= 5 && zoom <= 6)
            this.zoomRadius = 6000;
        else if (zoom >= 6 && zoom <= 7)
            this.zoomRadius = 2000;
        else if (zoom >= 7.5 && zoom <= 8.5)
            this.zoomRadius = 1200;
        else if (zoom >= 8.5 && zoom <= 9.5)
            this.zoomRadius = 1000;
        else if (zoom >= 9.5 && zoom <= 10.5)
            this.zoomRadius = 600;
        else if (zoom >= 10.5 && zoom <= 11)
            this.zoomRadius = 400;
        else if (zoom >= 11 && zoom <= 12)
            this.zoomRadius = 200;
        else if (zoom >= 12 && zoom <= 13)
            this.zoomRadius = 100;
        else if (zoom >= 13 && zoom <= 15)
            this.zoomRadius = 50;
        else if (zoom >= 15 && zoom <= 18)
            this.zoomRadius = 20;
        else if (zoom >= 18 && zoom <= 21)
            this.zoomRadius = 10;

        circleRadius = zoomRadius;
    }

    /**
     * Asks the user to update Play Services. The positive button opens the Play Services store
     * listing through a market intent, and if no activity can handle it, a toast reports that no
     * market app is installed. The other buttons and dismissal do nothing.
     */
    private void showPlayServicesDialog() {
        DialogUtils.showConfirmDialog(getFragmentManager(), StringRes.update_play_services_title, StringRes.update_play_services_desc, StringRes.ok, StringRes.cancel, false, false, new DialogCallback() {
            @Override
            public void onNegative() {

            }

            @Override
            public void onPositive() {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
                } catch (ActivityNotFoundException e) {
                    ToastUtils.showToast(getActivity(), StringRes.no_market_installed, Toast.LENGTH_LONG);
                    e.printStackTrace();
                }
            }

            @Override
            public void onNeutral() {

            }

            @Override
            public void onDismiss() {

            }
        });
    }

    /**
     * Unregisters locationCallback from fusedClient and ignores the result. It is called from
     * onPause and relies on the fusedClient created by initLocation in onStart.
     */
    public void stopLocationUpdates() {
        fusedClient
                .removeLocationUpdates(locationCallback)
                .addOnCompleteListener(getActivity(), new com.google.android.gms.tasks.OnCompleteListener() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task task) {

                    }
                });
    }

    /**
     * Sets the default locale from the saved language and inflates the layout. Arguments holding a
     * Fence under "info" switch to edit mode and copy its centre, radius, alarm type, mode and
     * name; otherwise the last known location becomes the centre and radius starts at 500. It then
     * wires the seek bar and buttons, posts the fence dialog after 500 ms, and calls setMapView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Locale locale = new Locale(AppSettings.getLanguage(getActivity()));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        getActivity().createConfigurationContext(config);
        View view = inflater.inflate(LayoutRes.fragment_safe_zone_neshan, container, false);
        mapView = view.findViewById(IdRes.map);
        // Records the current screen name in AppSettings; onDestroyView replaces it with "first".
        AppSettings.setCurrentFragment(getActivity(), SafeZoneFragment.class.getName());
        locateButton = view.findViewById(IdRes.btn_location_me);
        zoomInButton = view.findViewById(IdRes.btn_zoom_in);
        zoomOutButton = view.findViewById(IdRes.btn_zoom_out);
        mapStyleButton = view.findViewById(IdRes.btn_swStyle);
        layerButton = view.findViewById(IdRes.btn_changeType);

        radiusSeekBar = view.findViewById(IdRes.seekBar);
        radiusText = view.findViewById(IdRes.tv_radius);

        Bundle args = getArguments();
        if (args != null) {
            // deviceInfo supplies the device id that createFence sends; it is read whenever
            // arguments exist, in edit mode too.
            deviceInfo = (DeviceInformation) getArguments().getSerializable("item");
            if (getArguments().getSerializable("info") != null) {
                editMode = true;
                fence = (Fence) getArguments().getSerializable("info");
                latitude = fence.getLatitude();
                longitude = fence.getLongitude();
                radius = fence.getRadius();
                alarmType = fence.getAlarmType();
                mode = fence.getMode();
                fenceName = fence.getFenceName();
            }
        }

        try {
            if (fence == null) {
                // With no last location, latitude and longitude stay null here, and setupMap or
                // drawCircles later fill in the fixed defaults.
                lastLocation = LocationProvider.getInstance(getActivity()).getLastLocation();
                if (lastLocation != null) {
                    editMode = false;
                    double lat = lastLocation.getLatitude();
                    double lon = lastLocation.getLongitude();

                    latitude = String.valueOf(lat);
                    longitude = String.valueOf(lon);

                    radiusText.setText(defaultRadiusKm + " Km");
                    radiusSeekBar.setProgress(defaultRadiusKm);
                }
                radius = 500;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // setMin exists only from API 26; below that the minimum stays 0, and progress 0 sets both
        // radius fields to 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            radiusSeekBar.setMin(1);

        // The maximum of 101 goes one step past the 100 km cap that setRadius and setRadiusKm
        // enforce, so progress 100 and 101 both give 100000 m.
        radiusSeekBar.setMax(101);

        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change, whether from the user or programmatic, removes the
                // circles, stores the progress in kilometres as metres in both radius fields,
                // refreshes the border size for the zoom, and redraws at the camera target.
                mapView.removeCircle(borderCircle);
                mapView.removeCircle(radiusCircle);

                setRadiusKm(progress);
                setRadius(progress);

                updateRadiusForZoom(mapView.getZoom());
                updateCircles(mapView.getCameraTargetPosition());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        locateButton.setImageResource(DrawableResources.ic_location_me);
        layerButton.setImageResource(DrawableResources.ic_layer_group);
        zoomInButton.setImageResource(DrawableResources.ic_zoom_in);
        zoomOutButton.setImageResource(DrawableResources.ic_zoom_out);

        sendButton = view.findViewById(IdRes.send);

        // The fence dialog opens 500 ms after the view is created; SafeZoneDialogTask stores the
        // chosen alarm type, mode and name back into this fragment.
        new Handler().postDelayed(new SafeZoneDialogTask(this), 500);

        sendButton.setOnClickListener(view1 -> {
            // Submission is refused while no latitude is stored; longitude is not checked
            // separately.
            if (TextUtils.isEmpty(latitude)) {
                ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.please_specify_the_area));
                return;
            }

            // The fence field decides the call: without a fence, a new one is created for
            // deviceInfo's id; otherwise the existing fence is edited by its id. Both calls send
            // the current radius in metres.
            if (fence == null) {
                createFence(latitude, longitude, deviceInfo.getPkId(), alarmType, radius, mode);
            } else {
                updateFence(latitude, longitude, fence.getId(), alarmType, radius, mode);
            }
        });

        layerButton.setOnClickListener((view1 -> {

            // Toggles between map style 4 and style 1 without touching mapStyle or nightMode, so
            // the day/night button applies its own style on its next click.
            if (!layerFilled) {
                layerFilled = true;
                mapView.setMapStyle(4);
                layerButton.setImageResource(DrawableResources.ic_layer_group_fill);
            } else {
                layerFilled = false;
                mapView.setMapStyle(1);
                layerButton.setImageResource(DrawableResources.ic_layer_group);
            }
        }));

        locateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                // GPS is checked first. The camera moves only when a fix has already arrived
                // through the location callback or onLocationChanged, and it then zooms to level
                // 15.
                NetworkUtils.checkGps(getActivity());
                if (currentLocation != null) {
                    LatLng currentLatLng = new LatLng(
                            currentLocation.getLatitude(), currentLocation.getLongitude());
                    mapView.moveCamera(currentLatLng, 0.0f);
                    mapView.setZoom(15, 0.25f);
                }
            }
        });

        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps the zoom down by one level, animated over 0.3; the zoom-in button below
                // steps it up the same way.
                mapView.setZoom(mapView.getZoom() - 1, 0.3f);
            }
        });

        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapView.setZoom(mapView.getZoom() + 1, 0.3f);
            }
        });

        setMapView(mapView);
        return view;
    }

    /**
     * initLocation runs on every start and rebuilds the location fields before onResume starts
     * updates.
     */
    @Override
    public void onStart() {
        super.onStart();
        initLocation();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Clears the screen name that onCreateView recorded, replacing it with "first".
        AppSettings.setCurrentFragment(getActivity(), "first");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Shows MainActivity's static guide text again; onResume hides it while this screen is
        // active.
        MainActivity.guideText.setVisibility(View.VISIBLE);
        super.onDetach();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Shares currentLocation with the fused callbacks; the locate button reads whichever fix
        // was stored last.
        currentLocation = location;
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    @Override
    public void onResume() {
        // Hides the guide text and starts fused location updates; onPause stops them, so updates
        // run only while the fragment is resumed.
        MainActivity.guideText.setVisibility(View.GONE);
        startLocationUpdates();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the updates that onResume started, after the superclass pause.
        stopLocationUpdates();
    }
}
