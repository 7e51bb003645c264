package org.kohsuke.stapler;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Stand-in for Stapler: the request of the web layer.
 */
public interface StaplerRequest2 extends HttpServletRequest {
}
