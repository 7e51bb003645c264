package hudson.security;

/**
 * Stand-in for Jenkins core: the base that security realms extend.
 */
public abstract class SecurityRealm {
}
