package com.b.a;

import android.content.Context;

/**
 * Collects the settings of the rate prompt and builds its {@link RatePromptManager}.
 */
public class RatePromptBuilder {

    private int launches = 10;
    private int days = 7;
    private String email;

    /**
     * @param launches number of launches before the prompt is shown
     */
    public RatePromptBuilder setLaunchesUntilPrompt(int launches) {
        this.launches = launches;
        return this;
    }

    /**
     * @param days number of days since the first launch before the prompt is shown
     */
    public RatePromptBuilder setDaysUntilPrompt(int days) {
        this.days = days;
        return this;
    }

    /**
     * @param email address the feedback e-mail goes to
     */
    public RatePromptBuilder setFeedbackEmail(String email) {
        this.email = email;
        return this;
    }

    public RatePromptManager build(Context context) {
        return new RatePromptManager(context, launches, days, email);
    }
}
