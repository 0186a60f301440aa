/*
 * Runs the main device screen. It shows a three-tab pager of device lists (all, online, offline),
 * a navigation drawer whose items open fragments in the content frame or start other activities,
 * and toolbar buttons for notifications, routing and adding a device. fetchDevices downloads the
 * user's devices, replaces the local DeviceInformation store and rebuilds the tabs. A Timer
 * repeats that request each minute while devicesRefreshEnabled is set. EventBus events and local
 * broadcasts from the list fragments trigger refetches, tab rebuilds and screen changes, and
 * EventBus registration lasts only from onResume to onPause. A first-run guide tour runs in the
 * order notification, menu, device select or add device, then direction, with progress kept in
 * AppSettings flags. Logout and account deletion both end in deleteAccount, which wipes local data
 * and returns to login.
 */
package com.project.xenotictracker.view.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.project.xenotictracker.App;
import com.project.xenotictracker.NotificationDetailActivity;
import com.project.xenotictracker.NotificationDetailNeshanActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.project.xenotictracker.model.Alarm;
import com.project.xenotictracker.model.AllSelectedDevice;
import com.project.xenotictracker.model.DeviceInfoResponse;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.MenuItem;
import com.project.xenotictracker.model.NotificationModel;
import com.project.xenotictracker.model.SupportTicket;
import com.project.xenotictracker.model.UpdateModel;
import com.project.xenotictracker.model.UserInfoModel;
import com.project.xenotictracker.view.fragment.FragmentBuyAccount;
import com.project.xenotictracker.view.fragment.FragmentDetailNotificationActivity;
import com.project.xenotictracker.view.fragment.ListOfSafeZoneFragment;
import com.project.xenotictracker.view.fragment.RechargeFragment;
import com.project.xenotictracker.view.fragment.NotificationFragment;
import com.project.xenotictracker.view.fragment.ControlFragment;
import com.project.xenotictracker.view.fragment.OfflineDeviceFragment;
import com.project.xenotictracker.view.fragment.OnlineDeviceFragment;
import com.project.xenotictracker.view.fragment.DeviceListFragment;
import com.project.xenotictracker.view.fragment.EditProfileFragment;
import com.project.xenotictracker.view.fragment.AddTicketFragment;
import com.project.xenotictracker.view.fragment.AddDeviceFragment;
import com.project.xenotictracker.view.fragment.ContactUsFragment;
import com.project.xenotictracker.view.fragment.ManualRoutingFragment;
import com.project.xenotictracker.view.fragment.SelectLanguageFragment;
import com.project.xenotictracker.view.fragment.SettingFragment;
import com.project.xenotictracker.view.fragment.TicketListFragment;
import com.project.xenotictracker.widget.PersianTextView;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogCallback;
import com.project.xenotictracker.widget.dialog.DialogUtils;
import com.project.xenotictracker.widget.dialog.InputDialogListener;
import com.rey.material.widget.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.resources.AnimResources;
import app.resources.ColorResources;
import app.resources.DimenResources;
import res.GuideHelper;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.StyleResources;

import app.ui.device.MenuAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import events.GuideEvent;
import events.NotificationSkipGuideEvent;
import events.OfflineEvent;
import events.ProfileEditEvent;
import events.DateSelectedEvent;
import events.DeviceSelectEvent;
import events.DeviceRemovedEvent;
import events.RouteEvent;
import events.DeviceAddEvent;
import bus.RxBus;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.AppSettings;
import util.NetworkUtils;
import utils.ViewAnimations;

import app.device.CommandMenuBuilder;
import app.device.ResponseErrorHandler;

import api.ApiClient;
import api.ErrorMessages;

import guide.GuideOverlay;

import locale.LocaleHelper;

/**
 * Also serves as the date picker listener: a picked date is posted on EventBus as a
 * DateSelectedEvent instead of being handled here.
 */
public class MainActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {
    /**
     * Static, so it holds the guide link view found by the most recent onCreate; handlers and
     * other classes toggle its visibility through this field.
     */
    public static TextView guideText;
    /**
     * Set true by onDrawerOpened and false by onDrawerClosed; only the drawer listener writes it.
     */
    public boolean drawerOpen;
    private SmartTabLayout tabLayout;
    private TextView directionButton;
    private ViewPager viewPager;
    private FloatingActionButton addButton;
    private TextView rightIconView;
    private TextView leftIconView;
    private GuideOverlay guideOverlay;
    private TextView titleView;
    /**
     * Decides from a device's model name whether the control screen may open for that device.
     */
    private CommandMenuBuilder controlDeviceChecker;
    /**
     * While this layout is visible, onBackPressed and popBackStackSafely refuse to navigate and
     * show the currently_updated toast instead.
     */
    private RelativeLayout downloadDialogLayout;
    private DrawerLayout drawerLayout;
    private RoundedImageView profileImage;
    private PersianTextView profileNickNameView;
    private PersianTextView profileNameView;
    public MenuAdapter drawerAdapter;
    public ListView drawerList;
    /**
     * Holds the fragment last found in content_frame by onBackPressed, popBackStackSafely or
     * navigateTo; it is overwritten on each of those calls.
     */
    private Fragment currentFragment;
    public UserInfoModel userInfo;
    /**
     * Created by deleteAccount and dismissed in its callbacks; the update-check failure path
     * dismisses it too if it exists.
     */
    private DialogFragment loadingDialog;
    /**
     * Copied from userInfo in onCreate and sent with each device list request; it stays 0 when no
     * user is stored.
     */
    private int userPkId;
    private String userToken;
    /**
     * Created at most once by startRefreshTimer; the timer runs refreshTask on its own background
     * thread, not the UI thread.
     */
    private Timer refreshTimer;
    private TimerTask refreshTask;
    /**
     * Holds the RxBus guide subscription so onDestroy can dispose it.
     */
    private Disposable guideSubscription;
    private FrameLayout contentFrame;
    private FirebaseAnalytics analytics;
    AppUpdateManager appUpdateManager;
    /**
     * Drawer item tags. navigateTo switches on them and compares them with currentTag, so each
     * must be unique among the menu items.
     */
    private final String exitTag = "TAG_EXIT";
    private final String deleteAccountTag = "TAG_DELETE_ACCOUNT";
    private final String mapTag = "TAG_MAP";
    private final String languageTag = "TAG_LANGUAGE";
    private final String messageTag = "TAG_MESSAGE";
    private final String backUpTag = "TAG_BACK_UP";
    private final String directionTag = "TAG_DIRICTION";
    private final String rechargeSimCardTag = "TAG_RECHARGE_SIM_CARD";
    private final String editTag = "TAG_EDIT";
    private final String homeTag = "TAG_HOME";
    private final String routeTag = "TAG_ROUT";
    private final String buyTag = "TAG_BUY";
    private final String updateTag = "TAG_UPDATE";
    private final String contactUsTag = "TAG_CONTACT_US";
    private final String profileTag = "TAG_PROFILE";

    /**
     * Values of DeviceSelectEvent.action. They serve as case labels in getDevice, which compiles
     * only because they are final Strings set from literals.
     */
    private final String replayTag = "replay";
    private final String safeTag = "safe";
    private final String controlTag = "control";
    private final String settingTag = "setting";
    /**
     * Several of these literals also appear as case labels in onBackPressed, which restores the
     * toolbar title from a fragment's tag; a renamed tag must change in both places.
     */
    private final String listChargeFragmentTag = "listchargefragment";
    private final String selectLanguageFragmentTag = "selectLanguageFragment";
    private final String ticketListTag = "ListOfTicket";
    private final String buyAccountFragmentTag = "FragmentBuyAccount";
    private final String safeZoneNeshanTag = "SafeZoneFragmentNeshan";
    private final String safeZoneTag = "SafeZoneFragment";
    private final String settingFragmentTag = "SettingFragment";
    private final String listOfSafeZoneTag = "ListOfSafeZoneFragment";
    private final String contactUsFragmentTag = "FragmentContactUs";
    private final String controlFragmentTag = "ControlFragment";
    private final String addTicketTag = "AddTicketFragment";
    private final String addDeviceTag = "AddDeviceFragment";
    private final String editProfileTag = "EditProfileFragment";
    /**
     * Refresh interval in milliseconds (one minute); refreshDelay reuses it, so the first timed
     * refresh also waits a full period after startRefreshTimer.
     */
    private final Integer refreshPeriod = 60000;
    private final Integer refreshDelay = refreshPeriod;
    /**
     * Delay before setupAllDeviceTabs runs after fetchDevices has replaced the device store.
     */
    final Integer reloadDelayMs = 200;
    /**
     * Delay before the language fragment is shown after the language item is picked.
     */
    private final int transitionDelayMs = 250;
    private final int gravityStart = Gravity.START;
    /**
     * Gates both the timed refresh and every action branch in getDevice. Guide steps turn it on
     * and off, so device actions can be ignored while a guide is on screen.
     */
    private boolean devicesRefreshEnabled = false;
    /**
     * Set when onCreate opens the add-ticket screen from a stored flag; the home drawer item pops
     * that screen once and clears this.
     */
    private boolean fromTicketFlow = false;
    /**
     * Set by the guide link to block a second tour; cleared by the direction guide's OK, by the
     * skip event, or right after handing over to the ticket or safe zone guide.
     */
    private boolean tourInProgress = false;
    /**
     * Captured when notifications are opened from the toolbar icon; onBackPressed reads its tag to
     * restore the toolbar title of the screen underneath.
     */
    private Fragment previousFragment = null;
    /**
     * Raw list of MenuItem. Drawer positions index into it directly, so item order must match what
     * the adapter displays.
     */
    private List menuItems;
    Handler mainHandler;
    /**
     * The one DeviceListFragment used for page 0 of every adapter, which lets showMenuGuide reach
     * the list that is on screen.
     */
    private DeviceListFragment homeFragment;
    /**
     * Devices chosen for routing. onCreate replaces it with the stored selection, a
     * DeviceSelectEvent without an action replaces its contents, and routing posts it in a
     * RouteEvent.
     */
    private List selectedDevices;
    private List pendingDevices;
    private List selectedDevicesCopy;
    /**
     * Number of stored devices. It is read in onCreate and again on each direction click, and
     * showMenuGuide uses it to pick the next guide step.
     */
    private int deviceCount;
    /**
     * Drawer position last picked; -1 means no item is highlighted when the drawer is first built.
     */
    private int selectedMenuIndex;
    /**
     * Title of the last drawer destination; getProfileEdit puts it back on the toolbar.
     */
    private String pageTitle;
    /**
     * URL from the last update response. The permission and activity-result handlers open it once
     * storage access is granted.
     */
    private String updateUrl;
    /**
     * Tag of the current destination. navigateTo compares it with the picked tag to decide whether
     * to clear the content frame, then stores the picked tag.
     */
    private String currentTag;
    /**
     * Tells deleteAccount's success path whether to open the account deletion page after logging
     * out: true from the delete item, false from the exit item.
     */
    private boolean deleteAccountRequested;

    /**
     * Runs before onCreate. homeFragment is created here, so every TabPagerAdapter built later
     * returns the same list fragment for page 0.
     */
    public MainActivity() {
        menuItems = new ArrayList<>();
        mainHandler = new Handler();
        homeFragment = new DeviceListFragment();
        selectedDevices = new ArrayList<>();
        pendingDevices = new ArrayList<>();
        selectedDevicesCopy = new ArrayList<>();
        deviceCount = 0;
        selectedMenuIndex = -1;
        pageTitle = "";
        updateUrl = "";
        currentTag = homeTag;
        deleteAccountRequested = false;
    }

    /**
     * Registered in onCreate for the "OnlineDeviceFragment" action; any local broadcast with that
     * action rebuilds the pager with the online tab selected.
     */
    private BroadcastReceiver onlineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupOnlineTabs();
        }
    };

    /**
     * Registered for "AllDeviceFragment"; rebuilds the pager on the all-devices tab.
     */
    private BroadcastReceiver allDevicesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupAllDeviceTabs();
        }
    };

    /**
     * Registered for "OfflineDeviceFragment"; rebuilds the pager on the offline tab.
     */
    private BroadcastReceiver offlineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupOfflineTabs();
        }
    };

    /**
     * Asks the server whether an update exists. It does nothing without a stored user. With silent
     * true, toasts that would only say an update message are dropped on the null-force and
     * parse-failure paths; the update dialog does not depend on silent.
     */
    private void checkForUpdate(Boolean silent) {
        if (userInfo == null) {
            return;
        }
        // Version code reported to the server together with the platform, version name and user
        // id.
        Integer version = 130;

        ApiClient.getInstance().checkUpdate("android", "2.3.0", version, userInfo.getPkId(), false, "Xenotic")
                .enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, Throwable t) {
                        // Failure shows nothing to the user; it only closes the loading dialog
                        // when one exists, and the try keeps a dismiss error from escaping the
                        // callback.
                        try {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            Gson parser = new Gson();
                            // The body is expected as a JSON String. A null body, a failed parse
                            // or a null status throws into the catch below, which toasts only when
                            // the check is not silent.
                            UpdateModel model = parser.fromJson((String) response.body(), UpdateModel.class);
                            updateUrl = model.getUrl();
                            Boolean force = model.getForce();
                            // A status other than "100" shows update_txt when force is false, or
                            // when force is null and the check is not silent; a true force shows
                            // nothing. Status "100" goes to the dialog branch.
                            if (model.getStatus().compareTo("100") != 0) {
                                System.out.println("status: " + String.valueOf(silent));
                                if (force != null) {
                                    if (!force) {
                                        ToastUtils.show(MainActivity.this, getString(StringRes.update_txt));
                                    }
                                } else if (!silent)
                                    ToastUtils.show(MainActivity.this, getString(StringRes.update_txt));
                            } else {
                                // The dialog is skipped once the update URL has been opened,
                                // because openUrl sets that flag; the update drawer item clears it
                                // so the dialog can show again.
                                if (!AppSettings.isUpdateOpened(MainActivity.this)) {
                                    // The dialog's input callback opens the update URL; force is
                                    // passed through to the dialog unchanged.
                                    DialogUtils.showUpdateDialog(getSupportFragmentManager(), model.getWhatsNew(), new InputDialogListener() {
                                        @Override
                                        public void onInput(String value) {
                                            openUrl(model.getUrl());
                                        }
                                    }, force);
                                }
                            }
                        } catch (Exception e) {
                            if (!silent)
                                ToastUtils.show(MainActivity.this, getString(StringRes.update_txt));
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Build menu items list based on current language
     */
    private void buildMenuItems() {
        // Appends without clearing, so it must run only once, before initDrawer. Order sets drawer
        // positions: with language "fa" and an email login the items run home 0, route 1, map 2,
        // language 3, messages 4, support 5, recharge 6, buy 7, update 8, contact 9, exit 10,
        // delete 11; other languages drop map and recharge, so exit is 8.
        menuItems.add(new MenuItem(homeTag, StringRes.home, StringRes.icon_home, ColorResources.black_light));
        menuItems.add(new MenuItem(routeTag, StringRes.routing, StringRes.icon_rout, ColorResources.black_light));

        // The map provider choice is only offered when the language is "fa"; the setter writes
        // back the provider already stored.
        if (AppSettings.getLanguage(this).equals("fa")) {
            AppSettings.setMapProvider(this, AppSettings.getMapProvider(this));
            menuItems.add(new MenuItem(mapTag, StringRes.maps, StringRes.icon_map, ColorResources.black_light));
        }

        menuItems.add(new MenuItem(languageTag, StringRes.languages, StringRes.icon_language, ColorResources.black_light));

        // The new-notification flag is consumed here: the messages item gets a highlight color and
        // the flag is cleared, so the highlight appears in this build of the menu only.
        if (AppSettings.hasNewNotification(this)) {
            menuItems.add(new MenuItem(messageTag, StringRes.notif, StringRes.icon_notif_bells, Color.parseColor("#ff004d")));
            AppSettings.setHasNewNotification(this, false);
        } else {
            menuItems.add(new MenuItem(messageTag, StringRes.notif, StringRes.icon_notif, ColorResources.black_light));
        }

        menuItems.add(new MenuItem(backUpTag, StringRes.support, StringRes.icon_headphone, ColorResources.black_light));

        if (AppSettings.getLanguage(this).equals("fa")) {
            menuItems.add(new MenuItem(rechargeSimCardTag, StringRes.recharge_sim_card, StringRes.icon_recharge, ColorResources.black_light));
        }
        menuItems.add(new MenuItem(buyTag, StringRes.buy, StringRes.icon_money, ColorResources.black_light));
        menuItems.add(new MenuItem(updateTag, StringRes.update, StringRes.icon_upload, ColorResources.black_light));
        menuItems.add(new MenuItem(contactUsTag, StringRes.contact_us, StringRes.icon_contact_us, ColorResources.black_light));
        menuItems.add(new MenuItem(exitTag, StringRes.log_out, StringRes.icon_power, ColorResources.black_light));

        // Accounts signed in by phone get no delete-account item.
        if (!ResponseErrorHandler.isPhoneLogin(this)) {
            menuItems.add(new MenuItem(deleteAccountTag, StringRes.log_delete_account, StringRes.delete_user_account, ColorResources.black_light));
        }

    }

    /**
     * Opens the account deletion page through ACTION_VIEW; deleteAccount calls it only after a
     * successful logout when deleteAccountRequested is true.
     */
    private void openDeleteAccountPage() {
        String url = "https://service.example" + "/delete/account";
        Intent deleteAccountIntent = new Intent(Intent.ACTION_VIEW);
        deleteAccountIntent.setData(Uri.parse(url));
        startActivity(deleteAccountIntent);

    }

    /**
     * Besides opening the URL, records that the update link was opened. That stops the silent
     * checks in onCreate and onResume and hides the update dialog until the update drawer item
     * resets the flag.
     */
    private void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        AppSettings.setUpdateOpened(this, true);
    }

    /**
     * Confirmation for the exit item. A positive answer calls deleteAccount, which here only ends
     * the session because navigateTo cleared deleteAccountRequested first.
     */
    private void showLogoutDialog() {
        userToken = AppSettings.getToken(this);
        DialogUtils.showConfirmDialog(getSupportFragmentManager(),
                StringRes.log_out,
                StringRes.log_out_description,
                getString(StringRes.yes),
                getString(StringRes.cancel),
                false,
                false,
                new DialogCallback() {
                    @Override
                    public void onNegative() {

                    }

                    @Override
                    public void onPositive() {
                        deleteAccount();
                    }

                    @Override
                    public void onNeutral() {

                    }

                    @Override
                    public void onDismiss() {

                    }
                });

    }

    /**
     * Downloads the user's devices and rebuilds the local store. Each device is turned into a
     * DeviceInformation, selection and last alarm id are carried over from the stored copy, the
     * store is replaced, and the tabs are rebuilt after a short delay. Callers include the refresh
     * timer thread and ASYNC EventBus handlers; enqueue returns at once.
     */
    private void fetchDevices() {
        ApiClient.getInstance()
                .getUserDevices(userPkId, AppSettings.getToken(this))
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, Throwable t) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // Only a reply with no body at all (such as a 204) skips all handling.
                        if (response.body() != null || response.errorBody() != null) {
                            // A 200 reply is parsed; 204 sends the user to login, 400 and 404 go
                            // to ResponseErrorHandler, and any other code shows a generic error
                            // toast.
                            if (response.code() == 200) { // success
                                try {
                                    Gson parser = new Gson();
                                    // A TypeToken keeps the List element type at runtime; a plain
                                    // List.class would give Gson no element type and the entries
                                    // would not parse into DeviceInfoResponse.
                                    java.lang.reflect.Type type = new TypeToken<List<DeviceInfoResponse>>() {
                                    }.getType();
                                    List<DeviceInfoResponse> devices = parser.fromJson((String) response.body(), type);
                                    List<DeviceInformation> deviceList = new ArrayList<>();
                                    for (DeviceInfoResponse device : devices) {
                                        // The two branches build the same record; they differ only
                                        // in location fields and in how the on/off state is found.
                                        if (device.getLastLocation() != null) {
                                            String deviceState = getResources().getString(StringRes.off);
                                            // The first two characters of course are read as
                                            // digits, and both must be 1 for the device to show as
                                            // on. For example "11" gives on and "10" gives off. A
                                            // course shorter than two characters or with a
                                            // non-digit throws, and the catch below then empties
                                            // the whole store.
                                            if ((Integer.valueOf(device.getLastLocation().getCourse().substring(0, 1))) == 1 &&
                                                    (Integer.valueOf(device.getLastLocation().getCourse().substring(1, 2))) == 1) {
                                                deviceState = getResources().getString(StringRes.on);
                                            }
                                            DeviceInformation deviceInfo = new DeviceInformation(device.getId(),
                                                    device.getUserId(),
                                                    device.getDeviceName(),
                                                    device.getDeviceModel(),
                                                    device.getDeviceType(),
                                                    device.getDeviceImei(),
                                                    device.getDevicePhone(),
                                                    device.getCarPelak(),
                                                    device.getCarOwner(),
                                                    device.getCarOwnerPhone(),
                                                    device.getCarOwnerCellPhone(),
                                                    device.getColor(),
                                                    device.getExpireDate(),
                                                    device.getDeviceIp(),
                                                    device.getDevicePort(),
                                                    device.getIsConnected(),
                                                    device.getLastLocation().getId(),
                                                    device.getLastLocation().getLatitude(),
                                                    device.getLastLocation().getLongitude(),
                                                    device.getExpire(),
                                                    device.getLastLocation().getSpeed(),
                                                    device.getLastLocation().getUpdatedAt(),
                                                    device.getLastLocation().getGpsInformation(),
                                                    deviceState,
                                                    device.getStaticTime(),
                                                    device.getInFreeSupport(),
                                                    device.getModelName(),
                                                    device.getHasDev());
                                            // Selection survives a refresh only when the stored
                                            // copy was selected and that stored copy is not
                                            // expired. A device with no stored copy keeps whatever
                                            // selection the constructor set.
                                            DeviceInformation storedDevice = DeviceInformation.getDeviceWithId(MainActivity.this, device.getId());
                                            if (storedDevice != null) {
                                                deviceInfo.setLastAlarmId(storedDevice.getLastAlarmId());
                                                if (storedDevice.getSelected() && !storedDevice.getExpire()) {
                                                    deviceInfo.setSelected(true);
                                                } else {
                                                    deviceInfo.setSelected(false);
                                                }
                                            }
                                            deviceList.add(deviceInfo);
                                        } else {

                                            String deviceState = getResources().getString(StringRes.off);
                                            // No last location: no course flags, so the state stays off.
                                            int m = 0;
                                            int n = 0;
                                            if (m == 1 && n == 1) {
                                                deviceState = getResources().getString(StringRes.on);
                                            }
                                            // Without a last location the record gets location id
                                            // 0, fixed coordinate strings and null speed, update
                                            // time and GPS data; the state stays off.
                                            DeviceInformation deviceInfo = new DeviceInformation(device.getId(),
                                                    device.getUserId(),
                                                    device.getDeviceName(),
                                                    device.getDeviceModel(),
                                                    device.getDeviceType(),
                                                    device.getDeviceImei(),
                                                    device.getDevicePhone(),
                                                    device.getCarPelak(),
                                                    device.getCarOwner(),
                                                    device.getCarOwnerPhone(),
                                                    device.getCarOwnerCellPhone(),
                                                    device.getColor(),
                                                    device.getExpireDate(),
                                                    device.getDeviceIp(),
                                                    device.getDevicePort(),
                                                    device.getIsConnected(),
                                                    0,
                                                    "32.4279",
                                                    "53.6880",
                                                    device.getExpire(),
                                                    null,
                                                    null,
                                                    null,
                                                    deviceState,
                                                    device.getStaticTime(),
                                                    device.getInFreeSupport(),
                                                    device.getModelName(),
                                                    device.getHasDev());

                                            DeviceInformation storedDevice = DeviceInformation.getDeviceWithId(MainActivity.this, device.getId());
                                            if (storedDevice != null) {
                                                deviceInfo.setLastAlarmId(storedDevice.getLastAlarmId());
                                                if (storedDevice.getSelected() && !storedDevice.getExpire()) {
                                                    deviceInfo.setSelected(true);
                                                } else {
                                                    deviceInfo.setSelected(false);
                                                }
                                            }
                                            deviceList.add(deviceInfo);
                                        }
                                    }
                                    // Clear then insert replaces the whole store, so devices
                                    // removed on the server disappear locally. The tab rebuild is
                                    // posted after reloadDelayMs, once the new rows are stored.
                                    DeviceInformation.clear(MainActivity.this);
                                    DeviceInformation.insert(MainActivity.this, deviceList);
                                    mainHandler.postDelayed(() -> setupAllDeviceTabs(), reloadDelayMs);
                                } catch (Exception ex) {
                                    // On any failure while parsing or storing, the store is
                                    // emptied and the tabs rebuilt, so the list shows no devices
                                    // instead of the previous ones.
                                    try {
                                        List<DeviceInformation> deviceList = new ArrayList<>();
                                        DeviceInformation.clear(MainActivity.this);
                                        DeviceInformation.insert(MainActivity.this, deviceList);
                                        mainHandler.postDelayed(() -> setupAllDeviceTabs(), reloadDelayMs);
                                        ex.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (response.code() == 204) {
                                ToastUtils.show(MainActivity.this, getResources().getString(StringRes.invalid_user));
                                startActivity(new Intent(MainActivity.this, LoginActivity.class));

                            } else if (response.code() == 404) {
                                ResponseErrorHandler.handle(response, MainActivity.this);
                            } else if (response.code() == 400) {
                                ResponseErrorHandler.handle(response, MainActivity.this);
                            } else {
                                ToastUtils.show(MainActivity.this, ErrorMessages.getMessage("", MainActivity.this));
                            }
                        }
                    }
                });
    }

    /********************************************************************************
     * Add Device guide tour                                
     ********************************************************************************/
    private void showAddDeviceGuide() {
        // Points at the add button. OK records the step as shown and moves to the direction step;
        // refresh is turned off there only until showDirectionGuide turns it back on.
        devicesRefreshEnabled = true;
        GuideHelper.show(this,
                addButton,
                getString(StringRes.guide_add_device_title),
                getString(StringRes.guide_add_device_description),
                new GuideHelper.GuideOkListener() {
                    @Override
                    public void onOk(View overlay) {
                        devicesRefreshEnabled = false;
                        AppSettings.setAddDeviceGuideShown(MainActivity.this, true);
                        showDirectionGuide();
                    }
                },
                new GuideHelper.GuideCancelListener() {
                });
    }

    /********************************************************************************
     * Notification guide tour                              
     ********************************************************************************/
    private void showNotificationGuide() {
        // First step of the tour, pointing at the notification icon. OK leaves
        // devicesRefreshEnabled false while the menu step is on screen, because showMenuGuide does
        // not change it.
        devicesRefreshEnabled = true;
        GuideHelper.show(this,
                leftIconView,
                getString(StringRes.guide_notification_title),
                getString(StringRes.guide_notification_description),
                new GuideHelper.GuideOkListener() {
                    @Override
                    public void onOk(View overlay) {
                        AppSettings.setNotificationGuideShown(MainActivity.this, true);
                        devicesRefreshEnabled = false;
                        showMenuGuide();
                    }
                },
                new GuideHelper.GuideCancelListener() {
                });
    }

    /********************************************************************************
     * Show direction button guide tour                               
     ********************************************************************************/
    private void showDirectionGuide() {
        // Last step of the tour. OK re-enables refresh, ends tourInProgress, marks the tour
        // finished and resets the profile guide flag, so onDrawerOpened shows the profile guide
        // the next time the drawer opens.
        devicesRefreshEnabled = true;
        GuideHelper.show(this,
                directionButton,
                getString(StringRes.guide_direction_title),
                getString(StringRes.guide_direction_description),
                new GuideHelper.GuideOkListener() {
                    @Override
                    public void onOk(View overlay) {
                        devicesRefreshEnabled = true;
                        tourInProgress = false;
                        AppSettings.setProfileGuideShown(MainActivity.this, false);
                        AppSettings.setGuideFinished(MainActivity.this, true);
                        AppSettings.setDirectionGuideShown(MainActivity.this, true);
                    }
                },
                new GuideHelper.GuideCancelListener() {
                });
    }

    /********************************************************************************
     * close keyboard                                 
     ********************************************************************************/
    private void hideKeyboard() {
        // Hides the soft keyboard only when the input method reports it is accepting text; it uses
        // the focused view's window token.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        if (inputManager.isAcceptingText()) {
            // verify if the soft keyboard is open
            inputManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), 0);
        }
    }

    /********************************************************************************
     * Adapter for view pager                                 
     ********************************************************************************/
    private class TabPagerAdapter extends FragmentPagerAdapter {

        /**
         * getCount follows this list's size, which is three in every setup method; a position past
         * 2 would also get an offline fragment.
         */
        private List tabTitles;

        public TabPagerAdapter(FragmentManager fm, List titles) {
            super(fm);
            this.tabTitles = titles;


        }

        @Override
        public int getCount() {
            return tabTitles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (CharSequence) tabTitles.get(position);
        }

        /**
         * Page 0 returns the single homeFragment instance, so showMenuGuide calls showSelectGuide
         * on the page actually displayed. Pages 1 and 2 get a new fragment on each call.
         */
        @Override
        public Fragment getItem(int position) {

            // FragmentPagerAdapter calls getItem only when the fragment manager does not already
            // hold a fragment for this pager and position, so a rebuilt adapter may keep earlier
            // page fragments.
            switch (position) {
                case 0: // All
                    return homeFragment;
                case 1: // Online
                    return new OnlineDeviceFragment();
                case 2: // Offline
                    return new OfflineDeviceFragment();
                default:
                    break;
            }
            return new OfflineDeviceFragment();
        }
    }

    // read tabs title form strings.xml in array
    final void setupAllDeviceTabs() {
        // Rebuilds the pager with a new adapter and selects the all-devices tab. Any exception is
        // printed and not passed on. fetchDevices calls it after every refresh, and the
        // AllDeviceFragment broadcast calls it too.
        List tabTitles = new ArrayList();
        tabTitles.add(getString(StringRes.all_device));
        tabTitles.add(getString(StringRes.online));
        tabTitles.add(getString(StringRes.offline));

        try {
            final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), tabTitles);
            viewPager.setAdapter(adapter);
            viewPager.setPageMargin(getResources()
                    .getDimensionPixelSize(DimenResources.global_padding));
            // Keeps one page on each side of the current page alive, so switching to a
            // neighbouring tab does not recreate it.
            viewPager.setOffscreenPageLimit(1);
            // Binds the tab strip to the pager again, because a new adapter was just set.
            tabLayout.setViewPager(viewPager);
            // set default tab position
            viewPager.setCurrentItem(0);
            // hook viewpager listener
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    adapter.getItem(position);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rebuild as setupAllDeviceTabs but without the try; with three titles, size minus 2
     * selects index 1, the online tab.
     */
    private void setupOnlineTabs() {
        List tabTitles = new ArrayList();
        tabTitles.add(getString(StringRes.all_device));
        tabTitles.add(getString(StringRes.online));
        tabTitles.add(getString(StringRes.offline));

        final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), tabTitles);
        viewPager.setAdapter(adapter);
        viewPager.setPageMargin(getResources()
                .getDimensionPixelSize(DimenResources.global_padding));
        viewPager.setOffscreenPageLimit(1);
        tabLayout.setViewPager(viewPager);
        // set default tab position
        viewPager.setCurrentItem(tabTitles.size() - 2);

        // hook viewpager listener
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                adapter.getItem(position);
            }
        });
    }

    /**
     * Same rebuild; size minus 1 selects index 2, the offline tab.
     */
    private void setupOfflineTabs() {
        List tabTitles = new ArrayList();
        tabTitles.add(getString(StringRes.all_device));
        tabTitles.add(getString(StringRes.online));
        tabTitles.add(getString(StringRes.offline));


        final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), tabTitles);
        viewPager.setAdapter(adapter);
        viewPager.setPageMargin(getResources()
                .getDimensionPixelSize(DimenResources.global_padding));
        viewPager.setOffscreenPageLimit(1);
        tabLayout.setViewPager(viewPager);
        // set default tab position
        viewPager.setCurrentItem(tabTitles.size() - 1);

        // hook viewpager listener
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                adapter.getItem(position);
            }
        });
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void showDirectionButton() {
        directionButton.setVisibility(View.VISIBLE);
    }

    /**
     * Returns early when a timer exists, so the onResume calls never stack timers. The task runs
     * on the timer thread and fetches only while devicesRefreshEnabled is true: the first run
     * comes one period after this call, then one per period.
     */
    public void startRefreshTimer() {
        if (refreshTimer != null) {
            return;
        }
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                if (devicesRefreshEnabled) {
                    fetchDevices();
                }
            }
        };
        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(refreshTask, refreshDelay, refreshPeriod);
    }

    /**
     * ASYNC mode delivers this on an EventBus background thread; fetchDevices only enqueues the
     * request, so no view is touched here.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void addDevice(DeviceAddEvent event) {
        fetchDevices();
    }

    /**
     * Wraps the base context through LocaleHelper before any resource is read, so strings and
     * layouts follow the language chosen in the app.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * Pairs with the enter animation set in onCreate, so each finish() call plays the closing
     * animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(AnimResources.fade_in, AnimResources.slide_out_back_to_bottom);
    }

    /**
     * Rejects expired devices and devices with no expire date, showing device_expired or
     * connected_server. A non-empty action opens the matching screen, but only while
     * devicesRefreshEnabled is true. An empty or null action instead replaces the routing
     * selection with event.devices.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getDevice(DeviceSelectEvent event) {
        if (event.device.getExpire() || event.device.getExpireDate() == null) {
            if (event.device.getExpireDate() != null) {
                ToastUtils.show(this, getString(StringRes.device_expired));
            } else {
                ToastUtils.show(this, getString(StringRes.connected_server));
            }

            return;
        }
        if (!TextUtils.isEmpty(event.action)) {
            switch (event.action) {
                case replayTag: {
                    Intent intent;
                    if (devicesRefreshEnabled) {
                        currentTag = "tag_replay";
                        if (AppSettings.isGoogleMap(this)) {
                            intent = new Intent(MainActivity.this, ReplayActivity.class);
                        } else {
                            intent = new Intent(MainActivity.this, ReplayNeshanActivity.class);
                        }
                        intent.putExtra("item", event.device);
                        startActivity(intent);
                    }

                    break;
                }
                // The safe zone list opens only for a device whose isConnected is 1; any other
                // value shows device_offline. The device is passed in the bundle under "item".
                case safeTag: {
                    if (devicesRefreshEnabled) {
                        if (event.device.getIsConnected() == 1) {
                            titleView.setText(StringRes.safe_zone);
                            currentTag = "tag_safe";
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("item", event.device);
                            showFragment(true, new ListOfSafeZoneFragment(), bundle, true, 1, getString(StringRes.list_safe_fragment));
                        } else {
                            ToastUtils.show(this, getString(StringRes.device_offline));
                        }
                    }
                    break;
                }
                case controlTag: {
                    if (devicesRefreshEnabled) {
                        if (event.device.getIsConnected() == 1) {

                            // The control screen also needs the model name to be one
                            // CommandMenuBuilder accepts; otherwise an error toast explains the
                            // device has no control support.
                            if (controlDeviceChecker.isSupportedModel(event.device.getModelName())) {
                                guideText.setVisibility(View.GONE);
                                titleView.setText(StringRes.control);
                                currentTag = "tag_control";
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("item", event.device);
                                showFragment(true, new ControlFragment(), bundle, true, 1, getString(StringRes.control_fragment));
                            } else {
                                ToastUtils.show(this, getString(StringRes.err_message_device_is_not_defined_for_control));
                            }
                        } else {
                            ToastUtils.show(this, getString(StringRes.device_offline));
                        }
                    }
                    break;
                }

                // The setting screen does not check connection state and passes the device under
                // the key "info", unlike the other actions.
                case settingTag: {
                    if (devicesRefreshEnabled) {
                        guideText.setVisibility(View.GONE);
                        titleView.setText(StringRes.setting);
                        currentTag = "TAG_EDIT";
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("info", event.device);
                        showFragment(true, new SettingFragment(), bundle, true, 1, getString(StringRes.setting_fragment));
                    }
                    break;
                }
            }
        } else {
            selectedDevices.clear();
            selectedDevices.addAll(event.devices);
        }
    }

    /**
     * Uses the default thread mode, so it runs on whatever thread posted the GuideEvent.
     */
    @Subscribe
    public void getEvent(GuideEvent event) {
        guideText.setVisibility(View.GONE);
    }

    /**
     * Sticky subscription: each time onResume registers the activity, the last posted OfflineEvent
     * is delivered again and the pager returns to the offline tab, for as long as that sticky
     * event stays posted.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getEventOffline(OfflineEvent event) {
        setupOfflineTabs();
    }

    /**
     * Ends the tour without finishing it: refresh back on, tour lock released and the guide marked
     * as started, so onCreate does not start it again.
     */
    @Subscribe
    public void getEventSkipGuide(NotificationSkipGuideEvent event) {
        devicesRefreshEnabled = true;
        tourInProgress = false;
        AppSettings.setGuideStarted(this, true);
    }

    /**
     * Puts back the title saved by navigateTo; the try keeps a failure here from escaping the
     * event handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getProfileEdit(ProfileEditEvent event) {
        try {
            titleView.setText(pageTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the date with no zero padding and with the month exactly as the picker delivers it;
     * month 3 and day 7 appear as "3" and "7".
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int day) {
        String date = String.valueOf(year) + "-" + String.valueOf(month) + "-" + String.valueOf(day);
        EventBus.getDefault().post(new DateSelectedEvent(date));
    }

    /**
     * For request code 2296 on API level R and later, opens the saved update URL once external
     * storage manager access is granted; otherwise it shows allow_memory. Below R this result does
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2296:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (Environment.isExternalStorageManager()) {
                        openUrl(updateUrl);
                    } else {
                        Toast.makeText(MainActivity.this, getString(StringRes.allow_memory), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Back handling in order: blocked while the download dialog is visible, then closes an open
     * drawer, then restores the title under a notification screen, then resets the list screen
     * when one back stack entry remains, and finally runs the default back action. Any exception
     * is printed and the press is ignored.
     */
    @Override
    public void onBackPressed() {
        try {
            if (downloadDialogLayout.getVisibility() != View.VISIBLE) {
                if (drawerLayout.isDrawerOpen(gravityStart)) {
                    drawerLayout.closeDrawer(gravityStart);
                } else {
                    FragmentManager manager = getSupportFragmentManager();
                    // Only when notifications are on top is the title restored, from the tag of
                    // the fragment captured in previousFragment; an unmatched tag leaves the title
                    // unchanged.
                    if ((currentFragment = getSupportFragmentManager().findFragmentById(IdRes.content_frame)) instanceof NotificationFragment) {
                        if (previousFragment != null) {
                            switch (previousFragment.getTag()) {
                                case "SafeZoneFragment":
                                    titleView.setText(getString(StringRes.safe_zone));
                                    break;
                                case "SafeZoneFragmentNeshan":
                                    titleView.setText(getString(StringRes.safe_zone));
                                    break;
                                case "ListOfSafeZoneFragment":
                                    titleView.setText(getString(StringRes.safe_zone));
                                    break;
                                case "EditProfileFragment":
                                    titleView.setText(getString(StringRes.edit_info));
                                    break;
                                case "selectLanguageFragment":
                                    titleView.setText(getString(StringRes.select_language));
                                    break;
                                case "FragmentBuyAccount":
                                    titleView.setText(getString(StringRes.buy));
                                    break;
                                case "FragmentContactUs":
                                    titleView.setText(getString(StringRes.contact_us));
                                    break;
                                case "SettingFragment":
                                    titleView.setText(getString(StringRes.setting));
                                    break;
                                case "ListOfTicket":
                                    titleView.setText(getString(StringRes.support));
                                    break;
                                case "listchargefragment":
                                    titleView.setText(getString(StringRes.charge_sim));
                                    break;
                                case "ControlFragment":
                                    titleView.setText(getString(StringRes.control));
                                    break;
                                case "AddDeviceFragment":
                                    titleView.setText(getString(StringRes.add_device));
                                    break;
                                case "AddTicketFragment":
                                    titleView.setText(getString(StringRes.guide_add_device_title));
                                    break;
                            }
                        }
                    }
                    // With one entry left, this press returns to the tabs, so the direction
                    // button, list title and guide link are restored before the entry is popped.
                    if (manager.getBackStackEntryCount() == 1) {
                        showDirectionButton();
                        // getFragmentManager is the platform fragment manager, separate from the
                        // support manager whose back stack is counted above; this removes a
                        // platform fragment in content_frame, if there is one.
                        if (getFragmentManager().findFragmentById(IdRes.content_frame) != null) {
                            getFragmentManager().beginTransaction().
                                    remove(getFragmentManager().findFragmentById(IdRes.content_frame)).
                                    commit();
                        }
                        titleView.setText(getString(StringRes.list_of_device));
                        guideText.setVisibility(View.VISIBLE);
                    }
                    super.onBackPressed();
                }
            } else {
                ToastUtils.show(this, getString(StringRes.currently_updated));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters here: the views are found, the deep link and stored user are read,
        // the tabs are built, buildMenuItems runs before initDrawer, receivers are registered,
        // button handlers are set, and then the first fetch runs and the guide tour starts.
        super.onCreate(savedInstanceState);
        overridePendingTransition(AnimResources.slide_in_from_bottom, AnimResources.fade_out);
        getTheme().applyStyle(StyleResources.OptOutEdgeToEdgeEnforcement, false);
        setContentView(LayoutRes.activity_main);
        controlDeviceChecker = new CommandMenuBuilder(this);
        analytics = FirebaseAnalytics.getInstance(this);
        appUpdateManager = AppUpdateManagerFactory.create(this);

        // Runs the silent update check only while the update link has not been opened; the setter
        // just writes back the same false value.
        if (!AppSettings.isUpdateOpened(this)) {
            AppSettings.setUpdateOpened(this, false);
            checkForUpdate(true);
        }
        tabLayout = findViewById(IdRes.tabIndicator);
        contentFrame = findViewById(IdRes.frame);
        directionButton = findViewById(IdRes.directionBtn);
        viewPager = findViewById(IdRes.pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }
        });
        addButton = findViewById(IdRes.add);
        rightIconView = findViewById(IdRes.toolbar_main_right_icon);
        leftIconView = findViewById(IdRes.toolbar_main_left_icon);
        titleView = findViewById(IdRes.toolbar_main_title);

        // Only the English UI gets the title font loaded from assets.
        if (AppSettings.getLanguage(App.getContext()).equals("en")) {
            Typeface font = Typeface.createFromAsset(App.getContext().getAssets(), "fonts/Aleo-Regular.otf");
            titleView.setTypeface(font);
        }

        downloadDialogLayout = findViewById(IdRes.downloadDialog);
        guideText = findViewById(IdRes.tv_guide);

        // payment result passed back through the deep link
        Uri data = getIntent().getData();

        // Payment result from the launch deep link. If both status and authority are present,
        // status "1000" shows a success toast and any other status shows nothing. If either is
        // missing, the payment_failed toast is shown.
        if (data != null) {
            try {
                if (data.getQueryParameter("status") != null && (data.getQueryParameter("authority") != null)) {
                    if (data.getQueryParameter("status").equals("1000"))
                        ToastUtils.show(getApplication(), getString(StringRes.payments_successfully));
                } else {
                    ToastUtils.show(getApplication(), getString(StringRes.payment_failed));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The first stored user becomes userInfo. With no stored user it stays null,
        // checkForUpdate returns at once and userPkId stays 0.
        if (!UserInfoModel.getAll(this).isEmpty())
            userInfo = UserInfoModel.getAll(this).get(0);

        // Stored launch flags are checked in order (notification, news, ticket), and only the
        // first one set is acted on. Notification and news open other activities; the ticket flag
        // opens the add-ticket screen over this one.
        if (AppSettings.isOpenNotification(this)) {
            Intent intent;
            if (AppSettings.isGoogleMap(this)) {
                intent = new Intent(this, NotificationDetailActivity.class);
            } else {
                intent = new Intent(this, NotificationDetailNeshanActivity.class);
            }
            intent.putExtra("isFromNotification", true);
            intent.putExtra("id", AppSettings.getNotificationId(this));
            startActivity(intent);
        } else if (AppSettings.isOpenNews(this)) {
            Intent intent = new Intent(this, FragmentDetailNotificationActivity.class);
            intent.putExtra("isFromNotification", true);
            intent.putExtra("newsId", AppSettings.getNewsId(this));
            startActivity(intent);
        } else if (AppSettings.isOpenTicket(this)) {
            guideText.setVisibility(View.GONE);
            fromTicketFlow = true;
            // Marking fromTicketFlow lets the home drawer item pop this ticket screen later
            // through popBackStackSafely.
            showFragment(false, new AddTicketFragment(true, AppSettings.getTicketTitle(this), AppSettings.getTicketId(this)), null, true, 1, getString(StringRes.add_ticket_fm));
        }
        // initialization
        if (userInfo != null)
            userPkId = userInfo.getPkId();
        // The first tab build uses whatever devices are already stored; fetchDevices below
        // rebuilds the tabs once fresh data arrives.
        setupAllDeviceTabs();
        titleView.setText(getString(StringRes.list_of_device));

        buildMenuItems();
        initDrawer();

        // Register Stats Broadcast
        LocalBroadcastManager.getInstance(this).registerReceiver(onlineReceiver, new IntentFilter("OnlineDeviceFragment"));
        // Local broadcasts with these exact action strings rebuild the pager on the matching tab;
        // senders must use the same strings.
        LocalBroadcastManager.getInstance(this).registerReceiver(allDevicesReceiver, new IntentFilter("AllDeviceFragment"));
        LocalBroadcastManager.getInstance(this).registerReceiver(offlineReceiver, new IntentFilter("OfflineDeviceFragment"));

        // Replaces the empty list made in the constructor with the stored selection, so routing
        // works before any DeviceSelectEvent arrives.
        selectedDevices = DeviceInformation.getAllSelectedDevice(this);
        selectedDevicesCopy.addAll(DeviceInformation.getAllSelectedDevice(this));
        deviceCount = DeviceInformation.getAll(this).size();

        // Routing needs a selection either in selectedDevices or in any AllSelectedDevice counter.
        // If selectedDevices is empty and AppSettings requires a selection, a toast is shown
        // instead. For example, an empty list, an online count of 2 and a required selection give
        // no_device_selected when devices exist.
        directionButton.setOnClickListener(v -> {
            // send full information of device to routing activity
            currentTag = directionTag;
            deviceCount = DeviceInformation.getAll(MainActivity.this).size();
            if ((selectedDevices.size() > 0) || (AllSelectedDevice.getSizeAll() > 0) || AllSelectedDevice.getSizeOffline() > 0 || AllSelectedDevice.getSizeOnline() > 0) {
                if (selectedDevices.size() == 0 && AppSettings.isSelectionRequired(this)) {

                    if (deviceCount > 0) {
                        ToastUtils.showMessageRes(this, StringRes.no_device_selected);
                    } else {
                        ToastUtils.showMessageRes(this, StringRes.device_first);

                    }

                } else {
                    guideText.setVisibility(View.GONE);
                    AppSettings.setRouteFromMain(this, true);
                    // Posted sticky so the routing activity still receives the selection when it
                    // registers after starting; this activity then finishes.
                    EventBus.getDefault().postSticky(new RouteEvent(null, selectedDevices, "main"));
                    Intent intent;
                    if (AppSettings.isGoogleMap(MainActivity.this)) {
                        intent = new Intent(this, RoutingActivity.class);
                    } else {
                        intent = new Intent(this, RoutingNeshanActivity.class);
                    }
                    startActivity(intent);
                    finish();
                }
            } else {
                if (deviceCount > 0) {
                    ToastUtils.show(MainActivity.this, getString(StringRes.no_device_select));
                } else {
                    ToastUtils.show(MainActivity.this, getString(StringRes.device_first));
                }
            }
        });

        // Opens the add device screen. currentTag becomes editTag, so a later drawer pick always
        // differs from it and clears the content frame.
        addButton.setOnClickListener(v -> {
            titleView.setText(StringRes.add_device);
            guideText.setVisibility(View.GONE);
            showFragment(true, new AddDeviceFragment(true), null, true, 1, getString(StringRes.add_device_fragment));
            currentTag = editTag;
        });

        // Second silent check, plus the first device fetch. Refresh is enabled before the guide
        // code below, which may turn it off again.
        checkForUpdate(true);
        fetchDevices();
        devicesRefreshEnabled = true;

        // Unless guides are disabled, the first launch marks the tour as started and opens the
        // first step whose shown flag is still false, in the order notification, menu, add device,
        // direction.
        if (!AppSettings.isGuideDisabled(this)) {
            if (!AppSettings.isGuideStarted(this)) {
                AppSettings.setGuideStarted(this, true);
                if (!AppSettings.isNotificationGuideShown(this)) {
                    showNotificationGuide();
                } else if (!AppSettings.isMenuGuideShown(this)) {
                    showMenuGuide();
                } else if (!AppSettings.isAddDeviceGuideShown(this)) {
                    showAddDeviceGuide();
                } else if (!AppSettings.isDirectionGuideShown(this)) {
                    showDirectionGuide();
                }
            } else {
                devicesRefreshEnabled = true;
            }
        }

        // Show add device guide tour
        RxBus.getInstance().guideEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer() {
                    @Override
                    public void onComplete() {

                    }

                    // Kept so onDestroy can end the guide stream subscription.
                    @Override
                    public void onSubscribe(Disposable d) {
                        guideSubscription = d;
                    }

                    // Device guide finished: the add device step runs if it has not been shown;
                    // otherwise refresh is switched off.
                    public void onResult(Integer object) {
                        if (!AppSettings.isAddDeviceGuideShown(MainActivity.this)) {
                            showAddDeviceGuide();
                        } else {
                            devicesRefreshEnabled = false;
                        }
                    }

                    @Override
                    public void onNext(Object object) {
                        // Only the device guide's last step (6) continues this tour; 8 and 9 are
                        // the ticket and safe zone screens' guide requests.
                        if ((Integer) object == 6)
                            onResult((Integer) object);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }

    /**
     * Show guide tour for opening menu
     */
    private void showMenuGuide() {
        // Points at the drawer toggle icon. It does not change devicesRefreshEnabled, which the
        // notification step left false.
        GuideHelper.show(this,
                rightIconView,
                getString(StringRes.guide_open_menu_title),
                getString(StringRes.guide_open_menu_description),
                new GuideHelper.GuideOkListener() {
                    @Override
                    public void onOk(View overlay) {
                        // Step two of the guide chain. When devices exist, the device guide flag
                        // is raised and the home list shows its select guide if that guide has not
                        // run. Otherwise the add-device guide follows.
                        AppSettings.setMenuGuideShown(MainActivity.this, true);
                        if (deviceCount > 0) {
                            if (!AppSettings.isDeviceGuideShown(MainActivity.this)) {
                                // A static flag, so any DeviceListFragment instance sees it; the
                                // call then runs the select guide on the page 0 fragment.
                                DeviceListFragment.shouldShowSelectGuide = true;
                                homeFragment.showSelectGuide();
                            } else {
                                // The device guide ran on an earlier tour: go on to the next step.
                                showAddDeviceGuide();
                            }
                        } else {
                            showAddDeviceGuide();
                        }
                    }
                },
                new GuideHelper.GuideCancelListener() {
                });

    }

    /**
     * Records the activity state, stops the refresh timer and ends the guide subscription before
     * the base class tears down.
     */
    @Override
    protected void onDestroy() {
        AppSettings.setActivityState(this, "finish");
        if (refreshTimer != null)
            refreshTimer.cancel();
        guideSubscription.dispose();
        super.onDestroy();
    }

    /**
     * Unregisters from EventBus, so MAIN and ASYNC subscribers here get no events while the
     * activity is paused; sticky events are delivered again when onResume registers it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppSettings.setActivityState(this, "finish");
        EventBus.getDefault().unregister(this);
    }

    /**
     * Request 2296 opens the update URL on API R and later once storage manager access exists;
     * below R it only shows a toast. Request 10020 opens the URL when both results are granted,
     * and otherwise falls back to the same API-level check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean readPerm, writePerm;
        switch (requestCode) {
            case 2296:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    Toast.makeText(MainActivity.this, getString(StringRes.allow_memory_update_app), Toast.LENGTH_SHORT).show();
                } else {
                    if (Environment.isExternalStorageManager()) {
                        openUrl(updateUrl);
                    }
                }
                break;
            case 10020:
                if (grantResults.length > 0) {
                    // Index 0 and index 1 are read as the read and write results, in the order the
                    // permissions were requested.
                    readPerm = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    writePerm = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (readPerm && writePerm) {
                        openUrl(updateUrl);
                    } else {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            Toast.makeText(MainActivity.this, getString(StringRes.allow_memory_update_app), Toast.LENGTH_SHORT).show();
                        } else {
                            if (Environment.isExternalStorageManager()) {
                                openUrl(updateUrl);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The isRegistered check avoids registering the activity a second time. The update check
     * repeats until the link is opened, and startRefreshTimer keeps at most one timer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        if (!AppSettings.isUpdateOpened(this)) {
            checkForUpdate(true);
        }
        startRefreshTimer();
    }

    /**
     * Refetches the list after a device is removed, on an EventBus background thread, like
     * addDevice.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void removeDevice(DeviceRemovedEvent event) {
        fetchDevices();
    }

    /**
     * Wires the drawer: a menu adapter over menuItems with the version footer, the profile button,
     * the guide link, the notification icon, the drawer listener and the drawer toggle. It depends
     * on menuItems, guideText, titleView and the toolbar icons being set first in onCreate.
     */
    public void initDrawer() {
        drawerList = findViewById(IdRes.listview_drawer);
        drawerLayout = findViewById(IdRes.drawer_layout);
        com.rey.material.widget.TextView showProfileButton = findViewById(IdRes.btnShowProfile);
        profileImage = findViewById(IdRes.profilePicHolder);
        profileNameView = findViewById(IdRes.profileName);
        profileNickNameView = findViewById(IdRes.profileNickName);
        drawerAdapter = new MenuAdapter(this, menuItems);
        drawerList.setAdapter(drawerAdapter);
        drawerAdapter.setItemClickListener(new DrawerItemClickListener());
        // Starts with selectedMenuIndex, which is -1 on a new activity, so no item is highlighted.
        drawerAdapter.setSelectedIndex(selectedMenuIndex);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = inflater.inflate(LayoutRes.footer_derawer, null, false);
        PersianTextView versionText = footerView.findViewById(IdRes.version);
        // The footer version is a literal string, not read from package info.
        String version = "2.3.0";
        versionText.setText(getString(StringRes.version) + " " + version);
        drawerList.addFooterView(footerView);
        // Opens profile editing with the current userInfo under "item" and closes the drawer;
        // userInfo may be null if no user was stored.
        showProfileButton.setOnClickListener(v -> {
            guideText.setVisibility(View.GONE);
            titleView.setText(getString(StringRes.edit_info));
            Bundle bundle = new Bundle();
            currentTag = profileTag;
            bundle.putSerializable("item", userInfo);
            showFragment(true, new EditProfileFragment(), bundle, true, 1, getString(StringRes.edit_profile_fragment));
            drawerLayout.closeDrawers();
        });

        guideText.setOnClickListener(v -> {
            ViewAnimations.animateClick(guideText, () -> {
                // tourInProgress stops a second tap from starting another tour. The direction
                // guide, the skip event or a hand-over to the ticket or safe zone screen clears it.
                if (!tourInProgress) {
                    tourInProgress = true;
                    viewPager.setCurrentItem(0, true);
                    // Current screen name comes from AppSettings. The device list, "first" or an
                    // empty name reset all four step flags, so the chain restarts from its first
                    // step. For any other screen nothing runs and tourInProgress stays set.
                    if (AppSettings.getCurrentFragment(MainActivity.this).equals(DeviceListFragment.class.getName()) || (AppSettings.getCurrentFragment(MainActivity.this).equals("first")) || (AppSettings.getCurrentFragment(MainActivity.this).equals(""))) {
                        AppSettings.setNotificationGuideShown(MainActivity.this, false);
                        AppSettings.setMenuGuideShown(MainActivity.this, false);
                        AppSettings.setAddDeviceGuideShown(MainActivity.this, false);
                        AppSettings.setDirectionGuideShown(MainActivity.this, false);

                        if (!AppSettings.isNotificationGuideShown(MainActivity.this)) {
                            showNotificationGuide();
                        } else if (!AppSettings.isMenuGuideShown(MainActivity.this)) {
                            showMenuGuide();
                        } else if (!AppSettings.isAddDeviceGuideShown(MainActivity.this)) {
                            showAddDeviceGuide();
                        } else if (!AppSettings.isDirectionGuideShown(MainActivity.this)) {
                            showDirectionGuide();
                        }

                    } else if (AppSettings.getCurrentFragment(MainActivity.this).equals(TicketListFragment.class.getName())) {
                        RxBus.getInstance().showTicketGuide(8);
                        // That screen runs its own guide; the link stays usable.
                        tourInProgress = false;
                    } else if (AppSettings.getCurrentFragment(MainActivity.this).equals(ListOfSafeZoneFragment.class.getName())) {
                        RxBus.getInstance().showSafeZoneGuide(9);
                        tourInProgress = false;
                    }
                }

            });
        });

        // Notifications open only when online. The fragment on screen is saved first, so
        // onBackPressed can restore its title.
        leftIconView.setOnClickListener(v -> {
            ViewAnimations.animateClick(leftIconView, () -> {
                if (NetworkUtils.isOnline(getApplication())) {
                    guideText.setVisibility(View.GONE);
                    titleView.setText(StringRes.notifications);
                    previousFragment = getSupportFragmentManager().findFragmentById(IdRes.content_frame);
                    currentTag = messageTag;
                    showFragment(true, new NotificationFragment(), null, true, 1, getString(StringRes.notification_fragment));
                } else {
                    ToastUtils.show(this, getString(StringRes.check_internet));
                }
            });
        });

        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float slideOffset) {
            }

            // Each opening reloads the first stored user into the header; with no stored user the
            // lookup throws, is caught, and the header keeps its old text. The profile guide
            // appears on every opening until its flag is set.
            @Override
            public void onDrawerOpened(View view) {
                drawerOpen = true;
                drawerList.setSelection(0);

                try {
                    userInfo = UserInfoModel.getAll(MainActivity.this).get(0);
                    String name = userInfo.getFirstName() + " " + userInfo.getLastName();
                    profileNameView.setText(name);
                    // Phone logins show the phone number under the name; other logins show the
                    // email.
                    if (ResponseErrorHandler.isPhoneLogin(MainActivity.this)) {
                        profileNickNameView.setText(userInfo.getCellPhone());

                    } else {
                        profileNickNameView.setText(userInfo.getEmail());

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!AppSettings.isProfileGuideShown(MainActivity.this)) {
                    guideOverlay = GuideHelper.show(MainActivity.this,
                            showProfileButton,
                            getString(StringRes.guide_profile_menu_title),
                            getString(StringRes.guide_profile_menu_description),
                            new GuideHelper.GuideOkListener() {
                                @Override
                                public void onOk(View v) {
                                    AppSettings.setProfileGuideShown(MainActivity.this, true);
                                }
                            },
                            new GuideHelper.GuideCancelListener() {
                            });
                }
            }

            // Hands menuItems to the adapter again, so color changes, such as a cleared
            // notification highlight, appear next time. Once a profile overlay has been created,
            // closing the drawer also marks that guide as shown, even without OK.
            @Override
            public void onDrawerClosed(View view) {
                drawerOpen = false;
                drawerAdapter.setItems(menuItems);
                if (guideOverlay != null)
                    AppSettings.setProfileGuideShown(MainActivity.this, true);

            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        // Hides the keyboard first, then toggles the drawer on the start edge.
        rightIconView.setOnClickListener(v -> {
            hideKeyboard();
            if (drawerLayout.isDrawerOpen(gravityStart)) {
                drawerLayout.closeDrawer(gravityStart);
            } else {
                drawerLayout.openDrawer(gravityStart);
            }
        });
    }

    /**
     * Used for both logout and account deletion. It sends a logout request with the device id
     * behind a loading dialog. A body equal to the ok_res string wipes every local store, the
     * token and the launch flags, cancels notifications and the refresh timer, and restarts at
     * login.
     */
    public void deleteAccount() {
        userToken = AppSettings.getToken(this);
        loadingDialog = DialogUtils.showLoadingDialog(getSupportFragmentManager(), StringRes.pls_wait);
        ApiClient.getInstance().logout(AppSettings.getDeviceId(this))
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, Throwable t) {
                        loadingDialog.dismiss();
                        ToastUtils.show(MainActivity.this, ErrorMessages.getMessage("", MainActivity.this));
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            loadingDialog.dismiss();
                            // A null or non-String body throws here; the catch then passes the
                            // response to ResponseErrorHandler.
                            if (((String) response.body()).equals(getString(StringRes.ok_res))) {
                                UserInfoModel.clear(MainActivity.this);
                                Alarm.clear(MainActivity.this);
                                SupportTicket.clear(MainActivity.this);
                                DeviceInformation.clear(MainActivity.this);
                                NotificationModel.clear(MainActivity.this);
                                AppSettings.setToken(MainActivity.this, "");
                                AppSettings.setOpenNews(MainActivity.this, false);
                                AppSettings.setLoggedIn(MainActivity.this, false);
                                AppSettings.setOpenNotification(MainActivity.this, false);
                                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                manager.cancelAll();
                                refreshTask.cancel();
                                refreshTimer.cancel();
                                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                                finish();
                                // finishAffinity also closes the other activities in this task, so
                                // back from login cannot return to the signed-out screens.
                                finishAffinity();
                                finishActivity(1);
                                ToastUtils.show(MainActivity.this, getString(StringRes.delete_account_started));
                                // The deletion page opens only when the delete item started this
                                // flow; the exit item only logs out.
                                if (deleteAccountRequested)
                                    openDeleteAccountPage();
                            } else if (response.code() == 502) {
                                ResponseErrorHandler.handle(response, MainActivity.this);
                            } else if (response.code() == 400) {
                                ResponseErrorHandler.handle(response, MainActivity.this);
                            } else {
                                ToastUtils.show(MainActivity.this, ErrorMessages.getMessage("", MainActivity.this));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ResponseErrorHandler.handle(response, MainActivity.this);
                        }
                    }
                });
    }

    /**
     * Unlike onBackPressed, this leaves the drawer alone and pops only when exactly one back stack
     * entry exists; with more or none it does nothing.
     */
    protected void popBackStackSafely() {
        try {
            if (downloadDialogLayout.getVisibility() != View.VISIBLE) {
                FragmentManager fm = getSupportFragmentManager();
                currentFragment = getSupportFragmentManager().findFragmentById(IdRes.content_frame);
                if (fm.getBackStackEntryCount() == 1) {
                    showDirectionButton();
                    if (getFragmentManager().findFragmentById(IdRes.content_frame) != null) {
                        getFragmentManager().beginTransaction().
                                remove(getFragmentManager().findFragmentById(IdRes.content_frame)).
                                commit();
                    }
                    titleView.setText(getString(StringRes.list_of_device));
                    guideText.setVisibility(View.VISIBLE);
                    super.onBackPressed();
                }
            } else {
                ToastUtils.show(this, getString(StringRes.currently_updated));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs a drawer pick. Leaving the current tag clears content_frame and the back stack first;
     * the switch then runs even when the tag is unchanged. Afterwards currentTag and the
     * highlighted position follow the picked item.
     */
    public void navigateTo(String tag, int position) {
        drawerLayout.closeDrawer(gravityStart);

        currentFragment = getSupportFragmentManager().findFragmentById(IdRes.content_frame);
        FragmentManager fm = getSupportFragmentManager();

        // selecting the current item again only closes the drawer
        if (currentTag.equals(tag)) {
            drawerLayout.closeDrawer(gravityStart);
        } else {
            if (currentFragment != null) {

                // remove the current fragment and clear the back stack
                try {
                    if (getFragmentManager().findFragmentById(IdRes.content_frame) != null) {
                        getFragmentManager().beginTransaction().
                                remove(getFragmentManager().findFragmentById(IdRes.content_frame)).
                                commit();
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                } finally {
                    // popBackStack is asynchronous, so the entry count does not change during the
                    // loop; with 3 entries, 3 pops are queued and carried out after this method
                    // returns.
                    for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                        fm.popBackStack();
                    }
                }
            }
        }
        // drawer item click implementation

        switch (tag) {
            // Logout path: the flag is cleared so a successful logout does not open the deletion
            // page.
            case exitTag:
                deleteAccountRequested = false;
                showLogoutDialog();
                break;

            case mapTag: {

                DialogUtils.showMapDialog(getSupportFragmentManager());
                break;
            }

            // The guide link stays visible here, because the ticket list has its own guide that
            // the link can start.
            case backUpTag:
                guideText.setVisibility(View.VISIBLE);
                titleView.setText(getString(StringRes.support));
                pageTitle = titleView.getText().toString();
                showFragment(true, new TicketListFragment(), null, true, 1, getString(StringRes.list_of_ticket_fm));
                break;

            case routeTag:
                // Unlike the direction button, this checks only selectedDevices and ignores the
                // AllSelectedDevice counters.
                if (selectedDevices != null && selectedDevices.size() > 0) {
                    EventBus.getDefault().postSticky(new RouteEvent(null, selectedDevices, "main"));
                    Intent intent;
                    if (AppSettings.isGoogleMap(this)) {
                        intent = new Intent(this, RoutingActivity.class);
                    } else {
                        intent = new Intent(this, RoutingNeshanActivity.class);
                    }
                    startActivity(intent);
                    finish();
                } else {
                    titleView.setText(getString(StringRes.list_of_device));
                    pageTitle = titleView.getText().toString();

                    ToastUtils.show(this, getString(StringRes.no_device_selected));
                }
                break;

            case buyTag:
                // Buying needs at least one stored device; otherwise renew_your_device is shown.
                if (DeviceInformation.getAll(this).size() > 0) {
                    guideText.setVisibility(View.GONE);
                    titleView.setText(getString(StringRes.buy));
                    pageTitle = titleView.getText().toString();
                    showFragment(true, new FragmentBuyAccount(), null, true, 1, getString(StringRes.fragment_buy));
                } else {
                    ToastUtils.show(this, getString(StringRes.renew_your_device));
                }
                break;

            case homeTag:
                // After a launch into the ticket screen, the first home pick pops that screen
                // once; the rest of home only restores the list title, the guide link and the
                // direction button.
                if (fromTicketFlow) {
                    popBackStackSafely();
                    fromTicketFlow = false;
                }
                guideText.setVisibility(View.VISIBLE);
                titleView.setText(getString(StringRes.list_of_device));
                pageTitle = titleView.getText().toString();
                showDirectionButton();
                break;

            case directionTag:
                titleView.setText(getString(StringRes.direction));
                pageTitle = titleView.getText().toString();
                showFragment(true, new ManualRoutingFragment(), null, true, 1, getString(StringRes.manual_routing));
                break;

            case messageTag:
                // Clearing the highlight depends on position pointing at the messages item in
                // menuItems; the new color appears when the drawer closes and the adapter reloads
                // its items.
                if (NetworkUtils.isOnline(getApplication())) {
                    guideText.setVisibility(View.GONE);
                    titleView.setText(StringRes.notifications);
                    pageTitle = titleView.getText().toString();
                    ((MenuItem) menuItems.get(position)).setColorRes(ColorResources.black_light);
                    AppSettings.setHasNewNotification(this, false);
                    showFragment(true, new NotificationFragment(), null, true, 1, getString(StringRes.notification_fragment));
                } else {
                    ToastUtils.show(this, getString(StringRes.check_internet));
                }
                break;

            case languageTag:
                guideText.setVisibility(View.GONE);
                titleView.setText(getString(StringRes.language));
                pageTitle = titleView.getText().toString();

                // new Handler() here binds to the main looper, so the fragment is shown on the UI
                // thread after transitionDelayMs.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showFragment(true, new SelectLanguageFragment(false), null, true, 1, getString(StringRes.select_language_fragment));
                    }

                }, transitionDelayMs);

                break;

            case updateTag:
                // Clears the opened flag so the update dialog can appear again, then runs a check
                // that is not silent, so it may show toasts.
                AppSettings.setUpdateOpened(this, false);
                titleView.setText(getString(StringRes.list_of_device));
                pageTitle = titleView.getText().toString();

                checkForUpdate(false);
                break;

            // Same confirmation as logout, but a positive answer sets deleteAccountRequested, so
            // the deletion page opens after logout succeeds.
            case deleteAccountTag:
                userToken = AppSettings.getToken(this);
                DialogUtils.showConfirmDialog(getSupportFragmentManager(),
                        StringRes.log_delete_account,
                        StringRes.delete_account_description,
                        getString(StringRes.yes),
                        getString(StringRes.cancel),
                        false,
                        false,
                        new DialogCallback() {
                            @Override
                            public void onNegative() {

                            }

                            @Override
                            public void onPositive() {
                                deleteAccountRequested = true;
                                deleteAccount();
                            }

                            @Override
                            public void onNeutral() {

                            }

                            @Override
                            public void onDismiss() {

                            }
                        });
                break;
            case contactUsTag:
                guideText.setVisibility(View.GONE);
                titleView.setText(getString(StringRes.contact_us));
                pageTitle = titleView.getText().toString();
                showFragment(true, new ContactUsFragment(), null, true, 1, getString(StringRes.fragment_contactus));
                break;
            case rechargeSimCardTag:
                // Recharge needs a connection and at least one stored device. The currentTag
                // values written inside this case are overwritten by the tag at the end of
                // navigateTo.
                if (NetworkUtils.isOnline(this)) {
                    if (DeviceInformation.getAll(this).size() > 0) {
                        guideText.setVisibility(View.GONE);
                        currentTag = "tag_recharge";
                        titleView.setText(StringRes.charge_sim);
                        currentTag = "tag_safe";
                        pageTitle = titleView.getText().toString();
                        showFragment(true, new RechargeFragment(this), null, true, 1, getString(StringRes.list_charge_fragment));
                    } else {
                        ToastUtils.show(this, getString(StringRes.charge_sim_card));

                    }
                }
                else  {
                    ToastUtils.show(this, getString(StringRes.check_internet));
                }
                break;
        }
        // Stored after the switch, so routing and exit, which finish or leave the activity, still
        // record the picked tag.
        currentTag = tag;
        selectedMenuIndex = position;
        drawerList.setItemChecked(position, true);
        drawerAdapter.setSelectedIndex(position);
    }

    /**
     * Counterpart of the GuideEvent handler above: this event shows the guide link again, on the
     * thread that posted it.
     */
    @Subscribe
    public void getEvent(GuideEvent.ShowGuideEvent event) {
        guideText.setVisibility(View.VISIBLE);
    }

    /**
     * Defers drawer clicks: two chained postDelayed calls run navigateTo about 500 ms after the
     * tap, 100 ms and then 400 ms.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {

        Handler handler = new Handler();

        @Override
        public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
            if (handler == null)
                handler = new Handler();

            // The tag is read from menuItems when the delayed task runs, using the clicked
            // position, so the list must not be reordered in between.
            handler.postDelayed(() -> handler.postDelayed(() -> navigateTo(((MenuItem) menuItems.get(position)).getTag(), position),
                    400), 100);
        }
    }

}
