/*
 * Lets the user choose the app language from English, Arabic, Persian and Chinese through four
 * rows, each with a radio button. Tapping a row other than the saved language checks its radio,
 * records it as selectedRadio and asks for confirmation; cancelling restores the radio of the
 * saved language. On confirm, the locale is applied and saved locally. In the start flow
 * (fromStart), the activity is recreated after one second; otherwise the server is told, and the
 * activity is recreated only after a successful response.
 */
package com.project.xenotictracker.view.fragment;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.project.xenotictracker.App;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogCallback;
import com.project.xenotictracker.widget.dialog.DialogUtils;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import api.ApiClient;
import api.ErrorMessages;

import res.LocaleUtils;
import com.project.xenotictracker.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.AppSettings;

public class SelectLanguageFragment extends Fragment {
    /**
     * defaultRadio is the radio of the language saved when the view was created; selectedRadio is
     * the radio last tapped. Both are null until set.
     */
    private RadioButton rbPersian, rbArabic, rbEnglish, rbChinese, defaultRadio, selectedRadio;
    private RelativeLayout englishLayout, arabicLayout, persianLayout, chineseLayout;
    /**
     * Chooses the confirm path: true recreates after a delay with no server call, false updates
     * the server first.
     */
    private boolean fromStart;
    /**
     * Shown while the server call is pending.
     */
    private DialogFragment progressDialog;

    /**
     * For the FragmentManager, which re-creates the fragment after its activity is recreated;
     * fromStart then comes from the arguments.
     */
    public SelectLanguageFragment() {
    }

    public SelectLanguageFragment(boolean fromStart) {
        this.fromStart = fromStart;
        Bundle args = new Bundle();
        args.putBoolean("fromStart", fromStart);
        setArguments(args);
    }

    /**
     * Sends the token, user id and language code. A successful response dismisses the progress
     * dialog and recreates the activity so the new locale's resources load. An unsuccessful
     * response or a failed request dismisses it and shows the generic message from ErrorMessages.
     */
    private void updateLanguageRemote(final String lang) {
        progressDialog = DialogUtils.showLoadingDialog(getActivity().getSupportFragmentManager(), R.string.pls_wait);
        ApiClient.getInstance().changeLanguage(AppSettings.getToken(getActivity()), AppSettings.getUserId(getActivity()), lang).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                progressDialog.dismiss();
                ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    progressDialog.dismiss();
                    LocaleUtils.recreateActivity(getActivity());
                } else {
                    progressDialog.dismiss();
                    ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                }

            }
        });

    }

    /**
     * Sets the locale on the activity, pushes the activity's configuration into the application
     * resources and saves the code. Once saved, AppSettings.getLanguage returns the new code, so
     * that row's guard will then skip taps.
     */
    private void applyLanguage(String lang) {
        LocaleUtils.setLocale(new Locale(lang), getActivity());
        LocaleUtils.updateConfiguration((Application) App.getContext(), getActivity().getResources().getConfiguration());
        AppSettings.setAppLanguage(App.getContext(), lang);
        // Notify listeners that the language has changed
        EventBus.getDefault().post(true);
    }

    private void confirmLanguageChange(final String lang) {
        DialogUtils.showConfirmDialog(getActivity().getSupportFragmentManager(), "", R.string.change_description, getActivity().getResources().getString(R.string.yes), getActivity().getResources().getString(R.string.cancel), false, false, new DialogCallback() {
            @Override
            public void onPositive() {
                // In both branches the locale is applied locally before recreation, and outside
                // the start flow it is applied even before the server answers.
                if (!fromStart) {
                    applyLanguage(lang);
                    updateLanguageRemote(lang);
                } else {
                    applyLanguage(lang);
                    // Waits 1000 ms before recreating the activity so the new language is picked
                    // up.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LocaleUtils.recreateActivity(getActivity());
                        }
                    }, 1000);
                }
            }

            @Override
            public void onNegative() {
                // Puts the radios back to the saved language and unchecks the one just tapped.
                defaultRadio.setChecked(true);
                selectedRadio.setChecked(false);
            }

            @Override
            public void onNeutral() {

            }

            @Override
            public void onDismiss() {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.language_select_new, container, false);
        if (getArguments() != null) {
            fromStart = getArguments().getBoolean("fromStart");
        }
        rbEnglish = view.findViewById(R.id.rbCheck1);
        rbArabic = view.findViewById(R.id.rbCheck2);
        rbPersian = view.findViewById(R.id.rbCheck3);
        rbChinese = view.findViewById(R.id.rbCheck4);
        englishLayout = view.findViewById(R.id.rlative1);
        arabicLayout = view.findViewById(R.id.rlative2);
        persianLayout = view.findViewById(R.id.rlative3);
        chineseLayout = view.findViewById(R.id.rlative4);

        // Exactly one radio is checked to match the saved code. For a code other than the four,
        // the layout defaults stay and defaultRadio remains null.
        if (AppSettings.getLanguage(getActivity()).equals("fa")) {
            rbEnglish.setChecked(false);
            rbArabic.setChecked(false);
            rbPersian.setChecked(true);
            defaultRadio = rbPersian;
            rbChinese.setChecked(false);
        } else if (AppSettings.getLanguage(getActivity()).equals("ar")) {
            rbEnglish.setChecked(false);
            rbArabic.setChecked(true);
            rbPersian.setChecked(false);
            rbChinese.setChecked(false);
            defaultRadio = rbArabic;
        } else if (AppSettings.getLanguage(getActivity()).equals("en")) {
            rbEnglish.setChecked(true);
            rbArabic.setChecked(false);
            rbPersian.setChecked(false);
            rbChinese.setChecked(false);
            defaultRadio = rbEnglish;
        } else if (AppSettings.getLanguage(getActivity()).equals("zh")) {
            rbEnglish.setChecked(false);
            rbArabic.setChecked(false);
            rbPersian.setChecked(false);
            rbChinese.setChecked(true);
            defaultRadio = rbChinese;
        }
        // Each row ignores taps when its language is already saved. For example, with "en" saved,
        // tapping English does nothing, while tapping Arabic checks Arabic, clears the rest and
        // asks to confirm "ar".
        englishLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.getLanguage(getActivity()).equals("en"))
                    return;
                rbEnglish.setChecked(true);
                selectedRadio = rbEnglish;
                rbArabic.setChecked(false);
                rbPersian.setChecked(false);
                rbChinese.setChecked(false);
                confirmLanguageChange("en");
            }
        });
        arabicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.getLanguage(getActivity()).equals("ar"))
                    return;
                rbEnglish.setChecked(false);
                rbArabic.setChecked(true);
                selectedRadio = rbArabic;
                rbPersian.setChecked(false);
                rbChinese.setChecked(false);
                confirmLanguageChange("ar");


            }
        });
        persianLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.getLanguage(getActivity()).equals("fa"))
                    return;
                rbEnglish.setChecked(false);
                rbArabic.setChecked(false);
                rbPersian.setChecked(true);
                selectedRadio = rbPersian;
                rbChinese.setChecked(false);
                confirmLanguageChange("fa");
            }
        });

        chineseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.getLanguage(getActivity()).equals("zh"))
                    return;
                rbEnglish.setChecked(false);
                rbArabic.setChecked(false);
                rbPersian.setChecked(false);
                rbChinese.setChecked(true);
                selectedRadio = rbChinese;
                confirmLanguageChange("zh");
            }
        });
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
