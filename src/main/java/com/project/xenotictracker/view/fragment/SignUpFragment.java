/*
 * Signs up a new account and activates it with a code, by phone or by e-mail. The mode is read
 * once in onCreateView from ResponseErrorHandler.hasPhoneSupport and stored in phoneMode. That
 * flag later picks which fields are checked, the register call, and the activate call. register
 * validates the form, remembers the username, and on success reveals activationLayout (in e-mail
 * mode it also stores the returned token). activate sends the typed code and then turns
 * LoginActivity's pager to page 2. resend reuses the username that the last register call stored,
 * so it depends on register having run first.
 */
package com.project.xenotictracker.view.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.project.xenotictracker.R;
import com.project.xenotictracker.view.activity.LoginActivity;
import com.project.xenotictracker.widget.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import app.device.ResponseErrorHandler;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import util.AppSettings;
import util.NetworkUtils;

/**
 * LoginActivity's sign-up page. It registers a new account by phone or by e-mail (the login mode,
 * ResponseErrorHandler.isPhoneLogin), then activates it with the code the server sent, which can
 * be sent again. After activation the login page opens.
 */
public class SignUpFragment extends Fragment {

    /**
     * Bound once in onCreateView; the click handlers read them on each tap.
     */
    private EditText firstNameEdit, lastNameEdit, emailEdit, phoneEdit, passwordEdit, codeEdit;
    private View activationLayout;
    /**
     * Decides the whole flow: whether the phone field is shown and required, whether e-mail is
     * optional, and which register and activate endpoints are called.
     */
    private boolean phoneMode;
    /** The phone number or e-mail address registered last, for resending its code. */
    private String username;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up, container, false);
        firstNameEdit = view.findViewById(R.id.first_name);
        lastNameEdit = view.findViewById(R.id.last_name);
        emailEdit = view.findViewById(R.id.signup_email);
        phoneEdit = view.findViewById(R.id.signup_phone);
        passwordEdit = view.findViewById(R.id.signup_password);
        codeEdit = view.findViewById(R.id.activation_code);
        activationLayout = view.findViewById(R.id.activation_layout);
        Button registerButton = view.findViewById(R.id.register);
        Button activateButton = view.findViewById(R.id.activate);
        Button resendButton = view.findViewById(R.id.resend);

        // Without phone support the phone field is hidden, and the e-mail check below then always
        // applies.
        phoneMode = ResponseErrorHandler.hasPhoneSupport(view.getContext());
        if (!phoneMode) {
            phoneEdit.setVisibility(View.GONE);
        }
        registerButton.setOnClickListener(v -> register());
        activateButton.setOnClickListener(v -> activate());
        resendButton.setOnClickListener(v -> resend());
        return view;
    }

    private void register() {
        String firstName = firstNameEdit.getText().toString();
        String lastName = lastNameEdit.getText().toString();
        String email = emailEdit.getText().toString();
        // Phone and password go through ResponseErrorHandler.encode before the checks, so the
        // empty test and the six-character test apply to the encoded text.
        String phone = ResponseErrorHandler.encode(phoneEdit.getText().toString());
        String password = ResponseErrorHandler.encode(passwordEdit.getText().toString());
        // Checks run in order and only the first failing one shows its toast, so one tap gives at
        // most one message.
        if (TextUtils.isEmpty(firstName)) {
            ToastUtils.show(getActivity(), getString(R.string.please_enter_name));
        } else if (TextUtils.isEmpty(lastName)) {
            ToastUtils.show(getActivity(), getString(R.string.please_enter_last_name));
        } else if ((!phoneMode || !TextUtils.isEmpty(email)) && !NetworkUtils.isValidEmail(email)) {
            ToastUtils.show(getActivity(), getString(R.string.entered_email_not_valid));
        } else if (phoneMode && TextUtils.isEmpty(phone)) {
            ToastUtils.show(getActivity(), getString(R.string.enter_phone_number));
        } else if (password.length() < 6) {
            ToastUtils.show(getActivity(), getString(R.string.erro_password));
        } else {
            // The device id is what is sent as the push token.
            String pushToken = AppSettings.getDeviceId(getActivity());
            String lang = AppSettings.getLanguage(getActivity());
            Call call;
            if (phoneMode) {
                // Stored before the request is sent, so resend uses this value even if
                // registration later fails.
                username = phone;
                // The two endpoints take their arguments in different orders, so each call must
                // follow its own ApiClient signature.
                call = ApiClient.getInstance().register(phone, password, email, firstName, pushToken, lastName, "android", lang);
            } else {
                username = email;
                call = ApiClient.getInstance().registerByEmail(firstName, lastName, email, password, pushToken, "android", lang);
            }
            call.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    // Only HTTP 200 counts as success; every other status goes to
                    // ResponseErrorHandler.handle.
                    if (response.code() == 200) {
                        if (!phoneMode) {
                            // The e-mail activation sends this token with the code.
                            try {
                                // The body is cast to String and parsed as JSON. A missing "token"
                                // key throws JSONException, which is only printed, so the
                                // activation layout is still shown.
                                AppSettings.setToken(getActivity(), new JSONObject((String) response.body()).getString("token"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The activation form appears only after a successful registration.
                        activationLayout.setVisibility(View.VISIBLE);
                        ToastUtils.show(getActivity(), getString(R.string.activation_code_sent));
                    } else {
                        ResponseErrorHandler.handle(response, getActivity());
                    }
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    ToastUtils.show(getActivity(), getString(R.string.error_failur_retrofit));
                }
            });
        }
    }

    private void activate() {
        // The code is encoded before the empty check, the same way the phone and password are.
        String code = ResponseErrorHandler.encode(codeEdit.getText().toString());
        if (TextUtils.isEmpty(code)) {
            ToastUtils.show(getActivity(), getString(R.string.enter_activation_code));
            return;
        }
        // Phone mode activates with the code alone; e-mail mode calls activateEmail, which pairs
        // with the token saved during register.
        Call call = phoneMode ? ApiClient.getInstance().activate(code) : ApiClient.getInstance().activateEmail(code);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.code() == 200) {
                    ToastUtils.show(getActivity(), getString(R.string.account_activated));
                    // The layout is hidden before the page changes. The cast below needs the host
                    // activity to be LoginActivity.
                    activationLayout.setVisibility(View.GONE);
                    ((LoginActivity) getActivity()).viewPager.setCurrentItem(2);
                } else {
                    ResponseErrorHandler.handle(response, getActivity());
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                ToastUtils.show(getActivity(), getString(R.string.error_failur_retrofit));
            }
        });
    }

    private void resend() {
        // Uses the phone or e-mail stored by the last register call.
        ApiClient.getInstance().resendActivation(username).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.code() == 200) {
                    ToastUtils.show(getActivity(), getString(R.string.activation_code_sent));
                } else {
                    ResponseErrorHandler.handle(response, getActivity());
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                ToastUtils.show(getActivity(), getString(R.string.error_failur_retrofit));
            }
        });
    }
}
