/*
 * Tests `PrincipalSearch` against mocked providers added to the shared provider list, which only
 * take part while they report themselves applicable to the realm set active in `setUp`. Providers
 * are expected to be consulted in the order they were added, and several tests depend on that
 * order. The mocked response writes into `body`, so JSON and error texts can be compared as
 * strings. `tearDown` clears the list and swaps the realm, because both are static state that
 * would otherwise carry over into later tests.
 */
package io.jenkins.plugins.authcommons;

import static io.jenkins.plugins.authcommons.PrincipalType.GROUP;
import static io.jenkins.plugins.authcommons.PrincipalType.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import hudson.security.SecurityRealm;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import jenkins.model.Jenkins;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;

class PrincipalSearchTest {

    /**
     * The type set the search is expected to receive when the caller gives null or an empty set.
     */
    private static final Set<PrincipalType> BOTH = EnumSet.allOf(PrincipalType.class);

    private static final Principal ALICE = Principal.user("alice", "Alice", null);

    /**
     * Mocks are stubbed as applicable to this exact instance, so any other realm makes them
     * inapplicable.
     */
    private final SecurityRealm realm = new SecurityRealm() {
    };

    private final StaplerResponse2 rsp = mock(StaplerResponse2.class);

    private final StringWriter body = new StringWriter();

    @BeforeEach
    void setUp() throws IOException {
        Jenkins.get().setSecurityRealm(realm);
        when(rsp.getWriter()).thenReturn(new PrintWriter(body, true));
    }

    @AfterEach
    void tearDown() {
        PrincipalSearchProvider.all().clear();
        Jenkins.get().setSecurityRealm(new SecurityRealm() {
        });
    }

    /** Registers a provider applicable to the realm of the test, finding the given principals. */
    private PrincipalSearchProvider register(Principal... found) throws Exception {
        // Unstubbed mock methods return defaults: false from `isApplicable` for other realms and
        // null from `lookup`.
        PrincipalSearchProvider provider = mock(PrincipalSearchProvider.class);
        when(provider.isApplicable(realm)).thenReturn(true);
        // Every call returns the same list, whatever the query, types or limit, so deduplication,
        // type filtering and cutting must happen in `PrincipalSearch`.
        when(provider.search(anyString(), any(), anyInt())).thenReturn(List.of(found));
        PrincipalSearchProvider.all().add(provider);
        return provider;
    }

    @Test
    void isAvailableOnlyWithProviderForActiveRealm() throws Exception {
        PrincipalSearchProvider failing = mock(PrincipalSearchProvider.class);
        // A provider whose applicability check throws counts as unavailable instead of failing the
        // call.
        when(failing.isApplicable(any())).thenThrow(new IllegalStateException("broken"));
        PrincipalSearchProvider.all().add(failing);
        assertFalse(PrincipalSearch.isAvailable());
        register();
        assertTrue(PrincipalSearch.isAvailable());
        Jenkins.get().setSecurityRealm(new SecurityRealm() {
        });
        assertFalse(PrincipalSearch.isAvailable());
    }

    @Test
    void searchMergesDeduplicatesFiltersAndCuts() throws Exception {
        // Trace: the first provider gives alice and admins. The second gives another USER alice
        // (dropped, since the first provider's alice wins), the GROUP alice (kept, since the type
        // differs), then bob and carol (neither contains "al"). The result is cut to three. The
        // GROUP-only call drops ALICE even though the mocks ignore types.
        Principal admins = Principal.group("admins", null, null);
        Principal aliceGroup = Principal.group("alice", null, null);
        register(ALICE, admins);
        register(Principal.user("alice", "Other", null), aliceGroup, Principal.user("bob", null, null),
                Principal.user("carol", null, null));
        assertEquals(List.of(ALICE, admins, aliceGroup), PrincipalSearch.search("al", null, 3));
        assertEquals(List.of(admins, aliceGroup), PrincipalSearch.search("al", EnumSet.of(GROUP), 3));
    }

    @Test
    void searchLimitAndQueryRules() throws Exception {
        PrincipalSearchProvider provider = register();
        // Expects the query to be trimmed to "al", an empty type set to widen to both types, and
        // limit 0 to become `DEFAULT_LIMIT`.
        PrincipalSearch.search(" al ", Set.of(), 0);
        verify(provider).search("al", BOTH, PrincipalSearch.DEFAULT_LIMIT);
        PrincipalSearch.search("al", null, PrincipalSearch.MAX_LIMIT + 1);
        verify(provider).search("al", BOTH, PrincipalSearch.MAX_LIMIT);
        // Trimmed to one character, " a " is expected to return an empty list without asking
        // providers, as is a null query, which the last verify confirms.
        assertEquals(List.of(), PrincipalSearch.search(" a ", null, 5));
        assertEquals(List.of(), PrincipalSearch.search(null, null, 5));
        verify(provider, never()).search("a", BOTH, 5);
    }

    @Test
    void searchSkipsFailingAndInapplicableProviders() throws Exception {
        PrincipalSearchProvider failing = register();
        // The IOException comes out of `search`, and the remaining provider's result must still
        // come back.
        when(failing.search(anyString(), any(), anyInt())).thenThrow(new IOException("unreachable"));
        // Never stubbed as applicable, so it must never be asked to search.
        PrincipalSearchProvider inapplicable = mock(PrincipalSearchProvider.class);
        PrincipalSearchProvider.all().add(inapplicable);
        register(ALICE);
        assertEquals(List.of(ALICE), PrincipalSearch.search("al", null, 5));
        verify(inapplicable, never()).search(anyString(), any(), anyInt());
    }

    @Test
    void lookupFirstResolvingProviderWins() throws Exception {
        // Lookup order is failing, then the real base `lookup`, then ALICE, then another alice.
        // The expected ALICE shows failures and empty answers being skipped, and the first
        // principal found in registration order winning.
        when(register().lookup("alice", USER)).thenThrow(new IOException("unreachable"));
        PrincipalSearchProvider plain = mock(PrincipalSearchProvider.class, CALLS_REAL_METHODS);
        doReturn(true).when(plain).isApplicable(realm);
        PrincipalSearchProvider.all().add(plain);
        when(register().lookup(anyString(), any())).thenReturn(ALICE);
        when(register().lookup(anyString(), any())).thenReturn(Principal.user("alice", "Other", null));
        assertEquals(ALICE, PrincipalSearch.lookup("alice", USER));
        assertNull(PrincipalSearch.lookup(" ", USER));
    }

    @Test
    void searchResponseSendsResultsAsJson() throws Exception {
        PrincipalSearchProvider provider = register(ALICE);
        // With null type and null limit, the search is expected to use both types and
        // `DEFAULT_LIMIT`.
        PrincipalSearch.searchResponse("al", null, null).generateResponse(mock(StaplerRequest2.class), rsp, null);
        verify(provider).search("al", BOTH, PrincipalSearch.DEFAULT_LIMIT);
        verify(rsp).setContentType("application/json;charset=UTF-8");
        verify(rsp).setHeader("Cache-Control", "no-store");
        assertEquals("{\"results\":[{\"sid\":\"alice\",\"type\":\"USER\",\"displayName\":\"Alice\"}]}", body.toString());
    }

    @Test
    void searchResponseTypeRules() throws Exception {
        PrincipalSearchProvider provider = register();
        // These calls never run `generateResponse`, yet the verifies pass, so the providers are
        // queried when the response is built. Type parsing is expected to trim and ignore case ("
        // group " gives GROUP) and to treat "Either" as both.
        PrincipalSearch.searchResponse("al", " group ", 5);
        verify(provider).search("al", EnumSet.of(GROUP), 5);
        PrincipalSearch.searchResponse("al", "Either", 6);
        verify(provider).search("al", BOTH, 6);
        // An unknown type gives a 400 response with a plain message and no search.
        PrincipalSearch.searchResponse("al", "ROBOT", 7).generateResponse(mock(StaplerRequest2.class), rsp, null);
        verify(provider, never()).search("al", BOTH, 7);
        verify(rsp).setStatus(400);
        assertEquals("Unknown principal type: ROBOT", body.toString());
    }
}
