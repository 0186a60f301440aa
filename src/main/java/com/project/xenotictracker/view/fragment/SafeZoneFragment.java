/*
 * Lets the user place a circular fence on a Google map and save it to the server, either creating
 * a new fence for a device or editing an existing one passed in the arguments. onCreateView reads
 * the arguments, wires the buttons and seek bar, and requests the map. onMapReady then picks a
 * zoom, schedules setupMap and drawCircles on delayed Handler posts, and applies the map style.
 * Camera moves keep the latitude and longitude strings on the map center, and the seek bar sets
 * the radius in meters. The send button posts these values together with the alarm type, mode and
 * name chosen in the dialog.
 */
package com.project.xenotictracker.view.fragment;

import api.ApiClient;
import api.ErrorMessages;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.Fragment;

import app.device.ResponseErrorHandler;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.Fence;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.PersianTextView;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogCallback;
import com.project.xenotictracker.widget.dialog.DialogUtils;
import com.rey.material.widget.Button;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.AppSettings;
import utils.LocationProvider;
import util.NetworkUtils;

public class SafeZoneFragment extends Fragment implements OnMapReadyCallback, LocationListener {

    private GoogleMap googleMap;
    private MapStyleOptions mapStyle;
    private FloatingActionButton locationButton;
    private FloatingActionButton changeTypeButton;
    private FloatingActionButton zoomInButton;
    private FloatingActionButton zoomOutButton;
    private FloatingActionButton mapStyleButton;

    private PersianTextView radiusText;
    private AppCompatSeekBar radiusSeekBar;

    private Location currentLocation;
    private Location lastLocation;
    private Circle boundaryCircle;
    private Circle radiusCircle;

    private DeviceInformation device;
    private Fence fence;
    /**
     * Package-private so FenceDialogTask can read them as dialog defaults and write back the
     * user's choices; createFence and updateFence send them as they stand, which is null for a new
     * fence if the dialog never returned.
     */
    Integer alarmType;
    String mode;
    String fenceName;
    /**
     * Fence center as decimal strings, set from the fence, the last known location, the camera
     * center or a fixed fallback point; the send button treats a null or empty value as no area
     * chosen.
     */
    private String latitude;
    private String longitude;
    /**
     * Boundary circle radius in meters chosen by updateZoomDistance; it keeps its previous value
     * when the zoom falls outside every range.
     */
    private double mapZoomDistance;

    private Button sendButton;
    private androidx.fragment.app.DialogFragment progressDialog;
    /**
     * True while the light style is shown: onMapReady and each style-button tap set it together
     * with the style they load.
     */
    private boolean darkMode;
    private Call fenceCall;
    /**
     * Built in onMapReady to store the newest fix in currentLocation.
     */
    private LocationCallback locationCallback;



    private final int minRadius = 1000;
    private final int maxRadius = 2000;


    /**
     * Kilometers used for a new fence: the seek bar starts here, and the delayed post in
     * onMapReady sets radius to 1000 m from it.
     */
    private int defaultRadiusKm = 1;
    /**
     * Fence radius in meters as sent to the server; an edited fence overrides it, and the seek bar
     * rewrites it as whole kilometers times 1000.
     */
    private Integer radius = 500;
    /**
     * Camera zoom passed to setupMap; stays 7 for a new fence and is derived from the radius in
     * onMapReady when editing.
     */
    private float mapZoom = 7;

    /**
     * Tracks whether the hybrid map type is shown; the layer button toggles it.
     */
    private boolean layerFilled = false;
    /**
     * True only when an existing fence came in the arguments; it makes setupMap center on the
     * fence and makes the circle post use the fence radius.
     */
    private boolean editMode = false;

    /**
     * Posts a new fence for the device and shows a loading dialog until the reply arrives;
     * fenceCall holds the request.
     */
    private void createFence(String latitude, String longitude, Integer deviceId, Integer fenceType, Integer radius, String mode) {

        progressDialog = DialogUtils.showLoadingDialog(getFragmentManager(),
                R.string.pls_wait);

        fenceCall = ApiClient.getInstance().addFence(latitude, longitude, deviceId, fenceType, radius, mode,fenceName);

        fenceCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A body of OK means success and leaves this screen through back navigation;
                    // 502 and 400 go to the shared error handler, and any other reply, including
                    // one with neither body nor error body, shows the ErrorMessages text in a
                    // toast.
                    if (response.body() != null || response.errorBody() != null) {
                        if ("OK".equals(response.body())) {
                            getActivity().onBackPressed();
                        } else if (response.code() == 502) {
                            ResponseErrorHandler.handleResponseError(response, getActivity());
                        } else if (response.code() == 400) {
                            ResponseErrorHandler.handleResponseError(response, getActivity());
                        } else {
                            ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                        }
                    } else {
                        ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                    }
                    // Reached after every branch; the catch dismisses too, so an exception from
                    // getActivity or a handler still closes the loading dialog.
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                try {
                    // A network or conversion failure closes the loading dialog and shows the same
                    // error toast; any exception here, for example from a detached fragment, is
                    // only logged.
                    progressDialog.dismiss();
                    ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns true only when the Play services check reports SUCCESS; any other status shows the
     * update dialog and returns false.
     */
    private boolean checkPlayServices() {
        int playServicesStatus = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (playServicesStatus != ConnectionResult.SUCCESS) {
            //Play Services are not available, prompt user to install.
            showPlayServicesDialog();
            return false;
        }

        return true;
    }

    /**
     * Same flow as createFence, but sends the fence id to the edit endpoint and dismisses the
     * loading dialog before it looks at the reply.
     */
    private void updateFence(String latitude, String longitude, Integer fenceId, Integer fenceType, Integer radius, String mode) {

        progressDialog = DialogUtils.showLoadingDialog(getFragmentManager(),
                R.string.pls_wait);

        fenceCall = ApiClient.getInstance().editFence(latitude, longitude, fenceId, fenceType, radius, mode,fenceName);

        fenceCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    progressDialog.dismiss();
                    // Each reply branch returns after its action; a reply with neither body nor
                    // error body falls through to the error toast.
                    if (response.body() != null || response.errorBody() != null) {
                        if ("OK".equals(response.body())) {
                            getActivity().onBackPressed();
                            return;
                        } else if (response.code() == 502) {
                            ResponseErrorHandler.handleResponseError(response, getActivity());
                            return;
                        } else if (response.code() == 400) {
                            ResponseErrorHandler.handleResponseError(response, getActivity());
                            return;
                        } else {
                            ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                            return;
                        }
                    } else {
                        ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                try {
                    progressDialog.dismiss();
                    ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Configures map controls and places the camera. setMyLocationEnabled throws SecurityException
     * without location permission; that skips only the my-location layer, and the rest of this
     * method still runs.
     */
    private void setupMap(float zoom) {
        if (googleMap != null) {
            try {
                try {
                    googleMap.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setCompassEnabled(true);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setRotateGesturesEnabled(true);
                // The camera-change listener does nothing; all tracking happens in the move
                // listener below.
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {

                    }
                });
                googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {
                        try {
                            // Runs on every camera move: the boundary circle resizes to the new
                            // zoom and the fence center follows the camera target. Because
                            // updateZoomDistance runs first and throws while boundaryCircle is
                            // null, the center is not recorded until drawCircles has run.
                            updateZoomDistance(googleMap.getCameraPosition().zoom);
                            updateCenter(googleMap.getCameraPosition().target);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                // An edited fence centers on its own coordinates; a new fence uses the last
                // location if one was found, or else a fixed fallback point that is also stored so
                // the send button has a value.
                if (editMode) {
                    CameraUpdate center =
                            CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(latitude), Double.valueOf(longitude)), zoom);
                    googleMap.moveCamera(center);
                } else if (longitude != null && latitude != null){
                    CameraUpdate center =
                            CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(latitude), Double.valueOf(longitude)), zoom);
                    googleMap.moveCamera(center);
                } else {
                    longitude = "52.7954279";
                    latitude = "33.829233";
                    CameraUpdate center =
                            CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(latitude), Double.valueOf(longitude)), zoom);
                    googleMap.moveCamera(center);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                checkPlayServices();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds two concentric circles at the current center. The boundary circle is later resized by
     * zoom, and the inner circle shows the fence radius in meters. updateCenter and
     * updateZoomDistance dereference these circles, so they throw until this has run.
     */
    private void drawCircles(Integer radius) {
        try {
            LatLng latLng;
            // Uses the same fallback point as setupMap when no coordinates are set, and stores it
            // in the fields.
            if (longitude != null && latitude != null) {
                latLng = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
            } else {
                longitude = "52.7954279";
                latitude = "33.829233";
                latLng = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
            }


            CircleOptions boundaryCircleOptions = new CircleOptions();
            boundaryCircleOptions.center(latLng);
            boundaryCircleOptions.strokeColor(Color.RED);
            boundaryCircleOptions.strokeWidth(2);
            boundaryCircleOptions.fillColor(Color.RED);
            // Starts at 2000 m; from the first camera move on, updateZoomDistance replaces this
            // with its zoom-based size.
            boundaryCircleOptions.radius(2000);
            boundaryCircle = googleMap.addCircle(boundaryCircleOptions);

            CircleOptions radiusCircleOptions = new CircleOptions();
            radiusCircleOptions.center(latLng);
            radiusCircleOptions.strokeColor(Color.RED);
            radiusCircleOptions.strokeWidth(2);
            // Translucent blue fill, so the map stays visible inside the fence area.
            radiusCircleOptions.fillColor(0x220000FF);
            radiusCircleOptions.radius(radius);
            radiusCircle = googleMap.addCircle(radiusCircleOptions);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Caps the value at 100 km and stores meters, with no lower bound: 5 gives 5000, the seek
     * bar's top of 101 gives 100000, and 0 gives 0.
     */
    private void setRadiusKm(int radiusKm) {
        if (radiusKm > 100) radiusKm = 100;

        radius = radiusKm * 1000;
    }

    /**
     * Records the new center as strings for the send button and moves both circles there; the work
     * is posted with runOnUiThread, and an exception from a missing activity is only logged.
     */
    private void updateCenter(final LatLng point) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    latitude = String.valueOf(point.latitude);
                    longitude = String.valueOf(point.longitude);
                    radiusCircle.setCenter(point);
                    boundaryCircle.setCenter(point);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the seek bar progress as kilometers, caps it at 100, and shows it as text and as the
     * inner circle size, e.g. progress 101 shows 100 Km and a 100000 m circle.
     */
    private void updateRadiusDisplay(double radius) {
        if (radius > 100) radius = 100;

        int radiusKm = (int) radius;

        radiusText.setText(radiusKm + " Km");

        // The circle exists only once drawCircles has run after the map is ready.
        if (radiusCircle != null) radiusCircle.setRadius(radiusKm * 1000);
    }

    // Maps the camera zoom level to the radius of the boundary circle in meters
    private void updateZoomDistance(double zoom) {
        // Ranges share their endpoints, so the first match wins: zoom 3 gives 42000 and zoom 7
        // gives 2000. A zoom between 7 and 7.5, below 2 or above 21 matches nothing, so the
        // previous distance stays, which is 0 before any match.
        if (zoom >= 2 && zoom <= 3)
            mapZoomDistance = 42000;

        else if (zoom >= 3 && zoom <= 4)
            mapZoomDistance = 18000;

        else if (zoom >= 4 && zoom <= 5)
            mapZoomDistance = 12000;

        else if (zoom >= 5 && zoom <= 6)
            mapZoomDistance = 6000;

        else if (zoom >= 6 && zoom <= 7)
            mapZoomDistance = 2000;

        else if (zoom >= 7.5 && zoom <= 8.5)
            mapZoomDistance = 1200;

        else if (zoom >= 8.5 && zoom <= 9.5)
            mapZoomDistance = 1000;

        else if (zoom >= 9.5 && zoom <= 10.5)
            mapZoomDistance = 600;

        else if (zoom >= 10.5 && zoom <= 11)
            mapZoomDistance = 400;

        else if (zoom >= 11 && zoom <= 12)
            mapZoomDistance = 200;

        else if (zoom >= 12 && zoom <= 13)
            mapZoomDistance = 100;

        else if (zoom >= 13 && zoom <= 15)
            mapZoomDistance = 50;

        else if (zoom >= 15 && zoom <= 18)
            mapZoomDistance = 20;

        else if (zoom >= 18 && zoom <= 21)
            mapZoomDistance = 10;

        boundaryCircle.setRadius(mapZoomDistance);
    }

    /**
     * Asks the user to update Play services; only the positive button acts, opening the Play
     * services store page, with a toast if no app can handle that link.
     */
    private void showPlayServicesDialog() {
        DialogUtils.showConfirmDialog(getFragmentManager(),
                R.string.update_play_services_title,
                R.string.update_play_services_desc,
                R.string.ok,
                R.string.cancel,
                false,
                false,
                new DialogCallback() {
                    @Override
                    public void onDismiss() {

                    }

                    @Override
                    public void onPositive() {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));

                        } catch (ActivityNotFoundException e) {
                            ToastUtils.showToast(getActivity(), R.string.no_market_installed, Toast.LENGTH_LONG);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNegative() {

                    }

                    @Override
                    public void onNeutral() {
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Sets the process-wide default locale from the saved app language before the layout is
        // inflated.
        Locale locale = new Locale(AppSettings.getLanguage(getActivity()));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        getActivity().createConfigurationContext(config);

        View v = inflater.inflate(R.layout.fragment_safe_zone, container, false);

        // The map is a child fragment declared in the layout, so it is found through the child
        // fragment manager after inflation.
        SupportMapFragment mapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map));

        // Records this screen as current in AppSettings; onDestroyView resets it to first.
        AppSettings.setCurrentFragment(getActivity(), SafeZoneFragment.class.getName());
        locationButton = v.findViewById(R.id.btn_location_me);
        zoomInButton = v.findViewById(R.id.btn_zoom_in);
        zoomOutButton = v.findViewById(R.id.btn_zoom_out);
        mapStyleButton = v.findViewById(R.id.btn_swStyle);
        changeTypeButton = v.findViewById(R.id.btn_changeType);
        radiusSeekBar = v.findViewById(R.id.seekBar);
        radiusText = v.findViewById(R.id.tv_radius);


        // The item argument is the device a new fence belongs to. An info argument holds an
        // existing fence and switches to edit mode, copying its center, radius, alarm type, mode
        // and name into the fields.
        if (getArguments() != null) {
            device = (DeviceInformation) getArguments().getSerializable("item");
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
            // For a new fence, starts at the last known location when one exists; otherwise the
            // coordinates stay null, and setupMap and drawCircles fall back to a fixed point.
            if (fence == null) {
                lastLocation = LocationProvider.getInstance(getActivity()).getLastLocation();

                if (lastLocation != null) {
                    editMode = false;
                    // Initialize the location fields
                    double lat = lastLocation.getLatitude();
                    double lon = lastLocation.getLongitude();
                    latitude = String.valueOf(lat);
                    longitude = String.valueOf(lon);
                    radiusText.setText(defaultRadiusKm + " Km");
                    // The seek bar listener is attached further down, so this setProgress does not
                    // change radius.
                    radiusSeekBar.setProgress(defaultRadiusKm);
                }
                // radius is reset to 500 m in either case; the delayed circle post in onMapReady
                // later sets it to defaultRadiusKm in meters.
                radius = 500;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // setMin exists only from API 26; on older devices the bar can reach 0, which setRadiusKm
        // turns into a 0 m radius.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
        {
            radiusSeekBar.setMin(1);
        }

        // The top value of 101 is capped to 100 by both updateRadiusDisplay and setRadiusKm.
        radiusSeekBar.setMax(101);

        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Both calls take the progress as kilometers: the first updates the text and inner
                // circle, the second stores radius in meters.
                updateRadiusDisplay(progress);
                setRadiusKm(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        locationButton.setImageResource(R.drawable.ic_location_me);
        changeTypeButton.setImageResource(R.drawable.ic_layer_group);
        zoomInButton.setImageResource(R.drawable.ic_zoom_in);
        zoomOutButton.setImageResource(R.drawable.ic_zoom_out);

        sendButton = v.findViewById(R.id.send);

        // After 4 s, opens the fence dialog so the user picks the alarm type, mode and name before
        // sending.
        new Handler().postDelayed(new FenceDialogTask(this), 4000);

        sendButton.setOnClickListener(view -> {
            // TextUtils.isEmpty covers both null and empty strings. A new fence is created under
            // the device's pkId and an existing one is updated by its id, and both send the
            // current radius and the dialog choices.
            if (TextUtils.isEmpty(latitude)) {
                ToastUtils.show(getActivity(), getActivity().getResources().getString(R.string.please_specify_the_area));
            } else if (fence == null) {
                createFence(latitude, longitude, device.getPkId(), alarmType, radius,mode);
            } else {
                updateFence(latitude, longitude, fence.getId(), alarmType, radius,mode);
            }
        });

        // Needs googleMap, which is only assigned in onMapReady; until then a tap does nothing.
        changeTypeButton.setOnClickListener(view -> {
            if (googleMap == null) return;
            // Toggles between normal and hybrid map types, switching the button icon to match.
            if (!layerFilled) {
                layerFilled = true;
                changeTypeButton.setImageResource(R.drawable.ic_layer_group_fill);
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
                layerFilled = false;
                changeTypeButton.setImageResource(R.drawable.ic_layer_group);
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        });

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prompts about GPS through NetworkUtils, then centers at zoom 13 on the latest
                // fix from any of the location listeners; with no fix yet, the camera does not
                // move.
                NetworkUtils.checkGps(getActivity());

                if (currentLocation != null) {
                    LatLng target = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                    CameraUpdate center =
                            CameraUpdateFactory.newLatLngZoom(target, 13);
                    googleMap.moveCamera(center);
                }
            }
        });

        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap steps the camera one zoom level; the null check makes taps before
                // onMapReady do nothing.
                if (googleMap != null) googleMap.moveCamera(CameraUpdateFactory.zoomOut());
            }
        });

        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (googleMap != null) googleMap.moveCamera(CameraUpdateFactory.zoomIn());
            }
        });

        // onMapReady runs later with the map instance, and all map-dependent setup waits for it.
        mapFragment.getMapAsync(this::onMapReady);
        return v;
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // Stored so buttons and delayed posts can reach the map; until now, the buttons that check
        // it for null skip their map work.
        this.googleMap = googleMap;

        // For an edited fence, larger radii map to smaller zooms. Ranges share endpoints and the
        // first match wins: 1000 gives 13, 1500 gives 11.5, 18000 gives 10, and anything above
        // 120000 gives 30.
        if (fence != null) {
            radius = fence.getRadius();
            if (radius <= 1000) {
                mapZoom = 13;
            } else if (radius >= 1000 && radius <= 5000) {
                mapZoom = 11.5f;
            } else if (radius >= 5000 && radius <= 10000) {
                mapZoom = 11;
            } else if (radius >= 10000 && radius <= 15000) {
                mapZoom = 10.5f;
            } else if (radius >= 10000 && radius <= 20000) {
                mapZoom = 10;
            } else if (radius >= 20000 && radius <= 25000) {
                mapZoom = 9.5f;
            } else if (radius >= 25000 && radius <= 30000) {
                mapZoom = 9;
            } else if (radius >= 30000 && radius <= 35000) {
                mapZoom = 8.7f;
            } else if (radius >= 35000 && radius <= 40000) {
                mapZoom = 8.5f;
            } else if (radius >= 40000 && radius <= 45000) {
                mapZoom = 8.1f;
            } else if (radius >= 45000 && radius <= 50000) {
                mapZoom = 7.9f;
            } else if (radius >= 50000 && radius <= 55000) {
                mapZoom = 7.7f;
            } else if (radius >= 55000 && radius <= 60000) {
                mapZoom = 7.5f;
            } else if (radius >= 60000 && radius <= 65000) {
                mapZoom = 7.4f;
            } else if (radius >= 65000 && radius <= 75000) {
                mapZoom = 7.3f;
            } else if (radius >= 75000 && radius <= 80000) {
                mapZoom = 7.2f;
            } else if (radius >= 80000 && radius <= 85000) {
                mapZoom = 7.1f;
            } else if (radius >= 85000 && radius <= 90000) {
                mapZoom = 7.1f;
            } else if (radius >= 90000 && radius <= 95000) {
                mapZoom = 7f;
            } else if (radius >= 95000 && radius <= 100000) {
                mapZoom = 6.9f;
            } else if (radius >= 100000 && radius <= 105000) {
                mapZoom = 6.8f;
            } else if (radius >= 105000 && radius <= 110000) {
                mapZoom = 6.7f;
            } else if (radius >= 110000 && radius <= 115000) {
                mapZoom = 6.6f;
            } else if (radius >= 115000 && radius <= 120000) {
                mapZoom = 6.5f;
            } else {
                mapZoom = 30;
            }
        }

        // setupMap waits 500 ms; until it runs, the camera keeps the map's initial position.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setupMap(mapZoom);
            }
        }, 500);

        // The style follows the saved dark-mode setting: the light style when that setting is off
        // and the dark style when it is on, with the moon or sun icon paired with each.
        if (!AppSettings.isDarkMode(getActivity())) {
            mapStyle = MapStyleOptions.loadRawResourceStyle(getActivity(),
                    R.raw.light);
            mapStyleButton.setImageResource(R.drawable.ic_moon);
            darkMode = true;
        } else {
            mapStyle = MapStyleOptions.loadRawResourceStyle(getActivity(),
                    R.raw.dark);
            mapStyleButton.setImageResource(R.drawable.ic_sun);
            darkMode = false;
        }

        googleMap.setMapStyle(mapStyle);
        mapStyleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips between the two styles; the flag is set true when the light style
                // is loaded.
                if (!darkMode) {
                    darkMode = true;
                    mapStyle = MapStyleOptions.loadRawResourceStyle(getActivity(),
                            R.raw.light);
                    mapStyleButton.setImageResource(R.drawable.ic_moon);
                } else {
                    darkMode = false;
                    mapStyle = MapStyleOptions.loadRawResourceStyle(getActivity(),
                            R.raw.dark);

                    mapStyleButton.setImageResource(R.drawable.ic_sun);
                }
                googleMap.setMapStyle(mapStyle);
            }
        });

        // currentLocation is fed by this listener, by onLocationChanged and by locationCallback;
        // the location button reads whichever came last.
        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                currentLocation = location;
            }
        });

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                currentLocation = locationResult.getLastLocation();
            }
        };

        // The circles are drawn 3 s later, without blocking the main thread; setupMap's 500 ms
        // post runs first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Edit mode draws the fence's own radius and moves the seek bar to it in whole
                // kilometers, and the first setText is replaced right after. For example, radius
                // 2500 gives progress 2 and the text 2 Km, and if the progress actually changes,
                // the listener rewrites radius to 2000 and the inner circle to 2000 m.
                if (editMode) {
                    drawCircles(radius);
                    radiusText.setText(defaultRadiusKm + " Km");
                    radiusSeekBar.setProgress(radius / 1000);
                    radiusText.setText(radius / 1000 + " Km");
                } else {
                    // A new fence gets defaultRadiusKm, so radius becomes 1000 and the inner
                    // circle 1000 m.
                    setRadiusKm(defaultRadiusKm);
                    drawCircles(defaultRadiusKm * 1000);
                }
            }
        }, 3000);
    }

    @Override
    public void onDestroyView() {
        // Marks the app's current screen as first once this view is gone.
        AppSettings.setCurrentFragment(getActivity(), "first");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // guideText is a static view on MainActivity: it is hidden while this fragment is resumed
        // and shown again on detach.
        MainActivity.guideText.setVisibility(View.VISIBLE);
        super.onDetach();
    }


    @Override
    public void onLocationChanged(Location location) {
        // Platform LocationListener callback that keeps only the newest fix; the three provider
        // callbacks below do nothing.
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
        MainActivity.guideText.setVisibility(View.GONE);
        super.onResume();
    }

}
