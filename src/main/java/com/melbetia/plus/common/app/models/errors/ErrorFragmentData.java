package com.melbetia.plus.common.app.models.errors;

/** A failure to show, with the action that retries. */
public final class ErrorFragmentData {
    private final String message;
    private final String actionText;
    private final Runnable action;

    public ErrorFragmentData(String message, String actionText, Runnable action) {
        this.message = message;
        this.actionText = actionText;
        this.action = action;
    }

    public String getMessage() { return message; }
    public String getActionText() { return actionText; }
    public void onAction() { action.run(); }
}
