// Stand-in for the vivo push SDK (no registry serves it): a pass-through message.
package com.vivo.push.model;

public class UnvarnishedMessage {
    private final String message;

    public UnvarnishedMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /** The SDK's second payload field (its spelling); this stand-in carries only the message. */
    public String getTragetContent() {
        return null;
    }
}
