/*
 * Binds the form's inputs, and in edit mode fills them from the DeviceInformation passed as an
 * argument. save checks the name, and the IMEI too when adding, then sends either addDevice or
 * editDevice with the trimmed field values. A 200 answer shows a toast, posts DeviceAddEvent and
 * leaves the form with a back press. Any other code goes to ResponseErrorHandler, and a network
 * failure shows the check-internet message.
 */
package com.project.xenotictracker.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.project.xenotictracker.R;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.UserInfoModel;
import com.project.xenotictracker.widget.ToastUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;

import api.ApiClient;
import app.device.ResponseErrorHandler;
import events.DeviceAddEvent;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One form for a device's details. Opened with true (the main screen's add button) it adds a new
 * device with its IMEI; opened as SettingFragment's first tab (the device under "info") it shows
 * and edits that device. After a save the device list is fetched again (DeviceAddEvent).
 */
public class AddDeviceFragment extends Fragment {

    /** The device types the server knows. */
    private static final String[] TYPES = {"car", "truck", "bus", "taxi", "motor", "other"};

    /**
     * Set only by the one-argument constructor; the no-argument one leaves it false, which is edit
     * mode.
     */
    private boolean addMode;
    /**
     * Set only in edit mode; its pkId identifies the device for editDevice.
     */
    private DeviceInformation device;

    private EditText nameInput;
    private Spinner typeInput;
    private EditText imeiInput;
    private EditText phoneInput;
    private EditText colorInput;
    private EditText plateInput;
    private EditText ownerInput;
    private EditText ownerPhoneInput;
    private EditText ownerCellPhoneInput;

    public AddDeviceFragment() {
    }

    public AddDeviceFragment(boolean addMode) {
        this.addMode = addMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_device, container, false);
        nameInput = rootView.findViewById(R.id.et_device_name);
        typeInput = rootView.findViewById(R.id.sp_device_type);
        // The spinner's positions match TYPES indices, so a selected item is always one of these
        // strings.
        typeInput.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, TYPES));
        imeiInput = rootView.findViewById(R.id.et_device_imei);
        phoneInput = rootView.findViewById(R.id.et_device_phone);
        colorInput = rootView.findViewById(R.id.et_device_color);
        plateInput = rootView.findViewById(R.id.et_device_plate);
        ownerInput = rootView.findViewById(R.id.et_device_owner);
        ownerPhoneInput = rootView.findViewById(R.id.et_device_owner_phone);
        ownerCellPhoneInput = rootView.findViewById(R.id.et_device_owner_cellphone);
        Button saveButton = rootView.findViewById(R.id.btn_save_device);

        if (!addMode) {
            // Edit mode requires an "info" argument holding the device.
            device = (DeviceInformation) getArguments().getSerializable("info");
            nameInput.setText(device.getDeviceName());
            // Matches the stored type to its index in TYPES, e.g. "bus" selects position 2.
            typeInput.setSelection(Arrays.asList(TYPES).indexOf(device.getDeviceType()));
            imeiInput.setText(device.getDeviceImei());
            // Locked because editDevice sends no IMEI, so a changed value would not be saved.
            imeiInput.setEnabled(false);
            phoneInput.setText(device.getDevicePhone());
            colorInput.setText(device.getColor());
            plateInput.setText(device.getCarPelak());
            ownerInput.setText(device.getCarOwner());
            ownerPhoneInput.setText(device.getCarOwnerPhone());
            ownerCellPhoneInput.setText(device.getCarOwnerCellPhone());
        }

        saveButton.setOnClickListener(v -> save());
        return rootView;
    }

    private void save() {
        String name = nameInput.getText().toString().trim();
        String imei = imeiInput.getText().toString().trim();
        if (name.isEmpty()) {
            ToastUtils.show(getActivity(), getString(R.string.enter_device_name));
            return;
        }
        // The IMEI is required only when adding; in edit mode it is disabled and not sent.
        if (addMode && imei.isEmpty()) {
            ToastUtils.show(getActivity(), getString(R.string.enter_device_imei));
            return;
        }
        Call call;
        if (addMode) {
            // The owner id comes from the first stored UserInfoModel, so a logged-in user must be
            // stored.
            call = ApiClient.getInstance().addDevice(UserInfoModel.getAll(getActivity()).get(0).getPkId(), name,
                    (String) typeInput.getSelectedItem(), imei, text(phoneInput), text(colorInput), text(plateInput), text(ownerInput),
                    text(ownerPhoneInput), text(ownerCellPhoneInput));
        } else {
            call = ApiClient.getInstance().editDevice(device.getPkId(), name, (String) typeInput.getSelectedItem(), text(phoneInput),
                    text(colorInput), text(plateInput), text(ownerInput), text(ownerPhoneInput),
                    text(ownerCellPhoneInput));
        }
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // The answer can arrive after the fragment has left its activity; getString would
                // then fail, so nothing is done.
                if (getActivity() == null) {
                    return;
                }
                if (response.code() == 200) {
                    ToastUtils.show(getActivity(), getString(addMode ? R.string.device_added : R.string.device_edited));
                    // Posted before going back, so the device list reloads with the saved values.
                    EventBus.getDefault().post(new DeviceAddEvent());
                    getActivity().onBackPressed();
                } else {
                    // Any code other than 200 goes to the shared error handler.
                    ResponseErrorHandler.handle(response, getActivity());
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (getActivity() != null) {
                    ToastUtils.show(getActivity(), getString(R.string.check_internet));
                }
            }
        });
    }

    /**
     * Optional fields are trimmed and sent as they are, so an empty field goes out as an empty
     * string.
     */
    private String text(EditText input) {
        return input.getText().toString().trim();
    }
}
