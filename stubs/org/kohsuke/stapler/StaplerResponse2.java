package org.kohsuke.stapler;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Stand-in for Stapler: the response of the web layer.
 */
public interface StaplerResponse2 extends HttpServletResponse {
}
