package com.b.a;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.b.a.action.PromptAction;
import com.b.a.dialog.FeedbackEmailDialog;
import com.b.a.dialog.RateDialog;
import com.b.a.dialog.RateLaterDialog;
import com.b.a.listener.FeedbackEmailListener;
import com.b.a.listener.PositiveNegativeListener;
import com.b.a.listener.RatePromptListener;
import com.rating.prompt.RateCallback;
import com.weldelix.newplaylistmanager.Playlist_Fragment_Activity;

/**
 * Counts the launches and shows the rate prompt once both thresholds are passed. The launch
 * count, the time of the first launch and the enabled flag are kept in its own preferences.
 */
public class RatePromptManager implements RateCallback {

    private static final String PREFS = "rate_prompt";
    private static final String KEY_LAUNCHES = "launches";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_ENABLED = "enabled";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final SharedPreferences prefs;
    private final int launches;
    private final int days;
    private final String email;

    public RatePromptManager(Context context, int launches, int days, String email) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.launches = launches;
        this.days = days;
        this.email = email;
    }

    /**
     * Counts this launch and shows the prompt when it is due.
     */
    public void onLaunch(Activity activity) {
        long now = System.currentTimeMillis();
        int count = prefs.getInt(KEY_LAUNCHES, 0) + 1;
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
        if (firstLaunch == 0) {
            firstLaunch = now;
        }
        prefs.edit().putInt(KEY_LAUNCHES, count).putLong(KEY_FIRST_LAUNCH, firstLaunch).apply();

        if (prefs.getBoolean(KEY_ENABLED, true) && count >= launches && now - firstLaunch >= days * DAY) {
            RateLaterDialog dialog = new RateLaterDialog();
            dialog.setListener(new RatePromptListener(this, showRateDialog));
            dialog.show(activity.getFragmentManager(), "rateLater");
        }
    }

    @Override
    public void remindLater() {
        prefs.edit().putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).apply();
    }

    @Override
    public void setDismissed(boolean enabled) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    /** Opens the app's store page through the main screen, then stops prompting. */
    private final PromptAction openStore = new PromptAction() {
        @Override
        public void showDialog(Context context, FragmentManager manager) {
            ((Playlist_Fragment_Activity) context).openPlayStore();
            setDismissed(false);
        }
    };

    /** Asks for a feedback e-mail instead of a rating. */
    private final PromptAction showFeedbackEmail = new PromptAction() {
        @Override
        public void showDialog(Context context, FragmentManager manager) {
            FeedbackEmailDialog dialog = new FeedbackEmailDialog();
            dialog.setListener(new FeedbackEmailListener(RatePromptManager.this, email));
            dialog.show(manager, "feedbackEmail");
        }
    };

    /** Asks whether the user likes the app: store or feedback. */
    private final PromptAction showRateDialog = new PromptAction() {
        @Override
        public void showDialog(Context context, FragmentManager manager) {
            RateDialog dialog = new RateDialog();
            dialog.setListener(new PositiveNegativeListener(openStore, showFeedbackEmail));
            dialog.show(manager, "rate");
        }
    };
}
