/*
 * Stand-in server (stubs/server): payments of the local replacement backend, answering as an
 * unpaid bank gateway. Banks, SIM top-up amounts, renewal prices and discount codes come from the
 * seed; each purchase is recorded as a pending payment whose page (GET /pay/<id> on this server)
 * says it is pending. No payment is ever confirmed and no subscription is ever extended.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

@SuppressWarnings("unchecked")
final class Billing {

    static Reply handle(Store st, Req r) {
        switch (r.path) {
            case "/api/getRenewsBank": {
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> b : st.banks) l.add(Json.obj("id", b.get("id"), "name", b.get("name")));
                return Reply.json(l);
            }
            case "/api/rechargeDevice": {
                // RechargeFragment shows a 403 body's message.
                if (r.i("userId") == null || r.i("userId") != r.userId()) return Reply.error(403, "not your account");
                List<Object> ops = (List<Object>) st.recharge.get("operators");
                if (!ops.contains(r.s("operator"))) return Reply.error(403, "operator must be one of " + ops);
                List<Object> amounts = (List<Object>) st.recharge.get("amounts");
                if (r.i("price") == null || !amounts.contains((long) r.i("price"))) return Reply.error(403, "amount must be one of " + amounts);
                if (Store.phone(r.s("phone")).length() < 10) return Reply.error(403, "phone number not valid");
                Map<String, Object> bank = bank(st, r.i("bank"));
                if (bank == null) return Reply.error(403, "bank not found");
                Map<String, Object> p = pay(st, r, bank, r.i("price"), null,
                        "SIM top-up " + r.s("operator") + " " + Store.phone(r.s("phone")));
                return Reply.json(Json.obj("url", url(st, p), "paymentId", p.get("id"), "amount", p.get("amount")));
            }
            case "/api/v2/transaction/renew/price/list": {
                Map<String, Object> d = Devices.own(st, r, r.i("deviceId"));
                if (d == null) return Reply.error(404, "device not found");
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> p : st.renewPrices) {
                    l.add(Json.obj("id", p.get("id"), "title", p.get("title"), "months", p.get("months"), "price", p.get("price"),
                            "deviceId", d.get("id"), "newExpireDate", newExpire(st, d, Store.num(p.get("months")))));
                }
                return Reply.json(l);
            }
            case "/api/v2/transaction/discount/Bill":
            case "/api/v2/transaction/renewDevice": {
                Map<String, Object> d = Devices.own(st, r, r.i("deviceId"));
                if (d == null) return Reply.error(404, "device not found");
                Map<String, Object> price = null;
                for (Map<String, Object> p : st.renewPrices) if (r.i("renewDevicePriceId") != null && Store.num(p.get("id")) == r.i("renewDevicePriceId")) price = p;
                if (price == null) return Reply.error(404, "renewal price not found");
                Map<String, Object> bank = bank(st, r.i("bankId"));
                if (bank == null) return Reply.error(406, "bank not found");
                String code = r.s("code") == null ? "" : r.s("code").trim();
                Map<String, Object> discount = null;
                for (Map<String, Object> c : st.discounts) if (Store.str(c.get("code")).equalsIgnoreCase(code)) discount = c;
                if (!code.isEmpty() && discount == null) return Reply.error(404, "discount code not valid");
                long amount = Store.num(price.get("price"));
                long off = discount == null ? 0 : Math.min(amount * Store.num(discount.get("percent")) / 100, Store.num(discount.get("maxAmount")));
                Map<String, Object> bill = Json.obj("deviceId", d.get("id"), "renewDevicePriceId", price.get("id"), "title", price.get("title"),
                        "price", amount, "code", code, "percent", discount == null ? 0 : discount.get("percent"), "discount", off,
                        "payable", amount - off, "bankId", bank.get("id"), "newExpireDate", newExpire(st, d, Store.num(price.get("months"))));
                if (r.path.endsWith("/Bill")) return Reply.json(bill);
                Map<String, Object> p = pay(st, r, bank, amount - off, d, "Renewal of " + d.get("deviceName") + ", " + price.get("title"));
                bill.put("paymentId", p.get("id"));
                bill.put("url", url(st, p));
                return Reply.json(bill);
            }
            case "/api/emergencyRenew": {
                Map<String, Object> d = Devices.own(st, r, r.i("deviceId"));
                if (d == null) return Reply.error(404, "device not found");
                if (!st.expired(d)) return Reply.error(406, "the subscription of " + d.get("deviceName") + " has not expired");
                int days = Store.num(st.emergency.get("days"));
                Map<String, Object> p = pay(st, r, st.banks.get(0), Store.num(st.emergency.get("price")), d,
                        "Emergency renewal of " + d.get("deviceName") + ", " + days + " days");
                return Reply.json(Json.obj("url", url(st, p), "paymentId", p.get("id"), "amount", p.get("amount"), "days", days));
            }
            default:
                return null;
        }
    }

    private static Map<String, Object> bank(Store st, Integer id) {
        for (Map<String, Object> b : st.banks) if (id != null && Store.num(b.get("id")) == id) return b;
        return null;
    }

    private static String newExpire(Store st, Map<String, Object> d, int months) {
        Calendar c = Calendar.getInstance();
        if (!st.expired(d)) c.setTime(Store.parseTime(Store.str(d.get("expireDate"))));
        c.add(Calendar.MONTH, months);
        return Store.fmt().format(c.getTime());
    }

    private static Map<String, Object> pay(Store st, Req r, Map<String, Object> bank, long amount, Map<String, Object> d, String what) {
        Map<String, Object> p = Json.obj("id", st.newId(), "userId", r.userId(), "deviceId", d == null ? null : d.get("id"),
                "bank", bank.get("name"), "amount", amount, "what", what, "status", "pending", "createdAt", Store.fmt().format(new Date()));
        st.payments.add(p);
        return p;
    }

    private static String url(Store st, Map<String, Object> p) {
        return st.baseUrl + "pay/" + p.get("id");
    }

    /** GET /pay/<id>: the gateway page; it only ever says pending, and links back to the app without a status. */
    static Reply payPage(Store st, String id) {
        for (Map<String, Object> p : st.payments) {
            if (Store.str(p.get("id")).equals(id)) {
                return Reply.html("Payment " + id + " - pending", Store.str(p.get("what")).replace("&", "&amp;").replace("<", "&lt;") + ": " + p.get("amount") + " Rials via "
                        + p.get("bank") + ". Status: pending. This is the stand-in bank gateway of the local server; "
                        + "it takes no money and never confirms a payment. <a href=\"xenotictracker://payment?authority=" + id
                        + "\">Back to the app</a> (with no status: nothing was paid).");
            }
        }
        return new Reply(404, "text/plain; charset=utf-8", "no such payment\n");
    }
}
