/*
 * Gathers the string resource ids shown by the rate prompt's dialogs in one place, one static
 * field per text, each pointing at one of the app's rate_prompt strings.
 */
package com.rating.prompt.res;

import com.weldelix.newplaylistmanager.R;

/**
 * The string resources the rate dialogs show.
 */
public final class RateStrings {
    public static int rate = R.string.rate_prompt_rate;
    public static int rate_message = R.string.rate_prompt_message;
    public static int rate_button = R.string.rate_prompt_rate_button;
    public static int later_button = R.string.rate_prompt_later_button;
    public static int never_button = R.string.rate_prompt_never_button;
    public static int rate_score = R.string.rate_prompt_score;
    public static int value_store = R.string.rate_prompt_value_store;
    public static int value_email = R.string.rate_prompt_value_email;
    public static int email_feedback = R.string.rate_prompt_email_feedback;
    public static int send_email = R.string.rate_prompt_send_email;
    public static int not_now = R.string.rate_prompt_not_now;

    /**
     * Private, so the class is never instantiated and only serves its static ids.
     */
    private RateStrings() {
    }
}
