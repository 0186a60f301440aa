/*
 * Shows a login form that takes an identifier and a password and signs the user in through
 * Retrofit calls. The identifier is a phone number or an email/user name, chosen by
 * ResponseErrorHandler.isMobileLogin. A click goes through LoginClickListener to login, which
 * shows the loading dialog and picks loginWithMobile or loginWithEmail. Each of those checks the
 * fields, counts the attempt, transforms the credentials and enqueues a login request. On a 200
 * answer the callback stores the user, token and settings, may switch the locale, then hands the
 * token to loadDevicesAndEnter, which stores the user's devices and opens MainActivity. The fields
 * call, loadingDialog and attemptCount are shared by these steps and by the cancelable dialog's
 * listener.
 */
package com.project.xenotictracker.view.fragment;

import api.ApiClient;
import api.ErrorMessages;

import android.app.Application;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.project.xenotictracker.App;
import com.project.xenotictracker.model.DeviceInfoResponse;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.GtcTracker;
import com.project.xenotictracker.model.LoginModelTest;
import com.project.xenotictracker.model.LoginResModel;
import com.project.xenotictracker.model.UserInfoModel;
import com.project.xenotictracker.view.activity.LoginActivity;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.CancelableDialog;
import com.project.xenotictracker.widget.dialog.DialogUtils;
import com.rey.material.widget.Button;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.resources.IdRes;
import app.resources.LayoutRes;
import res.LocaleUtils;
import app.resources.StringRes;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.AppSettings;
import util.NetworkUtils;
import utils.ViewAnimations;

import app.device.ResponseErrorHandler;

public class LoginFragment extends Fragment {

	private EditText phoneInput;
	/**
	 * Counts login requests sent since the last reset. Each sent request from loginWithEmail or
	 * loginWithMobile adds one, and only the timer's onFinish sets it back to 0.
	 */
	private Integer attemptCount = 0;

	private EditText passwordInput;
	private TextView forgotView;
	private TextView eyeIcon;
	private Button loginButton;
	/**
	 * Set by login before every attempt and package-visible so LoginClickListener can dismiss it
	 * when no request goes out; each callback path below dismisses it too.
	 */
	DialogFragment loadingDialog;
	/**
	 * Holds whichever request is current: the login call first, then the device call from
	 * loadDevicesAndEnter. The cancel dialog cancels whatever is stored here. LoginClickListener
	 * reads it to tell whether a click sent a request.
	 */
	Call call;
	/**
	 * After a sent attempt these two hold the transformed values, not the typed text, and those
	 * transformed values are what onResponse stores in AppSettings.
	 */
	private String username = "";
	private String password = "";
	private boolean passwordVisible = false;
	/**
	 * Read from AppSettings in onCreateView and sent only by the mobile login request.
	 */
	private String deviceId;
	private LoginListener listener;
	// Resets the attempt counter once the lockout period is over
	CountDownTimer loginTimer = new CountDownTimer(10000, 1000) {

		@Override
		public void onFinish() {
			attemptCount = 0;

		}

		@Override
		public void onTick(long millisUntilFinished) {

		}
	};

	/**
	 * Must run before any click, because both login paths read phoneInput and passwordInput.
	 * Mobile mode gets a phone keyboard and the mobile hint. Otherwise the field gets an email
	 * keyboard, a 200-character cap and the email/user hint.
	 */
	private void bindViews(View view) {
		this.phoneInput = view.findViewById(IdRes.phone);
		this.passwordInput = view.findViewById(IdRes.password);
		this.forgotView = view.findViewById(IdRes.forgot);
		this.eyeIcon = view.findViewById(IdRes.iconeye);
		this.loginButton = view.findViewById(IdRes.login);
		if (ResponseErrorHandler.isMobileLogin(getContext())) {
			this.phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
			this.phoneInput.setHint(getString(StringRes.mobile));
		} else {
			this.phoneInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			this.phoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
			this.phoneInput.setHint(getString(StringRes.email_user));
		}
	}

	/**
	 * Checks in order: both fields empty, then the identifier empty, then the password empty. Each
	 * case shows one toast and sends nothing, so call keeps its old value and LoginClickListener
	 * re-enables the button itself.
	 */
	private void loginWithEmail() {
		if (TextUtils.isEmpty(phoneInput.getText().toString()) && TextUtils.isEmpty(passwordInput.getText().toString())) {
			ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.enter_email_password));
		} else if (TextUtils.isEmpty(phoneInput.getText().toString())) {
			ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.enter_your_username_email));
		} else if (TextUtils.isEmpty(passwordInput.getText().toString())) {
			ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.pleaseInsertPassword));
		} else {
			this.username = phoneInput.getText().toString();
			this.password = passwordInput.getText().toString();
			// After 10 attempts further logins are blocked until the timer resets the counter
			if (attemptCount >= 10) {
				loginTimer.start();
			} else {
				attemptCount = attemptCount + 1;

				GtcTracker gtcTracker = new GtcTracker();
				// Order matters: the password is first passed through ResponseErrorHandler.encode,
				// then both values go through GtcTracker.encrypt. The request encodes the
				// encrypted password once more, while AppSettings later stores it without that
				// last encode.
				password = ResponseErrorHandler.encode(password);
				username = gtcTracker.encrypt(username);
				password = gtcTracker.encrypt(password);

				// The listener is attached only if the shared dialog already exists. It reads the
				// field call when cancel happens, so a cancel during device loading stops the
				// device request instead. onDismiss closes the loading dialog and re-enables the
				// login button.
				if (DialogUtils.cancelableDialog != null)
					DialogUtils.cancelableDialog.setDialogActionListener(new CancelableDialog.DialogActionListener() {
						@Override
						public void onDismiss() {

							loadingDialog.dismiss();
							loginButton.setEnabled(true);

						}

						@Override
						public void onCancel(boolean hasCancelled) {


							if (hasCancelled) {
								loadingDialog.dismiss();

								// An enqueued Retrofit call reports isExecuted as true, so this
								// cancels the request that is in flight.
								if (call.isExecuted())
									call.cancel();
							}
						}
					});
				// The email login sends the literal platform string "android" where the mobile
				// login sends deviceId.
				call = ApiClient
						.getInstance()
						.loginWithEmail(
								username,
								ResponseErrorHandler.encode(password),
								"android");
				// On Android, Retrofit delivers these callbacks on the main thread, so they can
				// touch views and show toasts directly.
				call.enqueue(new Callback() {

					@Override
					public void onFailure(Call call, Throwable t) {
						// Dismissed before anything else, so the dialog closes even if the code
						// that follows throws into the catch.
						loadingDialog.dismiss();
						try {
							t.printStackTrace();
							call.request().body().toString();

							// The VPN check only chooses which of the two failure toasts to show.
							if (NetworkUtils.isVpnConnected(getContext())) {
								ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.error_failed_request_turnoff_vpn));
							} else {
								ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.error_failur_retrofit));

							}
						} catch (Exception e) {
							System.out.println("LOADING msg fail: "+e);
							e.printStackTrace();
						}
					}

					@Override
					public void onResponse(Call call, Response response) {

						loadingDialog.dismiss();
						try {
							if (response.code() == 200) {
								Gson jsonParser = new Gson();
								// The same JSON body is parsed twice. LoginResModel supplies user
								// info, token and playback limits, and LoginModelTest supplies
								// only the language. The String cast needs a converter that yields
								// String bodies.
								LoginResModel loginResModel = jsonParser.fromJson((String) response.body(), LoginResModel.class);
								LoginModelTest languageModel = jsonParser.fromJson((String) response.body(), LoginModelTest.class);
								// Must come before loadDevicesAndEnter, which reads the user id
								// from the first stored UserInfoModel row.
								UserInfoModel.insert(getActivity(), loginResModel.getUserInfo());
								// The email path marks the user as logged in here. The mobile path
								// does so only in loadDevicesAndEnter, which sets the flag in both
								// paths on a 200 or 404 device answer.
								AppSettings.setLoggedIn(getActivity(),true);
								AppSettings.setToken(getActivity(), loginResModel.getToken());
								AppSettings.setPlayBackMonthCount(getActivity(), loginResModel.getPlayBackMonthCount());
								AppSettings.setUsername(getActivity(), username);
								AppSettings.setPassword(getActivity(), password);
								AppSettings.setPlayBackMaxWeek(getActivity(), loginResModel.getPlayBackMaxWeek());
								AppSettings.setUserPkId(getActivity(), loginResModel.getUserInfo().getPkId());
								AppSettings.setSessionActive(getActivity(), true);


								// Only when server language is allowed: the user language is
								// saved, copied into the app language, then applied as the locale
								// to the activity and to the application configuration.
								if (AppSettings.shouldUseServerLanguage(getActivity())) {
									AppSettings.setUserLanguage(getActivity(), languageModel.getUserInfo().getLang());
									AppSettings.setAppLanguage(App.getContext(), AppSettings.getUserLanguage(getActivity()));
									LocaleUtils.setLocale(new Locale(AppSettings.getLanguage(getActivity())), getActivity());
									LocaleUtils.updateConfiguration((Application) App.getContext(),
											getActivity().getResources().getConfiguration());
								}

								// The token is passed straight from the response instead of being
								// read back from AppSettings.
								loadDevicesAndEnter(loginResModel.getToken());

							} else {
								// Any non-200 answer clears stored user info. Codes 404, 401 and
								// 403 go to handleError with the response, and every other code
								// shows the generic message that ErrorMessages returns for an
								// empty key.
								UserInfoModel.clear(getActivity());
								if (response.code() == 404) {
									ResponseErrorHandler.handleError(response,
											getActivity());
								} else if (response.code() == 401) {
									ResponseErrorHandler.handleError(response,
											getActivity());
								} else if (response.code() == 403) {
									ResponseErrorHandler.handleError(response,
											getActivity());
								} else
									ToastUtils.show(getActivity(),
											ErrorMessages.getMessage("",
													getActivity()));
							}
						} catch (Exception e) {
							// Parse or storage errors: the user is not left marked logged in and
							// gets the generic message. The loading dialog is already dismissed.
							e.printStackTrace();
							// The fragment may be detached by the time the callback runs, so
							// getActivity can be null here.
							if (getActivity() != null) {
								AppSettings.setLoggedIn(getActivity(), false);
								ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
							}
						}
					}
				});
			}
		}
	}

	/**
	 * LoginClickListener calls this. The dialog is shown first so every later path has one to
	 * dismiss. The mode check is the same one bindViews used, so the field setup and the request
	 * type match.
	 */
	final void login() {

		loadingDialog = DialogUtils.showLoadingDialog(getFragmentManager(), StringRes.pls_wait);

		if (ResponseErrorHandler.isMobileLogin(getContext())) {

			loginWithMobile();
		} else {

			loginWithEmail();
		}


	}

	/**
	 * The user id comes from the first stored UserInfoModel row. call is replaced so a cancel now
	 * applies to this request. A 200 or 404 answer leads to MainActivity, and 404 leaves the
	 * stored device list untouched.
	 */
	private void loadDevicesAndEnter(String token) {
		Integer userId = UserInfoModel.getAll(App.getContext())
				.get(0).getPkId();
		userId.intValue();
		call = ApiClient.getInstance()
				.getUserDevices(userId, token);
		call.enqueue(new Callback() {

			@Override
			public void onFailure(Call call, Throwable t) {

				loadingDialog.dismiss();

				ToastUtils.show(getActivity(),
						ErrorMessages.getMessage("",
								getActivity()));
			}

			@Override
			public void onResponse(Call call, Response response) {
				try {
					loadingDialog.dismiss();
					// 404 is treated as success with nothing to store: it skips parsing and goes
					// straight to entering the app.
					if (response.code() == 200 || response.code() == 404) {
						if (response.code() == 200) {
							Gson jsonParser = new Gson();
							List<DeviceInfoResponse> deviceResponse = jsonParser.fromJson(
									(String) response.body(),
									new TypeToken<List<DeviceInfoResponse>>() {
									}.getType());
							ArrayList<DeviceInformation> modelList = new ArrayList<>();
							// A null or empty list leaves modelList empty, and the clear and
							// insert below still run, so the stored device list ends up empty.
							if (deviceResponse != null
									&& deviceResponse.size() != 0) {
								for (Iterator it = deviceResponse.iterator(); it
										.hasNext(); ) {
									DeviceInfoResponse clientInfoResponse = (DeviceInfoResponse) it
											.next();
									if (clientInfoResponse.getLastLocation() != null) {
										String stat = getActivity().getResources().getString(StringRes.off);

										// The state is on only when the first two characters of
										// course are both 1. Example: "11" gives on, while "10" or
										// "01" stays off. A non-digit character or a shorter
										// string throws, and the outer catch then handles the
										// response and no activity opens.
										if (clientInfoResponse.getLastLocation().getCourse() != null) {
											if (Integer
													.valueOf(
															clientInfoResponse
																	.getLastLocation()
																	.getCourse()
																	.substring(
																			0, 1))
															.intValue() == 1) {
												if (Integer
														.valueOf(
																clientInfoResponse
																		.getLastLocation()
																		.getCourse()
																		.substring(
																				1,
																				2))
														.intValue() == 1) {

													stat = getActivity().getResources().getString(StringRes.on);
												}
											}
										}
										// Id, latitude, longitude, speed, creation time and GPS
										// information come from the last location. The rest comes
										// from the device record, with the computed state in
										// between.
										DeviceInformation info = new DeviceInformation(
												clientInfoResponse.getId(),
												clientInfoResponse.getUserId(),
												clientInfoResponse.getDeviceName(),
												clientInfoResponse.getDeviceModel(),
												clientInfoResponse.getDeviceType(),
												clientInfoResponse.getDeviceImei(),
												clientInfoResponse.getDevicePhone(),
												clientInfoResponse.getCarPelak(),
												clientInfoResponse.getCarOwner(),
												clientInfoResponse.getCarOwnerPhone(),
												clientInfoResponse.getCarOwnerCellPhone(),
												clientInfoResponse.getColor(),
												clientInfoResponse.getExpireDate(),
												clientInfoResponse.getDeviceIp(),
												clientInfoResponse.getDevicePort(),
												clientInfoResponse.getIsConnected(),
												clientInfoResponse.getLastLocation().getId(),
												clientInfoResponse.getLastLocation().getLatitude(),
												clientInfoResponse.getLastLocation().getLongitude(),
												clientInfoResponse.getExpire(),
												clientInfoResponse.getLastLocation().getSpeed(),
												clientInfoResponse.getLastLocation().getCreatedAt(),
												clientInfoResponse.getLastLocation().getGpsInformation(),
												stat,
												clientInfoResponse.getStaticTime(),
												clientInfoResponse.getInFreeSupport(),
												clientInfoResponse.getModelName(),
												clientInfoResponse.getHasDev());
										// Every stored device starts unselected.
										info.setSelected(false);
										modelList.add(info);

									}
									else {
										// In this branch the last location is null, so the
										// condition below is false and the state stays off.
										String stat = getActivity().getResources().getString(StringRes.off);

										// No last location, so no course flags: the state stays off.
										if (clientInfoResponse.getLastLocation() != null && clientInfoResponse.getLastLocation().getCourse() != null && Integer
												.valueOf(
														clientInfoResponse
																.getLastLocation()
																.getCourse()
																.substring(
																		0, 1))
												.intValue() == 1) {
											if (Integer
													.valueOf(
															clientInfoResponse
																	.getLastLocation()
																	.getCourse()
																	.substring(
																			1,
																			2))
													.intValue() == 1) {

												stat = getActivity().getResources().getString(StringRes.on);
											}
										}
										// Default location id and coordinates
										DeviceInformation info = new DeviceInformation(
												clientInfoResponse.getId(),
												clientInfoResponse.getUserId(),
												clientInfoResponse.getDeviceName(),
												clientInfoResponse.getDeviceModel(),
												clientInfoResponse.getDeviceType(),
												clientInfoResponse.getDeviceImei(),
												clientInfoResponse.getDevicePhone(),
												clientInfoResponse.getCarPelak(),
												clientInfoResponse.getCarOwner(),
												clientInfoResponse.getCarOwnerPhone(),
												clientInfoResponse.getCarOwnerCellPhone(),
												clientInfoResponse.getColor(),
												clientInfoResponse.getExpireDate(),
												clientInfoResponse.getDeviceIp(),
												clientInfoResponse.getDevicePort(),
												clientInfoResponse.getIsConnected(),
												0,
												"32.4279",
												"53.6880",

												clientInfoResponse.getExpire(),
												null,
												null,
												null,
												stat,
												clientInfoResponse.getStaticTime(),
												clientInfoResponse.getInFreeSupport(),
												clientInfoResponse.getModelName(),
												clientInfoResponse.getHasDev());
										info.setSelected(false);
										modelList.add(info);
									}
								}
							}
							// Clearing before inserting replaces the stored device list as a whole
							// rather than merging with earlier rows.
							DeviceInformation.clear(getActivity());
							DeviceInformation.insert(getActivity(), modelList);
						}

						// finish follows startActivity so that Back from MainActivity does not
						// return to the login screen.
						AppSettings.setLoggedIn(getActivity(), true);
						startActivity(new Intent(getActivity(),
								MainActivity.class));
						getActivity().finish();
					} else if (response.code() == 401) {
						ResponseErrorHandler.handleError(response, getActivity());
					} else if(response.code()==403)
					{
						ResponseErrorHandler.handleError(response, getActivity());
					}
					else {
						ToastUtils.show(getActivity(),
								ErrorMessages.getMessage("", getActivity()));
					}
				} catch (Exception e) {
					e.printStackTrace();
					ResponseErrorHandler.handleError(response, getActivity());
					loadingDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Works like loginWithEmail but sends deviceId. Because it is public, it rechecks
	 * isMobileLogin to choose between phone and email wording in the empty-field toasts.
	 */
	public void loginWithMobile() {

		if (TextUtils.isEmpty(phoneInput.getText().toString()) && TextUtils.isEmpty(passwordInput.getText().toString())) {
			if (ResponseErrorHandler.isMobileLogin(getContext())) {
				ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.enter_number_password));
			} else {
				ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.enter_email_password));
			}
		}
		else if (TextUtils.isEmpty(phoneInput.getText().toString())) {
			if (ResponseErrorHandler.isMobileLogin(getContext())) {
				ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.enter_your_username_owner_mobile));
			} else {
				ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.enter_your_username_email));
			}
		} else if (TextUtils.isEmpty(passwordInput.getText().toString())) {
			ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.pleaseInsertPassword));
		} else {
			this.username = phoneInput.getText().toString();
			this.password = passwordInput.getText().toString();
			// After 10 attempts further logins are blocked until the timer resets the counter
			if (attemptCount >= 10) {
				this.loginTimer.start();
			} else {
				this.attemptCount = attemptCount + 1;
				GtcTracker gtcTracker = new GtcTracker();
				this.password = ResponseErrorHandler.encode(this.password);
				this.username = gtcTracker.encrypt(this.username);
				this.password = gtcTracker.encrypt(this.password);

				if (DialogUtils.cancelableDialog != null) {
					DialogUtils.cancelableDialog.setDialogActionListener(new CancelableDialog.DialogActionListener() {
						@Override
						public void onDismiss() {
							loadingDialog.dismiss();
							loginButton.setEnabled(true);
						}

						@Override
						public void onCancel(boolean hasCancelled) {
							if (hasCancelled) {
								loadingDialog.dismiss();

								if (call.isExecuted())
									call.cancel();
							}
						}
					});
				}
				// The password is encoded once more on top of the encrypted value, the same as the
				// email request does.
				this.call = ApiClient.getInstance().login(this.username, ResponseErrorHandler.encode(this.password), this.deviceId);
				this.call.enqueue(new Callback() {

					@Override
					public void onFailure(Call call, Throwable t) {

						loadingDialog.dismiss();
						try {
							t.printStackTrace();
							call.request().body().toString();

							if (NetworkUtils.isVpnConnected(getContext())) {
								ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.error_failed_request_turnoff_vpn));
							} else {
								ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.error_failur_retrofit));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onResponse(Call call, Response response) {
						loadingDialog.dismiss();
						try {
							if (response.code() == 200) {
								Gson jsonParser = new Gson();
								LoginResModel loginResModel = jsonParser.fromJson((String)response.body(), LoginResModel.class);
								LoginModelTest languageModel = jsonParser.fromJson((String)response.body(), LoginModelTest.class);

								UserInfoModel.insert(getActivity(), loginResModel.getUserInfo());
								// Unlike the email path, the logged-in flag is not set here;
								// loadDevicesAndEnter sets it once devices are handled.
								AppSettings.setToken(getActivity(), loginResModel.getToken());
								AppSettings.setPlayBackMonthCount(getActivity(), loginResModel.getPlayBackMonthCount());
								AppSettings.setUsername(getActivity(), username);
								AppSettings.setPassword(getActivity(), password);
								AppSettings.setPlayBackMaxWeek(getActivity(), loginResModel.getPlayBackMaxWeek());
								AppSettings.setUserPkId(getActivity(), loginResModel.getUserInfo().getPkId());
								AppSettings.setSessionActive(getActivity(), true);

								if (AppSettings.shouldUseServerLanguage(getActivity())) {
									AppSettings.setUserLanguage(getActivity(), languageModel.getUserInfo().getLang());
									AppSettings.setAppLanguage(App.getContext(), AppSettings.getUserLanguage(getActivity()));
									LocaleUtils.setLocale(new Locale(AppSettings.getLanguage(getActivity())), getActivity());
									LocaleUtils.updateConfiguration((Application) App.getContext(),
											getActivity().getResources().getConfiguration());
								}

								loadDevicesAndEnter(loginResModel.getToken());
							} else {
								UserInfoModel.clear(getActivity());
								if (response.code() == 404) {
									ResponseErrorHandler.handleError(response, getActivity());
								} else if (response.code() == 401) {
									ResponseErrorHandler.handleError(response, getActivity());
								} else if(response.code()==403)
								{
									ResponseErrorHandler.handleError(response, getActivity());
								}
								else {
									ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
								}
							}
						} catch (Exception e) {
							// Unlike the email path, this catch does not reset the logged-in flag;
							// it only logs and shows the generic message.
							e.printStackTrace();
							if (getActivity() != null)
								ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
						}
					}
				});
			}
		}
	}

	public void setLoginListener(LoginListener loginListener) {
		this.listener = loginListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated and bound first, because the listeners below use the bound fields.
		View root = inflater.inflate(LayoutRes.login_fragment, container, false);
		bindViews(root);
		this.deviceId = AppSettings.getDeviceId(getContext());
		// The cast requires the host to be LoginActivity; the forgot link moves its pager to page
		// 3.
		this.forgotView.setOnClickListener(view -> ViewAnimations.animateClick(forgotView, () -> {
			((LoginActivity) getActivity()).viewPager.setCurrentItem(3);
		}));
		this.forgotView.setPaintFlags(forgotView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		// A null transformation shows the password as plain text. passwordVisible tracks which
		// mode is active, and the icon text swaps to match.
		this.eyeIcon.setOnClickListener(view -> {
			if (!passwordVisible) {
				passwordInput.setTransformationMethod(null);
				eyeIcon.setText(getActivity().getResources().getString(StringRes.icon_eye_cross));
				passwordVisible = true;
			} else {
				passwordInput.setTransformationMethod(new PasswordTransformationMethod());
				eyeIcon.setText(getActivity().getResources().getString(StringRes.icon_eye));
				passwordVisible = false;
			}
		});
		// The listener gets the fragment itself so it can read call and loadingDialog around each
		// login call.
		this.loginButton.setOnClickListener(new LoginClickListener(this));
		return root;
	}

	public interface LoginListener {
	}
}
