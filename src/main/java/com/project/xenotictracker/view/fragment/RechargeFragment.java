/*
 * Lets the user buy phone credit for one of their saved devices. Each control writes its choice
 * into a field. Choosing a device fills the phone field, an operator radio button sets
 * operatorName and swaps the price list, the price spinner sets price, and the bank spinner sets
 * bankId. Device names come from local DeviceInformation storage, while banks are fetched from the
 * server behind a LoadingDialog that offers retry. The buy button validates the phone number and
 * calls submitRecharge, which sends those fields and, on success, opens the returned URL with an
 * ACTION_VIEW intent.
 */
package com.project.xenotictracker.view.fragment;

import api.ApiClient;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.reflect.TypeToken;
import com.project.xenotictracker.model.BankListModel;
import com.project.xenotictracker.model.BuyModel;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.ToastUtils;
import com.rey.material.widget.Button;
import com.rey.material.widget.RadioButton;

import java.lang.reflect.Type;
import java.util.List;

import com.project.xenotictracker.R;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.Gson;

import util.NetworkUtils;
import util.AppSettings;

import app.device.ResponseErrorHandler;

public class RechargeFragment extends Fragment {
    /**
     * Stored by the constructor and again by onCreateView (the system re-creates the fragment with
     * the no-argument constructor), so onCreateView can read the language setting from it.
     */
    private Activity hostActivity;
    /**
     * User key read from MainActivity's userInfo in onCreateView and sent with every recharge
     * request.
     */
    private int pkId;
    /**
     * Amount without its currency word, set by the price spinner listener; submitRecharge parses
     * it with Integer.valueOf, so it must hold only digits, e.g. "20000".
     */
    private String price;
    /**
     * Operator code sent to the server; it matches the radio button checked first in onCreateView
     * and is replaced by each radio listener.
     */
    private String operatorName = "MTN";
    private EditText phoneEdit;
    private Button buyButton;
    private String phoneNumber;
    private String[] deviceNames;
    private List devices;
    /**
     * Parallel to deviceNames: index i of both arrays comes from the same DeviceInformation, so a
     * spinner position picks the matching phone.
     */
    private String devicePhones[];
    /**
     * Localized price labels of the form amount, space, currency word; only the fa, en, ar and zh
     * language codes fill these arrays.
     */
    private String allPrices[];
    private String smallPrices[];
    private String fullPrices[];
    /**
     * The three operator lists are the same array objects as allPrices, smallPrices and
     * fullPrices, assigned after the language branches in onCreateView.
     */
    private String[] mtnPrices;
    private String[] mciPrices;
    private String[] rtlPrices;
    private RadioButton irancellRadio, hamrahavalRadio, rightelRadio;
    private Spinner priceSpinner, deviceSpinner;
    private Spinner bankSpinner;
    /**
     * Server id of the bank chosen in bankSpinner; it stays 0 until a selection event writes it.
     */
    private int bankId;
    private LoadingDialog progressDialog;
    /**
     * bankNames and bankIds are parallel, so spinner position i maps to bankIds[i].
     */
    private String[] bankNames;
    private Integer[] bankIds;

    public RechargeFragment() {
    }

    public RechargeFragment(Activity hostActivity) {
        this.hostActivity = hostActivity;
    }

    /**
     * Sends the recharge for pkId with the chosen amount, operator, phone and bank. price must
     * already be a digit-only string, or Integer.valueOf throws before the call is enqueued.
     */
    private void submitRecharge() {
        ApiClient.getInstance().rechargeDevice(pkId, Integer.valueOf(price), operatorName, phoneNumber, bankId).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                if (getActivity() != null)
                    ToastUtils.show(getActivity(), getString(R.string.check_internet));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // On 200 the body string becomes a BuyModel whose URL is opened. 403 shows two
                    // toasts, and 400 and every other status go to ResponseErrorHandler.
                    if (response.code() == 200) {
                        Gson json = new Gson();
                        Type collectionType = new TypeToken<BuyModel>() {
                        }.getType();
                        // The body is treated as a raw JSON string and converted by Gson
                        // with the BuyModel type built above.
                        BuyModel result = json.fromJson((String) response.body(), collectionType);

                        Intent browser = result != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(result.getUrl())) : null;
                        getActivity().startActivity(browser);

                    } else if (response.code() == 400) {
                        ResponseErrorHandler.handle(response, getActivity());
                    } else if (response.code() == 403) {
                        try {
                            // The 403 payload is read from errorBody() and shown as JSON text; a
                            // parse failure skips this toast but still reaches the message toast
                            // below.
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            ToastUtils.show(getActivity(), jObjError.toString());

                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                        ToastUtils.show(getActivity(), response.message());
                    } else {
                        ResponseErrorHandler.handle(response, getActivity());
                    }

                } catch (Exception e) {
                    // Any exception from parsing or launching the intent is only logged, and the
                    // screen stays as it was.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the bank list, while the LoadingDialog shown in onCreateView stays up until a 200
     * response is parsed. A network failure, a non-200 code or any exception while parsing or
     * filling the spinner switches the dialog to its retry state. Pressing retry shows loading
     * again and calls this method afresh, so a new attempt is made only when the user asks.
     */
    private void loadBankList() {
        ApiClient.getInstance().getRenewsBank().enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                progressDialog.showRetry();
                progressDialog.setListener(new LoadingDialog.RetryListener() {
                    @Override
                    public void onRetry() {
                        progressDialog.showLoading();
                        loadBankList();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.code() == 200) {
                        Gson json = new Gson();
                        Type collectionType = new TypeToken<List<BankListModel>>() {
                        }.getType();
                        List<BankListModel> list = json.fromJson((String) response.body(), collectionType);
                        // The dialog is dismissed before the spinner is filled; an exception from
                        // populateBankSpinner still lands in the catch below.
                        progressDialog.dismiss();
                        populateBankSpinner(list);
                    } else {
                        progressDialog.showRetry();
                        progressDialog.setListener(new LoadingDialog.RetryListener() {
                            @Override
                            public void onRetry() {
                                progressDialog.showLoading();
                                loadBankList();
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.showRetry();
                    progressDialog.setListener(new LoadingDialog.RetryListener() {
                        @Override
                        public void onRetry() {
                            progressDialog.showLoading();
                            loadBankList();
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds bank labels from string resources named after each id: id 7 looks up the string
     * resource "b_7". If no such resource exists, getIdentifier returns 0 and getString throws,
     * which the caller's catch turns into the retry state.
     */
    private void populateBankSpinner(List<BankListModel> modelList) {
        bankNames = new String[modelList.size()];
        bankIds = new Integer[modelList.size()];

        for (int i = 0; i < modelList.size(); i++) {
            bankIds[i] = modelList.get(i).getId();
            int resourceId = getResources().getIdentifier(
                    String.format("b_%s", modelList.get(i).getId()), "string", getActivity().getPackageName());
            String bankNamesFixed = getResources().getString(resourceId);
            bankNames[i] = bankNamesFixed;
        }
        // Both overrides set the text direction of each row: right-to-left for the fa and ar
        // language codes and left-to-right otherwise, for the closed spinner and its dropdown
        // alike. The views are cast to TextView, so the row layouts must have a TextView as their
        // root.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.row_spn, bankNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;

                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    tv.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    tv.setTextDirection(View.TEXT_DIRECTION_LTR);
                }

                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;

                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    tv.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    tv.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return view;
            }
        };
        adapter.setDropDownViewResource(R.layout.row_spn_dropdown);
        bankSpinner.setAdapter(adapter);
        bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Maps the selected position back through the parallel bankIds array.
                bankId = bankIds[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Replaces the price spinner's adapter. It is called once from onCreateView and again from
     * each operator radio listener, so price follows whichever row is selected in the newly set
     * list.
     */
    private void populatePriceSpinner(String[] prices) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.row_spn, prices) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    tv.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    tv.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    tv.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    tv.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return view;
            }
        };
        adapter.setDropDownViewResource(R.layout.row_spn_dropdown);
        priceSpinner.setAdapter(adapter);
        priceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Reads the label text, e.g. "20000 Tomans"; after the split below, price becomes
                // "20000", the form submitRecharge expects.
                price = (String) priceSpinner.getSelectedItem();
                // keep only the amount, dropping the currency label
                String[] separated = price.split("\\s+");
                price = separated[0];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Fills deviceNames and devicePhones from the locally stored devices. A device with a null or
     * empty phone gets "1". That value is shorter than 11 characters, so the buy button's length
     * check rejects it if the user leaves it unedited.
     */
    private void populateDeviceSpinner(List<DeviceInformation> modelList) {
        deviceNames = new String[modelList.size()];
        devicePhones = new String[modelList.size()];

        for (int i = 0; i < modelList.size(); i++) {
            deviceNames[i] = modelList.get(i).getDeviceName();
            if (modelList.get(i).getDevicePhone() == null || modelList.get(i).getDevicePhone().equals("")) {
                devicePhones[i] = "1";
            } else {
                devicePhones[i] = modelList.get(i).getDevicePhone();
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.row_spn, deviceNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;

                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    tv.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    tv.setTextDirection(View.TEXT_DIRECTION_LTR);
                }

                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;

                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    tv.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    tv.setTextDirection(View.TEXT_DIRECTION_LTR);
                }
                return view;
            }
        };
        adapter.setDropDownViewResource(R.layout.row_spn_dropdown);
        deviceSpinner.setAdapter(adapter);
        deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Selecting a device overwrites whatever the user had typed into the phone field.
                phoneEdit.setText(String.valueOf(devicePhones[position]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here. The price arrays are built before the operator lists alias them, and
        // views are bound before any populate call. The loading dialog is shown before
        // loadBankList so its callbacks have a dialog to dismiss or switch to retry.
        View view = inflater.inflate(R.layout.fragment_recharge, container, false);
        hostActivity = getActivity();
        AppSettings.setCurrentFragment(getActivity(), RechargeFragment.class.getName());

        // The language code only picks the currency word: the amounts are the same in every
        // language, and smallPrices holds just the first three amounts.
        if (AppSettings.getLanguage(hostActivity).equals("fa")) {
            allPrices = new String[]{"5000 تومان", "10000 تومان", "20000 تومان", "30000 تومان", "40000 تومان", "50000 تومان"};
            smallPrices = new String[]{"5000 تومان", "10000 تومان", "20000 تومان"};
            fullPrices = new String[]{"5000 تومان", "10000 تومان", "20000 تومان", "30000 تومان", "40000 تومان", "50000 تومان"};

        }

        if (AppSettings.getLanguage(hostActivity).equals("en")) {
            allPrices = new String[]{"5000 Tomans", "10000 Tomans", "20000 Tomans", "30000 Tomans", "40000 Tomans", "50000 Tomans"};
            smallPrices = new String[]{"5000 Tomans", "10000 Tomans", "20000 Tomans"};
            fullPrices = new String[]{"5000 Tomans", "10000 Tomans", "20000 Tomans", "30000 Tomans", "40000 Tomans", "50000 Tomans"};
        }

        if (AppSettings.getLanguage(hostActivity).equals("ar")) {
            allPrices = new String[]{"5000 تومان", "10000 تومان", "20000 تومان", "30000 تومان", "40000 تومان", "50000 تومان"};
            smallPrices = new String[]{"5000 تومان", "10000 تومان", "20000 تومان"};
            fullPrices = new String[]{"5000 تومان", "10000 تومان", "20000 تومان", "30000 تومان", "40000 تومان", "50000 تومان"};
        }

        if (AppSettings.getLanguage(hostActivity).equals("zh")) {
            allPrices = new String[]{"5000 托曼", "10000 托曼", "20000 托曼", "30000 托曼", "40000 托曼", "50000 托曼"};
            smallPrices = new String[]{"5000 托曼", "10000 托曼", "20000 托曼"};
            fullPrices = new String[]{"5000 托曼", "10000 托曼", "20000 托曼", "30000 托曼", "40000 托曼", "50000 托曼"};
        }

        mtnPrices = allPrices;
        mciPrices = smallPrices;
        rtlPrices = fullPrices;

        irancellRadio = view.findViewById(R.id.radio_irancell);
        hamrahavalRadio = view.findViewById(R.id.radio_hamrahaval);
        rightelRadio = view.findViewById(R.id.radio_rightel);

        phoneEdit = view.findViewById(R.id.et_phoneNumber);
        priceSpinner = view.findViewById(R.id.sp_price);
        deviceSpinner = view.findViewById(R.id.sp_deviceName);
        bankSpinner = view.findViewById(R.id.sp_bank);
        buyButton = view.findViewById(R.id.btn_buy);

        progressDialog = new LoadingDialog(getContext());
        progressDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        progressDialog.show();

        devices = DeviceInformation.getAll(getActivity());
        // The cast requires the host to be MainActivity; pkId is taken from its userInfo.
        pkId = ((MainActivity) getActivity()).userInfo.getPkId();

        populateDeviceSpinner(devices);

        // The first radio is checked before any listener is attached, so no listener runs for it,
        // and the matching price list is loaded explicitly on the next line.
        irancellRadio.setChecked(true);
        populatePriceSpinner(mtnPrices);

        // The three listeners keep the radios mutually exclusive by unchecking the other two.
        // Those uncheck calls fire the other listeners with b false, which they ignore, so no loop
        // occurs.
        irancellRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    hamrahavalRadio.setChecked(false);
                    rightelRadio.setChecked(false);
                    operatorName = "MTN";
                    populatePriceSpinner(mtnPrices);
                }
            }
        });

        hamrahavalRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    rightelRadio.setChecked(false);
                    irancellRadio.setChecked(false);
                    operatorName = "MCI";
                    populatePriceSpinner(mciPrices);
                }
            }
        });

        rightelRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    hamrahavalRadio.setChecked(false);
                    irancellRadio.setChecked(false);
                    operatorName = "RTL";
                    populatePriceSpinner(rtlPrices);
                }
            }
        });

        loadBankList();

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order: at least 11 characters, a "09" prefix, a non-empty
                // operator, then NetworkUtils.isValidSimNumber. Each failure shows its own toast
                // and returns without a request, and only a number that passes all of them reaches
                // submitRecharge.
                if (phoneEdit.getText().equals("") || phoneEdit.getText().length() < 11) {
                    ToastUtils.show(getActivity(), getActivity().getResources().getString(R.string.device_phone_number));
                } else {
                    // substring(0, 2) cannot go out of range here, because the length is at least
                    // 11 by this point.
                    if (phoneEdit.getText().toString().substring(0, 2).equals("09")) {
                        // phoneNumber is stored before the SIM check, but submitRecharge only runs
                        // after that check passes.
                        phoneNumber = phoneEdit.getText().toString();
                        if (!operatorName.isEmpty()) {
                            if (!NetworkUtils.isValidSimNumber(phoneEdit.getText().toString(), 0)) {
                                ToastUtils.show(getActivity(), getActivity().getResources().getString(R.string.sim_card_number_not_valid) + "\n " + getActivity().getResources().getString(R.string.example) + "09121111111");
                                return;
                            }
                            submitRecharge();
                        } else {
                            ToastUtils.show(getActivity(), getActivity().getResources().getString(R.string.select_type_operator));
                        }

                    } else {
                        ToastUtils.show(getActivity(), getActivity().getResources().getString(R.string.phone_number_not_valid));
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // Resets the current-page marker set in onCreateView back to "first".
        AppSettings.setCurrentFragment(getActivity(), "first");
        super.onDestroyView();
    }
}
