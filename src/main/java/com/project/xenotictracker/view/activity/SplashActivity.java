package com.project.xenotictracker.view.activity;

import android.content.Intent;
import android.os.Bundle;

import util.AppSettings;

/**
 * The launcher: opens MainActivity when a user is logged in, else LoginActivity, in a fresh task
 * so that no screen of an earlier session stays behind it.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        if (AppSettings.isLoggedIn(this)) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
