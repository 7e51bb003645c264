package io.jenkins.plugins.authcommons;

/**
 * The type of a principal, i.e. whether a principal represents a user or a group.
 */
public enum PrincipalType {
    /**
     * A user.
     */
    USER,
    /**
     * A group.
     */
    GROUP
}
