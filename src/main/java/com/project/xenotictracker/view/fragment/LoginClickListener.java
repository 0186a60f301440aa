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
        // Disables the button while the request runs: the loading dialog's close (answer, failure
        // or cancel) enables it again. When no request is sent (an empty field, or too many
        // attempts), this re-enables it and dismisses the dialog after 2000 ms.
        view.setEnabled(false);
        Object sent = fragment.call;
        this.fragment.login();
        if (fragment.call == sent)
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                view.setEnabled(true);
                fragment.loadingDialog.dismiss();
            }
                    , 2000);
    }
}
