/*
 * Runs a local HTTP endpoint for principal search over a small fixed directory. `main` makes
 * `DirectoryRealm` the active realm, registers `DirectoryProvider` for it and starts Jetty with
 * `PrincipalsServlet` on `/principals`. Each GET passes its raw parameters to
 * `PrincipalSearch.searchResponse`, which consults the registered providers. The provider re-reads
 * the directory from whatever realm is active at call time, so the realm has to be set before
 * searches run.
 */
package io.jenkins.plugins.authcommons.example;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.ExtensionList;
import hudson.security.SecurityRealm;

import io.jenkins.plugins.authcommons.Principal;
import io.jenkins.plugins.authcommons.PrincipalSearch;
import io.jenkins.plugins.authcommons.PrincipalSearchProvider;
import io.jenkins.plugins.authcommons.PrincipalType;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jenkins.model.Jenkins;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;

/**
 * Starts the library the way its callers use it: a plugin's security realm and its provider, and the host that
 * serves the principal search endpoint on {@code GET /principals?q=…&type=…&limit=…}.
 */
public final class Example {

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        // The realm goes in first because `isAvailable` below asks providers about the active
        // realm, and `DirectoryProvider` only accepts a `DirectoryRealm`.
        Jenkins.get().setSecurityRealm(new DirectoryRealm());
        ExtensionList.lookup(PrincipalSearchProvider.class).add(new DirectoryProvider());
        System.out.println("Principal search available: " + PrincipalSearch.isAvailable());

        // Listens on loopback only, with the port from the first argument: "9090" gives 9090 and
        // no argument gives 8080. A non-numeric argument throws `NumberFormatException` before the
        // server starts.
        Server server = new Server(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8080));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(PrincipalsServlet.class, "/principals");
        server.setHandler(context);
        server.start();
        // `join` keeps `main` blocked until the server stops.
        server.join();
    }

    /**
     * A security realm with a small in-memory directory, as an external directory would hold.
     */
    static final class DirectoryRealm extends SecurityRealm {
        /**
         * The list is fixed and in this order, so search results come back in this order.
         */
        final List<Principal> directory = List.of(
                Principal.user("alice", "Alice Archer", "alice@example.org"),
                Principal.user("bob", "Bob Baker", null),
                Principal.group("all-staff", "All staff", "Everybody"),
                Principal.group("admins", "Administrators", null));
    }

    /**
     * Searches the directory of the {@link DirectoryRealm}.
     */
    static final class DirectoryProvider extends PrincipalSearchProvider {

        @Override
        public boolean isApplicable(@NonNull SecurityRealm realm) {
            return realm instanceof DirectoryRealm;
        }

        @NonNull
        @Override
        public List<Principal> search(@NonNull String query, @NonNull Set<PrincipalType> types, int limit) {
            // Matching is a case-insensitive substring test on the sid or the display name,
            // lower-cased with the root locale so the host's locale cannot change it. For example,
            // "AL" with both types and limit 10 yields alice and all-staff, while limit 1 yields
            // only alice.
            String q = query.toLowerCase(Locale.ROOT);
            return directory().stream()
                    .filter(p -> types.contains(p.type()))
                    .filter(p -> p.sid().toLowerCase(Locale.ROOT).contains(q)
                            || p.displayName().toLowerCase(Locale.ROOT).contains(q))
                    .limit(limit)
                    .toList();
        }

        @CheckForNull
        @Override
        public Principal lookup(@NonNull String sid, @NonNull PrincipalType type) {
            // Unlike search, the sid must match exactly and by case, and the type must match too,
            // so "alice" as a group gives null.
            return directory().stream()
                    .filter(p -> p.type() == type && p.sid().equals(sid))
                    .findFirst()
                    .orElse(null);
        }

        private static List<Principal> directory() {
            // The cast throws `ClassCastException` whenever another realm is active, so this
            // relies on the provider being used only while `isApplicable` holds.
            return ((DirectoryRealm) Jenkins.get().getSecurityRealm()).directory;
        }
    }

    /**
     * The principal search endpoint, as the web layer of the host would serve it.
     */
    public static final class PrincipalsServlet extends HttpServlet {

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse rsp) throws IOException, ServletException {
            // A missing limit is passed on as null, and a non-numeric one throws
            // `NumberFormatException` here before any search.
            String limit = req.getParameter("limit");
            PrincipalSearch.searchResponse(req.getParameter("q"), req.getParameter("type"),
                            limit == null ? null : Integer.valueOf(limit))
                    .generateResponse(new Request(req), new Response(rsp), null);
        }
    }

    /**
     * `StaplerRequest2` adds nothing to `HttpServletRequest`, so delegating to the wrapped servlet
     * request is enough to satisfy it; `Response` does the same for the response.
     */
    private static final class Request extends HttpServletRequestWrapper implements StaplerRequest2 {
        Request(HttpServletRequest req) {
            super(req);
        }
    }

    private static final class Response extends HttpServletResponseWrapper implements StaplerResponse2 {
        Response(HttpServletResponse rsp) {
            super(rsp);
        }
    }
}
