package org.kohsuke.stapler;

/**
 * Stand-in for Stapler: ready-made responses.
 */
public final class HttpResponses {

    private HttpResponses() {
    }

    /**
     * Sends the given status with the message as a plain-text body.
     */
    public static HttpResponse errorWithoutStack(int code, String message) {
        return (req, rsp, node) -> {
            rsp.setStatus(code);
            rsp.setContentType("text/plain;charset=UTF-8");
            rsp.getWriter().write(message);
        };
    }
}
