package com.project.xenotictracker.view.fragment;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

class LoginClickListener implements View.OnClickListener {
    final LoginFragment fragment;

    LoginClickListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View view) {
        // Disables the button for 2000 ms. Afterwards it re-enables it and dismisses the loading
        // dialog, whatever state the request is in.
        view.setEnabled(false);
        this.fragment.login();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            view.setEnabled(true);
            fragment.loadingDialog.dismiss();
        }
                , 2000);
    }
}
