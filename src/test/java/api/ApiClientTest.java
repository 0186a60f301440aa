package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.project.xenotictracker.AppTest;
import com.project.xenotictracker.model.GtcTracker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

import app.device.ResponseErrorHandler;
import retrofit2.Call;
import retrofit2.Response;
import util.AppSettings;

/** The ApiClient wrappers that no screen calls, each through ApiClient against the stand-in server. */
public class ApiClientTest extends AppTest {

    /** Runs the call and returns its body (or error body) as JSON, after checking the status code. */
    private static JsonElement call(Call<?> call, int code) throws IOException {
        Response<?> response = call.execute();
        String body = response.isSuccessful() ? (String) response.body() : response.errorBody().string();
        assertEquals(body, code, response.code());
        return JsonParser.parseString(body);
    }

    @Test
    public void wrappersNoScreenCallsWorkAgainstTheServer() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        ApiClient api = ApiClient.getInstance();
        GtcTracker tracker = new GtcTracker();
        String password = ResponseErrorHandler.encode(tracker.encrypt(ResponseErrorHandler.encode(EMAIL_PASSWORD)));
        call(api.loginWithEmail(tracker.encrypt(EMAIL_USER), tracker.encrypt("wrong"), "android"), 401);
        JsonElement login = call(api.loginWithEmail(tracker.encrypt(EMAIL_USER), password, "android"), 200);
        AppSettings.setToken(app, login.getAsJsonObject().get("token").getAsString());

        JsonElement news = call(api.getNews(1), 200);
        assertEquals(2, news.getAsJsonArray().size());
        assertEquals(3, news.getAsJsonArray().get(0).getAsJsonObject().get("id").getAsInt());

        // Emergency renewal only for an expired device (10, Taxi); the payment waits on this server.
        call(api.renewEmergency(8), 406);
        assertTrue(call(api.renewEmergency(10), 200).getAsJsonObject().get("url").getAsString().startsWith(server.url() + "pay/"));

        assertEquals("normal", call(api.getAppMode("android", "2.3.0"), 200).getAsJsonObject().get("mode").getAsString());
        assertEquals("update", call(api.getAppMode("android", "1.9.0"), 200).getAsJsonObject().get("mode").getAsString());

        // A new phone account: activated by the code the server sent, with the token registration gave.
        String phone = String.format("0935%07d", System.currentTimeMillis() % 10000000);
        JsonElement account = call(api.register(phone, "secret12", "", "Nima", "", "Test", "android", "en"), 200);
        AppSettings.setToken(app, account.getAsJsonObject().get("token").getAsString());
        call(api.activateByCode("00000"), 406);
        call(api.activateByCode(lastCode(phone)), 200);

        String newPhone = "0936" + phone.substring(4);
        call(api.resendActivationProfile(phone, newPhone), 200);
        assertTrue(lastCode(newPhone).matches("[0-9]{5}"));
        call(api.resendActivationProfile(phone, "123"), 406);
    }

    /** The code in the last SMS the server sent to this number. */
    private static String lastCode(String to) {
        List<String> sent = server.outbox();
        String last = sent.get(sent.size() - 1);
        assertTrue(last, last.contains("to " + to + ":"));
        return last.replaceAll(".*\\b([0-9]{5})$", "$1");
    }
}
