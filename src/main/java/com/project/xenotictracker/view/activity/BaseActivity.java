package com.project.xenotictracker.view.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.carto.graphics.Color;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.LocationPoint;

import locale.LocaleHelper;

/**
 * The app's activities: they show in the stored language (LocaleHelper), and MainActivity shows
 * its screens in the view content_frame through showFragment. The track screens (replay, routing)
 * place their points and style their lines (and, on the Neshan map, markers) with the helpers here.
 */
public class BaseActivity extends AppCompatActivity {

    private static final int TRACK_COLOR = 0xFF1565C0;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * Shows fragment in content_frame under tag in place of what it shows, the screens fading
     * into each other (every caller passes animate true and mode 1); args, when given, become its
     * arguments.
     *
     * @param addToBackStack the change goes on the back stack, so Back undoes it
     */
    public void showFragment(boolean addToBackStack, Fragment fragment, Bundle args, boolean animate, int mode, String tag) {
        if (args != null) {
            fragment.setArguments(args);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
        transaction.replace(R.id.content_frame, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    /** The manager that dialogs shown over this activity are added to. */
    public FragmentManager getDialogFragmentManager() {
        return getSupportFragmentManager();
    }

    protected static LatLng toLatLng(LocationPoint point) {
        return new LatLng(Double.parseDouble(point.getLatitude()), Double.parseDouble(point.getLongitude()));
    }

    protected static org.neshan.common.model.LatLng toNeshanLatLng(LocationPoint point) {
        return new org.neshan.common.model.LatLng(Double.parseDouble(point.getLatitude()), Double.parseDouble(point.getLongitude()));
    }

    protected static PolylineOptions trackLine() {
        return new PolylineOptions().color(TRACK_COLOR).width(6);
    }

    protected static LineStyle trackLineStyle() {
        LineStyleBuilder lineStyle = new LineStyleBuilder();
        lineStyle.setColor(new Color(TRACK_COLOR));
        lineStyle.setWidth(3);
        return lineStyle.buildStyle();
    }

    protected static MarkerStyle trackMarkerStyle() {
        MarkerStyleBuilder markerStyle = new MarkerStyleBuilder();
        markerStyle.setSize(24);
        return markerStyle.buildStyle();
    }
}
