/*
 * Drives a per-device command screen. onCreateView binds the views, reads the DeviceInformation
 * argument and fills the first spinner from CommandMenuBuilder. Each selection runs
 * onOptionSelected, which calls one configure method and then records a ControlMode. That
 * configure method sets row visibility, hints and input types, fills the second spinner in most
 * types, and installs the send button's click listener. The click listener validates input, clears
 * ready and calls one request method, which shows a loading dialog, hooks its cancel actions,
 * stores the Retrofit call in currentCall and enqueues it. Most callbacks end in handleResponse or
 * handleFailure, which close the dialog and restore ready.
 */
package com.project.xenotictracker.view.fragment;

import android.animation.ObjectAnimator;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.project.xenotictracker.model.BaseResponse;
import com.project.xenotictracker.model.DeletePhone;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.GtcTracker;
import com.project.xenotictracker.model.PhoneNumbers;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.PersianTextView;
import com.project.xenotictracker.widget.SmoothCheckBox;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.CancelableDialog;
import com.project.xenotictracker.widget.dialog.DialogUtils;
import com.rey.material.widget.RadioButton;

import api.ApiClient;

import app.device.CommandMenuBuilder;
import app.device.ResponseErrorHandler;

import java.net.HttpURLConnection;

import com.google.gson.Gson;

import app.resources.DrawableResources;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.AppSettings;
import util.NetworkUtils;

/**
 * Control screen for one tracker device. The first spinner picks a command type. That type's
 * configure method then reshapes the shared panels, inputs and second spinner, and installs its
 * own send handler. Requests go through ApiClient behind a loading dialog. The ready flag makes a
 * second press wait until the reply or failure has been handled.
 */
public class ControlFragment extends Fragment {
    // Main container and radio panels
    private LinearLayout rootContainer, removeControlPanel, enablePanel, disableEnablePanel, containerPanel;
    /**
     * Shared rows of the form, owned by no single type. Each configure method and each radio
     * listener sets their visibility for the current controlMode. typeSpinner's listener hides
     * panel0 to panel5 before any configure method runs, so a newly chosen type always starts from
     * hidden rows and shows only the ones it needs.
     */
    private RelativeLayout
            panel1, panel2, panel3, panel4, panel5, panel0,
            disablePanel, enableRadioPanel, checkPanel,
            radioPanel1, radioPanel2, radioPanel3;

    // Text inputs
    private EditText
            input1, input2, input3,
            input4, input5;

    // UI controls
    private Spinner typeSpinner, subSpinner;
    /**
     * Only one click listener is live at a time: every configure method installs its own and
     * replaces the previous type's. The button's visibility also changes. configureOriginalPhone
     * and alarmSwitchListener hide it, and the X3 branches of the enable, check and disable
     * listeners show it again.
     */
    private com.rey.material.widget.Button sendButton;
    /**
     * Shows which direction of the car menu was pressed. The four direction handlers and the
     * countdown set a pressed image before sendCarCommand. A shown car reply, a car failure other
     * than the "Socket closed" message, a cancel in sendCarCommand's listener, and any acc or door
     * reply restore DrawableResources.menu.
     */
    private ImageButton menuButton;
    /**
     * Wired only in configureAlarmInterface. Top, left, right and bottom send armCommand,
     * disarmCommand, searchCommand and silentCommand. Center has an empty click handler and
     * reaches trunkCommand only through its touch listener and the countdown.
     */
    private Button leftButton, topButton, rightButton, bottomButton, centerButton;
    /**
     * warningText holds the notice of the low-battery and power cut types. removeTitle1 to
     * removeTitle3 label the delete rows. disableText, enableText and checkText label the three
     * radios, and most configure methods rewrite them. counterText shows the long-press count of
     * the center button.
     */
    private TextView
        warningText, removeTitle1, removeTitle2, removeTitle3, nameText,
        disableText, enableText, checkText,
        disableMenuText, counterText;
    private RelativeLayout disableMenuPanel;

    /**
     * Filled with the device IMEI in onCreateView; its text size drops to 12 when the app language
     * is en or zh.
     */
    private PersianTextView imeiText;
    /**
     * The car control menu. showMenuPanel scales it to 0.9 and makes it visible, and hideMenuPanel
     * scales it to 0.001 without changing its visibility. onOptionSelected and several configure
     * methods set it to GONE.
     */
    private ConstraintLayout menuLayout;
    /**
     * On API 23 and up, any scroll of this view cancels a running long press on the center button;
     * see the scroll listener in configureAlarmInterface.
     */
    private ScrollView scrollView;
    /**
     * The enable, check and disable radios form a group only through their listeners. When one
     * becomes checked, its listener unchecks the other two and radioX3. radioX3 is made visible
     * only by configureAlarmInterface, and alarmSwitchListener unchecks the three others when it
     * is checked.
     */
    private RadioButton enableRadio, checkRadio, disableRadio, radioX3;
    /**
     * Mark which of the three emergency numbers to delete. radioPanel1 to radioPanel3 toggle them
     * when tapped, and handleResponse unchecks all three after a reply.
     */
    private SmoothCheckBox checkBox1, checkBox2, checkBox3;

    // Data fields
    private DeviceInformation deviceInfo;
    /**
     * The first spinner's current item. onOptionSelected compares it by text against string
     * resources, so matching depends on the current language's strings.
     */
    private Object selectedItem;
    /**
     * Send modes picked in the second spinner. Each listener stores the position minus one, and
     * null for the prompt at position 0, so position 2 (the second real option) stores 1. Every
     * enable path that uses one of these stops with the specify_how_to_send toast while it is
     * null. gmtHour and gmtMinute come instead from configureGmtAlarm's own position mapping.
     */
    private Integer vibrationSendMode, cutSendMode,
            displacementSendMode, batterySendMode, gmtMinute, noticeSendMode, gmtHour, alarmSendMode;
    /**
     * Working values of the send handlers. gmtZone stays null until a range is picked or the
     * non-enable path sets it to "". displacementText, timeText and speedText are reset to "" at
     * every press of their send button. commandText keeps the last door, acc or car string built.
     */
    private String gmtZone, displacementText, commandText, timeText, speedText;
    /**
     * Filled from input1 to input3 on each save press of the emergency numbers type. They are
     * reset to "" at the start of every press, so an empty input is sent as an empty string inside
     * PhoneNumbers.
     */
    private String phoneNumber1 = "", phoneNumber2 = "", phoneNumber3 = "", origPhoneNumber;
    /**
     * JSON text built with Gson for sendEmergencyNumbers. Both are reset at each press, and a
     * request carries only one of them non-empty.
     */
    private String deleteNumbersJson, phoneNumbersJson;

    // Dropdown options
    private String[] menuOptions, sendViaOptions, siteOptions;

    // Timing and state flags
    private Call currentCall;
    /**
     * The dialog of the most recent request. Each sender overwrites it. handleFailure, the car,
     * acc and door callbacks and the cancel listeners dismiss whichever dialog it holds at that
     * moment.
     */
    private DialogFragment loadingDialog;
    /**
     * Timer of the center button's long press. startCountdown replaces it with a new timer on each
     * touch down, and cancelCountdown stops the latest one.
     */
    private CountDownTimer countdownTimer = null;
    /**
     * ready blocks overlapping requests: a press is ignored while it is false. Request callbacks
     * and validation failures set it back to true. visible is true between onResume and onPause,
     * and it is also cleared by a cancel from the loading dialog until the next car command.
     */
    private boolean ready = true, disableOil = false, visible = false, longPressing = false, hasNumber = false;
    /**
     * firstTime and secondTime hold the parsed power cut times. They are reset to 0 on each press,
     * so 0 means not entered. pressCount counts countdown ticks, and timeValue is the parsed acc
     * alarm time.
     */
    private int firstTime, secondTime, pressCount = 0, timeValue;
    /**
     * Tick interval of the long-press countdown. onTick shows pressCount only while it is below 4,
     * and onFinish sets it to 3 however many ticks ran.
     */
    private final int tickMs      = 1000;
    /**
     * Length of the long press before the trunk command is sent. A release or cancel with
     * pressCount below 3 shows the trunk_long_click hint; onFinish sets pressCount to 3, so a
     * release after the send shows none.
     */
    private final int countdownMs = 3000;

    // Animations Time
    private final int animShortMs = 1500;
    /**
     * Duration of showMenuPanel's grow, longer than the shrink.
     */
    private final int animLongMs  = 2000;

    // Constants
    private final String oneValue = "1";
    /**
     * Car menu strings, each sent through sendCarCommand: armCommand by the top button,
     * disarmCommand by left, silentCommand by bottom, searchCommand by right and trunkCommand by
     * the center long press.
     */
    private final String armCommand = "ARMCAR#";
    private final String disarmCommand = "DISARMCAR#";
    private final String silentCommand = "SILENTCAR#";
    private final String searchCommand = "SEARCHCAR#";
    private final String trunkCommand = "TRUNKCAR#";
    private final String rsv1Command = "RSV1CAR#";

    // Control modes
    public enum ControlMode {
        /**
         * onCreateView and the prompt item set SELECT. The three radio listeners have no case for
         * SELECT, ORGINALPHONE or CREDITSIMCARD, so these fall to default, which hides
         * containerPanel and counterText.
         */
        SELECT,
        EMERGENCY_NUMBERS,
        ORGINALPHONE,
        ALARMSPEED,
        VIBRATION_ALARM,
        MOVE_ALARM,
        ALARMCUTELECTRICITY,
        ALARMBATRY,
        CONTROLOIL,
        GMT,
        CREDITSIMCARD,
        X3,
        ACCALARM,
        DOORALARM
    }

    /**
     * Read by the enable, check and disable listeners to choose which rows to show.
     * onOptionSelected writes it after the configure call, so during a configure method it still
     * holds the previous type's mode.
     */
    private ControlMode controlMode;

    //region :: Api calls
    private void sendEmergencyNumbers(String phoneNumbers, String delete, Integer deviceId) {
        // Either phoneNumbers or delete carries JSON and the other is empty. The save path sends
        // the PhoneNumbers JSON with "", and the delete path sends "" with the DeletePhone JSON.
        // Both outcomes go through handleResponse or handleFailure.
        loadingDialog = DialogUtils.showLoadingDialog(
                getFragmentManager(),
                getActivity().getResources().getString(StringRes.pls_wait)
        );
        attachDialogListener();

        // Kept in the field so the cancel listener hooked just above can cancel this request if
        // the user asks.
        currentCall = ApiClient.getService().updateSosNumbers(AppSettings.getToken(getActivity()), phoneNumbers, delete, deviceId);

        currentCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // Both callbacks restore ready here. handleResponse and handleFailure then close
                // the loading dialog and show the outcome.
                ready = true;
                handleResponse(response);
            }
            @Override
            public void onFailure(Call call, Throwable t) {
                ready = true;
                handleFailure(true, t.getMessage());
            }
        });
    }

    /**
     * Vibration alarm: TRUE with a send mode turns it on, FALSE with null turns it off.
     * vibrationSendMode and the spinner go back to the prompt after any outcome, so the next enable
     * needs a fresh choice.
     */
    private void sendVibrationAlarm(Boolean active, Integer mode) {
        loadingDialog = DialogUtils.showLoadingDialog(
                getFragmentManager(),
                getActivity().getResources().getString(StringRes.pls_wait)
        );
        attachDialogListener();

        currentCall = ApiClient.getService().setVibrationAlarm(
                AppSettings.getToken(getActivity()),
                active,
                mode,
                deviceInfo.getPkId()
        );

        currentCall.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                // ready is set false here, but handleResponse always ends in handleFailure, which
                // sets ready back to true. The send button is therefore free again once the reply
                // has been handled.
                ready = false;
                vibrationSendMode = null;
                // Puts the spinner back on the prompt entry. If the position changes, the listener
                // of configureVibrationAlarm also stores null.
                subSpinner.setSelection(0);
                handleResponse(response);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                ready = false;
                vibrationSendMode = null;
                subSpinner.setSelection(0);
                handleFailure(true, t.getMessage());
            }
        });
    }

    /**
     * Sends one car menu string, either a direction command or a CAR string from the send button,
     * through controlX3. Unlike the other senders it hooks the cancel actions itself, and its
     * cancel also restores the menu image. A reply is handled only while visible is true;
     * otherwise only ready is restored. On 200 the body must parse as a JSON object before
     * handleResponse shows its message. A 204 goes to ResponseErrorHandler, and any other code
     * shows the try-again dialog.
     */
    private void sendCarCommand(String command) {
        // Hides the long-press counter and ends the long-press state, so a scroll after this send
        // no longer cancels a countdown or shows the trunk hint.
        counterText.setVisibility(View.GONE);
        longPressing = false;
        // A cancel of an earlier loading dialog left visible false; this command's reply is shown
        // while the screen is resumed.
        visible = isResumed();

        loadingDialog = DialogUtils.showLoadingDialog(
                getFragmentManager(),
                getActivity().getResources().getString(StringRes.pls_wait)
        );

        // When cancelableDialog is null no cancel listener is attached, and this command cannot be
        // stopped from the dialog.
        if (DialogUtils.cancelableDialog != null) {
            DialogUtils.cancelableDialog.setDialogActionListener(new CancelableDialog.DialogActionListener() {
                @Override
                public void onDismiss() {
                    if (null != loadingDialog) {
                        loadingDialog.dismiss();
                    }
                }

                @Override
                public void onCancel(boolean hasCancelled) {
                    if (hasCancelled) {

                        // Clears visible so that the reply, if it still arrives, skips every view
                        // update; only ready is restored in that case.
                        visible = false;

                        if (null != loadingDialog) {
                            loadingDialog.dismiss();
                        }

                        menuButton.setImageResource(DrawableResources.menu);

                        // currentCall is read when the user cancels, which is after the assignment
                        // below, so it refers to this command's call.
                        if (currentCall.isExecuted()) {
                            currentCall.cancel();
                        }
                    }
                }
            });
        }

        currentCall = ApiClient.getService().controlX3(
                AppSettings.getToken(getActivity()),
                deviceInfo.getPkId(),
                command
        );

        currentCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // All view work is skipped while the screen is paused or after a cancel. ready is
                // restored below either way.
                if (visible) {
                    menuButton.setImageResource(DrawableResources.menu);
                    loadingDialog.dismiss();

                    try {
                        if (response.code() == HttpURLConnection.HTTP_OK) {
                            loadingDialog.dismiss();
                            // the body has to be a valid JSON object
                            new JSONObject((String) response.body());
                            // handleResponse parses the body again as BaseResponse, shows its
                            // message, clears the inputs and ends through handleFailure, which
                            // restores ready.
                            handleResponse(response);

                        } else if (response.code() == HttpURLConnection.HTTP_NO_CONTENT) {
                            ResponseErrorHandler.handle(response, ControlFragment.this.getActivity());
                        } else {
                            // any other response code than 200 and 204
                            DialogUtils.showMessageDialog(
                                    getFragmentManager(),
                                    getString(StringRes.appropriate_message_not_received_try_again),
                                    ControlFragment.this.getActivity()
                            );
                        }
                    } catch (JSONException je) {
                        ready = true;
                        je.printStackTrace();

                        DialogUtils.showMessageDialog(
                                getFragmentManager(),
                                getString(StringRes.appropriate_message_not_received_try_again),
                                ControlFragment.this.getActivity()
                        );
                    }
                }

                // Set true whether or not the reply was shown, so a cancelled or paused command
                // still frees the buttons.
                ready = true;
            }
            @Override
            public void onFailure(Call call, Throwable t) {
                ready = true;
                // The image reset, dismiss and toast run only while visible, and only when the
                // message is not exactly "Socket closed". ready is already restored above.
                if (!t.getMessage().equals("Socket closed") && visible) {
                    menuButton.setImageResource(DrawableResources.menu);
                    loadingDialog.dismiss();

                    ToastUtils.show(getActivity(), getString(StringRes.no_esponse_from_server_try_again));
                }
            }
        });

    }

    /**
     * Sends an ACCALM string. Unlike sendCarCommand it resets the menu image and dialog on every
     * reply, with no visible check. On 200 the body must parse as a JSON object before
     * handleResponse runs; a JSONException shows the try-again message. A 204 goes to
     * ResponseErrorHandler, and any other status only closes the dialog.
     */
    private void sendAccAlarmCommand(String command) {
        loadingDialog = DialogUtils.showLoadingDialog(
                getFragmentManager(),
                getActivity().getResources().getString(StringRes.pls_wait)
        );

        attachDialogListener();

        currentCall = ApiClient.getService().setAccAlarm(
                AppSettings.getToken(getActivity()),
                deviceInfo.getPkId(),
                command
        );

        currentCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // ready and the menu image are restored before the status check, so each status
                // code frees the screen the same way.
                ready = true;
                menuButton.setImageResource(DrawableResources.menu);
                loadingDialog.dismiss();

                try {
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        loadingDialog.dismiss();
                        // the body has to be a valid JSON object
                        new JSONObject((String) response.body());
                        handleResponse(response);

                    } else if (response.code() == HttpURLConnection.HTTP_NO_CONTENT) {
                        ResponseErrorHandler.handle(response, ControlFragment.this.getActivity());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogUtils.showMessageDialog(getFragmentManager(), getString(StringRes.appropriate_message_not_received_try_again), ControlFragment.this.getActivity());
                }

            }
            @Override
            public void onFailure(Call call, Throwable t) {

                ready = true;
                // For a failure with exactly this message, neither the menu image nor the dialog
                // is touched here; ready is already true.
                if (t.getMessage().equals("Socket closed")) {
                    return;
                }
                // error case
                menuButton.setImageResource(DrawableResources.menu);
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Sets or clears the device's center number through updateCenterNumber. A save passes the
     * number that passed isValidMobile with null, and a delete passes "" with TRUE. Both outcomes
     * go through handleResponse or handleFailure.
     */
    private void sendPhoneCommand(String phoneNumber, Boolean delete) {
        loadingDialog = DialogUtils.showLoadingDialog(
                getFragmentManager(),
                getActivity().getResources().getString(StringRes.pls_wait)
        );
        attachDialogListener();

        currentCall = ApiClient.getService().updateCenterNumber(
                AppSettings.getToken(getActivity()),
                phoneNumber,
                delete,
                deviceInfo.getPkId()
        );

        currentCall.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                ready = true;
                handleResponse(response);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                ready = true;
                handleFailure(true, t.getMessage());
            }
        });
    }

    /**
     * changeGmt with null as the check argument, used for the enable choice.
     * requestTimeZoneStatus sends TRUE there instead.
     */
    private void sendTimeZone() {
        loadingDialog = DialogUtils.showLoadingDialog(
                getFragmentManager(),
                getActivity().getResources().getString(StringRes.pls_wait)
        );
        attachDialogListener();

        // Argument order is zone, hour, minute, check flag, device id. For an enable these come
        // from the spinner mapping in configureGmtAlarm: zone "E", minute 30 and hour 4 or 3.
        currentCall = ApiClient.getService().changeGmt(
                AppSettings.getToken(getActivity()),
                gmtZone,
                gmtHour,
                gmtMinute,
                null,
                deviceInfo.getPkId()
        );

        currentCall.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                ready = true;
                handleResponse(response);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                ready = true;
                handleFailure(true, t.getMessage());
            }
        });
    }

    /**
     * Same fields as sendTimeZone, sent with TRUE. The caller has already cleared them to null
     * and "".
     */
    private void requestTimeZoneStatus() {
        loadingDialog = DialogUtils.showLoadingDialog(
                getFragmentManager(),
                getActivity().getResources().getString(StringRes.pls_wait)
        );
        attachDialogListener();

        // The caller clears gmtMinute, gmtHour and gmtZone just before this call, so only the TRUE
        // flag and the device id carry a choice here.
        currentCall = ApiClient.getService().changeGmt(
                AppSettings.getToken(getActivity()),
                gmtZone,
                gmtHour,
                gmtMinute,
                Boolean.TRUE,
                deviceInfo.getPkId()
        );

        currentCall.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                ready = true;
                handleResponse(response);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                ready = true;
                handleFailure(true, t.getMessage());
            }
        });
    }

    /**
     * Same reply handling as sendAccAlarmCommand, but the string, a DOORALM command, goes through
     * setDoorAlarm.
     */
    private void sendDoorAlarmCommand(String command) {
        loadingDialog = DialogUtils.showLoadingDialog(
                getFragmentManager(),
                getActivity().getResources().getString(StringRes.pls_wait)
        );
        attachDialogListener();

        currentCall = ApiClient.getService().setDoorAlarm(
                AppSettings.getToken(getActivity()),
                deviceInfo.getPkId(),
                command
        );


        currentCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // ready is restored first, before the status is inspected, so a 204 or a parse
                // error frees the screen as well.
                ready = true;
                // Server responded, so first reset menu button.
                menuButton.setImageResource(DrawableResources.menu);
                loadingDialog.dismiss();

                try {
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        loadingDialog.dismiss();
                        // the body has to be a valid JSON object
                        new JSONObject((String) response.body());
                        handleResponse(response);

                    } else if (response.code() == HttpURLConnection.HTTP_NO_CONTENT) {
                        ResponseErrorHandler.handle(response, ControlFragment.this.getActivity());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogUtils.showMessageDialog(getFragmentManager(), getString(StringRes.appropriate_message_not_received_try_again), ControlFragment.this.getActivity());
                }

            }

            @Override
            public void onFailure(Call call, Throwable t) {

                ready = true;
                if (t.getMessage().equals("Socket closed")) {
                    return;
                }
                // error case
                menuButton.setImageResource(DrawableResources.menu);
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Status requests like this one show the loading text instead of pls_wait. They send only the
     * token and device id, and leave the reply to handleResponse, which shows the server's message
     * in a dialog.
     */
    private void requestLowBatteryStatus() {
        loadingDialog = DialogUtils.showLoadingDialog(
                getFragmentManager(),
                getActivity().getResources().getString(StringRes.loading)
        );
        attachDialogListener();

        currentCall = ApiClient.getService().getBatteryLow(
                AppSettings.getToken(getActivity()),
                deviceInfo.getPkId()
        );

        currentCall.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                ready = true;
                handleResponse(response);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                ready = true;
                handleFailure(true, t.getMessage());
            }
        });
    }

    /**
     * Asks for the stored center number. handleResponse shows the message from the reply.
     */
    private void requestOriginalPhoneStatus() {
        loadingDialog = DialogUtils.showLoadingDialog(
                getFragmentManager(),
                getActivity().getResources().getString(StringRes.loading)
        );
        attachDialogListener();

        currentCall = ApiClient.getService().getCenterNumber(
                AppSettings.getToken(getActivity()),
                deviceInfo.getPkId()
        );

        currentCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                ready = true;
                handleResponse(response);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                ready = true;
                handleFailure(true, t.getMessage());
            }
        });
    }

    /**
     * Move alarm status request. Its callbacks set ready false, but handleResponse and
     * handleFailure both end with ready true, so the send button is free once the reply is
     * handled.
     */
    private void requestMoveAlarmStatus() {
        loadingDialog = DialogUtils.showLoadingDialog(
                getFragmentManager(),
                getActivity().getResources().getString(StringRes.loading)
        );
        attachDialogListener();

        currentCall = ApiClient.getService().getDisplacement(
                AppSettings.getToken(getActivity()),
                deviceInfo.getPkId()
        );

        currentCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // Overwritten to true by handleResponse's final handleFailure call.
                ready = false;
                handleResponse(response);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                ready = false;
                handleFailure(true, t.getMessage());
            }
        });
    }

    /**
     * Status request behind the check radio of the power disconnect type.
     */
    private void requestOilControlStatus() {
        loadingDialog = DialogUtils.showLoadingDialog(
                getFragmentManager(),
                getActivity().getResources().getString(StringRes.loading)
        );
        attachDialogListener();

        currentCall = ApiClient.getService().getOilStatus(
                AppSettings.getToken(getActivity()),
                deviceInfo.getPkId()
        );

        currentCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                ready = true;
                handleResponse(response);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                ready = true;
                handleFailure(true, t.getMessage());
            }
        });
    }

    /**
     * Speed alarm status request. As with the move alarm, the false set in the callbacks is
     * replaced by true at the end of handleResponse or handleFailure.
     */
    private void requestSpeedAlarmStatus() {
        loadingDialog = DialogUtils.showLoadingDialog(
                getFragmentManager(),
                getActivity().getResources().getString(StringRes.loading)
        );
        attachDialogListener();

        currentCall = ApiClient.getService().getOverSpeed(
                AppSettings.getToken(getActivity()),
                deviceInfo.getPkId()
        );

        currentCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                ready = false;
                handleResponse(response);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                ready = false;
                handleFailure(true, t.getMessage());
            }
        });
    }

    /**
     * Power cut alarm status request, used by the check radio of configureCutElectricity.
     */
    private void requestPowerCutStatus() {
        loadingDialog = DialogUtils.showLoadingDialog(
                getFragmentManager(),
                getActivity().getResources().getString(StringRes.loading)
        );
        attachDialogListener();

        currentCall = ApiClient.getService().getPowerOff(
                AppSettings.getToken(getActivity()),
                deviceInfo.getPkId()
        );

        currentCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                ready = true;
                handleResponse(response);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                ready = true;
                handleFailure(true, t.getMessage());
            }
        });
    }

    /**
     * Reads the three emergency numbers, used by the check radio of configureEmergencyNumbers.
     */
    private void requestEmergencyNumbers() {
        loadingDialog = DialogUtils.showLoadingDialog(
                getFragmentManager(),
                getActivity().getResources().getString(StringRes.loading)
        );
        attachDialogListener();

        currentCall = ApiClient.getService().getSosNumbers(
                AppSettings.getToken(getActivity()),
                deviceInfo.getPkId()
        );

        currentCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                ready = true;
                handleResponse(response);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                ready = true;
                handleFailure(true, t.getMessage());
            }
        });
    }

    /**
     * Vibration alarm status request. ready ends true after handleResponse or handleFailure,
     * despite the false set in the callbacks.
     */
    private void requestVibrationStatus() {
        loadingDialog = DialogUtils.showLoadingDialog(
                getFragmentManager(),
                getActivity().getResources().getString(StringRes.loading)
        );
        attachDialogListener();

        currentCall = ApiClient.getService().getVibration(
                AppSettings.getToken(getActivity()),
                deviceInfo.getPkId()
        );

        currentCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                ready = false;
                handleResponse(response);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                ready = false;
                handleFailure(true, t.getMessage());
            }
        });
    }

    /**
     * Low-battery alarm, with the on/off pattern of sendVibrationAlarm. batterySendMode and the
     * spinner are reset after any outcome.
     */
    private void sendLowBatteryAlarm(Boolean active, Integer mode) {
        loadingDialog = DialogUtils.showLoadingDialog(
                getFragmentManager(),
                getActivity().getResources().getString(StringRes.pls_wait)
        );
        attachDialogListener();

        currentCall = ApiClient.getService().setLowBatteryAlarm(
                AppSettings.getToken(getActivity()),
                active,
                mode,
                deviceInfo.getPkId()
        );

        currentCall.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                // Unlike the vibration sender, ready is true here already. batterySendMode and the
                // prompt are reset so the next enable needs a new choice.
                ready = true;
                batterySendMode = null;
                subSpinner.setSelection(0);
                handleResponse(response);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                ready = true;
                handleFailure(true, t.getMessage());
                batterySendMode = null;
                subSpinner.setSelection(0);
            }
        });
    }

    /**
     * Sends the text of input1 unchanged through sendManualCommand. configureCustomCommands has
     * checked only that the text is not empty.
     */
    private void sendCustomCommand(String command) {
        loadingDialog = DialogUtils.showLoadingDialog(
                getFragmentManager(),
                getActivity().getResources().getString(StringRes.pls_wait)
        );
        attachDialogListener();

        currentCall = ApiClient.getService().sendManualCommand(
                AppSettings.getToken(getActivity()),
                command,
                deviceInfo.getPkId()
        );

        currentCall.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                ready = true;
                handleResponse(response);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                ready = true;
                handleFailure(true, t.getMessage());
            }
        });
    }

    /**
     * Move alarm: radius carries the displacement amount, already checked to 100..1000 by the
     * caller. FALSE with nulls turns the alarm off.
     */
    private void sendMoveAlarm(Integer radius, Boolean active, Integer mode) {
        loadingDialog = DialogUtils.showLoadingDialog(
                getFragmentManager(),
                getActivity().getResources().getString(StringRes.pls_wait)
        );
        attachDialogListener();

        currentCall = ApiClient.getService().setMovingAlarm(
                AppSettings.getToken(getActivity()),
                active,
                mode,
                radius,
                deviceInfo.getPkId()
        );

        currentCall.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                // handleResponse finishes with handleFailure, which sets ready to true again.
                ready = false;
                handleResponse(response);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                ready = false;
                handleFailure(true, t.getMessage());
            }
        });
    }

    /**
     * Speed alarm. The argument order is (active, speed, time, mode), while the screen takes time
     * in input1 and speed in input2. Changing either side means keeping that swap in step. FALSE
     * with all nulls turns the alarm off.
     */
    private void sendSpeedLimitCommand(Boolean active, Integer speedValue, Integer timeValue, Integer mode) {
        loadingDialog = DialogUtils.showLoadingDialog(
                getFragmentManager(),
                getActivity().getResources().getString(StringRes.pls_wait)
        );
        attachDialogListener();

        currentCall = ApiClient.getService().setOverSpeedAlarm(
                AppSettings.getToken(getActivity()),
                active,
                speedValue,
                timeValue,
                mode,
                deviceInfo.getPkId()
        );

        currentCall.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                // As in the move alarm, the false here is replaced by true when handleResponse or
                // handleFailure runs.
                ready = false;
                handleResponse(response);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                ready = false;
                handleFailure(true, t.getMessage());
            }
        });
    }

    /**
     * Power cut alarm. The API takes (active, mode, firstTime, secondTime) while this method takes
     * (active, firstTime, secondTime, mode), so the mode moves to second place. Enable passes two
     * range-checked times and a mode, and disable passes FALSE with three nulls. cutSendMode and
     * the spinner prompt are reset after any outcome.
     */
    private void sendCutCommand(Boolean active, Integer firstTime, Integer secondTime, Integer mode) {
        loadingDialog = DialogUtils.showLoadingDialog(
                getFragmentManager(),
                getActivity().getResources().getString(StringRes.pls_wait)
        );
        attachDialogListener();

        currentCall = ApiClient.getService().setPowerOffAlarm(
                AppSettings.getToken(getActivity()),
                active,
                mode,
                firstTime,
                secondTime,
                deviceInfo.getPkId()
        );

        currentCall.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                ready = true;
                cutSendMode = null;
                subSpinner.setSelection(0);

                handleResponse(response);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                ready = true;
                handleFailure(true, t.getMessage());
                cutSendMode = null;
                subSpinner.setSelection(0);
            }
        });
    }

    /**
     * Sends the password after GtcTracker has encrypted it. The on/off choice is read from the
     * disableOil field, not passed in. Callers must therefore set it before calling: false on
     * enable, true on disable.
     */
    private void sendEncryptedCommand(String encryptedPassword) {
        loadingDialog = DialogUtils.showLoadingDialog(
                getFragmentManager(),
                getActivity().getResources().getString(StringRes.pls_wait)
        );
        attachDialogListener();

        currentCall = ApiClient.getService().remoteControl(
                AppSettings.getToken(getActivity()),
                disableOil,
                deviceInfo.getPkId(),
                encryptedPassword
        );

        currentCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                ready = true;
                handleResponse(response);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                ready = true;
                handleFailure(true, t.getMessage());
            }
        });
    }
    //endregion

    //region :: Config func
    private void configureEmergencyNumbers() {
        // The listeners are attached before enableRadio.setChecked(true) below, so that call
        // reaches enableRadioListener whenever it changes the radio's state.
        enableRadio.setOnCheckedChangeListener(enableRadioListener);
        checkRadio.setOnCheckedChangeListener(checkRadioListener);
        disableRadio.setOnCheckedChangeListener(disableRadioListener);

        // Forced true, so this type accepts a press at once even while a request made under the
        // previous type has not yet replied.
        ready = true;
        sendButton.setVisibility(View.VISIBLE);
        panel5.setVisibility(View.GONE);
        enableRadioPanel.setVisibility(View.VISIBLE);

        removeTitle1.setText(getActivity().getResources().getString(StringRes.delete_first_item));
        removeTitle2.setText(getActivity().getResources().getString(StringRes.delete_the_second_item));
        removeTitle3.setText(getActivity().getResources().getString(StringRes.delete_third_number));
        panel4.setVisibility(View.GONE);
        input3.setVisibility(View.VISIBLE);
        input2.setVisibility(View.VISIBLE);
        input1.setVisibility(View.VISIBLE);
        input1.setHint(getResources().getString(StringRes.emergency_number) + " 1");
        input2.setHint(getResources().getString(StringRes.emergency_number) + " 2");
        input3.setHint(getResources().getString(StringRes.emergency_number) + " 3");
        panel0.setVisibility(View.GONE);
        input4.setVisibility(View.GONE);
        panel2.setVisibility(View.VISIBLE);
        panel3.setVisibility(View.VISIBLE);
        panel1.setVisibility(View.VISIBLE);
        input1.setVisibility(View.VISIBLE);
        disableMenuPanel.setVisibility(View.GONE);

        input1.setText("");
        input2.setText("");
        input3.setText("");

        radioPanel1.setVisibility(View.VISIBLE);
        warningText.setVisibility(View.GONE);
        radioPanel1.setVisibility(View.GONE);
        radioPanel2.setVisibility(View.GONE);
        radioPanel3.setVisibility(View.GONE);

        // Phone keyboards for all three numbers. Next moves through input1 and input2, and Done
        // closes on input3.
        input1.setInputType(InputType.TYPE_CLASS_PHONE);
        input2.setInputType(InputType.TYPE_CLASS_PHONE);
        input3.setInputType(InputType.TYPE_CLASS_PHONE);

        input1.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        input2.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        input3.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // The three radios are relabelled for this type: disable clears numbers, enable saves
        // them, check reads them.
        disableText.setText(getActivity().getResources().getString(StringRes.clear_number));
        enableText.setText(getActivity().getResources().getString(StringRes.save_number));
        checkText.setText(getActivity().getResources().getString(StringRes.check_number));

        // If enable was unchecked, this fires enableRadioListener, which calls onOptionSelected
        // and so runs this method again. In the inner run setChecked(true) leaves the state as it
        // is, and an unchanged CompoundButton state fires no listener, so the recursion stops
        // there.
        enableRadio.setChecked(true);

        // enableRadio was just checked, so the first branch is the one that runs here.
        if (enableRadio.isChecked()) {
            radioPanel1.setVisibility(View.GONE);
            radioPanel2.setVisibility(View.GONE);
            radioPanel3.setVisibility(View.GONE);
            removeControlPanel.setVisibility(View.GONE);
            panel1.setVisibility(View.VISIBLE);
            panel2.setVisibility(View.VISIBLE);
            panel3.setVisibility(View.VISIBLE);
            enablePanel.setVisibility(View.VISIBLE);
            panel4.setVisibility(View.GONE);

        } else if (disableRadio.isChecked()) {
            radioPanel1.setVisibility(View.VISIBLE);
            radioPanel2.setVisibility(View.VISIBLE);
            radioPanel3.setVisibility(View.VISIBLE);
            removeControlPanel.setVisibility(View.VISIBLE);
            panel1.setVisibility(View.GONE);
            panel2.setVisibility(View.GONE);
            panel3.setVisibility(View.GONE);
            enablePanel.setVisibility(View.GONE);

        } else if (checkRadio.isChecked()) {
            radioPanel1.setVisibility(View.VISIBLE);
            radioPanel2.setVisibility(View.VISIBLE);
            radioPanel3.setVisibility(View.VISIBLE);
            removeControlPanel.setVisibility(View.GONE);
            panel1.setVisibility(View.GONE);
            panel2.setVisibility(View.GONE);
            panel3.setVisibility(View.GONE);
            subSpinner.setVisibility(View.GONE);
        }

        // The phone fields and JSON strings are cleared before the ready check, so even an ignored
        // press leaves them empty.
        sendButton.setOnClickListener(v -> {
            Gson gson = new Gson();
            phoneNumber1 = "";
            phoneNumber2 = "";
            phoneNumber3 = "";
            deleteNumbersJson = "";
            phoneNumbersJson  = "";
            if (ready) {
                ready = false;
                // ready was cleared just above. Every early return in this handler must set it
                // back, or the button stays blocked until the type is chosen again.
                if (! NetworkUtils.isOnline(ControlFragment.this.getContext())) {
                    ready = true;
                    ToastUtils.show(
                            ControlFragment.this.getContext(),
                            ControlFragment.this.getActivity().getResources().getString(StringRes.error_failur_retrofit)
                    );
                    return;
                }

                if (checkRadio.isChecked()) {
                    requestEmergencyNumbers();
                    return;
                }

                // Builds a DeletePhone with one flag per checkbox. Example: only box 2 checked
                // gives number1 false, number2 true, number3 false, and one request. With no box
                // checked, deleteNumbersJson stays "" and nothing is sent.
                if (disableRadio.isChecked()) {
                    DeletePhone deletePhone = new DeletePhone();
                    hasNumber = false;

                    if (checkBox1.isChecked()) {
                        deletePhone.setNumber1(true);
                        hasNumber = true;
                    } else {
                        deletePhone.setNumber1(false);
                        ready = true;
                    }

                    if (checkBox2.isChecked()) {
                        deletePhone.setNumber2(true);
                        hasNumber = true;
                    } else {
                        deletePhone.setNumber2(false);
                        ready = true;
                    }

                    if (checkBox3.isChecked()) {
                        deletePhone.setNumber3(true);
                        hasNumber = true;
                    } else {
                        deletePhone.setNumber3(false);
                        ready = true;
                    }

                    phoneNumbersJson = "";

                    // deleteNumbersJson was reset to "" at the start of the press, so it stays
                    // empty here unless at least one box is checked.
                    if (hasNumber) {
                        deleteNumbersJson = gson.toJson(deletePhone);
                    }
                    if (!TextUtils.isEmpty(deleteNumbersJson)) {
                        sendEmergencyNumbers(phoneNumbersJson, deleteNumbersJson, deviceInfo.getPkId());
                    }
                    return;
                }

                // Only non-empty inputs overwrite the "" defaults, and at least one of the three
                // must be filled to continue.
                if (!TextUtils.isEmpty(input1.getText().toString())) {
                    phoneNumber1 = input1.getText().toString();
                }
                if (!TextUtils.isEmpty(input2.getText().toString())) {
                    phoneNumber2 = input2.getText().toString();
                }
                if (!TextUtils.isEmpty(input3.getText().toString())) {
                    phoneNumber3 = input3.getText().toString();
                }

                if (TextUtils.isEmpty(phoneNumber1) && TextUtils.isEmpty(phoneNumber2) && TextUtils.isEmpty(phoneNumber3) ) {
                    ready = true;
                    ToastUtils.show(ControlFragment.this.getActivity(),ControlFragment.this.getActivity().getResources().getString(StringRes.at_least_one_number_must_be_entered));
                    return;
                }

                // Gson writes all three PhoneNumbers fields and keeps empty strings. Example: only
                // input2 filled sends numbers 1 and 3 as "".
                phoneNumbersJson = gson.toJson(
                        new PhoneNumbers(
                                phoneNumber1,
                                phoneNumber2,
                                phoneNumber3
                        )
                );
                deleteNumbersJson = "";

                sendEmergencyNumbers(phoneNumbersJson, "", deviceInfo.getPkId());
            }
        });

    }

    /**
     * Center number type. Enable saves a number that passes NetworkUtils.isValidMobile, check
     * reads the stored one, and disable clears it. This method hides sendButton, and none of the
     * radio listeners has an ORGINALPHONE case.
     */
    private void configureOriginalPhone() {
        enableRadio.setOnCheckedChangeListener(enableRadioListener);
        checkRadio.setOnCheckedChangeListener(checkRadioListener);
        disableRadio.setOnCheckedChangeListener(disableRadioListener);

        ready = true;
        sendButton.setVisibility(View.GONE);

        // input1 is reused for the number; only panel1 is shown among the input rows.
        input1.setHint(getActivity().getResources().getString(StringRes.original_number));

        removeTitle1.setText(getActivity().getResources().getString(StringRes.delete_original_number));

        panel4.setVisibility(View.GONE);
        panel3.setVisibility(View.GONE);
        panel2.setVisibility(View.GONE);
        panel0.setVisibility(View.GONE);
        input4.setVisibility(View.GONE);
        panel1.setVisibility(View.VISIBLE);

        warningText.setVisibility(View.GONE);

        radioPanel1.setVisibility(View.GONE);
        radioPanel2.setVisibility(View.GONE);
        radioPanel3.setVisibility(View.GONE);
        disableMenuPanel.setVisibility(View.GONE);

        input1.setInputType(InputType.TYPE_CLASS_PHONE);

        disableText.setText(getActivity().getResources().getString(StringRes.clear_number));
        enableText.setText(getActivity().getResources().getString(StringRes.save_number));
        checkText.setText(getActivity().getResources().getString(StringRes.check_number));

        input1.setImeOptions(EditorInfo.IME_ACTION_DONE);

        input1.setText("");
        input2.setText("");
        input3.setText("");

        enableRadio.setChecked(true);

        if (!checkRadio.isChecked() && !enableRadio.isChecked()) {
            disableRadio.isChecked();
        }

        sendButton.setOnClickListener(v -> {
            origPhoneNumber = "";
            if (ready) {
                ready = false;

                if (!NetworkUtils.isOnline(ControlFragment.this.getContext())) {
                    ready = true;
                    ToastUtils.show(
                            ControlFragment.this.getContext(),
                            ControlFragment.this.getActivity().getResources().getString(StringRes.error_failur_retrofit)
                    );
                    return;
                }

                // An empty input and an invalid number each restore ready and show their own
                // toast; only a valid number is sent.
                if (enableRadio.isChecked()) {
                    if (!TextUtils.isEmpty(input1.getText().toString())) {
                        if (NetworkUtils.isValidMobile(input1.getText().toString())) {
                            origPhoneNumber = input1.getText().toString();

                            sendPhoneCommand(origPhoneNumber, null);
                        } else {
                            ready = true;
                            ToastUtils.show(ControlFragment.this.getActivity(), ControlFragment.this.getString(StringRes.mobile_number_entered_incorrect));
                        }
                    } else {
                        ready = true;
                        ToastUtils.show(ControlFragment.this.getActivity(), ControlFragment.this.getString(StringRes.mobile_number_not_entered));
                    }
                    return;
                }

                if (checkRadio.isChecked()) {
                    requestOriginalPhoneStatus();
                    return;
                }

                // Clearing sends "" with TRUE as the delete flag.
                if (disableRadio.isChecked()) {
                    sendPhoneCommand("", Boolean.TRUE);
                }
            }
        });
    }

    /**
     * Free-text command type. It attaches no radio listeners, and onOptionSelected hides the
     * disable and check rows for it, so the send button is the only action. Its handler clears
     * ready only when it sends, so an empty input leaves the button free.
     */
    private void configureCustomCommands() {
        ready = true;
        sendButton.setVisibility(View.VISIBLE);

        panel5.setVisibility(View.GONE);
        enableRadioPanel.setVisibility(View.VISIBLE);
        input1.setVisibility(View.VISIBLE);
        panel1.setVisibility(View.VISIBLE);
        enablePanel.setVisibility(View.VISIBLE);
        panel2.setVisibility(View.GONE);
        panel3.setVisibility(View.GONE);
        panel4.setVisibility(View.GONE);
        panel0.setVisibility(View.GONE);

        warningText.setVisibility(View.GONE);

        input1.setText("");
        input2.setText("");
        input3.setText("");

        radioPanel1.setVisibility(View.GONE);
        radioPanel2.setVisibility(View.GONE);
        radioPanel3.setVisibility(View.GONE);
        disableMenuPanel.setVisibility(View.GONE);

        disableText.setText(getString(StringRes.deactive));
        enableText.setText(getString(StringRes.active));
        checkText.setText(getString(StringRes.check_status));

        input1.setInputType(InputType.TYPE_CLASS_TEXT);

        input1.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input1.setHint(getString(StringRes.custom_commands));

        sendButton.setOnClickListener(v -> {
            if (ready) {
                if (!TextUtils.isEmpty(input1.getText().toString())) {
                    ready = false;
                    sendCustomCommand(input1.getText().toString());
                } else {
                    ready = true;
                    ToastUtils.show(ControlFragment.this.getActivity(), ControlFragment.this.getString(StringRes.no_command_entered));
                }
            }
        });
    }

    /**
     * Power cut and reconnect behind a password. Enable and disable both send the
     * GtcTracker-encrypted password and differ only in disableOil.
     */
    private void configureOilControl() {
        enableRadio.setOnCheckedChangeListener(enableRadioListener);
        checkRadio.setOnCheckedChangeListener(checkRadioListener);
        disableRadio.setOnCheckedChangeListener(disableRadioListener);

        ready = true;

        sendButton.setVisibility(View.VISIBLE);
        panel5.setVisibility(View.GONE);
        enableRadioPanel.setVisibility(View.VISIBLE);

        // input1 takes the password in plain text type. Only the encrypted form is passed to the
        // request.
        input1.setHint(getActivity().getResources().getString(StringRes.password));

        panel4.setVisibility(View.GONE);
        panel0.setVisibility(View.GONE);
        input4.setVisibility(View.GONE);

        if (!checkRadio.isChecked()) {
            enablePanel.setVisibility(View.VISIBLE);
        } else {
            enablePanel.setVisibility(View.GONE);
        }

        input1.setText("");

        panel3.setVisibility(View.GONE);
        panel2.setVisibility(View.GONE);
        radioPanel2.setVisibility(View.GONE);
        radioPanel3.setVisibility(View.GONE);
        disableMenuPanel.setVisibility(View.GONE);
        panel1.setVisibility(View.VISIBLE);
        input1.setVisibility(View.VISIBLE);
        warningText.setVisibility(View.GONE);
        radioPanel1.setVisibility(View.GONE);

        input1.setInputType(InputType.TYPE_CLASS_TEXT);

        disableText.setText(getActivity().getResources().getString(StringRes.deactive));
        enableText.setText(getActivity().getResources().getString(StringRes.active));
        checkText.setText(getActivity().getResources().getString(StringRes.check_status));

        enableRadio.setChecked(true);

        if (enableRadio.isChecked()) {
            removeControlPanel.setVisibility(View.VISIBLE);
            enablePanel.setVisibility(View.VISIBLE);
            panel4.setVisibility(View.GONE);
            panel1.setVisibility(View.VISIBLE);
            panel2.setVisibility(View.GONE);
            panel3.setVisibility(View.GONE);
        } else if(disableRadio.isChecked()) {
            removeControlPanel.setVisibility(View.VISIBLE);
            enablePanel.setVisibility(View.VISIBLE);
            panel4.setVisibility(View.GONE);
            panel1.setVisibility(View.GONE);
            panel2.setVisibility(View.GONE);
            panel3.setVisibility(View.GONE);
        } else if(checkRadio.isChecked()) {
            panel1.setVisibility(View.GONE);
            panel2.setVisibility(View.GONE);
            panel3.setVisibility(View.GONE);
        }

        // Unlike most types, this handler makes no network check before sending.
        sendButton.setOnClickListener(v -> {
            if (ready) {
                ready = false;
                if (enableRadio.isChecked()) {
                    // disableOil must hold its value before sendEncryptedCommand runs, because that
                    // method reads the field.
                    disableOil = false;
                    if (!TextUtils.isEmpty(input1.getText().toString())) {
                        String password = input1.getText().toString();
                        // Only the GtcTracker output is passed on, never the text of input1
                        // itself.
                        String encryptedPassword = new GtcTracker().encrypt(password);
                        sendEncryptedCommand(encryptedPassword);
                    } else {
                        ready = true;
                        ToastUtils.show(ControlFragment.this.getActivity(), ControlFragment.this.getActivity().getResources().getString(StringRes.enter_your_password));
                    }
                    return;
                }

                if (checkRadio.isChecked()) {
                    requestOilControlStatus();
                    return;
                }

                if (disableRadio.isChecked()) {
                    if (!TextUtils.isEmpty(input1.getText().toString())) {

                        String password = input1.getText().toString();
                        String encryptedPassword = new GtcTracker().encrypt(password);
                        // disableOil is set after encryption but before sendEncryptedCommand,
                        // which reads the field while building the call.
                        disableOil = true;
                        sendEncryptedCommand(encryptedPassword);
                        return;
                    }
                    ready = true;
                    ToastUtils.show(ControlFragment.this.getActivity(),ControlFragment.this.getActivity().getResources().getString(StringRes.enter_your_password));
                }
                return;
            }
            ready = true;
        });

    }

    /**
     * Low-battery alarm type. Only panel4 and the warning are shown. The second spinner lists the
     * prompt and two send options, so batterySendMode is 0 or 1, or null for the prompt.
     */
    private void configureLowBatteryAlarm() {
        enableRadio.setOnCheckedChangeListener(enableRadioListener);
        checkRadio.setOnCheckedChangeListener(checkRadioListener);
        disableRadio.setOnCheckedChangeListener(disableRadioListener);

        ready = true;
        sendButton.setVisibility(View.VISIBLE);
        panel5.setVisibility(View.GONE);
        enableRadioPanel.setVisibility(View.VISIBLE);

        panel1.setVisibility(View.GONE);
        panel2.setVisibility(View.GONE);
        panel3.setVisibility(View.GONE);
        panel0.setVisibility(View.GONE);
        input4.setVisibility(View.GONE);
        panel4.setVisibility(View.VISIBLE);
        warningText.setVisibility(View.VISIBLE);
        radioPanel1.setVisibility(View.GONE);
        radioPanel2.setVisibility(View.GONE);
        radioPanel3.setVisibility(View.GONE);
        disableMenuPanel.setVisibility(View.GONE);

        // The warning text stays visible for this type and is replaced whenever another type sets
        // its own.
        warningText.setText(getActivity().getResources().getString(StringRes.warning_internal_battery_charge_low));

        input1.setText("");
        input2.setText("");
        input3.setText("");

        disableText.setText(getString(StringRes.deactive));
        enableText.setText(getString(StringRes.active));
        checkText.setText(getString(StringRes.check_status));

        String[] values = new String[]{
            getString(StringRes.send_via),
            getString(StringRes.site),
            getString(StringRes.site_sMS),
        };

        // Each row's text direction follows the app language, decided as the row is drawn: RTL for
        // fa and ar, LTR for every other language. The same adapter shape is repeated in every
        // type that fills the second spinner.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(), LayoutRes.row_spn, values) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    v.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    v.setTextDirection(View.TEXT_DIRECTION_LTR);
                }

                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    v.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    v.setTextDirection(View.TEXT_DIRECTION_LTR);
                }

                return v;
            }
        };

        adapter.setDropDownViewResource(LayoutRes.row_spn_dropdown);

        subSpinner.setAdapter(adapter);
        // Shows the prompt entry first, so the user must pick a send option for enable.
        subSpinner.setSelection(0);

        enableRadio.setChecked(true);

        if (enableRadio.isChecked()) {
            panel4.setVisibility(View.VISIBLE);
            enablePanel.setVisibility(View.VISIBLE);
            panel1.setVisibility(View.GONE);
            panel2.setVisibility(View.GONE);
            panel3.setVisibility(View.GONE);
        } else if (disableRadio.isChecked()) {
            panel4.setVisibility(View.GONE);
            enablePanel.setVisibility(View.GONE);
            panel1.setVisibility(View.GONE);
            panel2.setVisibility(View.GONE);
            panel3.setVisibility(View.GONE);
        } else if (checkRadio.isChecked()) {
            panel4.setVisibility(View.GONE);
            enablePanel.setVisibility(View.GONE);
            panel1.setVisibility(View.GONE);
            panel2.setVisibility(View.GONE);
            panel3.setVisibility(View.GONE);
        }

        // Example: picking site_sMS, position 2, stores 1; the prompt stores null and blocks
        // enable.
        subSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                if (i == 0) {
                    batterySendMode = null;
                } else {
                    batterySendMode = i - 1;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // None
            }
        });

        // Enable needs a send mode, check only asks for the status, and disable sends FALSE with a
        // null mode.
        sendButton.setOnClickListener(v -> {

            if (ready) {
                ready = false;
                if (!NetworkUtils.isOnline(ControlFragment.this.getContext())) {
                    ready = true;
                    ToastUtils.show(
                            ControlFragment.this.getContext(),
                            ControlFragment.this.getActivity().getResources().getString(StringRes.error_failur_retrofit)
                    );
                    return;
                }

                if (enableRadio.isChecked()) {
                    if ( null != batterySendMode) {
                        sendLowBatteryAlarm(Boolean.TRUE, batterySendMode);
                    } else {
                        ready = true;
                        ToastUtils.show(ControlFragment.this.getActivity(),ControlFragment.this.getString(StringRes.specify_how_to_send));
                    }
                    return;
                }

                if (checkRadio.isChecked()) {
                    requestLowBatteryStatus();
                    return;
                }

                if (disableRadio.isChecked()) {
                    sendLowBatteryAlarm(Boolean.FALSE, null);
                }
            }
        });
    }

    /**
     * Move alarm type: a displacement amount in input1 and a send mode from siteOptions.
     * siteOptions has four entries, so displacementSendMode is 0 to 2, or null for the prompt.
     */
    private void configureMoveAlarm() {
        enableRadio.setOnCheckedChangeListener(enableRadioListener);
        checkRadio.setOnCheckedChangeListener(checkRadioListener);
        disableRadio.setOnCheckedChangeListener(disableRadioListener);
        ready = true;

        sendButton.setVisibility(View.VISIBLE);
        panel5.setVisibility(View.GONE);
        enableRadioPanel.setVisibility(View.VISIBLE);
        panel1.setVisibility(View.VISIBLE);
        input1.setVisibility(View.VISIBLE);
        panel2.setVisibility(View.GONE);
        panel3.setVisibility(View.GONE);
        panel4.setVisibility(View.VISIBLE);
        panel0.setVisibility(View.GONE);
        input4.setVisibility(View.GONE);
        warningText.setVisibility(View.GONE);
        radioPanel1.setVisibility(View.GONE);
        radioPanel2.setVisibility(View.GONE);
        radioPanel3.setVisibility(View.GONE);
        disableMenuPanel.setVisibility(View.GONE);

        input1.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input1.setHint(getActivity().getResources().getString(StringRes.movement_rate));

        // Number keyboard for the displacement amount; Integer.valueOf still parses the text
        // below.
        input1.setInputType(InputType.TYPE_CLASS_NUMBER);

        input1.setText("");
        input2.setText("");
        input3.setText("");

        disableText.setText(getActivity().getResources().getString(StringRes.deactive));
        enableText.setText(getActivity().getResources().getString(StringRes.active));
        checkText.setText(getActivity().getResources().getString(StringRes.check_status));

        enableRadio.setChecked(true);

        if (enableRadio.isChecked()) {
            removeControlPanel.setVisibility(View.VISIBLE);
            enablePanel.setVisibility(View.VISIBLE);
            panel4.setVisibility(View.VISIBLE);
            panel1.setVisibility(View.VISIBLE);
            panel2.setVisibility(View.GONE);
            panel3.setVisibility(View.GONE);
        } else if (disableRadio.isChecked()) {
            removeControlPanel.setVisibility(View.GONE);
            enablePanel.setVisibility(View.GONE);
            panel4.setVisibility(View.GONE);
            panel1.setVisibility(View.GONE);
            panel2.setVisibility(View.GONE);
            panel3.setVisibility(View.GONE);
        } else if (checkRadio.isChecked()) {
            removeControlPanel.setVisibility(View.GONE);
            enablePanel.setVisibility(View.GONE);
            panel4.setVisibility(View.GONE);
            panel1.setVisibility(View.GONE);
            panel2.setVisibility(View.GONE);
            panel3.setVisibility(View.GONE);
        }

        // Direction rule as in configureLowBatteryAlarm, here over the four siteOptions entries.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                LayoutRes.row_spn,
                siteOptions) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    v.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    v.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    v.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    v.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return v;
            }
        };

        adapter.setDropDownViewResource(LayoutRes.row_spn_dropdown);

        subSpinner.setAdapter(adapter);
        subSpinner.setSelection(0);

        subSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                if (i == 0) {
                    displacementSendMode = null;
                } else {
                    displacementSendMode = i - 1;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // None
            }
        });

        // displacementText is reset before the ready check and filled only when input1 is not
        // empty.
        sendButton.setOnClickListener(v -> {
            displacementText = "";

            if (ready) {
                ready = false;
                if (!NetworkUtils.isOnline(ControlFragment.this.getContext())) {
                    ready = true;
                    ToastUtils.show(
                            ControlFragment.this.getContext(),
                            ControlFragment.this.getActivity().getResources().getString(StringRes.error_failur_retrofit)
                    );
                    return;
                }

                if (enableRadio.isChecked()) {
                    if (!TextUtils.isEmpty(input1.getText().toString())) {
                        displacementText = input1.getText().toString();
                    }
                    try {

                        // Both an amount and a mode are needed. Example: 50 shows the 100..1000
                        // toast; 500 with mode 1 calls sendMoveAlarm(500, TRUE, 1).
                        if (!TextUtils.isEmpty(displacementText) && null != displacementSendMode) {
                            if (Integer.valueOf(displacementText) < 100 || Integer.valueOf(displacementText) > 1000) {
                                ToastUtils.show(
                                        ControlFragment.this.getActivity(),
                                        ControlFragment.this.getString(StringRes.number_entered_not_between_100_1000)
                                );
                            } else {
                                sendMoveAlarm(Integer.parseInt(displacementText), Boolean.TRUE, displacementSendMode);
                            }
                            ready = true;
                        } else {
                            // When something is missing, the mode is reported before the amount.
                            if (null == displacementSendMode) {
                                ready = true;
                                ToastUtils.show(ControlFragment.this.getActivity(),ControlFragment.this.getString(StringRes.specify_how_to_send));
                            } else if (TextUtils.isEmpty(displacementText)) {
                                ToastUtils.show(ControlFragment.this.getActivity(),ControlFragment.this.getString(StringRes.specify_amount_displacement));
                                ready = true;
                            }
                        }
                    } catch (NumberFormatException e) {
                        ready = true;
                        e.printStackTrace();
                        ToastUtils.show(ControlFragment.this.getActivity(),ControlFragment.this.getString(StringRes.number_entered_between_100_1000));
                    }
                } else if(checkRadio.isChecked()) {
                    // Check and disable send without reading input1 or the spinner.
                    requestMoveAlarmStatus();
                } else if(disableRadio.isChecked()) {
                    sendMoveAlarm(null, Boolean.FALSE, null);
                }
            }
        });

    }

    /**
     * Speed alarm type. input1 takes the notice time in seconds, 5 to 600, and input2 the speed, 1
     * to 255. The mode comes from three entries, so noticeSendMode is 0 or 1, or null for the
     * prompt.
     */
    private void configureSpeedAlarm() {
        enableRadio.setOnCheckedChangeListener(enableRadioListener);
        checkRadio.setOnCheckedChangeListener(checkRadioListener);
        disableRadio.setOnCheckedChangeListener(disableRadioListener);

        ready = true;
        sendButton.setVisibility(View.VISIBLE);
        panel5.setVisibility(View.GONE);
        enableRadioPanel.setVisibility(View.VISIBLE);
        panel1.setVisibility(View.VISIBLE);
        input1.setVisibility(View.VISIBLE);
        input2.setVisibility(View.VISIBLE);
        panel2.setVisibility(View.VISIBLE);
        input1.setText("");
        panel3.setVisibility(View.GONE);
        panel4.setVisibility(View.VISIBLE);
        panel0.setVisibility(View.GONE);
        input4.setVisibility(View.GONE);
        warningText.setVisibility(View.GONE);
        radioPanel2.setVisibility(View.GONE);
        radioPanel1.setVisibility(View.GONE);
        radioPanel3.setVisibility(View.GONE);
        disableMenuPanel.setVisibility(View.GONE);

        disableText.setText(getActivity().getResources().getString(StringRes.deactive));
        enableText.setText(getActivity().getResources().getString(StringRes.active));
        checkText.setText(getActivity().getResources().getString(StringRes.check_status));

        // The hints give the accepted ranges, matching the checks in the send handler below.
        input1.setHint(getActivity().getResources().getString(StringRes.notice_time_5_to_600_seconds));
        input2.setHint(getActivity().getResources().getString(StringRes.speed_1_to_255_km));

        input1.setInputType(InputType.TYPE_CLASS_NUMBER);
        input2.setInputType(InputType.TYPE_CLASS_NUMBER);

        input2.setImeOptions(EditorInfo.IME_ACTION_DONE);

        input1.setText("");
        input2.setText("");
        input3.setText("");

        enableRadio.setChecked(true);

        if (enableRadio.isChecked()) {
            removeControlPanel.setVisibility(View.VISIBLE);
            enablePanel.setVisibility(View.VISIBLE);
            panel1.setVisibility(View.VISIBLE);
            panel2.setVisibility(View.VISIBLE);
            panel4.setVisibility(View.VISIBLE);
            panel3.setVisibility(View.GONE);
        } else if (disableRadio.isChecked()) {
            removeControlPanel.setVisibility(View.GONE);
            enablePanel.setVisibility(View.GONE);
            panel1.setVisibility(View.GONE);
            panel2.setVisibility(View.GONE);
            panel4.setVisibility(View.GONE);
            panel3.setVisibility(View.GONE);
        } else if (checkRadio.isChecked()) {
            panel1.setVisibility(View.GONE);
            panel2.setVisibility(View.GONE);
            panel4.setVisibility(View.GONE);
            panel3.setVisibility(View.GONE);
        }

        String[] values;

        values = new String[]{
                getString(StringRes.send_via),
                getString(StringRes.site),
                getString(StringRes.site_sMS),
        };

        // Same direction rule as the other second-spinner adapters, over the three send entries.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                LayoutRes.row_spn,
                values) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    v.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    v.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    v.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    v.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return v;
            }
        };
        adapter.setDropDownViewResource(LayoutRes.row_spn_dropdown);
        subSpinner.setAdapter(adapter);

        subSpinner.setSelection(0);

        subSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                if (i == 0) {
                    noticeSendMode = null;
                } else {
                    noticeSendMode = i - 1;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // None
            }
        });

        sendButton.setOnClickListener(v -> {
            timeText = "";
            speedText = "";

            if (ready) {
                ready = false;
                if (!NetworkUtils.isOnline(ControlFragment.this.getContext())) {
                    ready = true;
                    ToastUtils.show(
                            ControlFragment.this.getContext(),
                            ControlFragment.this.getActivity().getResources().getString(StringRes.error_failur_retrofit)
                    );
                    return;
                }

                if (enableRadio.isChecked()) {

                    if (!TextUtils.isEmpty(input1.getText().toString())) {
                        timeText = input1.getText().toString();
                    }
                    if (!TextUtils.isEmpty(input2.getText().toString())) {
                        speedText = input2.getText().toString();
                    }
                    // All three values are needed before any range check. Example: time 30, speed
                    // 120 and mode 0 call sendSpeedLimitCommand(TRUE, 120, 30, 0), with speed
                    // first as that method expects.
                    if (!TextUtils.isEmpty(speedText) && !TextUtils.isEmpty(timeText) && null != noticeSendMode) {
                        try {
                            // Integer.valueOf throws for text beyond int range, such as
                            // 99999999999. The catch reports it with the same time toast as a
                            // value out of range.
                            if (Integer.valueOf(timeText) < 5 || Integer.valueOf(timeText) > 600) {
                                ready = true;
                                ToastUtils.show(ControlFragment.this.getActivity(),ControlFragment.this.getString(StringRes.warning_time_should_between_5_and_600_seconds));
                                return;
                            }
                        } catch (NumberFormatException e) {
                            ready = true;
                            e.printStackTrace();
                            ToastUtils.show(ControlFragment.this.getActivity(),ControlFragment.this.getString(StringRes.warning_time_should_between_5_and_600_seconds));
                            return;
                        }

                        // Speed is checked only after the time passes. Example: time 30 with speed
                        // 300 shows the 1..255 toast.
                        try {
                            if (Integer.valueOf(speedText) < 1 || Integer.valueOf(speedText) > 255) {
                                ready = true;
                                ToastUtils.show(ControlFragment.this.getActivity(),ControlFragment.this.getString(StringRes.speed_should_between_1_and_255));
                                return;
                            }
                        } catch (NumberFormatException e) {
                            ready = true;
                            e.printStackTrace();
                            ToastUtils.show(ControlFragment.this.getActivity(),ControlFragment.this.getString(StringRes.speed_should_between_1_and_255));
                            return;
                        }

                        sendSpeedLimitCommand(Boolean.TRUE, Integer.parseInt(speedText), Integer.parseInt(timeText), noticeSendMode);
                    } else {
                        // Missing values are reported one at a time, in the order time, then
                        // speed, then mode.
                        if (TextUtils.isEmpty(timeText)) {
                            ready = true;
                            ToastUtils.show(ControlFragment.this.getActivity(),ControlFragment.this.getString(StringRes.time_send_notice_empty));
                            return;
                        } else if (TextUtils.isEmpty(speedText)) {
                            ready = true;
                            ToastUtils.show(
                                    ControlFragment.this.getActivity(),
                                    ControlFragment.this.getString(StringRes.speed_limit_empty)
                            );
                            return;
                        }

                        if (null == noticeSendMode) {
                            ready = true;
                            ToastUtils.show(ControlFragment.this.getActivity(),ControlFragment.this.getString(StringRes.specify_how_to_send));
                        }
                    }
                } else if (checkRadio.isChecked()) {
                    requestSpeedAlarmStatus();
                } else if (disableRadio.isChecked()) {
                    sendSpeedLimitCommand(Boolean.FALSE, null, null, null);
                }
                // Reached after every path that did not return above, including a started request,
                // and it sets ready true for all of them.
                ready = true;
            }
        });

    }

    /**
     * Vibration alarm type: only panel4 with the send-mode spinner built from siteOptions, so
     * vibrationSendMode is 0 to 2, or null for the prompt.
     */
    private void configureVibrationAlarm() {
        enableRadio.setOnCheckedChangeListener(enableRadioListener);
        checkRadio.setOnCheckedChangeListener(checkRadioListener);
        disableRadio.setOnCheckedChangeListener(disableRadioListener);

        ready = true;
        sendButton.setVisibility(View.VISIBLE);
        panel5.setVisibility(View.GONE);
        enableRadioPanel.setVisibility(View.VISIBLE);
        panel1.setVisibility(View.GONE);
        panel2.setVisibility(View.GONE);
        panel3.setVisibility(View.GONE);
        panel4.setVisibility(View.VISIBLE);
        panel0.setVisibility(View.GONE);
        input4.setVisibility(View.GONE);
        warningText.setVisibility(View.GONE);

        input1.setText("");
        input2.setText("");

        radioPanel1.setVisibility(View.GONE);
        radioPanel2.setVisibility(View.GONE);
        radioPanel3.setVisibility(View.GONE);
        disableMenuPanel.setVisibility(View.GONE);

        disableText.setText(getString(StringRes.deactive));
        enableText.setText(getString(StringRes.active));
        checkText.setText(getString(StringRes.check_status));

        enableRadio.setChecked(true);

        if (enableRadio.isChecked()) {
            panel4.setVisibility(View.VISIBLE);
            panel1.setVisibility(View.GONE);
            panel2.setVisibility(View.GONE);
            panel3.setVisibility(View.GONE);
        } else if (disableRadio.isChecked()) {
            panel4.setVisibility(View.GONE);
            panel1.setVisibility(View.GONE);
            panel2.setVisibility(View.GONE);
            panel3.setVisibility(View.GONE);
        } else if (checkRadio.isChecked()) {
            panel4.setVisibility(View.GONE);
            panel1.setVisibility(View.GONE);
            panel2.setVisibility(View.GONE);
            panel3.setVisibility(View.GONE);
        }

        // Same direction rule as the other second-spinner adapters, over siteOptions.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                LayoutRes.row_spn,
                siteOptions) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    v.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    v.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    v.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    v.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return v;
            }
        };

        adapter.setDropDownViewResource(LayoutRes.row_spn_dropdown);

        subSpinner.setAdapter(adapter);
        subSpinner.setSelection(0);

        subSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                if (i == 0) {
                    vibrationSendMode = null;
                } else {
                    vibrationSendMode = i - 1;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // None
            }
        });

        sendButton.setOnClickListener(v -> {
            if (ready) {
                ready = false;
                if (!NetworkUtils.isOnline(ControlFragment.this.getContext())) {
                    ready = true;
                    ToastUtils.show(
                            ControlFragment.this.getContext(),
                            ControlFragment.this.getActivity().getResources().getString(StringRes.error_failur_retrofit)
                    );
                    return;
                }

                // Enable needs a send mode. Check asks for the status, and disable sends FALSE
                // with a null mode.
                if (enableRadio.isChecked()) {
                    if (null != vibrationSendMode) {
                        sendVibrationAlarm(Boolean.TRUE, vibrationSendMode);
                    } else {
                        ready = true;
                        ToastUtils.show(ControlFragment.this.getActivity(),ControlFragment.this.getString(StringRes.specify_how_to_send));
                    }
                    return;
                }

                if (checkRadio.isChecked()) {
                    requestVibrationStatus();
                    return;
                }

                if (disableRadio.isChecked()) {
                    sendVibrationAlarm(Boolean.FALSE, null);
                }
            }
        });
    }

    /**
     * Time zone setting. The spinner offers two half-year entries, each mapped to its own GMT
     * hour.
     */
    private void configureGmtAlarm() {
        enableRadio.setOnCheckedChangeListener(enableRadioListener);
        checkRadio.setOnCheckedChangeListener(checkRadioListener);
        disableRadio.setOnCheckedChangeListener(disableRadioListener);

        ready = true;
        sendButton.setVisibility(View.VISIBLE);
        panel5.setVisibility(View.GONE);
        enableRadioPanel.setVisibility(View.VISIBLE);
        panel1.setVisibility(View.GONE);
        panel2.setVisibility(View.GONE);
        panel3.setVisibility(View.GONE);
        panel4.setVisibility(View.VISIBLE);
        panel0.setVisibility(View.GONE);
        input4.setVisibility(View.GONE);
        warningText.setVisibility(View.GONE);

        input1.setText("");
        input2.setText("");
        input3.setText("");

        radioPanel1.setVisibility(View.GONE);
        radioPanel2.setVisibility(View.GONE);
        radioPanel3.setVisibility(View.GONE);
        disableMenuPanel.setVisibility(View.GONE);

        disableText.setText(getString(StringRes.deactive));
        enableText.setText(getString(StringRes.active));
        checkText.setText(getString(StringRes.check_status));

        // Position 0 is a prompt, and positions 1 and 2 are the two half-year ranges mapped in the
        // listener below.
        String[] values = new String[]{
            getString(StringRes.select_time_range),
            getString(StringRes.first_six_months_),
            getString(StringRes.second_six_months),
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                LayoutRes.row_spn,
                values) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    v.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    v.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    v.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    v.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return v;
            }
        };

        adapter.setDropDownViewResource(LayoutRes.row_spn_dropdown);

        subSpinner.setAdapter(adapter);
        subSpinner.setSelection(0);

        // Checked after the adapter is set. If the radio's state changes, enableRadioListener
        // re-runs onOptionSelected.
        enableRadio.setChecked(true);

        if (enableRadio.isChecked()) {
            panel4.setVisibility(View.VISIBLE);
            panel1.setVisibility(View.GONE);
            panel2.setVisibility(View.GONE);
            panel3.setVisibility(View.GONE);
        } else if (disableRadio.isChecked()) {
            panel4.setVisibility(View.GONE);
            panel1.setVisibility(View.GONE);
            panel2.setVisibility(View.GONE);
            panel3.setVisibility(View.GONE);
        } else if (checkRadio.isChecked()) {
            panel4.setVisibility(View.GONE);
            panel1.setVisibility(View.GONE);
            panel2.setVisibility(View.GONE);
            panel3.setVisibility(View.GONE);
        }

        subSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                // Position 0 clears only gmtMinute. gmtHour and gmtZone keep their last
                // values, and the send check looks at gmtMinute alone.
                switch (i) {
                    case 0:
                        gmtMinute = null;
                        break;
                    case 1:
                        // Both real choices send zone "E" and 30 minutes. They differ only in the
                        // hour: 4 for the first half-year item, 3 for the second.
                        gmtMinute = 30;
                        gmtHour = 4;
                        gmtZone = "E";
                        break;
                    case 2:
                        gmtMinute = 30;
                        gmtHour = 3;
                        gmtZone = "E";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // None
            }
        });

        sendButton.setOnClickListener(v -> {

            if (ready) {
                ready = false;
                if (!NetworkUtils.isOnline(ControlFragment.this.getContext())) {
                    ready = true;
                    ToastUtils.show(
                            ControlFragment.this.getContext(),
                            ControlFragment.this.getActivity().getResources().getString(StringRes.error_failur_retrofit)
                    );
                    return;
                }

                if (enableRadio.isChecked()) {
                    // Only gmtMinute is tested. It is non-null exactly when position 1 or 2 was
                    // picked last, and those cases also set gmtHour and gmtZone.
                    if (null != gmtMinute) {
                        sendTimeZone();
                        return;
                    }
                    ready = true;
                    ToastUtils.show(
                            ControlFragment.this.getActivity(),
                            ControlFragment.this.getString(StringRes.please_specify_range)
                    );
                    return;
                }

                // Every radio other than enable ends up here. The range fields are cleared and the
                // spinner returns to the prompt, then requestTimeZoneStatus sends them with TRUE.
                gmtMinute = null;
                gmtHour = null;
                gmtZone = "";

                subSpinner.setSelection(0);

                requestTimeZoneStatus();
            }
        });
    }

    /**
     * Power cut alarm type. It takes two times in input1 and input2 and a mode from four entries,
     * so cutSendMode is 0 to 2, or null for the prompt. warningText shows the power cut notice.
     */
    private void configureCutElectricity() {
        enableRadio.setOnCheckedChangeListener(enableRadioListener);
        checkRadio.setOnCheckedChangeListener(checkRadioListener);
        disableRadio.setOnCheckedChangeListener(disableRadioListener);

        ready = true;
        sendButton.setVisibility(View.VISIBLE);
        panel5.setVisibility(View.GONE);
        enableRadioPanel.setVisibility(View.VISIBLE);
        panel1.setVisibility(View.VISIBLE);
        input1.setVisibility(View.VISIBLE);
        input2.setVisibility(View.VISIBLE);
        panel2.setVisibility(View.VISIBLE);
        panel3.setVisibility(View.GONE);
        panel4.setVisibility(View.VISIBLE);
        panel0.setVisibility(View.GONE);
        input4.setVisibility(View.GONE);
        warningText.setVisibility(View.VISIBLE);
        radioPanel1.setVisibility(View.GONE);
        radioPanel2.setVisibility(View.GONE);
        radioPanel3.setVisibility(View.GONE);
        disableMenuPanel.setVisibility(View.GONE);

        input1.setText("");
        input2.setText("");
        input3.setText("");

        // Number keyboards for both times, with Next moving from the first to the second.
        input1.setInputType(InputType.TYPE_CLASS_NUMBER);
        input2.setInputType(InputType.TYPE_CLASS_NUMBER);

        input1.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        input2.setImeOptions(EditorInfo.IME_ACTION_DONE);

        disableText.setText(getActivity().getResources().getString(StringRes.deactive));
        enableText.setText(getActivity().getResources().getString(StringRes.active));
        checkText.setText(getActivity().getResources().getString(StringRes.check_status));

        warningText.setText(getActivity().getResources().getString(StringRes.warning_power_device_cut_off));

        input1.setHint(getActivity().getResources().getString(StringRes.tme_1_2_seconds_to_60_seconds));
        input2.setHint(getActivity().getResources().getString(StringRes.tme_2_2_seconds_to_60_seconds));

        String[] values;
        values = new String[]{
                getString(StringRes.send_via),
                getString(StringRes.site),
                getString(StringRes.site_sMS),
                getString(StringRes.site_phone_call_sms),
        };

        enableRadio.setChecked(true);

        if (enableRadio.isChecked()) {
            removeControlPanel.setVisibility(View.VISIBLE);
            enablePanel.setVisibility(View.VISIBLE);
            panel4.setVisibility(View.VISIBLE);
            panel1.setVisibility(View.VISIBLE);
            panel2.setVisibility(View.VISIBLE);
            panel3.setVisibility(View.GONE);
        } else if (disableRadio.isChecked()) {
            removeControlPanel.setVisibility(View.GONE);
            enablePanel.setVisibility(View.GONE);
            panel4.setVisibility(View.GONE);
            panel1.setVisibility(View.GONE);
            panel2.setVisibility(View.GONE);
            panel3.setVisibility(View.GONE);
        } else if(checkRadio.isChecked()) {
            removeControlPanel.setVisibility(View.GONE);
            enablePanel.setVisibility(View.GONE);
            panel4.setVisibility(View.GONE);
            panel1.setVisibility(View.GONE);
            panel2.setVisibility(View.GONE);
            panel3.setVisibility(View.GONE);
        }

        // Same direction rule as the other second-spinner adapters, over the four-entry list built
        // above.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                LayoutRes.row_spn,
                values) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    v.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    v.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    v.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    v.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return v;
            }
        };

        adapter.setDropDownViewResource(LayoutRes.row_spn_dropdown);

        subSpinner.setAdapter(adapter);
        subSpinner.setSelection(0);

        subSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                if (i == 0) {
                    cutSendMode = null;
                } else {
                    cutSendMode = i - 1;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // None
            }
        });

        sendButton.setOnClickListener(v -> {

            // Reset on every press, so 0 stands for an empty field in the checks below.
            firstTime  = 0;
            secondTime = 0;

            if (ready) {
                ready = false;
                if (!NetworkUtils.isOnline(ControlFragment.this.getContext())) {
                    ready = true;
                    ToastUtils.show(
                            ControlFragment.this.getContext(),
                            ControlFragment.this.getActivity().getResources().getString(StringRes.error_failur_retrofit)
                    );
                    return;
                }

                if (enableRadio.isChecked()) {
                    // Empty text keeps 0. Text that is not a valid int shows the first-time toast
                    // and returns.
                    try {
                        if (!TextUtils.isEmpty(input1.getText().toString())) {
                            firstTime = Integer.valueOf(input1.getText().toString());
                        }
                        ready = true;
                    } catch (NumberFormatException e) {
                        ready = true;
                        e.printStackTrace();
                        ToastUtils.show(
                                ControlFragment.this.getActivity(),
                                ControlFragment.this.getString(StringRes.first_time_between_2_and_60_seconds)
                        );
                        return;
                    }

                    try {
                        if (!TextUtils.isEmpty(input2.getText().toString())) {
                            secondTime = Integer.valueOf(input2.getText().toString());
                        }
                        ready = true;
                    } catch (NumberFormatException e) {
                        ready = true;
                        e.printStackTrace();
                        ToastUtils.show(
                                ControlFragment.this.getActivity(),
                                ControlFragment.this.getString(StringRes.second_time_between_1_and_3600_seconds)
                        );
                        return;
                    }

                    // Example: first 5, second 120 and mode 1 send sendCutCommand(TRUE, 5, 120,
                    // 1). A first time of 70 gives the 2..60 toast, and first 5 with second 4000
                    // gives the 1..3600 toast.
                    if (firstTime != 0 && secondTime != 0 && cutSendMode != null) {
                        if (firstTime >= 2 && firstTime <= 60) {
                            if (secondTime >= 1 && secondTime <= 3600) {
                                // Send parameters
                                sendCutCommand(Boolean.TRUE, firstTime, secondTime, cutSendMode);
                                return;
                            }
                            ready = true;
                            ToastUtils.show(
                                    ControlFragment.this.getActivity(),
                                    ControlFragment.this.getString(StringRes.second_time_between_1_and_3600_seconds)
                            );
                            return;
                        }
                        ready = true;
                        ToastUtils.show(
                                ControlFragment.this.getActivity(),
                                ControlFragment.this.getString(StringRes.first_time_between_2_and_60_seconds)
                        );
                        return;
                    }

                    // When something is missing, the mode is reported first, then the first time,
                    // then the second. A typed 0 counts as missing.
                    if (null == cutSendMode) {
                        ready = true;
                        ToastUtils.show(
                                ControlFragment.this.getActivity(),
                                ControlFragment.this.getString(StringRes.specify_how_to_send)
                        );
                        return;
                    }

                    if (firstTime == 0) {
                        ready = true;
                        ToastUtils.show(
                                ControlFragment.this.getActivity(),
                                ControlFragment.this.getString(StringRes.specify_first_time)
                        );
                        return;
                    }

                    if (secondTime == 0) {
                        ready = true;
                        ToastUtils.show(
                                ControlFragment.this.getActivity(),
                                ControlFragment.this.getString(StringRes.specify_second_time)
                        );
                        return;
                    }
                    ready = true;
                } else if(checkRadio.isChecked()) {
                    requestPowerCutStatus();
                } else if(disableRadio.isChecked()) {
                    sendCutCommand(Boolean.FALSE, null, null, null);
                }
            }
        });

    }

    /**
     * Door alarm type. Commands are built here as strings: DOORALM,ON,<mode># for enable, DOORALM#
     * for check and DOORALM,OFF# for disable, all sent through sendDoorAlarmCommand. Its handler
     * does not consult ready.
     */
    private void configureDoorAlarm() {
        enableRadio.setOnCheckedChangeListener(enableRadioListener);
        checkRadio.setOnCheckedChangeListener(checkRadioListener);
        disableRadio.setOnCheckedChangeListener(disableRadioListener);

        ready = true;
        sendButton.setVisibility(View.VISIBLE);
        panel5.setVisibility(View.GONE);
        enableRadioPanel.setVisibility(View.VISIBLE);
        input1.setVisibility(View.GONE);
        panel1.setVisibility(View.GONE);
        input2.setVisibility(View.GONE);
        panel2.setVisibility(View.GONE);
        panel3.setVisibility(View.GONE);
        panel4.setVisibility(View.VISIBLE);
        panel0.setVisibility(View.GONE);
        input4.setVisibility(View.GONE);
        warningText.setVisibility(View.GONE);

        input1.setText("");
        input2.setText("");

        radioPanel1.setVisibility(View.GONE);
        radioPanel2.setVisibility(View.GONE);
        radioPanel3.setVisibility(View.GONE);
        // Hides radioX3 and the car menu that the alarm interface type may have left shown.
        radioX3.setVisibility(View.GONE);
        disableMenuPanel.setVisibility(View.GONE);
        menuLayout.setVisibility(View.GONE);

        disableText.setText(getString(StringRes.deactive));
        enableText.setText(getString(StringRes.active));
        checkText.setText(getString(StringRes.check_status));

        // Same direction rule as the other second-spinner adapters, over siteOptions.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                LayoutRes.row_spn,
                siteOptions) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    v.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    v.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    v.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    v.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return v;
            }
        };

        adapter.setDropDownViewResource(LayoutRes.row_spn_dropdown);

        subSpinner.setAdapter(adapter);
        subSpinner.setSelection(0);

        enableRadio.setChecked(true);

        // enable was just checked, so panel4 with the spinner ends up visible.
        if (enableRadio.isChecked()) {
            panel4.setVisibility(View.VISIBLE);
        } else if(disableRadio.isChecked()) {
            panel4.setVisibility(View.GONE);
        } else if(checkRadio.isChecked()) {
            panel4.setVisibility(View.GONE);
        }

        subSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                if (i == 0) {
                    alarmSendMode = null;
                } else {
                    alarmSendMode = i - 1;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // None
            }
        });

        sendButton.setOnClickListener(v -> {

            if (NetworkUtils.isOnline(ControlFragment.this.getContext())) {
                if (enableRadio.isChecked()) {
                    if (null != alarmSendMode) {
                        // Example: site_sMS is position 2 in siteOptions, so alarmSendMode is 1
                        // and the command is DOORALM,ON,1#.
                        commandText = "DOORALM,ON," + alarmSendMode + "#";
                        sendDoorAlarmCommand(commandText);
                    } else {
                        ToastUtils.show(ControlFragment.this.getActivity(),ControlFragment.this.getString(StringRes.specify_how_to_send));
                    }
                    return;
                }
                if (checkRadio.isChecked()) {
                    commandText = "DOORALM#";
                    sendDoorAlarmCommand("DOORALM#");
                    return;
                }
                if (disableRadio.isChecked()) {
                    commandText = "DOORALM,OFF#";
                    sendDoorAlarmCommand("DOORALM,OFF#");
                }
            } else {
                ToastUtils.show(
                        ControlFragment.this.getContext(),
                        ControlFragment.this.getActivity().getResources().getString(StringRes.error_failur_retrofit)
                );
            }
        });
    }

    /**
     * ACC alarm type. It takes a notification time in input4, shown through panel0, and a mode
     * from sendViaOptions. sendViaOptions has three entries, so alarmSendMode is 0 or 1. Commands
     * go to sendAccAlarmCommand, and the handler does not consult ready.
     */
    private void configureAccAlarm() {
        enableRadio.setOnCheckedChangeListener(enableRadioListener);
        checkRadio.setOnCheckedChangeListener(checkRadioListener);
        disableRadio.setOnCheckedChangeListener(disableRadioListener);

        ready = true;
        sendButton.setVisibility(View.VISIBLE);
        panel5.setVisibility(View.GONE);
        enableRadioPanel.setVisibility(View.VISIBLE);
        input3.setVisibility(View.GONE);
        input2.setVisibility(View.GONE);
        input1.setVisibility(View.GONE);
        panel2.setVisibility(View.GONE);
        panel3.setVisibility(View.GONE);
        panel4.setVisibility(View.VISIBLE);
        panel0.setVisibility(View.VISIBLE);
        input4.setVisibility(View.VISIBLE);
        enablePanel.setVisibility(View.VISIBLE);
        warningText.setVisibility(View.GONE);

        input1.setText("");
        input2.setText("");
        input3.setText("");
        input4.setText("");

        radioPanel1.setVisibility(View.GONE);
        radioPanel2.setVisibility(View.GONE);
        radioPanel3.setVisibility(View.GONE);
        radioX3.setVisibility(View.GONE);
        disableMenuPanel.setVisibility(View.GONE);
        menuLayout.setVisibility(View.GONE);

        disableText.setText(getString(StringRes.deactive));
        enableText.setText(getString(StringRes.active));
        checkText.setText(getString(StringRes.check_status));

        enableRadio.setChecked(true);

        // enable was just checked, so panel4 and panel0 end up visible.
        if (enableRadio.isChecked()) {
            enablePanel.setVisibility(View.VISIBLE);
            panel4.setVisibility(View.VISIBLE);
            panel0.setVisibility(View.VISIBLE);
        } else {
            panel4.setVisibility(View.GONE);
            panel0.setVisibility(View.GONE);
        }

        // Same direction rule as the other second-spinner adapters, over the three sendViaOptions
        // entries.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                LayoutRes.row_spn,
                sendViaOptions) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    v.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    v.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    v.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    v.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return v;
            }
        };

        adapter.setDropDownViewResource(LayoutRes.row_spn_dropdown);

        subSpinner.setAdapter(adapter);
        subSpinner.setSelection(0);

        subSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                if (i == 0) {
                    alarmSendMode = null;
                } else {
                    alarmSendMode = i - 1;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // None
            }
        });

        sendButton.setOnClickListener(v -> {

            if (NetworkUtils.isOnline(ControlFragment.this.getContext())) {
                if (enableRadio.isChecked()) {
                    try {
                        // An empty or non-numeric input4 throws here and shows the enter_time
                        // toast before any other check.
                        timeValue = Integer.valueOf(input4.getText().toString());
                    } catch (NumberFormatException e) {
                        ToastUtils.show(ControlFragment.this.getActivity(),ControlFragment.this.getString(StringRes.enter_time));
                        return;
                    }

                    if (enableRadio.isChecked()) {
                        // Accepted times are 5 to 60. Example: mode 0 and time 10 give
                        // ACCALM,ON,0,10#.
                        if (timeValue < 5 || timeValue > 60) {
                            ToastUtils.show(ControlFragment.this.getActivity(),ControlFragment.this.getString(StringRes.time_should_not_more_60_less_than_1));
                            return;
                        }
                        if (null != alarmSendMode) {
                            commandText = "ACCALM,ON," + alarmSendMode + "," + timeValue + "#";
                            sendAccAlarmCommand(commandText);
                        } else {
                            ToastUtils.show(ControlFragment.this.getActivity(),ControlFragment.this.getString(StringRes.specify_how_to_send));
                        }
                    }
                    return;
                }
                if (disableRadio.isChecked()) {
                    commandText = "ACCALM,OFF#";
                    sendAccAlarmCommand("ACCALM,OFF#");
                    return;
                }
                if (checkRadio.isChecked()) {
                    commandText = "ACCALM#";
                    sendAccAlarmCommand("ACCALM#");
                } else {
                    // Reached only when none of the three radios is checked.
                    ToastUtils.show(ControlFragment.this.getActivity(),ControlFragment.this.getString(StringRes.enter_notification_time));
                }
            } else {
                ToastUtils.show(
                        ControlFragment.this.getContext(),
                        ControlFragment.this.getActivity().getResources().getString(StringRes.error_failur_retrofit)
                );
            }
        });
    }

    /**
     * Alarm interface type. It shows a purchase notice, then offers the three radios plus radioX3,
     * which opens the car menu. The send button sends CAR strings. The four direction buttons and
     * the center long press send the car commands, and all of them go through sendCarCommand and
     * the shared ready flag.
     */
    private void configureAlarmInterface() {
        enableRadio.setOnCheckedChangeListener(enableRadioListener);
        checkRadio.setOnCheckedChangeListener(checkRadioListener);
        disableRadio.setOnCheckedChangeListener(disableRadioListener);

        DialogUtils.showMessageDialog(
                getFragmentManager(),
                getString(StringRes.use_feature_purchased_device),
                ControlFragment.this.getActivity()
        );

        ready = true;
        panel5.setVisibility(View.GONE);
        enableRadioPanel.setVisibility(View.VISIBLE);
        panel1.setVisibility(View.GONE);
        panel2.setVisibility(View.GONE);
        panel3.setVisibility(View.GONE);
        panel4.setVisibility(View.VISIBLE);
        panel0.setVisibility(View.GONE);
        input4.setVisibility(View.GONE);
        warningText.setVisibility(View.GONE);

        input1.setText("");
        input2.setText("");

        radioPanel1.setVisibility(View.GONE);
        radioPanel2.setVisibility(View.GONE);
        radioPanel3.setVisibility(View.GONE);

        // The only type that shows radioX3; alarmSwitchListener is attached to it just below.
        radioX3.setVisibility(View.VISIBLE);

        disableMenuPanel.setVisibility(View.GONE);
        menuLayout.setVisibility(View.GONE);

        disableText.setText(getString(StringRes.disable_alarm_notifications));
        enableText.setText(getString(StringRes.enable_alarm_notifications));
        checkText.setText(getString(StringRes.status_of_alarm_notifications));

        radioX3.setOnCheckedChangeListener(alarmSwitchListener);

        String[] values = new String[]{
            getString(StringRes.send_via),
            getString(StringRes.site),
            getString(StringRes.site_sMS),
        };

        // Same direction rule as the other second-spinner adapters, over three entries, so
        // alarmSendMode is 0 or 1.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                LayoutRes.row_spn,
                values) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    v.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    v.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    v.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    v.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return v;
            }
        };

        adapter.setDropDownViewResource(LayoutRes.row_spn_dropdown);

        subSpinner.setAdapter(adapter);
        subSpinner.setSelection(0);

        // This method checks no radio, so whichever radio was left checked decides whether panel4
        // shows.
        if (enableRadio.isChecked()) {
            panel4.setVisibility(View.VISIBLE);
        } else if(disableRadio.isChecked()) {
            panel4.setVisibility(View.GONE);
        } else if(checkRadio.isChecked()) {
            panel4.setVisibility(View.GONE);
        }

        subSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                if (i == 0) {
                    alarmSendMode = null;
                } else {
                    alarmSendMode = i - 1;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // None
            }
        });

        sendButton.setOnClickListener(v -> {
            if (ready) {
                ready = false;
                if (!NetworkUtils.isOnline(ControlFragment.this.getContext())) {
                    ready = true;
                    ToastUtils.show(
                            ControlFragment.this.getContext(),
                            ControlFragment.this.getActivity().getResources().getString(StringRes.error_failur_retrofit)
                    );
                    return;
                }

                if (enableRadio.isChecked()) {
                    if (null != alarmSendMode) {
                        // Example: mode 1 gives CAR,ON,1#.
                        commandText = "CAR,ON," + alarmSendMode + "#";
                        sendCarCommand(commandText);
                    } else {
                        ready = true;
                        ToastUtils.show(ControlFragment.this.getActivity(),ControlFragment.this.getString(StringRes.specify_how_to_send));
                    }
                    return;
                }
                if (checkRadio.isChecked()) {
                    commandText = "CAR#";
                    sendCarCommand("CAR#");
                    return;
                }
                if (disableRadio.isChecked()) {
                    commandText = "CAR,OFF#";
                    sendCarCommand("CAR,OFF#");
                }
            }
        });

        // Each direction button takes the same steps: claim ready, check the network, swap the
        // menu image, send. When offline, ready is restored and a toast is shown.
        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (ready) {
                    ready = false;
                    if (NetworkUtils.isOnline(ControlFragment.this.getContext())) {
                        // The image marks the pressed direction until the reply, or a cancel,
                        // restores DrawableResources.menu.
                        menuButton.setImageResource(DrawableResources.menu_button_click_top);
                        sendCarCommand(armCommand);

                    } else {
                        ready = true;
                        ToastUtils.show(
                                ControlFragment.this.getContext(),
                                ControlFragment.this.getActivity().getResources().getString(StringRes.error_failur_retrofit)
                        );
                    }

                }
            }
        });

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ready) {
                    ready = false;
                    if (NetworkUtils.isOnline(ControlFragment.this.getContext())) {
                        menuButton.setImageResource(DrawableResources.menu_button_click_left);
                        sendCarCommand(disarmCommand);

                    } else {
                        ready = true;
                        ToastUtils.show(
                                ControlFragment.this.getContext(),
                                ControlFragment.this.getActivity().getResources().getString(StringRes.error_failur_retrofit)
                        );
                    }

                }
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ready) {
                    ready = false;
                    if (NetworkUtils.isOnline(ControlFragment.this.getContext())) {
                        menuButton.setImageResource(DrawableResources.menu_button_click_right);
                        sendCarCommand(searchCommand);

                    } else {
                        ready = true;
                        ToastUtils.show(
                                ControlFragment.this.getContext(),
                                ControlFragment.this.getActivity().getResources().getString(StringRes.error_failur_retrofit)
                        );
                    }

                }
            }
        });

        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ready) {
                    ready = false;
                    if (NetworkUtils.isOnline(ControlFragment.this.getContext())) {
                        menuButton.setImageResource(DrawableResources.menu_button_click_bottom);
                        sendCarCommand(silentCommand);
                    } else {
                        ready = true;
                        ToastUtils.show(
                                ControlFragment.this.getContext(),
                                ControlFragment.this.getActivity().getResources().getString(StringRes.error_failur_retrofit)
                        );
                    }
                }
            }
        });

        // Clicks do nothing, so only the touch listener below acts on this button.
        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The trunk command needs a long press: the countdown sends it when it finishes
        centerButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // A touch down starts a new countdown from pressCount 0. Returning true keeps
                    // the up and cancel events of this gesture coming to this listener.
                    case MotionEvent.ACTION_DOWN:
                        longPressing = true;
                        counterText.setVisibility(View.VISIBLE);
                        counterText.setText("");
                        pressCount = 0;
                        startCountdown();
                        return true;
                    // A release before the countdown ends cancels it and, with pressCount under 3,
                    // shows the hint. After onFinish pressCount is 3, so no hint shows.
                    case MotionEvent.ACTION_UP:
                        longPressing = false;
                        counterText.setVisibility(View.GONE);
                        counterText.setText("");
                        cancelCountdown();
                        if ( pressCount < 3) {
                            ToastUtils.show(
                                    ControlFragment.this.getContext(),
                                    ControlFragment.this.getActivity().getResources().getString(StringRes.trunk_long_click)
                            );
                        }
                        return true;
                    // A cancel, as when a parent such as the ScrollView takes over the gesture, is
                    // handled like an early release.
                    case MotionEvent.ACTION_CANCEL:
                        longPressing = false;
                        counterText.setVisibility(View.GONE);
                        counterText.setText("");
                        cancelCountdown();
                        if ( pressCount < 3) {
                            ToastUtils.show(
                                    ControlFragment.this.getContext(),
                                    ControlFragment.this.getActivity().getResources().getString(StringRes.trunk_long_click)
                            );
                        }
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });

        // View.setOnScrollChangeListener exists only from API 23, hence the version check. On
        // older versions scrolling does not cancel the long press.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    counterText.setVisibility(View.GONE);
                    counterText.setText("");
                    // pressCount is zeroed before the check below, so a scroll during a long press
                    // always shows the hint.
                    pressCount = 0;
                    if (longPressing) {
                        longPressing = false;
                        cancelCountdown();
                        if ( pressCount < 3) {
                            ToastUtils.show(
                                    ControlFragment.this.getContext(),
                                    ControlFragment.this.getActivity().getResources().getString(StringRes.trunk_long_click)
                            );
                        }
                    }
                }
            });
        }
    }
    //endregion

    //region :: Animation
    private void showMenuPanel() {
        // Grows the car menu to 0.9 on both axes over animLongMs, with two animators started
        // together. Visibility is set right after they start.
        ObjectAnimator animationX = ObjectAnimator.ofFloat(menuLayout, "scaleX", .9f);
        animationX.setDuration(animLongMs);
        animationX.start();

        ObjectAnimator animationY = ObjectAnimator.ofFloat(menuLayout, "scaleY", .9f);
        animationY.setDuration(animLongMs);
        animationY.start();

        menuLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shrinks the car menu to 0.001 on both axes over animShortMs. Visibility is left unchanged,
     * so the menu keeps its layout space.
     */
    private void hideMenuPanel() {
        ObjectAnimator animationX = ObjectAnimator.ofFloat(menuLayout, "scaleX", 0.001f);
        animationX.setDuration(animShortMs);
        animationX.start();

        ObjectAnimator animationY = ObjectAnimator.ofFloat(menuLayout, "scaleY", 0.001f);
        animationY.setDuration(animShortMs);
        animationY.start();
    }
    //endregion

    //region :: Listeners
    private CompoundButton.OnCheckedChangeListener checkRadioListener = new CompoundButton.OnCheckedChangeListener() {
        // Runs only for the newly checked state. It shrinks the car menu and unchecks the other
        // radios, whose listeners then get isChecked false and do nothing. It then hides the input
        // rows of the current controlMode, leaving a status request.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                hideMenuPanel();

                enableRadio.setChecked(false);
                disableRadio.setChecked(false);
                radioX3.setChecked(false);

                switch (controlMode) {
                    case EMERGENCY_NUMBERS:
                        // For emergency numbers the delete rows stay listed, while the number
                        // inputs and removeControlPanel are hidden.
                        radioPanel1.setVisibility(View.VISIBLE);
                        radioPanel2.setVisibility(View.VISIBLE);
                        radioPanel3.setVisibility(View.VISIBLE);
                        removeControlPanel.setVisibility(View.GONE);
                        panel1.setVisibility(View.GONE);
                        panel2.setVisibility(View.GONE);
                        panel3.setVisibility(View.GONE);
                        panel4.setVisibility(View.GONE);
                        break;

                    case ALARMSPEED:
                        panel1.setVisibility(View.GONE);
                        panel2.setVisibility(View.GONE);
                        panel4.setVisibility(View.GONE);
                        break;

                    case VIBRATION_ALARM:
                        panel4.setVisibility(View.GONE);
                        break;

                    case MOVE_ALARM:
                        panel4.setVisibility(View.GONE);
                        panel1.setVisibility(View.GONE);
                        break;

                    case ALARMCUTELECTRICITY:
                        removeControlPanel.setVisibility(View.GONE);
                        enablePanel.setVisibility(View.GONE);
                        panel4.setVisibility(View.GONE);
                        panel1.setVisibility(View.GONE);
                        panel2.setVisibility(View.GONE);
                        break;

                    case ALARMBATRY:
                        panel4.setVisibility(View.GONE);
                        enablePanel.setVisibility(View.GONE);
                        break;

                    case CONTROLOIL:
                        panel1.setVisibility(View.GONE);
                        break;

                    case GMT:
                        panel4.setVisibility(View.GONE);
                        break;

                    case X3:
                        panel4.setVisibility(View.GONE);
                        // Brings the send button back after alarmSwitchListener hid it, so the
                        // CAR# check can be sent.
                        sendButton.setVisibility(View.VISIBLE);
                        break;

                    case ACCALARM:
                        panel4.setVisibility(View.GONE);
                        panel0.setVisibility(View.GONE);
                        break;

                    case DOORALARM:
                        panel4.setVisibility(View.GONE);
                        break;

                    default:
                        // SELECT, ORGINALPHONE and CREDITSIMCARD land here and hide the whole
                        // form.
                        containerPanel.setVisibility(View.GONE);
                        counterText.setVisibility(View.GONE);
                        break;
                }
            }
        }
    };

    /**
     * Mirror of the check listener for the off choice. Rows stay visible only where disabling
     * needs input: the delete checkboxes for emergency numbers and the password row for oil
     * control.
     */
    private CompoundButton.OnCheckedChangeListener disableRadioListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                hideMenuPanel();

                checkRadio.setChecked(false);
                enableRadio.setChecked(false);
                radioX3.setChecked(false);

                // This switch has no GMT case, so for GMT it reaches default and hides
                // containerPanel. onOptionSelected already hides disablePanel for GMT.
                switch (controlMode) {
                    case EMERGENCY_NUMBERS:
                        radioPanel1.setVisibility(View.VISIBLE);
                        radioPanel2.setVisibility(View.VISIBLE);
                        radioPanel3.setVisibility(View.VISIBLE);
                        removeControlPanel.setVisibility(View.VISIBLE);
                        panel1.setVisibility(View.GONE);
                        panel2.setVisibility(View.GONE);
                        panel3.setVisibility(View.GONE);
                        enablePanel.setVisibility(View.GONE);
                        break;

                    case ALARMSPEED:
                        removeControlPanel.setVisibility(View.GONE);
                        enablePanel.setVisibility(View.GONE);
                        panel1.setVisibility(View.GONE);
                        panel2.setVisibility(View.GONE);
                        panel4.setVisibility(View.GONE);
                        break;

                    case VIBRATION_ALARM:
                        panel4.setVisibility(View.GONE);
                        break;

                    case MOVE_ALARM:
                        removeControlPanel.setVisibility(View.GONE);
                        enablePanel.setVisibility(View.GONE);
                        panel4.setVisibility(View.GONE);
                        panel1.setVisibility(View.GONE);
                        break;

                    case ALARMCUTELECTRICITY:
                        removeControlPanel.setVisibility(View.GONE);
                        enablePanel.setVisibility(View.GONE);
                        panel4.setVisibility(View.GONE);
                        panel1.setVisibility(View.GONE);
                        panel2.setVisibility(View.GONE);
                        break;

                    case ALARMBATRY:
                        panel4.setVisibility(View.GONE);
                        enablePanel.setVisibility(View.GONE);
                        break;

                    case CONTROLOIL:
                        removeControlPanel.setVisibility(View.VISIBLE);
                        enablePanel.setVisibility(View.VISIBLE);
                        panel4.setVisibility(View.GONE);
                        panel1.setVisibility(View.VISIBLE);
                        break;

                    case X3:
                        sendButton.setVisibility(View.VISIBLE);
                        panel4.setVisibility(View.GONE);
                        break;

                    case ACCALARM:
                        panel4.setVisibility(View.GONE);
                        panel0.setVisibility(View.GONE);
                        break;

                    case DOORALARM:
                        panel4.setVisibility(View.GONE);
                        break;

                    default:
                        containerPanel.setVisibility(View.GONE);
                        counterText.setVisibility(View.GONE);
                        break;
                }
            }
        }
    };

    /**
     * Unlike the other two, it calls onOptionSelected first. That call re-runs the selected type's
     * configure method, resetting its inputs and spinner and writing controlMode, and only then is
     * the switch below reached.
     */
    private CompoundButton.OnCheckedChangeListener enableRadioListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                onOptionSelected();
                hideMenuPanel();
                checkRadio.setChecked(false);
                disableRadio.setChecked(false);
                radioX3.setChecked(false);

                switch (controlMode) {
                    case EMERGENCY_NUMBERS:
                        radioPanel1.setVisibility(View.GONE);
                        radioPanel2.setVisibility(View.GONE);
                        radioPanel3.setVisibility(View.GONE);
                        removeControlPanel.setVisibility(View.GONE);
                        panel1.setVisibility(View.VISIBLE);
                        panel2.setVisibility(View.VISIBLE);
                        panel3.setVisibility(View.VISIBLE);
                        enablePanel.setVisibility(View.VISIBLE);
                        panel4.setVisibility(View.GONE);
                        input4.setVisibility(View.GONE);
                        break;

                    case ALARMSPEED:
                        removeControlPanel.setVisibility(View.VISIBLE);
                        enablePanel.setVisibility(View.VISIBLE);
                        panel1.setVisibility(View.VISIBLE);
                        panel2.setVisibility(View.VISIBLE);
                        panel4.setVisibility(View.VISIBLE);
                        break;

                    case VIBRATION_ALARM:
                        panel4.setVisibility(View.VISIBLE);
                        break;

                    case MOVE_ALARM:
                        removeControlPanel.setVisibility(View.VISIBLE);
                        enablePanel.setVisibility(View.VISIBLE);
                        panel4.setVisibility(View.VISIBLE);
                        panel1.setVisibility(View.VISIBLE);
                        break;

                    case ALARMCUTELECTRICITY:
                        removeControlPanel.setVisibility(View.VISIBLE);
                        enablePanel.setVisibility(View.VISIBLE);
                        panel4.setVisibility(View.VISIBLE);
                        panel1.setVisibility(View.VISIBLE);
                        panel2.setVisibility(View.VISIBLE);
                        break;

                    case ALARMBATRY:
                        panel4.setVisibility(View.VISIBLE);
                        enablePanel.setVisibility(View.VISIBLE);
                        break;

                    case CONTROLOIL:
                        removeControlPanel.setVisibility(View.VISIBLE);
                        enablePanel.setVisibility(View.VISIBLE);
                        panel4.setVisibility(View.GONE);
                        panel1.setVisibility(View.VISIBLE);
                        break;

                    case GMT:
                        panel4.setVisibility(View.VISIBLE);
                        break;

                    case X3:
                        sendButton.setVisibility(View.VISIBLE);
                        panel4.setVisibility(View.VISIBLE);
                        break;

                    case ACCALARM:
                        panel4.setVisibility(View.VISIBLE);
                        panel0.setVisibility(View.VISIBLE);
                        break;

                    case DOORALARM:
                        panel4.setVisibility(View.VISIBLE);
                        break;

                    default:
                        containerPanel.setVisibility(View.GONE);
                        counterText.setVisibility(View.GONE);
                        break;
                }
            }
        }
    };

    /**
     * radioX3 handler. Switching to the car menu hides the counter, the send button and panel4,
     * grows the menu, then unchecks the three radios. Their listeners get isChecked false and do
     * nothing, so the menu stays open until another radio is chosen.
     */
    private CompoundButton.OnCheckedChangeListener alarmSwitchListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                counterText.setVisibility(View.GONE);
                counterText.setText("");
                sendButton.setVisibility(View.GONE);
                panel4.setVisibility(View.GONE);

                showMenuPanel();

                checkRadio.setChecked(false);
                disableRadio.setChecked(false);
                enableRadio.setChecked(false);
            }
        }
    };
    //endregion

    void startCountdown() {
        // Runs countdownMs in tickMs steps. Each tick increments pressCount and shows it while it
        // is below 4. onFinish sets pressCount to 3, so the release that follows shows no hint. It
        // then sends trunkCommand if ready allows, with the same network check as the direction
        // buttons.
        countdownTimer = new CountDownTimer(countdownMs, tickMs) {
            @Override
            public void onTick(long millisUntilFinished) {
                pressCount++;
                if ( pressCount < 4 ) {
                    counterText.setText(String.valueOf(pressCount));
                }
            }

            @Override
            public void onFinish() {
                pressCount = 3;
                if (ready) {
                    ready = false;
                    if (!NetworkUtils.isOnline(ControlFragment.this.getContext())) {
                        ready = true;
                        ToastUtils.show(
                                ControlFragment.this.getContext(),
                                ControlFragment.this.getActivity().getResources().getString(StringRes.error_failur_retrofit)
                        );
                        return;
                    }

                    menuButton.setImageResource(DrawableResources.menu_button_click_middle);
                    sendCarCommand(trunkCommand);
                }
            }
        }.start();

    }

    /**
     * Does nothing when no countdown has been started yet.
     */
    void cancelCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    /**
     * Builds the screen once per view. It binds every view, reads the DeviceInformation passed
     * under the "item" argument key, fills the first spinner from CommandMenuBuilder for the
     * device model and installs the spinner listeners. The configure methods and radio listeners
     * rely on every field bound here.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {

        View view = inflater.inflate(LayoutRes.fragment_control, container, false);

        // Marks this screen as current; onDestroyView sets the marker back to "first".
        AppSettings.setCurrentFragment(getActivity(), ControlFragment.class.getName());

        rootContainer = view.findViewById(IdRes.container);

        // sendViaOptions has three entries and siteOptions four. The extra last entry gives the
        // siteOptions spinners a third mode, index 2.
        sendViaOptions = new String[]{
            getActivity().getResources().getString(StringRes.send_via),
            getActivity().getResources().getString(StringRes.site),
            getActivity().getResources().getString(StringRes.site_sMS),
        };

        siteOptions = new String[]{
            getActivity().getResources().getString(StringRes.send_via),
            getActivity().getResources().getString(StringRes.site),
            getActivity().getResources().getString(StringRes.site_sMS),
            getActivity().getResources().getString(StringRes.site_phone_call_sms),
        };

        typeSpinner                = view.findViewById(IdRes.spinnerType);
        subSpinner                 = view.findViewById(IdRes.spinnerType2);
        enablePanel                = view.findViewById(IdRes.parentEnable);
        disableEnablePanel         = view.findViewById(IdRes.parentDisableAndEnable);
        containerPanel             = view.findViewById(IdRes.linearLayoutContainer);
        panel1                     = view.findViewById(IdRes.parent1);
        panel2                     = view.findViewById(IdRes.parent2);
        panel3                     = view.findViewById(IdRes.parent3);
        panel4                     = view.findViewById(IdRes.parent4);
        panel5                     = view.findViewById(IdRes.parent5);
        disablePanel               = view.findViewById(IdRes.parentDisable);
        enableRadioPanel           = view.findViewById(IdRes.parentEnableRadio);
        panel0                     = view.findViewById(IdRes.parent0);
        radioPanel1                = view.findViewById(IdRes.parentRadio1);
        radioPanel2                = view.findViewById(IdRes.parentRadio2);
        radioPanel3                = view.findViewById(IdRes.parentRadio3);
        checkPanel                 = view.findViewById(IdRes.parentCheck);
        removeControlPanel         = view.findViewById(IdRes.parentRemoveControl);
        input1                     = view.findViewById(IdRes.edit1);
        input2                     = view.findViewById(IdRes.edit2);
        input3                     = view.findViewById(IdRes.edit3);
        input4                     = view.findViewById(IdRes.edit4);
        input5                     = view.findViewById(IdRes.edit5);
        checkBox1                  = view.findViewById(IdRes.radio1);
        checkBox2                  = view.findViewById(IdRes.radio2);
        checkBox3                  = view.findViewById(IdRes.radio3);
        enableRadio                = view.findViewById(IdRes.radioEnable);
        checkRadio                 = view.findViewById(IdRes.radioCheck);
        disableRadio               = view.findViewById(IdRes.radioDisable);
        leftButton                 = view.findViewById(IdRes.btn_left);
        topButton                  = view.findViewById(IdRes.btn_top);
        rightButton                = view.findViewById(IdRes.btn_right);
        bottomButton               = view.findViewById(IdRes.btn_bottom);
        centerButton               = view.findViewById(IdRes.btn_center);
        menuLayout                 = view.findViewById(IdRes.layout_menu);
        warningText                = view.findViewById(IdRes.text);
        removeTitle1               = view.findViewById(IdRes.removeTitle1);
        removeTitle2               = view.findViewById(IdRes.removeTitle2);
        removeTitle3               = view.findViewById(IdRes.removeTitle3);
        nameText                   = view.findViewById(IdRes.name);
        disableText              = view.findViewById(IdRes.txtDisable);
        enableText               = view.findViewById(IdRes.txtEnable);
        checkText               = view.findViewById(IdRes.txtCheck);
        imeiText                   = view.findViewById(IdRes.imei);
        sendButton                 = (com.rey.material.widget.Button) view.findViewById(IdRes.send);
        menuButton                 = view.findViewById(IdRes.img_btn_menu);
        scrollView                 = view.findViewById(IdRes.scroll);
        disableMenuText            = view.findViewById(IdRes.txtDisableMenu);
        radioX3                    = view.findViewById(IdRes.radio_x3);
        disableMenuPanel           = view.findViewById(IdRes.parentDisableMenu);
        counterText                = view.findViewById(IdRes.tv_counter);

        // deviceInfo.getModelName() is read on the next line, so the "item" argument must be
        // present.
        deviceInfo = (DeviceInformation) getArguments().getSerializable("item");
        menuOptions = new CommandMenuBuilder(ControlFragment.this.getContext()).getMenuOptions(deviceInfo.getModelName());

        // Shrinks the label, IMEI and name text to 12 for the en and zh languages.
        if (AppSettings.getLanguage(getActivity()).equals("en") || AppSettings.getLanguage(getActivity()).equals("zh")) {
            ((TextView) view.findViewById(IdRes.txt)).setTextSize(12);
            imeiText.setTextSize(12);
            nameText.setTextSize(12);
        }

        if (deviceInfo != null) {
            imeiText.setText(deviceInfo.getDeviceImei());
            nameText.setText(getActivity().getResources().getString(StringRes.name_divise) + " " + deviceInfo.getDeviceName());
        }

        // Stays SELECT until the first spinner reports an item.
        controlMode = ControlMode.SELECT;

        // Touching either spinner hides the soft keyboard. Returning false lets the spinner handle
        // the touch as usual.
        typeSpinner.setOnTouchListener((v, event) -> {
            NetworkUtils.hideKeyboard(ControlFragment.this.getActivity(), ControlFragment.this.getView());

            return false;
        });

        subSpinner.setOnTouchListener((v, event) -> {
            NetworkUtils.hideKeyboard(ControlFragment.this.getActivity(), ControlFragment.this.getView());

            return false;
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                LayoutRes.row_spn,
                menuOptions) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                if (AppSettings.getLanguage(ControlFragment.this.getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    v.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    v.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    v.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    v.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return v;
            }
        };

        adapter.setDropDownViewResource(LayoutRes.row_spn_dropdown);

        typeSpinner.setAdapter(adapter);

        // Tapping a delete row toggles its checkbox, so the whole row works as the touch target.
        radioPanel1.setOnClickListener(v -> {
            checkBox1.setChecked(!checkBox1.isChecked());
        });

        radioPanel2.setOnClickListener(v -> {
            checkBox2.setChecked(!checkBox2.isChecked());
        });

        radioPanel3.setOnClickListener(v -> {
            checkBox3.setChecked(!checkBox3.isChecked());
        });

        // On every selection the form returns to a base state. The radio rows are shown, the input
        // rows are hidden, the inputs are cleared and all radio listeners are removed. Only the
        // types that attach the listeners again react to radio changes; the custom command type
        // attaches none.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                disableEnablePanel.setVisibility(View.VISIBLE);
                disablePanel.setVisibility(View.VISIBLE);
                checkPanel.setVisibility(View.VISIBLE);

                enableRadioPanel.setVisibility(View.GONE);
                panel0.setVisibility(View.GONE);
                panel1.setVisibility(View.GONE);
                panel2.setVisibility(View.GONE);
                panel3.setVisibility(View.GONE);
                panel4.setVisibility(View.GONE);
                panel5.setVisibility(View.GONE);

                // unset radio button listeners
                checkRadio.setOnCheckedChangeListener(null);
                disableRadio.setOnCheckedChangeListener(null);
                enableRadio.setOnCheckedChangeListener(null);
                radioX3.setOnCheckedChangeListener(null);

                warningText.setVisibility(View.GONE);
                input1.setText("");
                input2.setText("");
                input3.setText("");
                input4.setText("");
                radioPanel1.setVisibility(View.GONE);
                radioPanel2.setVisibility(View.GONE);
                radioPanel3.setVisibility(View.GONE);
                radioX3.setVisibility(View.GONE);

                disableMenuPanel.setVisibility(View.GONE);

                menuLayout.setVisibility(View.GONE);

                onOptionSelected();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }

        });

        return view;
    }

    /**
     * Dispatches on the selected item's text, compared with string resources in the current
     * language, so an entry that matches no branch changes nothing. Each branch shows the form,
     * hides the car menu and counter where it says so, runs one configure method and records the
     * ControlMode.
     */
    private void onOptionSelected() {
        selectedItem = typeSpinner.getSelectedItem();
        if (selectedItem.equals(getActivity().getResources().getString(StringRes.select))) {
            containerPanel.setVisibility(View.GONE);
            counterText.setVisibility(View.GONE);
            controlMode = ControlMode.SELECT;

        } else if (selectedItem.equals(getActivity().getResources().getString(StringRes.emergency_numbers))) {
            containerPanel.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.GONE);
            counterText.setVisibility(View.GONE);

            configureEmergencyNumbers();
            controlMode = ControlMode.EMERGENCY_NUMBERS;

        } else if (selectedItem.equals("is not access")) { // Orginal Phone Numbers
            containerPanel.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.GONE);
            counterText.setVisibility(View.GONE);

            configureOriginalPhone();
            controlMode = ControlMode.ORGINALPHONE;

        } else if (selectedItem.equals(getActivity().getResources().getString(StringRes.unauthorized_speed_warning))) {
            containerPanel.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.GONE);
            counterText.setVisibility(View.GONE);

            configureSpeedAlarm();
            controlMode = ControlMode.ALARMSPEED;

        } else if (selectedItem.equals(getActivity().getResources().getString(StringRes.vibration_warning))) {
            containerPanel.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.GONE);
            counterText.setVisibility(View.GONE);

            configureVibrationAlarm();
            controlMode = ControlMode.VIBRATION_ALARM;

        } else if (selectedItem.equals(getActivity().getResources().getString(StringRes.movement_alert))) {
            containerPanel.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.GONE);
            counterText.setVisibility(View.GONE);

            configureMoveAlarm();
            controlMode = ControlMode.MOVE_ALARM;

        } else if (selectedItem.equals(getActivity().getResources().getString(StringRes.power_cut_warning))) { // Power Cut Alarm, Cut Electricity
            containerPanel.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.GONE);
            counterText.setVisibility(View.GONE);

            configureCutElectricity();
            controlMode = ControlMode.ALARMCUTELECTRICITY;

        } else if (selectedItem.equals(getActivity().getResources().getString(StringRes.low_battery_alert))) {
            containerPanel.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.GONE);
            counterText.setVisibility(View.GONE);

            configureLowBatteryAlarm();
            controlMode = ControlMode.ALARMBATRY;
        } else if (selectedItem.equals(getActivity().getResources().getString(StringRes.disconnect_reconnect_vehicle_power))) {
            containerPanel.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.GONE);
            counterText.setVisibility(View.GONE);

            configureOilControl();
            controlMode = ControlMode.CONTROLOIL;
        } else if (selectedItem.equals(getActivity().getResources().getString(StringRes.change_device_time_zone))) {
            containerPanel.setVisibility(View.VISIBLE);
            disablePanel.setVisibility(View.GONE);

            menuLayout.setVisibility(View.GONE);
            counterText.setVisibility(View.GONE);

            configureGmtAlarm();
            controlMode = ControlMode.GMT;
        } else if (selectedItem.equals(getActivity().getResources().getString(StringRes.custom_commands))) {
            containerPanel.setVisibility(View.VISIBLE);
            disableEnablePanel.setVisibility(View.GONE);
            checkPanel.setVisibility(View.GONE);
            checkPanel.setVisibility(View.GONE);
            menuLayout.setVisibility(View.GONE);
            disablePanel.setVisibility(View.GONE);
            controlMode = ControlMode.CONTROLOIL;
            counterText.setVisibility(View.GONE);

            configureCustomCommands();
        } else if(selectedItem.equals(getActivity().getResources().getString(StringRes.alarm_interface))) {
            containerPanel.setVisibility(View.VISIBLE);

            // This branch does not hide menuLayout itself; configureAlarmInterface does.
            configureAlarmInterface();
            counterText.setVisibility(View.GONE);
            counterText.setText("");

            controlMode = ControlMode.X3;
        } else if(selectedItem.equals(getActivity().getResources().getString(StringRes.acc_warning))) {
            containerPanel.setVisibility(View.VISIBLE);

            configureAccAlarm();
            counterText.setVisibility(View.GONE);

            controlMode = ControlMode.ACCALARM;
        } else if(selectedItem.equals(getActivity().getResources().getString(StringRes.door_open_alert))) {
            containerPanel.setVisibility(View.VISIBLE);

            configureDoorAlarm();
            counterText.setVisibility(View.GONE);

            controlMode = ControlMode.DOORALARM;
        } else if(selectedItem.equals("13")) {

        }
    }

    /**
     * Pairs with the setCurrentFragment call in onCreateView.
     */
    @Override
    public void onDestroyView() {
        AppSettings.setCurrentFragment(ControlFragment.this.getActivity(), "first");
        super.onDestroyView();
    }

    /**
     * Asks MainActivity to show its direction button again. Any exception, such as from a host
     * that is not a MainActivity, is printed and ignored.
     */
    @Override
    public void onDetach() {
        try {
            ((MainActivity) getActivity()).showDirectionButton();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDetach();
    }

    /**
     * Clearing visible makes pending car replies skip their view updates while the screen is
     * paused, and the title goes back to the device list text.
     */
    @Override
    public void onPause() {
        visible = false;
        ((MainActivity) getActivity()).setTitleText(getString(StringRes.list_of_device));
        super.onPause();
    }

    /**
     * Sets visible again, so car replies that arrive from now on are shown, and sets the control
     * title. The cast requires the host to be a MainActivity.
     */
    @Override
    public void onResume() {
        visible = true;
        ((MainActivity) getActivity()).setTitleText(getString(StringRes.control));
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Turns a reply into a message dialog. The body is read as a String and parsed by Gson into
     * BaseResponse; on success the inputs and delete checkboxes are cleared. Any exception in that
     * block switches to error handling: a 500 shows the server_problem toast, and other codes go
     * to ResponseErrorHandler. In every case handleFailure(false, "") then restores ready and
     * closes the dialog without a toast.
     */
    private void handleResponse(Response response) {
        try {
            // a string representation of a valid json-object
            BaseResponse baseResponse = new Gson().fromJson(((String) response.body()), BaseResponse.class);
            input1.setText("");
            input2.setText("");
            input3.setText("");
            input4.setText("");
            checkBox1.setChecked(false);
            checkBox2.setChecked(false);
            checkBox3.setChecked(false);

            DialogUtils.showMessageDialog(
                    getFragmentManager(),
                    baseResponse.getMessage(),
                    ControlFragment.this.getActivity()
            );
        } catch (Exception e) {
            // Only a 500 gets the fixed toast; every other code is left to ResponseErrorHandler,
            // whose own exceptions are printed and ignored.
            if (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                ToastUtils.show(
                        ControlFragment.this.getActivity(),
                        getActivity().getResources().getString(StringRes.server_problem_try_again)
                );
            } else {
                try {
                    ResponseErrorHandler.handle(response, ControlFragment.this.getActivity());
                } catch (Exception je) {
                    je.printStackTrace();
                }
            }
        }
        handleFailure(false, "");
    }

    /**
     * Shared end of every request. ready is set true first, so it holds even if dismiss throws.
     * The problem_with_server toast appears only when toastFlag is true and the message is not
     * exactly "Socket closed"; handleResponse passes false.
     */
    private void handleFailure(boolean toastFlag, String errorMessage) {
        try {
            ready = true;
            loadingDialog.dismiss();

            if (toastFlag && !errorMessage.equals("Socket closed")) {
                ToastUtils.show(ControlFragment.this.getActivity(), ControlFragment.this.getString(StringRes.problem_with_server));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hooks the cancel actions of DialogUtils.cancelableDialog. Every sender calls this right after
     * showLoadingDialog and before assigning currentCall. The listener reads currentCall only when
     * the user acts, so the call it cancels is the one assigned just after this method. Nothing is
     * attached when cancelableDialog is null.
     */
    private void attachDialogListener() {
        if (DialogUtils.cancelableDialog != null) {
            DialogUtils.cancelableDialog.setDialogActionListener(new CancelableDialog.DialogActionListener() {
                @Override
                public void onDismiss() {
                    // Closes whichever loading dialog the field holds when the cancelable dialog
                    // is dismissed.
                    if (null != loadingDialog) {
                        loadingDialog.dismiss();
                    }
                }

                @Override
                public void onCancel(boolean hasCancelled) {
                    if (hasCancelled) {
                        // visible stays false from here until the next onResume or car command.
                        // sendCarCommand reads it to drop view updates for a reply that arrives
                        // after the cancel.
                        visible = false;
                        if (null != loadingDialog) {
                            loadingDialog.dismiss();
                        }

                        if (currentCall.isExecuted()) {
                            currentCall.cancel();
                        }
                    }
                }
            });
        }
    }

}
