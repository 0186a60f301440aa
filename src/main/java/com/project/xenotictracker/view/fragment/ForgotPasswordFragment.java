/*
 * Lets the user request a password reset by phone number or by email, depending on
 * ResponseErrorHandler.isPhoneLogin. The same input field serves both modes, and onCreateView
 * switches it to email style when not in phone mode. Submitting shows a progress dialog and calls
 * the matching endpoint. The callback closes the dialog, shows the result and, on success, moves
 * LoginActivity's pager to page 2.
 */
package com.project.xenotictracker.view.fragment;

import api.ApiClient;
import api.ErrorMessages;

import app.device.ResponseErrorHandler;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.project.xenotictracker.view.activity.LoginActivity;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogUtils;
import com.rey.material.widget.Button;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordFragment extends Fragment {
    private EditText emailInput;
    private Button submitButton;
    private DialogFragment progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_forgot_password, container, false);
        submitButton = view.findViewById(IdRes.submit);
        emailInput = view.findViewById(IdRes.mobile);

        // An empty field does nothing, and no message is shown.
        submitButton.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(emailInput.getText().toString())) {
                // Shown before either request starts; both callbacks dismiss it, on response and
                // on failure.
                progressDialog = DialogUtils.showLoadingDialog(getFragmentManager(), StringRes.pls_wait);
                if (ResponseErrorHandler.isPhoneLogin(view.getContext())) {
                    forgotPasswordByPhone(emailInput.getText().toString());
                } else {
                    forgotPasswordByEmail(emailInput.getText().toString());
                }

            }
        });

        // In email mode the field takes email input, gets the email hint and a 200-character
        // limit, and the description text is hidden. Phone mode keeps the layout's own settings.
        if (!ResponseErrorHandler.isPhoneLogin(view.getContext())) {
            emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            emailInput.setHint(view.getResources().getString(StringRes.email_user));
            emailInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
            TextView describeText = view.findViewById(IdRes.tv_describe);
            describeText.setVisibility(View.GONE);
        }

        return view;
    }

    private void forgotPasswordByPhone(String phone) {
        ApiClient.getInstance().forgetPassword(phone).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Dismissed first, so the dialog closes even if the toast or page switch below
                    // throws.
                    progressDialog.dismiss();
                    if (response.code() == 200) {
                        // Success shows a toast and then switches the host LoginActivity's pager
                        // to page 2. A host of any other type throws ClassCastException, which the
                        // catch prints.
                        ToastUtils.show(getActivity(), getString(StringRes.forgot_pass_success));
                        ((LoginActivity) getActivity()).viewPager.setCurrentItem(2);
                    } else if (response.code() == 404) {
                        // A 404 shows the phone-number-not-available text; any other code shows
                        // the generic ErrorMessages text.
                        ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.phone_number_not_available));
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
                    // A failure only closes the dialog, without showing a message.
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void forgotPasswordByEmail(String email) {
        ApiClient.getInstance().forgetPasswordByEmail(email).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    progressDialog.dismiss();
                    if (response.code() == 200) {
                        ToastUtils.show(getActivity(), getString(StringRes.forgot_pass_success));
                        ((LoginActivity) getActivity()).viewPager.setCurrentItem(2);
                    } else if (response.code() == 404) {
                        // The email path checks the login mode again on a 404 and picks the phone
                        // or email message accordingly.
                        if (ResponseErrorHandler.isPhoneLogin(getContext()))
                            ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.phone_number_not_available));
                        else
                            ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.email_not_available));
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
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
