/*
 * Declares the server's HTTP operations as Retrofit methods; ApiClient asks Retrofit to generate
 * the implementation, and its wrappers are the usual callers. Every method is a form-encoded POST.
 * Its parameters become name=value fields, matched by the annotation name and not by the Java
 * parameter name. Every reply comes back as a raw String through the plain-text converter
 * registered in ApiClient, so callers parse the body themselves. Most operations carry the session
 * token as a token field; the login, registration, activation, password-recovery and app-mode
 * calls send none. Nothing is sent until the returned Call is executed or enqueued, and a Call can
 * run only once.
 */
package api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * This interface is just Retrofit methods that are implemented by Retrofit
 */

public interface ApiService {

    /**
     * The parameter is called username but it is sent as the phone field. ApiClient.login passes
     * its arguments in exactly this order, with pushToken second and password third; both are
     * Strings, so a swap would still compile.
     */
    @FormUrlEncoded
    @POST("/api/login")
    Call<String> login(@Field("phone") String username,
                       @Field("pushToken") String pushToken,
                       @Field("password") String password,
                       @Field("phoneType") String phoneType);

    /**
     * The token is taken as an argument rather than read here. ApiClient.logout supplies the
     * stored one, so it must still be saved when logout is called.
     */
    @FormUrlEncoded
    @POST("/api/logout")
    Call<String> logout(@Field("token") String token, @Field("pushToken") String pushToken);

    /**
     * Sits under the v2 path, unlike most endpoints here. userId travels as a String, and
     * ApiClient.getUserDevices builds it with String.valueOf, so a null id goes out as the text
     * null.
     */
    @FormUrlEncoded
    @POST("/api/v2/userDevices")
    Call<String> getUserDevices(@Field("token") String token,
                                @Field("userId") String userId);



    /**
     * data is a String that the caller builds and that is passed through unchanged;
     * ApiClient.getDeviceTracks always sets count to 100.
     */
    @FormUrlEncoded
    @POST("/api/userDeviceTracks")
    Call<String> getDeviceTracks(@Field("token") String token,
                                 @Field("data") String data,
                                 @Field("count") Integer count);



    /**
     * The form field is named new, which is a Java keyword, hence the parameter name isNew. Boxed
     * values are rendered with toString, so isNew goes out as true or false. Retrofit drops null
     * field values, so a null argument leaves that field out of the form.
     */
    @FormUrlEncoded
    @POST("/api/devicePlayBack")
    Call<String> getDevicePlayback(@Field("new") Boolean isNew,
                                   @Field("token") String token,
                                   @Field("deviceId") Integer deviceId,
                                   @Field("startDate") String startDate,
                                   @Field("endDate") String endDate,
                                   @Field("lastLocationId") String lastLocationId);



    /**
     * The token is the only field; no device or user id is sent.
     */
    @FormUrlEncoded
    @POST("/api/deviceFences")
    Call<String> getDeviceFences(@Field("token") String token);

    /**
     * Coordinates are passed as Strings, so their precision is whatever text the caller builds.
     * The new fence is tied to a device through deviceId.
     */
    @FormUrlEncoded
    @POST("/api/deviceAddFence")
    Call<String> addDeviceFence(@Field("token") String token,
                                @Field("latitude") String centerLat,
                                @Field("longitude") String centerLng,
                                @Field("radius") Integer radius,
                                @Field("fenceName") String fenceName,
                                @Field("mode") String mode,
                                @Field("deviceId") Integer deviceId,
                                @Field("alarmType") Integer alarmType);

    /**
     * Same field set as addDeviceFence, except that fenceId replaces deviceId, so this targets an
     * existing fence rather than a device.
     */
    @FormUrlEncoded
    @POST("/api/deviceEditFence")
    Call<String> editDeviceFence(@Field("token") String token,
                                 @Field("latitude") String centerLat,
                                 @Field("longitude") String centerLng,
                                 @Field("radius") Integer radius,
                                 @Field("fenceName") String fenceName,
                                 @Field("mode") String mode,
                                 @Field("fenceId") Integer fenceId,
                                 @Field("alarmType") Integer alarmType);

    /**
     * isActive is an Integer, not a Boolean, so it is sent as the number's decimal text rather
     * than as true or false.
     */
    @FormUrlEncoded
    @POST("/api/deviceStatusFence")
    Call<String> setFenceStatus(@Field("token") String token,
                                @Field("isActive") Integer isActive,
                                @Field("fenceId") Integer fenceId);

    /**
     * The token is explicit here too; ApiClient.changeLanguage forwards whatever token its caller
     * gives instead of reading the stored one.
     */
    @FormUrlEncoded
    @POST("/api/changeLang")
    Call<String> changeLanguage(@Field("token") String token,
                                @Field("userId") Integer userId,
                                @Field("lang") String lang);

    /**
     * encoded = false is Retrofit's default and means Retrofit percent-encodes these values
     * itself. Unlike updateCenterNumber, delete is a String here and is sent as given.
     */
    @FormUrlEncoded
    @POST("/api/sosNumber")
    Call<String> updateSosNumbers(@Field("token") String token,
                                  @Field(value = "phoneNumbers", encoded = false) String phoneNumber,
                                  @Field(value = "delete", encoded = false) String delete,
                                  @Field(value = "deviceId", encoded = false) Integer deviceId);

    /**
     * Read counterpart of updateSosNumbers, keyed only by deviceId besides the token.
     */
    @FormUrlEncoded
    @POST("/api/getSosNumbers")
    Call<String> getSosNumbers(@Field("token") String token,
                               @Field("deviceId") Integer deviceId);

    /**
     * delete is a Boolean here, sent as true or false, while updateSosNumbers uses the same field
     * name for a String.
     */
    @FormUrlEncoded
    @POST("/api/centerNumber")
    Call<String> updateCenterNumber(@Field("token") String token,
                                    @Field(value = "phoneNumber", encoded = false) String phoneNumber,
                                    @Field(value = "delete", encoded = false) Boolean delete,
                                    @Field("deviceId") Integer deviceId);

    @FormUrlEncoded
    @POST("/api/getCenterNumber")
    Call<String> getCenterNumber(@Field("token") String token,
                                 @Field("deviceId") Integer deviceId);

    /**
     * A password field travels with the token for this command. disable is a Boolean sent as true
     * or false; a null disable would be dropped from the form.
     */
    @FormUrlEncoded
    @POST("/api/remoteControl")
    Call<String> remoteControl(@Field("token") String token,
                               @Field(value = "disable", encoded = false) Boolean disable,
                               @Field(value = "deviceId", encoded = false) Integer deviceId,
                               @Field(value = "password", encoded = false) String password);

    /**
     * The alarm setters from here to setLowBatteryAlarm share the token, active and deviceId
     * fields and add their own integer settings. Those settings are passed through unchanged, with
     * no range checked on this side.
     */
    @FormUrlEncoded
    @POST("/api/vibrationAlarm")
    Call<String> setVibrationAlarm(@Field("token") String token,
                                   @Field("active") Boolean active,
                                   @Field("mode") Integer mode,
                                   @Field("deviceId") Integer deviceId);

    /**
     * Unlike the active/mode setters, accAlarm and doorAlarm take a free-form command String.
     */
    @FormUrlEncoded
    @POST("/api/accAlarm")
    Call<String> setAccAlarm(@Field("token") String token,
                             @Field("deviceId") Integer deviceId,
                             @Field("command") String command);

    @FormUrlEncoded
    @POST("/api/doorAlarm")
    Call<String> setDoorAlarm(@Field("token") String token,
                              @Field("deviceId") Integer deviceId,
                              @Field("command") String command);

    /**
     * time1 and time2 are separate Integers sent as given; no unit or range is applied here.
     */
    @FormUrlEncoded
    @POST("/api/powerOffAlarm")
    Call<String> setPowerOffAlarm(@Field("token") String token,
                                  @Field("active") Boolean active,
                                  @Field("mode") Integer mode,
                                  @Field("time1") Integer time1,
                                  @Field("time2") Integer time2,
                                  @Field("deviceId") Integer deviceId);

    @FormUrlEncoded
    @POST("/api/movingAlarm")
    Call<String> setMovingAlarm(@Field("token") String token,
                                @Field("active") Boolean active,
                                @Field("mode") Integer mode,
                                @Field("radius") Integer radius,
                                @Field("deviceId") Integer deviceId);

    /**
     * speed, time and mode are all Integers in this order, so a caller that swaps them still
     * compiles but sends the wrong values.
     */
    @FormUrlEncoded
    @POST("/api/overSpeedAlarm")
    Call<String> setOverSpeedAlarm(@Field("token") String token,
                                   @Field("active") Boolean active,
                                   @Field("speed") Integer speed,
                                   @Field("time") Integer time,
                                   @Field("mode") Integer mode,
                                   @Field("deviceId") Integer deviceId);

    @FormUrlEncoded
    @POST("/api/lowBatteryAlarm")
    Call<String> setLowBatteryAlarm(@Field("token") String token,
                              @Field("active") Boolean active,
                              @Field("mode") Integer mode,
                              @Field("deviceId") Integer deviceId);

    @FormUrlEncoded
    @POST("/api/getAlarmSetting")
    Call<String> getAlarmSetting(@Field("token") String token,
                                 @Field("deviceId") Integer deviceId);

    /**
     * setting is a primitive boolean, so it can never be null and the field is always sent.
     */
    @FormUrlEncoded
    @POST("/api/setAlarmSetting")
    Call<String> setAlarmSetting(@Field("token") String token,
                                 @Field("deviceId") Integer deviceId,
                                 @Field("alarmId") Integer alarmId,
                                 @Field("setting") boolean setting);

    /**
     * The getters from getOilStatus through getOverSpeed each post only the token and deviceId and
     * differ only in their endpoint path.
     */
    @FormUrlEncoded
    @POST("/api/getOilStatus")
    Call<String> getOilStatus(@Field("token") String token,
                              @Field("deviceId") Integer deviceId);

    @FormUrlEncoded
    @POST("/api/getVibration")
    Call<String> getVibration(@Field("token") String token,
                              @Field("deviceId") Integer deviceId);

    @FormUrlEncoded
    @POST("/api/getDisplacement")
    Call<String> getDisplacement(@Field("token") String token,
                                 @Field("deviceId") Integer deviceId);

    @FormUrlEncoded
    @POST("/api/getPowerOff")
    Call<String> getPowerOff(@Field("token") String token,
                             @Field("deviceId") Integer deviceId);

    @FormUrlEncoded
    @POST("/api/getBatteryLow")
    Call<String> getBatteryLow(@Field("token") String token,
                               @Field("deviceId") Integer deviceId);

    @FormUrlEncoded
    @POST("/api/getOverSpeed")
    Call<String> getOverSpeed(@Field("token") String token,
                              @Field("deviceId") Integer deviceId);

    /**
     * lastNewsId is a boxed Integer, so passing null omits it from the request.
     */
    @FormUrlEncoded
    @POST("/api/getNews")
    Call<String> getNews(@Field("token") String token,
                         @Field("lastNewsId") Integer lastNewsId);

    @FormUrlEncoded
    @POST("/api/getNewsDetail")
    Call<String> getNewsDetail(@Field("token") String token,
                               @Field("newsId") Integer newsId);

    /**
     * command is free text passed through unchanged to the manual command endpoint.
     */
    @FormUrlEncoded
    @POST("/api/manualCommand")
    Call<String> sendManualCommand(@Field("token") String token,
                                   @Field("command") String command,
                                   @Field("deviceId") Integer deviceId);

    /**
     * The time offset goes as three separate fields, gZone, gHour and gMinute; check is a Boolean
     * sent as true or false.
     */
    @FormUrlEncoded
    @POST("/api/changeGmt")
    Call<String> changeGmt(@Field("token") String token,
                           @Field("gZone") String gZone,
                           @Field("gHour") Integer gHour,
                           @Field("gMinute") Integer gMinute,
                           @Field("check") Boolean check,
                           @Field("deviceId") Integer deviceId);

    /**
     * this method gets the current alarms on the devices given as json
     */
    @FormUrlEncoded
    @POST("/api/getDeviceAlarms")
    Call<String> getDeviceAlarms(@Field("token") String token,
                                 @Field("devices") String json);

    /**
     * This method handles paging.
     *
     * @param deviceId used to show specific device's alarms
     * @param offset paging offset
     */
    @FormUrlEncoded
    @POST("/api/getDeviceAlarms")
    Call<String> getDeviceAlarmsByOffset(@Field("token") String token,
                                         @Field("deviceId") String deviceId,
                                         @Field("offset") Integer offset);

    /**
     * alarmId is a String here, while device ids elsewhere are Integers.
     */
    @FormUrlEncoded
    @POST("/api/getAlarmDetail")
    Call<String> getAlarmDetail(@Field("token") String token,
                                @Field("alarmId") String alarmId);


    @FormUrlEncoded
    @POST("/api/emergencyRenew")
    Call<String> renewEmergency(@Field("token") String token,
                                @Field("deviceId") Integer deviceId);

    /**
     * userId is a String field; ApiClient.createTicket converts its Integer with String.valueOf
     * before calling.
     */
    @FormUrlEncoded
    @POST("/api/newTicket")
    Call<String> createTicket(@Field("token") String token,
                              @Field("userId") String userId,
                              @Field("subject") String subject,
                              @Field("message") String message,
                              @Field("priority") Integer priority);

    /**
     * ApiClient.getTicketList builds userId with toString, which throws NullPointerException on a
     * null id before any request is built.
     */
    @FormUrlEncoded
    @POST("/api/getTicketList")
    Call<String> getTicketList(@Field("token") String token,
                               @Field("userId") String userId);

    /* نمایش جزئیات یک تیکت
     * ورودی این متد آی دی تیکت می باشد
     */
    @FormUrlEncoded
    @POST("/api/getTicketDetail")
    Call<String> getTicketDetail(@Field("ticket_id") String ticketId,
                                 @Field("token") String token);
    /* ارسال پاسخ یک تیکت
     * این متد پاسخ های ارسال شده به یک تیکت را ثبت می کند
     */
    @FormUrlEncoded
    @POST("/api/replyTicket")
    Call<String> replyTicket(@Field("token") String token,
                             @Field("userId") Integer userId,
                             @Field("ticketId") Integer ticketId,
                             @Field("message") String message);

    /**
     * Only the token and ticketId are sent.
     */
    @FormUrlEncoded
    @POST("/api/ticketIsRead")
    Call<String> markTicketRead(@Field("token") String token,
                                @Field("ticketId") Integer ticketId);

    /**
     * price and bank are Integers, and operator and phone are Strings; ApiClient.rechargeDevice
     * fills in the stored token.
     */
    @FormUrlEncoded
    @POST("/api/rechargeDevice")
    Call<String> rechargeDevice(@Field("token") String token,
                                @Field("userId") Integer userId,
                                @Field("price") Integer price,
                                @Field("operator") String operator,
                                @Field("phone") String phone,
                                @Field("bank") Integer bank);

    /**
     * Activation that sends the token with the code, unlike activate, which sends none.
     */
    @FormUrlEncoded
    @POST("/api/activation")
    Call<String> activateByCode(@Field("token") String token,
                                @Field("activationCode") String activationCode);

    /**
     * The path has no leading slash, so Retrofit resolves it against the base URL's path rather
     * than from the host root. The value passed as activationCode is sent under the phone field.
     */
    @FormUrlEncoded
    @POST("api/activate")
    Call<String> activate(@Field("phone") String activationCode);

    /**
     * Needs no token; the phone number is the only field.
     */
    @FormUrlEncoded
    @POST("/api/forgetPassword")
    Call<String> forgetPassword(@Field("phone") String phone);

    /**
     * Has no userId or deviceImei, unlike addUserDevice; the device is chosen by deviceId.
     */
    @FormUrlEncoded
    @POST("/api/userEditDevice")
    Call<String> editDevice(@Field("token") String token,
                            @Field("deviceId") Integer deviceId,
                            @Field("deviceName") String deviceName,
                            @Field("deviceType") String deviceType,
                            @Field("deviceColor") String deviceColor,
                            @Field("devicePlate") String devicePlate,
                            @Field("deviceOwner") String deviceOwner,
                            @Field("deviceOwnerPhone") String deviceOwnerPhone,
                            @Field("deviceOwnerCellPhone") String deviceOwnerCellPhone,
                            @Field("devicePhone") String devicePhone);

    /**
     * devicePhone is the last field here, while ApiClient.addDevice takes it fifth, so that
     * wrapper reorders it.
     */
    @FormUrlEncoded
    @POST("/api/userAddDevice")
    Call<String> addUserDevice(@Field("token") String token,
                               @Field("userId") Integer userId,
                               @Field("deviceName") String deviceName,
                               @Field("deviceType") String deviceType,
                               @Field("deviceImei") String deviceImei,
                               @Field("deviceColor") String deviceColor,
                               @Field("devicePlate") String devicePlate,
                               @Field("deviceOwner") String deviceOwner,
                               @Field("deviceOwnerPhone") String deviceOwnerPhone,
                               @Field("deviceOwnerCellPhone") String deviceOwnerCellPhone,
                               @Field("devicePhone") String devicePhone);

    /**
     * editUserWithCode and editUserWithoutCode post the same fields to the same path. They differ
     * only in what callers pass for activeCode.
     */
    @FormUrlEncoded
    @POST("/api/editUser")
    Call<String> editUserWithCode(@Field("token") String token,
                                  @Field("userId") Integer userId,
                                  @Field("firstName") String firstName,
                                  @Field("lastName") String lastName,
                                  @Field("email") String email,
                                  @Field("phone") String phone,
                                  @Field("password") String password,
                                  @Field("activeCode") String activeCode);

    /**
     * ApiClient passes an empty String for activeCode, so the field is still sent, empty, rather
     * than left out as a null would be.
     */
    @FormUrlEncoded
    @POST("/api/editUser")
    Call<String> editUserWithoutCode(@Field("token") String token,
                                     @Field("userId") Integer userId,
                                     @Field("firstName") String firstName,
                                     @Field("lastName") String lastName,
                                     @Field("email") String email,
                                     @Field("phone") String phone,
                                     @Field("password") String password,
                                     @Field("activeCode") String activeCode);

    /**
     * isTest is a primitive boolean and so is always present; the other values come straight from
     * the caller.
     */
    @FormUrlEncoded
    @POST("/api/update")
    Call<String> checkUpdate(@Field("token") String token,
                             @Field("operationSystem") String operationSystem,
                             @Field("currentVersion") String currentVersion,
                             @Field("currentVersionCode") Integer currentVersionCode,
                             @Field("userId") Integer userId,
                             @Field("isTest") boolean isTest,
                             @Field("appName") String appName);

    /**
     * Takes no token. ApiClient.register receives its arguments in a different order and maps them
     * here by name.
     */
    @FormUrlEncoded
    @POST("/api/register")
    Call<String> register(@Field("firstName") String firstName,
                          @Field("lastName") String lastName,
                          @Field("email") String email,
                          @Field("phone") String phone,
                          @Field("password") String password,
                          @Field("pushToken") String pushToken,
                          @Field("phoneType") String phoneType,
                          @Field("lang") String lang);

    /**
     * Only the token is sent.
     */
    @FormUrlEncoded
    @POST("/api/getRenewsBank")
    Call<String> getRenewsBank(@Field("token") String token);

    /**
     * Under the v2 transaction path; it takes only the token and deviceId.
     */
    @FormUrlEncoded
    @POST("/api/v2/transaction/renew/price/list")
    Call<String> getRenewPriceList(@Field("token") String token,
                                   @Field("deviceId") Integer deviceId);

    /**
     * Takes exactly the same fields as renewDevice and differs only in path.
     */
    @FormUrlEncoded
    @POST("/api/v2/transaction/discount/Bill")
    Call<String> getDiscountBill(@Field("token") String token,
                                 @Field("code") String code,
                                 @Field("renewDevicePriceId") Integer renewDevicePriceId,
                                 @Field("deviceId") Integer deviceId,
                                 @Field("bankId") Integer bankId);

    @FormUrlEncoded
    @POST("/api/v2/transaction/renewDevice")
    Call<String> renewDevice(@Field("token") String token,
                             @Field("code") String code,
                             @Field("renewDevicePriceId") Integer renewDevicePriceId,
                             @Field("deviceId") Integer deviceId,
                             @Field("bankId") Integer bankId);

    /**
     * command is free text passed through unchanged for the given device.
     */
    @FormUrlEncoded
    @POST("/api/x3Control")
    Call<String> controlX3(@Field("token") String token,
                           @Field("deviceId") Integer deviceId,
                           @Field("command") String command);

    /**
     * Email counterpart of register, without a phone field.
     */
    @FormUrlEncoded
    @POST("/api/email/register")
    Call<String> registerByEmail(@Field("firstName") String firstName,
                                 @Field("lastName") String lastName,
                                 @Field("email") String email,
                                 @Field("password") String password,
                                 @Field("pushToken") String pushToken,
                                 @Field("phoneType") String phoneType,
                                 @Field("lang") String lang);

    /**
     * Unlike the phone login, no push token is sent, and the caller supplies phoneType.
     */
    @FormUrlEncoded
    @POST("/api/email/login")
    Call<String> loginByEmail(@Field("email") String email,
                              @Field("password") String password,
                              @Field("phoneType") String phoneType);

    @FormUrlEncoded
    @POST("/api/email/activation")
    Call<String> activateEmail(@Field("token") String token,
                               @Field("activationCode") String activationCode);

    /**
     * Needs no token; the email is the only field.
     */
    @FormUrlEncoded
    @POST("/api/email/forgetPassword")
    Call<String> forgetPasswordByEmail(@Field("email") String email);

    /**
     * Field names are snake_case here, unlike the camelCase used by most endpoints, and no token
     * is sent.
     */
    @FormUrlEncoded
    @POST("/api/app/mode")
    Call<String> getAppMode(@Field("os_type") String osType, @Field("app_version") String appVersion);

    /**
     * Relative path like activate; the new phone number is sent under the phone field.
     */
    @FormUrlEncoded
    @POST("api/reSendActivation")
    Call<String> resendActivation(@Field("phone") String newPhone);

    /**
     * Sends both the old and new numbers and no token.
     */
    @FormUrlEncoded
    @POST("/api/reSendActivationProfile")
    Call<String> resendActivationProfile(@Field("oldPhone") String oldPhone,
                                         @Field("newPhone") String newPhone);
}
