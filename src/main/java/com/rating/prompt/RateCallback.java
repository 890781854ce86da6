package com.rating.prompt;

/**
 * Receives the decisions taken in the rate prompt.
 */
public interface RateCallback {

    /**
     * Starts the waiting period again, so the prompt comes back later.
     */
    public void remindLater();

    /**
     * @param enabled false ends prompting for good, true lets the prompt come back
     */
    public void setDismissed(boolean enabled);
}
