package io.jenkins.plugins.authcommons;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.security.SecurityRealm;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.HttpResponses;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;

/**
 * Facade that searches the principal search extension point of all applicable providers.
 */
public final class PrincipalSearch {

    private static final Logger LOGGER = Logger.getLogger(PrincipalSearch.class.getName());

    /** Minimum length of a search query. */
    public static final int MIN_QUERY_LENGTH = 2;

    /** Default maximum number of results. */
    public static final int DEFAULT_LIMIT = 20;

    /** Hard cap on the number of results, irrespective of the requested limit. */
    public static final int MAX_LIMIT = 50;

    private PrincipalSearch() {
    }

    /**
     * Checks whether any provider is applicable to the current security realm.
     */
    public static boolean isAvailable() {
        return !applicableProviders().isEmpty();
    }

    /**
     * Searches for principals (users or groups) matching a query.
     * <p>
     * Results of all applicable providers are merged and de-duplicated by type and sid.
     *
     * @param query the search query
     * @param types the principal types to search for, {@code null} or empty means both types
     * @param limit the maximum number of results, capped to {@link #MAX_LIMIT}
     * @return the found principals, empty if none match or if the query is shorter than {@link #MIN_QUERY_LENGTH} characters
     */
    @NonNull
    public static List<Principal> search(@CheckForNull String query, @CheckForNull Set<PrincipalType> types, int limit) {
        // The length check runs after trimming, so "  a " counts as one character and returns an
        // empty list without asking any provider.
        String q = query == null ? "" : query.trim();
        if (q.length() < MIN_QUERY_LENGTH) {
            return List.of();
        }
        // Providers get a fresh EnumSet, never the caller's set. Null or empty is widened to both
        // types, which keeps the provider contract that types is never empty.
        Set<PrincipalType> effectiveTypes = types == null || types.isEmpty()
                ? EnumSet.allOf(PrincipalType.class)
                : EnumSet.copyOf(types);
        // A zero or negative limit gives 20, and anything above 50 is clamped, so 200 gives 50.
        // Providers therefore always see 1 to 50.
        int effectiveLimit = limit <= 0 ? DEFAULT_LIMIT : Math.min(limit, MAX_LIMIT);
        // Insertion order is kept, so earlier providers' results come first. putIfAbsent keeps the
        // first copy of a duplicate.
        Map<String, Principal> results = new LinkedHashMap<>();
        for (PrincipalSearchProvider provider : applicableProviders()) {
            List<Principal> found;
            try {
                found = provider.search(q, effectiveTypes, effectiveLimit);
            } catch (Exception | LinkageError e) {
                LOGGER.log(Level.WARNING, "Failed to search principals using " + provider.getClass().getName(), e);
                continue;
            }
            for (Principal principal : found) {
                // Providers may return types outside the requested set, and those results are
                // dropped here.
                if (!effectiveTypes.contains(principal.type())) {
                    continue;
                }
                // The key combines type and sid, so a user and a group with the same sid are both
                // kept, e.g. "USER:admins" and "GROUP:admins".
                results.putIfAbsent(principal.type() + ":" + principal.sid(), principal);
                // Stops as soon as the limit is reached, and later providers are not queried.
                if (results.size() >= effectiveLimit) {
                    return new ArrayList<>(results.values());
                }
            }
        }
        return new ArrayList<>(results.values());
    }

    /**
     * Finds a single principal by its exact sid.
     *
     * @param sid the sid to resolve
     * @param type the type of the principal
     * @return the resolved principal, {@code null} if no applicable provider could resolve it
     */
    @CheckForNull
    public static Principal lookup(@CheckForNull String sid, @NonNull PrincipalType type) {
        if (sid == null || sid.isBlank()) {
            return null;
        }
        // The first non-null result wins, in provider order. Failures are logged only at FINE and
        // the next provider is tried.
        for (PrincipalSearchProvider provider : applicableProviders()) {
            try {
                Principal principal = provider.lookup(sid, type);
                if (principal != null) {
                    return principal;
                }
            } catch (Exception | LinkageError e) {
                LOGGER.log(Level.FINE, "Failed to look up " + type + " " + sid + " using " + provider.getClass().getName(), e);
            }
        }
        return null;
    }

    /**
     * Serves the JSON response for the principal search endpoint of the UI.
     * <p>
     * Results are sent with {@code Cache-Control: no-store}.
     *
     * @param query the search query
     * @param type the principal type to search for, one of {@link PrincipalType}, giving both types if unspecified, empty or {@code EITHER}
     * @param limit the maximum number of results
     */
    @NonNull
    public static HttpResponse searchResponse(@CheckForNull String query, @CheckForNull String type, @CheckForNull Integer limit) {
        // no type given means both types
        Set<PrincipalType> types = EnumSet.noneOf(PrincipalType.class);
        // "EITHER" is not an enum constant, so it is handled before valueOf. It and a blank type
        // leave the set empty, which search widens to both types.
        if (type != null && !type.isBlank() && !type.equalsIgnoreCase("EITHER")) {
            try {
                // Matching is trimmed and case-insensitive, so " group " selects GROUP.
                // Locale.ROOT keeps uppercasing independent of the server locale.
                types.add(PrincipalType.valueOf(type.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                return HttpResponses.errorWithoutStack(HttpServletResponse.SC_BAD_REQUEST, "Unknown principal type: " + type);
            }
        }
        JSONArray array = new JSONArray();
        // A missing limit becomes DEFAULT_LIMIT; otherwise search applies its own clamp.
        for (Principal principal : search(query, types, limit == null ? DEFAULT_LIMIT : limit)) {
            array.add(principal.toJson());
        }
        JSONObject json = new JSONObject();
        json.put("results", array);
        return new JsonResponse(json);
    }

    /**
     * This response type exists to set the JSON content type together with Cache-Control:
     * no-store, so search results are not cached.
     */
    private record JsonResponse(JSONObject json) implements HttpResponse {
        @Override
        public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node) throws IOException {
            rsp.setContentType("application/json;charset=UTF-8");
            rsp.setHeader("Cache-Control", "no-store");
            rsp.getWriter().write(json.toString());
        }
    }

    /**
     * Filters the registered providers by applicability to the current security realm.
     */
    private static List<PrincipalSearchProvider> applicableProviders() {
        // The realm is read again on every call, so a changed security realm takes effect for the
        // next request.
        SecurityRealm realm = Jenkins.get().getSecurityRealm();
        List<PrincipalSearchProvider> providers = new ArrayList<>();
        for (PrincipalSearchProvider provider : PrincipalSearchProvider.all()) {
            try {
                // A provider whose check throws a RuntimeException or LinkageError is logged and
                // treated as not applicable, instead of failing the whole request.
                if (provider.isApplicable(realm)) {
                    providers.add(provider);
                }
            } catch (RuntimeException | LinkageError e) {
                LOGGER.log(Level.WARNING, "Failed to check applicability of " + provider.getClass().getName(), e);
            }
        }
        return providers;
    }
}
