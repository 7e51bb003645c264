package io.jenkins.plugins.authcommons;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Objects;

import net.sf.json.JSONObject;

/**
 * A user or group returned by a {@link PrincipalSearchProvider}.
 *
 * @param sid the stable identifier of the principal
 * @param type whether this is a user or a group
 * @param displayName a human-readable name for UI display
 * @param description an optional secondary line
 * @param avatarUrl an optional avatar image URL
 */
public record Principal(
        @NonNull String sid,
        @NonNull PrincipalType type,
        @NonNull String displayName,
        @CheckForNull String description,
        @CheckForNull String avatarUrl) {

    /**
     * Only the three required fields are checked. Description and avatarUrl may be null, and
     * toJson then leaves their keys out.
     */
    public Principal {
        Objects.requireNonNull(sid, "sid");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(displayName, "displayName");
    }

    public Principal(@NonNull String sid, @NonNull PrincipalType type, @NonNull String displayName,
                     @CheckForNull String description) {
        // This shorter form leaves the avatar unset. withAvatarUrl can add one later as a new
        // instance.
        this(sid, type, displayName, description, null);
    }

    /**
     * Creates a user principal, using the sid as the display name if none is given.
     */
    public static Principal user(@NonNull String sid, @CheckForNull String displayName, @CheckForNull String description) {
        return new Principal(sid, PrincipalType.USER, displayNameOrSid(sid, displayName), description);
    }

    /**
     * Creates a group principal, using the sid as the display name if none is given.
     */
    public static Principal group(@NonNull String sid, @CheckForNull String displayName, @CheckForNull String description) {
        return new Principal(sid, PrincipalType.GROUP, displayNameOrSid(sid, displayName), description);
    }

    /**
     * Returns a copy of this principal with the given avatar URL.
     */
    @NonNull
    public Principal withAvatarUrl(@CheckForNull String avatarUrl) {
        // Records are immutable, so this builds a new principal and the receiver keeps its old
        // avatar URL.
        return new Principal(sid, type, displayName, description, avatarUrl);
    }

    private static String displayNameOrSid(String sid, @CheckForNull String displayName) {
        // A null or blank display name falls back to the sid, so user("u1", "  ", null) shows
        // "u1".
        return displayName != null && !displayName.isBlank() ? displayName : sid;
    }

    /**
     * Converts this principal to JSON for the UI.
     */
    @NonNull
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("sid", sid);
        json.put("type", type.name());
        json.put("displayName", displayName);
        // Null optional fields are omitted rather than written as JSON null, so clients must test
        // whether the key is present.
        if (description != null) {
            json.put("description", description);
        }
        if (avatarUrl != null) {
            json.put("avatarUrl", avatarUrl);
        }
        return json;
    }
}
