/*
 * Renews a device's subscription (drawer "Buy"). The user picks a stored device, one of its
 * renewal prices (getRenewPriceList) and a bank (getRenewsBank, named by the b_<id> strings), may
 * apply a discount code (getDiscountBill shows the amount to pay), and Buy sends renewDevice; the
 * payment address the server returns opens in the browser. The result comes back to MainActivity
 * as its payment deep link.
 */
package com.project.xenotictracker.view.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.BankListModel;
import com.project.xenotictracker.model.BuyModel;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.widget.ToastUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import api.ErrorMessages;
import app.device.ResponseErrorHandler;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentBuyAccount extends Fragment {
    private Spinner deviceSpinner, priceSpinner, bankSpinner;
    private EditText discountEdit;
    private TextView payableText;
    private List<DeviceInformation> devices;
    /**
     * priceIds and bankIds run parallel to the rows of their spinners, just as devices does for
     * the device spinner. A spinner's selected position indexes the matching list, so each list is
     * refilled in the same order as its adapter's rows.
     */
    private final List<Integer> priceIds = new ArrayList<>();
    private final List<Integer> bankIds = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buy_account, container, false);
        deviceSpinner = view.findViewById(R.id.sp_buy_device);
        priceSpinner = view.findViewById(R.id.sp_buy_price);
        bankSpinner = view.findViewById(R.id.sp_buy_bank);
        discountEdit = view.findViewById(R.id.et_discount_code);
        payableText = view.findViewById(R.id.tv_payable);
        Button discountButton = view.findViewById(R.id.btn_discount);
        Button buyButton = view.findViewById(R.id.btn_buy_account);

        // Read from storage once per view; the device spinner's positions index this list.
        devices = DeviceInformation.getAll(getActivity());
        List<String> names = new ArrayList<>();
        for (DeviceInformation device : devices)
            names.add(device.getDeviceName());
        deviceSpinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.row_spn, names));
        // A Spinner also reports its first selection after the adapter is set, which loads the
        // prices of the first device without a separate call.
        deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View row, int position, long id) {
                // The shown amount belonged to the old device's bill, so it is cleared until a
                // discount is applied again.
                payableText.setText("");
                loadPrices(devices.get(position).getPkId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        discountButton.setOnClickListener(v -> {
            // Checks the untrimmed text, so a code of only spaces passes here, and discountCode
            // then sends it as null.
            if (TextUtils.isEmpty(discountEdit.getText().toString())) {
                ToastUtils.show(getActivity(), getString(R.string.enter_discount_code));
                return;
            }
            applyDiscount();
        });
        buyButton.setOnClickListener(v -> buy());

        loadBanks();
        return view;
    }

    /**
     * These three readers need their spinners loaded, since the selected position is used as a
     * list index.
     */
    private Integer selectedDeviceId() {
        return devices.get(deviceSpinner.getSelectedItemPosition()).getPkId();
    }

    private Integer selectedPriceId() {
        return priceIds.get(priceSpinner.getSelectedItemPosition());
    }

    private Integer selectedBankId() {
        return bankIds.get(bankSpinner.getSelectedItemPosition());
    }

    private String discountCode() {
        String code = discountEdit.getText().toString().trim();
        // An empty code becomes null rather than an empty string.
        return code.isEmpty() ? null : code;
    }

    /** Each price is {"id", "title", "price"}; a row shows "title - price". */
    private void loadPrices(Integer deviceId) {
        ApiClient.getInstance().getRenewPriceList(deviceId).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (getActivity() == null)
                    return;
                // Any code other than 200 shows the generic error message and leaves the old price
                // rows in place.
                if (response.code() != 200) {
                    ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                    return;
                }
                try {
                    JSONArray array = new JSONArray((String) response.body());
                    List<String> rows = new ArrayList<>();
                    // Cleared together with building the new rows, so row i and priceIds[i] stay
                    // paired; e.g. [{"id":7,"title":"1 year","price":500000}] gives the row "1
                    // year - 500000" with id 7 at position 0.
                    priceIds.clear();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject price = array.getJSONObject(i);
                        priceIds.add(price.getInt("id"));
                        rows.add(price.getString("title") + " - " + price.getLong("price"));
                    }
                    // A new adapter resets the selection to the first price.
                    priceSpinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.row_spn, rows));
                } catch (JSONException e) {
                    ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                if (getActivity() != null)
                    ToastUtils.show(getActivity(), getString(R.string.check_internet));
            }
        });
    }

    private void loadBanks() {
        ApiClient.getInstance().getRenewsBank().enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (getActivity() == null)
                    return;
                if (response.code() != 200) {
                    ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                    return;
                }
                List<BankListModel> banks = new Gson().fromJson((String) response.body(),
                        new TypeToken<List<BankListModel>>() {
                        }.getType());
                List<String> names = new ArrayList<>();
                // Refilled alongside the names, so a bank's spinner position finds its id.
                bankIds.clear();
                for (BankListModel bank : banks) {
                    bankIds.add(bank.getId());
                    // Bank id 3 looks up the string resource "b_3"; a b_<id> string must exist for
                    // every bank the server returns, because getString needs a valid resource id.
                    int resourceId = getResources().getIdentifier("b_" + bank.getId(), "string", getActivity().getPackageName());
                    names.add(getString(resourceId));
                }
                bankSpinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.row_spn, names));
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                if (getActivity() != null)
                    ToastUtils.show(getActivity(), getString(R.string.check_internet));
            }
        });
    }

    /** The bill is {"price", "discount", "payable"}; the amount to pay is shown. */
    private void applyDiscount() {
        // Sends the same four selections that buy sends, so the payable amount shown matches what
        // renewDevice will charge for the current choices.
        ApiClient.getInstance().getDiscountBill(discountCode(), selectedPriceId(), selectedDeviceId(), selectedBankId()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (getActivity() == null)
                    return;
                if (response.code() == 200) {
                    try {
                        JSONObject bill = new JSONObject((String) response.body());
                        // Only the "payable" field of the bill is shown; "price" and "discount"
                        // are not read.
                        payableText.setText(getString(R.string.payable_amount, bill.getLong("payable")));
                    } catch (JSONException e) {
                        ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                    }
                } else {
                    // Every code other than 200 is reported as an invalid discount code, and the
                    // old amount is cleared.
                    payableText.setText("");
                    ToastUtils.show(getActivity(), getString(R.string.discount_code_not_valid));
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                if (getActivity() != null)
                    ToastUtils.show(getActivity(), getString(R.string.check_internet));
            }
        });
    }

    private void buy() {
        ApiClient.getInstance().renewDevice(discountCode(), selectedPriceId(), selectedDeviceId(), selectedBankId()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (getActivity() == null)
                    return;
                if (response.code() == 200) {
                    // The server's answer carries the payment address, which is handed to whatever
                    // app views URLs.
                    BuyModel result = new Gson().fromJson((String) response.body(), BuyModel.class);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result.getUrl())));
                } else if (response.code() == 400) {
                    ResponseErrorHandler.handle(response, getActivity());
                } else {
                    ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                if (getActivity() != null)
                    ToastUtils.show(getActivity(), getString(R.string.check_internet));
            }
        });
    }
}
