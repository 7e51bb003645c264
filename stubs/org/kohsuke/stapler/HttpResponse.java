package org.kohsuke.stapler;

import jakarta.servlet.ServletException;

import java.io.IOException;

/**
 * Stand-in for Stapler: a response that writes itself.
 */
public interface HttpResponse {

    void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node) throws IOException, ServletException;
}
