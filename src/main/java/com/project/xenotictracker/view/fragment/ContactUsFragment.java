/*
 * Shows a contact screen where tapping the phone number starts a call and tapping the email
 * address opens an email composer, each using the text currently shown in its view. On API 23 and
 * later the call goes through PermissionHelper with a PermissionRequestCallback that holds this
 * fragment and reads phoneNumber when the call is placed; older versions dial directly. When the
 * fragment detaches, it asks MainActivity to show its direction button again.
 */
package com.project.xenotictracker.view.fragment;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.project.xenotictracker.permissions.PermissionHelper;
import com.project.xenotictracker.view.activity.MainActivity;

import com.project.xenotictracker.R;

import util.AppSettings;

public class ContactUsFragment extends Fragment {
    /**
     * Package-private so PermissionRequestCallback can read the number to dial from this view.
     */
    TextView phoneNumber;
    private ScrollView scrollView;
    private TextView emailText;
    /**
     * The only runtime permission ACTION_CALL needs; it is passed to PermissionHelper on API 23
     * and later.
     */
    private String[] callPermissions =
            {Manifest.permission.CALL_PHONE};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_contact_us, container, false);
        scrollView = view.findViewById(R.id.scroll);

        phoneNumber = view.findViewById(R.id.number1);
        emailText = view.findViewById(R.id.tv_email);
        LinearLayout holderEmail = view.findViewById(R.id.holderEmail);
        // Forced visible here, whatever the layout sets.
        holderEmail.setVisibility(View.VISIBLE);
        phoneNumber.setOnClickListener(v -> {
            // Runtime permissions only exist from API 23, so older devices skip the request and
            // call at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PermissionHelper.requestPermissions(getActivity(), callPermissions, null, null, new PermissionRequestCallback(this));
            } else {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                // The dial target is the view's visible text, so "123" becomes "tel:123".
                callIntent.setData(Uri.parse("tel:" + phoneNumber.getText().toString()));
                getActivity().startActivity(callIntent);
            }
        });

        // Under the right-to-left "fa" and "ar" languages the address is kept left-aligned; other
        // language codes keep the layout's gravity.
        if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
            emailText.setGravity(Gravity.LEFT);
        }
        emailText.setOnClickListener(v -> {
            try {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject of email");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Body of email");
                // Using ACTION_SENDTO with a mailto URI limits the chooser to apps that handle
                // email, and the address comes from the view's text.
                emailIntent.setData(Uri.parse("mailto:" + emailText.getText().toString())); // or just "mailto:" for blank
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(emailIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        // After the first layout, scroll to the bottom and back to the top a second later
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // The listener removes itself first, so the scroll runs only after the first
                // layout and not again on later layout changes.
                scrollView.removeOnLayoutChangeListener(this);
                scrollView.fullScroll(View.FOCUS_DOWN);
                scrollView.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        scrollView.fullScroll(View.FOCUS_UP);

                    }
                }, 1000L);
            }
        });
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public void onDetach() {
        // The cast assumes the host is MainActivity. If the host is another activity or there is
        // none, the exception is printed and detaching still goes ahead.
        try {
            ((MainActivity) getActivity()).showDirectionButton();
        } catch (
                Exception e) {
            e.printStackTrace();
        }
        super.onDetach();
    }
}
