/*
 * Builds the remote dialog from the device held in the fragment's arguments. Each command button
 * is tied to a fixed command string, and send posts that string with the stored token and the
 * device's pk id, writing progress and the outcome into resultText. resultText is set in
 * onCreateDialog and shared with every callback, so send works only after the dialog has been
 * created. Each press starts its own call, so overlapping replies each overwrite the text and the
 * last one to arrive stays.
 */
package com.project.xenotictracker.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.BaseResponse;
import com.project.xenotictracker.model.DeviceInformation;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import app.device.ResponseErrorHandler;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import util.AppSettings;

/**
 * The car remote of a device row: arm, disarm, search, silent and (long press) trunk, the same
 * commands as ControlFragment's direction pad, sent through /api/x3Control for this device. The
 * server's reply message is shown under the buttons.
 */
public class RemoteDialog extends DialogFragment {

    private static final String ARG_DEVICE = "item";

    private TextView resultText;

    /**
     * The device goes into the arguments Bundle as a Serializable so that onCreateDialog can read
     * it back, also when the framework recreates the fragment.
     */
    static RemoteDialog newInstance(DeviceInformation device) {
        RemoteDialog dialog = new RemoteDialog();
        Bundle args = new Bundle();
        args.putSerializable(ARG_DEVICE, device);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DeviceInformation device = (DeviceInformation) getArguments().getSerializable(ARG_DEVICE);
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_remote, null);
        ((TextView) view.findViewById(R.id.tv_remote_name)).setText(device.getDeviceName());
        resultText = view.findViewById(R.id.tv_remote_result);

        bind(view, R.id.btn_remote_arm, device, "ARMCAR#");
        bind(view, R.id.btn_remote_disarm, device, "DISARMCAR#");
        bind(view, R.id.btn_remote_search, device, "SEARCHCAR#");
        bind(view, R.id.btn_remote_silent, device, "SILENTCAR#");
        Button trunkButton = view.findViewById(R.id.btn_remote_trunk);
        // A short tap on trunk only shows a hint; the command goes out on a long press, and
        // returning true consumes that press so no tap follows it.
        trunkButton.setOnClickListener(v -> resultText.setText(R.string.trunk_long_click));
        trunkButton.setOnLongClickListener(v -> {
            send(device, "TRUNKCAR#");
            return true;
        });

        return new AlertDialog.Builder(requireContext())
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void bind(View view, int buttonId, DeviceInformation device, String command) {
        view.findViewById(buttonId).setOnClickListener(v -> send(device, command));
    }

    private void send(DeviceInformation device, String command) {
        resultText.setText(R.string.pls_wait);
        ApiClient.getService()
                .controlX3(AppSettings.getToken(requireContext()), device.getPkId(), command)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // The reply can arrive after the dialog is gone; requireActivity would
                        // then throw, so the result is dropped.
                        if (!isAdded()) {
                            return;
                        }
                        try {
                            if (response.code() == HttpURLConnection.HTTP_OK) {
                                // This only checks that the body parses as a JSON object: any
                                // other text throws JSONException and shows the try-again message
                                // instead of reaching Gson.
                                new JSONObject(response.body());
                                BaseResponse reply = new Gson().fromJson(response.body(), BaseResponse.class);
                                resultText.setText(reply.getMessage());
                            } else if (response.code() == HttpURLConnection.HTTP_NO_CONTENT) {
                                // A 204 clears the text and passes the reply to
                                // ResponseErrorHandler with the activity; any other code, such as
                                // 500, reaches the else branch and shows the try-again message.
                                resultText.setText("");
                                ResponseErrorHandler.handle(response, requireActivity());
                            } else {
                                resultText.setText(R.string.appropriate_message_not_received_try_again);
                            }
                        } catch (JSONException e) {
                            resultText.setText(R.string.appropriate_message_not_received_try_again);
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        // No reply at all, for example after a network error, gets its own
                        // message.
                        if (isAdded()) {
                            resultText.setText(R.string.no_esponse_from_server_try_again);
                        }
                    }
                });
    }
}
