/*
 * Checks that `Principal`'s factories fall back to the sid as display name when it is null or
 * blank, and that `toJson` writes description and avatar URL only when they are set.
 */
package io.jenkins.plugins.authcommons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PrincipalTest {

    @Test
    void displayNameFallsBackToSid() {
        assertEquals(new Principal("alice", PrincipalType.USER, "alice", null), Principal.user("alice", null, null));
        // A blank display name such as " " also falls back to the sid.
        assertEquals(new Principal("admins", PrincipalType.GROUP, "admins", "d"), Principal.group("admins", " ", "d"));
    }

    @Test
    void toJsonCarriesOptionalFieldsOnlyWhenSet() {
        assertEquals("{\"sid\":\"alice\",\"type\":\"USER\",\"displayName\":\"Alice\"}",
                Principal.user("alice", "Alice", null).toJson().toString());
        assertEquals("{\"sid\":\"admins\",\"type\":\"GROUP\",\"displayName\":\"admins\",\"description\":\"d\",\"avatarUrl\":\"u\"}",
                Principal.group("admins", null, "d").withAvatarUrl("u").toJson().toString());
    }
}
