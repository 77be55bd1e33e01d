// Stand-in for the real tracking server's support-ticket endpoint. The real server also commands
// vehicles, so it is not rebuilt; this handler stores each ticket the app sends, per asset.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.IOException;

/**
 * POST /ajax/tickets.php?cmd=save[&vehId=ID] with comment and screenshot_1/screenshot_2 (base64):
 * appended to "tickets" [{vehId (absent without one), comment, screenshots: [base64]}]. A vehId that is not
 * one of the seed's "assets" is refused with success false.
 */
final class TicketsPaths {
    private TicketsPaths() { }

    static void install(StandInServer s) {
        s.route("/ajax/tickets.php", TicketsPaths::tickets);
    }

    private static void tickets(Call c) throws IOException {
        if (!"save".equals(c.param("cmd"))) {
            c.fail(400, "Unknown command");
            return;
        }
        String vehId = c.param("vehId");
        if (vehId != null && c.state.find("assets", "id", vehId) == null) {
            c.fail(200, "Unknown vehicle");
            return;
        }
        JsonObject ticket = new JsonObject();
        if (vehId != null) ticket.addProperty("vehId", Long.parseLong(vehId));
        ticket.addProperty("comment", c.param("comment"));
        JsonArray screenshots = new JsonArray();
        for (String key : new String[] {"screenshot_1", "screenshot_2"}) {
            if (c.param(key) != null) screenshots.add(c.param(key));
        }
        ticket.add("screenshots", screenshots);
        c.state.list("tickets").add(ticket);
        c.ok();
    }
}
