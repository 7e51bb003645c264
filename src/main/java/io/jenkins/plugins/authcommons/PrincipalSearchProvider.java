package io.jenkins.plugins.authcommons;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.ExtensionList;
import hudson.ExtensionPoint;
import hudson.security.SecurityRealm;

import java.util.List;
import java.util.Set;

/**
 * Extension point to search for users and groups in external directories or the like.
 * <p>
 * Implementations are registered as extensions and queried through {@link PrincipalSearch}. Each provider
 * decides for itself whether it applies to the current {@link SecurityRealm}.
 *
 * @see PrincipalSearch
 */
public abstract class PrincipalSearchProvider implements ExtensionPoint {

    /**
     * Checks whether this provider can search for principals in the given security realm.
     * <p>
     * This is invoked for every search request, so it should be reasonably lightweight.
     *
     * @param realm the active security realm, never {@code null}
     * @return {@code true} if the provider can search for principals, {@code false} otherwise
     */
    public abstract boolean isApplicable(@NonNull SecurityRealm realm);

    /**
     * Searches for principals matching the given query and types.
     *
     * @param query the search query, guaranteed to be at least {@link PrincipalSearch#MIN_QUERY_LENGTH} characters long after trimming
     * @param types the principal types to search for, never empty
     * @param limit the maximum number of results, at least 1
     * @return the found principals, never {@code null}
     * @throws Exception if the search failed, e.g. because the directory is not reachable
     */
    @NonNull
    public abstract List<Principal> search(@NonNull String query, @NonNull Set<PrincipalType> types, int limit) throws Exception;

    /**
     * Finds a single principal by its exact sid.
     * <p>
     * This is best-effort; the default implementation resolves nothing.
     *
     * @param sid the sid to resolve
     * @param type the type of the principal
     * @return the resolved principal, or {@code null} if it cannot be resolved or not by this provider
     * @throws Exception if the lookup failed
     */
    @CheckForNull
    public Principal lookup(@NonNull String sid, @NonNull PrincipalType type) throws Exception {
        // Returning null makes PrincipalSearch.lookup move on to the next provider. A provider
        // that only supports search needs no override, and an exception thrown here is logged at
        // FINE and treated like null.
        return null;
    }

    /**
     * All registered {@link PrincipalSearchProvider} extensions.
     */
    public static ExtensionList<PrincipalSearchProvider> all() {
        // Extensions come in Jenkins ordinal order. That order decides which provider's result is
        // kept on duplicates in search and which provider answers first in lookup.
        return ExtensionList.lookup(PrincipalSearchProvider.class);
    }
}
