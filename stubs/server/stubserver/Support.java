/*
 * Stand-in server (stubs/server): support tickets and news of the local replacement backend. A
 * ticket is a thread of messages; the thread id (ticketId) is the id of its first message. Nobody
 * answers from the support side except the seeded reply.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

final class Support {

    static Reply handle(Store st, Req r) {
        switch (r.path) {
            case "/api/newTicket": {
                if (r.i("userId") == null || r.i("userId") != r.userId()) return Reply.error(403, "not your account");
                if (blank(r.s("subject")) || blank(r.s("message"))) return Reply.error(406, "subject and message are needed");
                int id = st.newId();
                Map<String, Object> t = Json.obj("id", id, "ticketId", id, "replyId", 0, "sender", r.userId(), "receipt", 0,
                        "isSupport", 0, "statusId", 1, "subject", r.s("subject").trim(), "message", r.s("message").trim(),
                        "priority", r.i("priority") == null ? 1 : r.i("priority"), "replyFromAdmin", 0, "isRead", 1,
                        "createdAt", st.nowText());
                st.tickets.add(t);
                return Reply.json(Json.obj("ticket", body(t)));
            }
            case "/api/getTicketList": {
                if (r.i("userId") == null || r.i("userId") != r.userId()) return Reply.error(403, "not your account");
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> t : st.tickets) {
                    if (Store.num(t.get("id")) != Store.num(t.get("ticketId")) || Store.num(t.get("sender")) != r.userId()) continue;
                    List<Map<String, Object>> thread = thread(st, Store.num(t.get("id")));
                    Map<String, Object> last = thread.get(thread.size() - 1);
                    Map<String, Object> m = body(t);
                    m.put("statusId", last.get("statusId"));
                    m.put("lastMessage", last.get("message"));
                    m.put("updated_at", last.get("createdAt"));
                    m.put("unread", unread(thread));
                    l.add(m);
                }
                return Reply.json(Json.obj("tickets", l));
            }
            case "/api/getTicketDetail": {
                Integer id = r.i("ticket_id");
                List<Map<String, Object>> thread = id == null ? List.of() : thread(st, id);
                if (thread.isEmpty() || Store.num(thread.get(0).get("sender")) != r.userId()) return Reply.error(404, "ticket not found");
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> t : thread) l.add(body(t));
                return Reply.json(Json.obj("tickets", l));
            }
            case "/api/replyTicket": {
                Integer id = r.i("ticketId");
                List<Map<String, Object>> thread = id == null ? List.of() : thread(st, id);
                if (thread.isEmpty() || Store.num(thread.get(0).get("sender")) != r.userId()) return Reply.error(404, "ticket not found");
                if (blank(r.s("message"))) return Reply.error(406, "message is needed");
                Map<String, Object> first = thread.get(0), last = thread.get(thread.size() - 1);
                Map<String, Object> t = Json.obj("id", st.newId(), "ticketId", id, "replyId", last.get("id"), "sender", r.userId(),
                        "receipt", 0, "isSupport", 0, "statusId", 1, "subject", first.get("subject"), "message", r.s("message").trim(),
                        "priority", first.get("priority"), "replyFromAdmin", 0, "isRead", 1, "createdAt", st.nowText());
                st.tickets.add(t);
                return Reply.json(Json.obj("ticket", body(t)));
            }
            case "/api/ticketIsRead": {
                Integer id = r.i("ticketId");
                List<Map<String, Object>> thread = id == null ? List.of() : thread(st, id);
                if (thread.isEmpty() || Store.num(thread.get(0).get("sender")) != r.userId()) return Reply.error(404, "ticket not found");
                for (Map<String, Object> t : thread) t.put("isRead", 1);
                return Reply.text("OK");
            }
            case "/api/getNews": {
                // News newer than lastNewsId (all when it is left out), newest first.
                int after = r.i("lastNewsId") == null ? 0 : r.i("lastNewsId");
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> n : st.news) {
                    if (Store.num(n.get("id")) > after) {
                        l.add(0, Json.obj("id", n.get("id"), "title", n.get("title"), "summary", n.get("summary"), "createdAt", n.get("createdAt")));
                    }
                }
                return Reply.json(l);
            }
            case "/api/getNewsDetail":
                for (Map<String, Object> n : st.news) {
                    if (r.i("newsId") != null && Store.num(n.get("id")) == r.i("newsId")) return Reply.json(n);
                }
                return Reply.error(404, "news not found");
            default:
                return null;
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static List<Map<String, Object>> thread(Store st, int id) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> t : st.tickets) if (Store.num(t.get("ticketId")) == id) l.add(t);
        return l;
    }

    private static int unread(List<Map<String, Object>> thread) {
        int n = 0;
        for (Map<String, Object> t : thread) if (Store.num(t.get("isRead")) == 0) n++;
        return n;
    }

    /** One ticket message: "id" and "pkId" both carry the message id (callers read one or the other). */
    private static Map<String, Object> body(Map<String, Object> t) {
        return Json.obj("pkId", t.get("id"), "id", t.get("id"), "ticketId", t.get("ticketId"), "replyId", t.get("replyId"),
                "sender", t.get("sender"), "receipt", t.get("receipt"), "isSupport", t.get("isSupport"),
                "statusId", t.get("statusId"), "subject", t.get("subject"), "message", t.get("message"),
                "priority", t.get("priority"), "replyFromAdmin", t.get("replyFromAdmin"), "isDelete", 0, "isEdit", 0,
                "isRead", t.get("isRead"), "created_at", t.get("createdAt"), "updated_at", t.get("createdAt"));
    }
}
