package jenkins.model;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.security.SecurityRealm;

import java.util.Objects;

/**
 * Stand-in for Jenkins core: the one Jenkins instance, holding the active security realm.
 * <p>
 * Until a realm is set, it holds a plain realm of its own, as Jenkins starts without authentication.
 */
public final class Jenkins {

    private static final Jenkins INSTANCE = new Jenkins();

    private volatile SecurityRealm securityRealm = new SecurityRealm() {
    };

    private Jenkins() {
    }

    @NonNull
    public static Jenkins get() {
        // Never null here; Jenkins.get() throws before startup.
        return INSTANCE;
    }

    @NonNull
    public SecurityRealm getSecurityRealm() {
        return securityRealm;
    }

    public void setSecurityRealm(@NonNull SecurityRealm securityRealm) {
        this.securityRealm = Objects.requireNonNull(securityRealm, "securityRealm");
    }
}
