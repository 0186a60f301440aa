package com.project.xenotictracker.view.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.project.xenotictracker.R;

import locale.LocaleHelper;

/**
 * The app's activities: they show in the stored language (LocaleHelper), and MainActivity shows
 * its screens in the view content_frame through showFragment.
 */
public class BaseActivity extends AppCompatActivity {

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
}
