/*
 * Stand-in server part (not the product's server): the portal's pending tasks of a user, as the app's CQE client
 * asks for them after the login (app.net.CqeManager: the services list, then the pending_portal_tasks service) and
 * the page its "pending tasks" drawer item opens (signed in through the SSO login with the request's session). A user has one pending task when users.txt gives the "pending"
 * state (a new account whose application is not complete).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;

final class PendingTasks {
    static final String SERVICE = "pending_portal_tasks";
    private static final String SERVICES = "/tws.proxy/cqe/services", TASKS = "/tws.proxy/cqe/" + SERVICE, PAGE = "/portal/tasks";

    private PendingTasks() {
    }

    /**
     * The services list (ServiceDescriptor.parseServiceList), the tasks service's answer (ServiceResponse.parse:
     * count, link, text, link_caption) and the tasks page; false for other paths. Without a signed-in user: 401.
     */
    static boolean serve(HttpExchange ex, String path, Book.User user, String base) throws IOException {
        if (!path.equals(SERVICES) && !path.equals(TASKS) && !path.equals(PAGE)) {
            return false;
        }
        if (user == null) {
            StandInServer.respond(ex, 401, "text/plain", "not signed in");
        } else if (path.equals(SERVICES)) {
            StandInServer.respond(ex, 200, "application/json", "{\"services\":[{\"name\":\"" + SERVICE + "\",\"endpoint\":\""
                    + TASKS.substring(1) + "\",\"friendly_name\":\"Pending tasks\",\"description\":\"Tasks waiting in the portal\"}]}");
        } else if (path.equals(TASKS)) {
            boolean pending = user.states.contains("pending");
            StandInServer.respond(ex, 200, "application/json", pending
                    ? "{\"count\":1,\"link\":\"" + base + "/sso/Login?session=" + ex.getRequestHeaders().getFirst("X-xyzab") + "&target=" + PAGE
                            + "\",\"text\":\"Complete your application\",\"link_caption\":\"Open\"}"
                    : "{\"count\":0}");
        } else {
            StandInServer.respond(ex, 200, "text/html", "<html><body><h1>Pending tasks</h1><ul>"
                    + (user.states.contains("pending") ? "<li>Complete your application for " + String.join(", ", user.accounts) + "</li>" : "")
                    + "</ul></body></html>");
        }
        return true;
    }
}
