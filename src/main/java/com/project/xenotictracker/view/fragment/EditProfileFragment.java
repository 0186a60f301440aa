/*
 * Shows a profile form prefilled from a UserInfoModel passed in the arguments and from the locally
 * stored password, checks the input on submit, and sends it to the server through ApiClient. The
 * first submit goes through saveProfile without a code. A 202 reply switches the fragment into
 * verification mode and opens the verification dialog. The code from that dialog comes back as a
 * local broadcast to codeReceiver, which calls saveProfileWithCode. The click handler, the network
 * callbacks and the receiver share their state through fields: the checked form values,
 * verificationRequired and verificationCode. A save rewrites the local user record and settings; a
 * password change clears the session and restarts at the splash screen, while a coded save hands
 * off to MainActivity.deleteAccount.
 */
package com.project.xenotictracker.view.fragment;

import api.ApiClient;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.project.xenotictracker.model.Alarm;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.GtcTracker;
import com.project.xenotictracker.model.NotificationModel;
import com.project.xenotictracker.model.SupportTicket;
import com.project.xenotictracker.model.UserInfoModel;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.view.activity.SplashActivity;
import com.project.xenotictracker.widget.dialog.DialogUtils;
import com.project.xenotictracker.widget.ToastUtils;
import com.rey.material.widget.Button;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;

import app.device.ResponseErrorHandler;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.AppSettings;
import util.NetworkUtils;

import events.ProfileEditEvent;

public class EditProfileFragment extends Fragment {

    /**
     * Decrypts the stored password to prefill the form, and encrypts a new password before it is
     * saved to settings.
     */
    private GtcTracker tracker = new GtcTracker();
    private UserInfoModel userInfo;
    private EditText firstNameEdit, lastNameEdit, emailEdit, passwordEdit, phoneEdit;
    private Button submitButton;
    private DialogFragment loadingDialog;
    private TextView eyeIcon;
    /**
     * firstName to phone are copied from the form only by a submit click, and the network calls
     * and codeReceiver read these copies rather than the edit fields. A field that is left empty
     * keeps whatever an earlier click stored, null at first. originalPassword and originalPhone
     * are snapshots of the prefilled form; newPhone is the number in the form when the server
     * asked for a code.
     */
    private String firstName, lastName, email, password, phone, verificationCode, originalPassword,
            originalPhone, newPhone;
    /**
     * verificationRequired becomes true only on a 202 reply and is never reset here, so every
     * later submit takes the verification path.
     */
    private boolean passwordVisible = false, verificationRequired = false;
    private RelativeLayout phoneLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(LayoutRes.fragment_edit_profile, container, false);

        // Stores ControlFragment's class name as the current-fragment marker in settings;
        // onDestroyView sets the marker back to "first".
        AppSettings.setCurrentFragment(getActivity(), ControlFragment.class.getName());
        firstNameEdit = rootView.findViewById(IdRes.name);
        firstNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    ResponseErrorHandler.rtlText(s.toString());
                } else {
                    ResponseErrorHandler.ltrText(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        emailEdit = rootView.findViewById(IdRes.email);
        phoneEdit = rootView.findViewById(IdRes.phone);
        // Persian ("fa") and Arabic ("ar") get right-to-left text direction and every other
        // language gets left-to-right; the same check is repeated for each field below.
        if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
            phoneEdit.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            phoneEdit.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
        lastNameEdit = rootView.findViewById(IdRes.family);
        if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
            lastNameEdit.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            lastNameEdit.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        lastNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    ResponseErrorHandler.rtlText(s.toString());
                } else {
                    ResponseErrorHandler.ltrText(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        passwordEdit = rootView.findViewById(IdRes.password);
        if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
            passwordEdit.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            passwordEdit.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    ResponseErrorHandler.rtlText(s.toString());
                } else {
                    ResponseErrorHandler.ltrText(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        submitButton = rootView.findViewById(IdRes.submit);
        eyeIcon = rootView.findViewById(IdRes.iconeye);
        // The receiver is registered here and unregistered in onDestroyView, so a code broadcast
        // reaches this fragment only while its view exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(codeReceiver, new IntentFilter("ACTIVITY_CODE_EDIT_PROFILE"));
        // The caller must supply arguments holding a UserInfoModel under "item"; when that value
        // is null no field is prefilled and originalPassword stays unset.
        userInfo = (UserInfoModel) getArguments().getSerializable("item");
        if (userInfo != null) {
            if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                firstNameEdit.setText(ResponseErrorHandler.rtlText(userInfo.getFirstName()));
            } else {
                firstNameEdit.setText(ResponseErrorHandler.ltrText(userInfo.getFirstName()));
            }
            if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                lastNameEdit.setText(ResponseErrorHandler.rtlText(userInfo.getLastName()));
            } else {
                lastNameEdit.setText(ResponseErrorHandler.ltrText(userInfo.getLastName()));
            }
            if (!TextUtils.isEmpty(userInfo.getEmail())) {
                emailEdit.setText(userInfo.getEmail());
            }
            // The phone number is wrapped with ltrText whatever the language, unlike the name
            // fields.
            phoneEdit.setText(ResponseErrorHandler.ltrText(userInfo.getCellPhone()));
            if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                // The box holds the decrypted stored password, so leaving it untouched sends the
                // same password again. originalPassword records the prefilled text for the change
                // check in saveProfile.
                passwordEdit.setText(ResponseErrorHandler.rtlText(tracker.decrypt(AppSettings.getPassword(getActivity()))));

            } else {
                passwordEdit.setText(ResponseErrorHandler.ltrText(tracker.decrypt(AppSettings.getPassword(getActivity()))));
            }
            originalPassword = passwordEdit.getText().toString();
        }
        // A null transformation method shows the password as plain text, and a
        // PasswordTransformationMethod masks it again; the icon text and passwordVisible flip
        // together on each tap.
        eyeIcon.setOnClickListener(v -> {
            if (!passwordVisible) {
                passwordEdit.setTransformationMethod(null);
                eyeIcon.setText(getActivity().getResources().getString(StringRes.icon_eye_cross));
                passwordVisible = true;
            } else {
                passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
                eyeIcon.setText(getActivity().getResources().getString(StringRes.icon_eye));
                passwordVisible = false;
            }
        });
        // The checks run in order: first name, last name, email, phone, password. The first check
        // that fails shows a toast and returns, so nothing is sent until every check passes.
        submitButton.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(firstNameEdit.getText().toString())) {
                firstName = firstNameEdit.getText().toString();
            } else {
                ToastUtils.show(getContext(), getActivity().getResources().getString(StringRes.please_enter_name));
                return;
            }
            if (!TextUtils.isEmpty(lastNameEdit.getText().toString())) {
                lastName = lastNameEdit.getText().toString();
            } else {
                ToastUtils.show(getContext(), getActivity().getResources().getString(StringRes.please_enter_last_name));
                return;
            }
            // Email is optional, but a non-empty one must pass NetworkUtils.isValidEmail; the
            // error toast adds an example address taken from a string resource.
            if (!TextUtils.isEmpty(emailEdit.getText().toString())) {
                email = emailEdit.getText().toString();
                if (!NetworkUtils.isValidEmail(emailEdit.getText().toString())) {
                    ToastUtils.show(getContext(), getActivity().getResources().getString(StringRes.entered_email_not_valid) + "\n " +
                            getActivity().getResources().getString(StringRes.example) + getString(StringRes.contact_us_mail_info));
                    return;
                }
            }
            // Phone is required where its row shows (phone support). Where the row is hidden (an
            // e-mail account) the field holds the stored number, often none, and is not required.
            if (!TextUtils.isEmpty(phoneEdit.getText().toString())) {
                phone = phoneEdit.getText().toString();
            } else if (ResponseErrorHandler.hasPhoneSupport(getContext())) {
                ToastUtils.show(getContext(), getActivity().getResources().getString(StringRes.enter_phone_number));
                return;
            }
            // An empty box is allowed; a non-empty password shorter than six characters is
            // rejected, so "12345" fails and "123456" passes.
            if (!TextUtils.isEmpty(passwordEdit.getText().toString())) {
                password = passwordEdit.getText().toString();
                if (password.length() < 6) {
                    ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.erro_password));
                    return;
                }
            }
            // Before any 202 reply the form goes straight to saveProfile. After it, the
            // verification dialog is shown again while no code has arrived, a non-empty code is
            // sent with saveProfileWithCode, and an empty code does nothing.
            if (!verificationRequired) {
                saveProfile();
            } else {
                if (verificationCode == null) {
                    DialogUtils.showVerificationDialog(getActivity().getSupportFragmentManager(), getActivity(), originalPhone, newPhone);
                } else if (verificationCode.length() > 0) {
                    saveProfileWithCode();
                }
            }
        });
        // Taken after the prefill above and before any edit, so it holds the stored phone number
        // that is passed to the verification dialog as the old number.
        originalPhone = phoneEdit.getText().toString();
        phoneLayout = rootView.findViewById(IdRes.rl_phone);
        // With no phone support the phone field and its row are hidden; the field still holds the
        // prefilled number, which submit reads.
        if (!ResponseErrorHandler.hasPhoneSupport(rootView.getContext())) {
            phoneEdit.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // This resets the current-fragment marker to "first" and stops the code receiver when the
        // view goes away.
        AppSettings.setCurrentFragment(getActivity(), "first");
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(codeReceiver);
        super.onDestroyView();
    }

    /**
     * Sends the profile without a code and acts on the status: 200 saves the data locally, 202
     * asks for a verification code, and 406 reports the error. ltrText is applied to password and
     * originalPassword first, to match how the edit text is wrapped for the later comparison.
     */
    private void saveProfile() {
        password = ResponseErrorHandler.ltrText(password);
        originalPassword = ResponseErrorHandler.ltrText(originalPassword);
        // The loading dialog is stored in a field so that both callbacks can dismiss it.
        loadingDialog = DialogUtils.showLoadingDialog(getFragmentManager(), StringRes.pls_wait);
        ApiClient.getInstance().editUserWithoutCode(phone, userInfo.getPkId(), password, email, firstName, lastName)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        try {
                            // A 200 counts as success only when the body equals the ok_res string;
                            // any other 200 body goes to ResponseErrorHandler.handleError.
                            if (response.code() == 200) {
                                if (response.body().equals(getActivity().getResources().getString(StringRes.ok_res))) {
                                    UserInfoModel userInfoModel = new UserInfoModel(userInfo.getPkId(), firstName, lastName, email, phone);
                                    // The stored user record is cleared and then replaced with one
                                    // built from the submitted values, so only one record is kept.
                                    UserInfoModel.clear(getActivity());
                                    if (!TextUtils.isEmpty(password)) {
                                        // The password field now holds the encrypted value, and
                                        // that value is what goes into settings; an empty password
                                        // leaves the stored one as it is.
                                        password = tracker.encrypt(password);
                                        AppSettings.setPassword(getActivity(), password);
                                    }
                                    UserInfoModel.insert(getActivity(), userInfoModel);
                                    // The current box text, wrapped with ltrText, is compared with
                                    // the prefilled password. A change clears all local user data
                                    // and opens the splash screen, so the user has to log in
                                    // again.
                                    if (!originalPassword.equals(ResponseErrorHandler.ltrText(passwordEdit.getText().toString()))) {
                                        ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.you_need_login_again_after_changing_your_password));
                                        clearUserData();
                                        navigateToSplash();
                                    } else {
                                        ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.changes_successfully_recorded));
                                    }
                                    EventBus.getDefault().post(new ProfileEditEvent());
                                    // Both outcomes post ProfileEditEvent and then leave this
                                    // screen through the activity's back action.
                                    getActivity().onBackPressed();
                                } else {
                                    ResponseErrorHandler.handleError(response, getActivity());
                                }
                            } else if (response.code() == 202) {
                                // 202: a code was sent to the new phone number, which the
                                // verification dialog asks for.
                                ToastUtils.showToastWithDuration(getActivity(), getActivity().getResources().getString(StringRes.re_active_txt), 7000);
                                verificationRequired = true;
                                newPhone = phoneEdit.getText().toString();
                                DialogUtils.showVerificationDialog(getActivity().getSupportFragmentManager(),
                                        getActivity(), originalPhone, newPhone);
                            } else if (response.code() == 406) {
                                // Any status other than 200, 202 or 406 gets no message, and the
                                // dialog is simply dismissed.
                                ResponseErrorHandler.handleError(response, getActivity());
                            }
                            // This is reached for every status code, including ones not matched
                            // above; the catch below closes it after an exception.
                            loadingDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The dialog is dismissed only if it is still attached; an exception
                            // thrown before the dismiss would otherwise leave it open.
                            if (loadingDialog.isAdded())
                                loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        try {
                            // On a network failure a connection message is shown and the loading
                            // dialog is closed; any exception from a detached activity is caught
                            // and printed.
                            ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.connected_server));
                            loadingDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }


    /**
     * Sends the profile together with verificationCode. On success it stores the encrypted
     * password and the encrypted phone, then calls deleteAccount on the host MainActivity.
     */
    private void saveProfileWithCode() {
        password = ResponseErrorHandler.ltrText(password);
        originalPassword = ResponseErrorHandler.ltrText(originalPassword);
        loadingDialog = DialogUtils.showLoadingDialog(getFragmentManager(), StringRes.pls_wait);
        ApiClient.getInstance().editUserProfile(phone, userInfo.getPkId(), password, email, firstName, lastName, verificationCode)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        try {
                            // The dialog is closed before the body is checked, so it closes on
                            // every reply.
                            loadingDialog.dismiss();
                            // Any non-null body is treated as success, whatever the status code; a
                            // null body goes to handleError.
                            if (response.body() != null) {
                                UserInfoModel userInfoModel = new UserInfoModel(userInfo.getPkId(), firstName, lastName, email, phone);
                                UserInfoModel.clear(getActivity());
                                GtcTracker gtcTracker = new GtcTracker();
                                if (!TextUtils.isEmpty(password)) {
                                    password = gtcTracker.encrypt(password);
                                    AppSettings.setPassword(getActivity(), password);
                                }
                                // Unlike saveProfile, this path also saves the phone number,
                                // encrypted, in settings, and the phone field keeps that encrypted
                                // value afterwards.
                                phone = gtcTracker.encrypt(phone);
                                AppSettings.setPhone(getActivity(), phone);
                                UserInfoModel.insert(getActivity(), userInfoModel);
                                // The cast on the next line requires the host activity to be a
                                // MainActivity.
                                ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.changes_successfully_registered_login_again));
                                ((MainActivity) getActivity()).deleteAccount();
                            } else {
                                ResponseErrorHandler.handleError(response, getActivity());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        try {
                            // A failure only closes the dialog and shows no message.
                            loadingDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        // The code is cleared right after the request is queued, before any reply arrives, so the
        // next submit shows the verification dialog again unless a new code is broadcast.
        verificationCode = null;
    }

    /**
     * Starts SplashActivity with FLAG_ACTIVITY_CLEAR_TOP, which clears the activities above an
     * existing SplashActivity instance in the task.
     */
    private void navigateToSplash() {
        Intent i = new Intent(getActivity(), SplashActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Logs the user out locally: it clears the token and the stored user, device, alarm, ticket
     * and notification data, resets the device flags, and sets the first-launch flag. Any
     * exception is printed and the remaining steps are skipped.
     */
    private void clearUserData() {
        try {
            UserInfoModel.clear(getActivity());
            AppSettings.setToken(getActivity(), "");
            AppSettings.setLoggedIn(getActivity(), false);
            DeviceInformation.clear(getActivity());
            AppSettings.setDeviceSelected(getActivity(), false);
            AppSettings.setDeviceConnected(getActivity(), false);
            AppSettings.setFirstLaunch(getActivity(), true);
            Alarm.clear(getActivity());
            SupportTicket.clear(getActivity());
            NotificationModel.clear(getActivity());
            // Also removes every notification this app has posted, through the system
            // NotificationManager.
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Receives the verification code and resubmits the profile with it
    BroadcastReceiver codeReceiver = new BroadcastReceiver() {
        // Only a broadcast carrying a non-null "code" extra does anything, and each one sends the
        // request at once, using the form values copied by the last submit click rather than the
        // current edit text.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getStringExtra("code") != null) {
                    verificationCode = intent.getStringExtra("code");
                    saveProfileWithCode();
                }
            }
        }
    };
}
