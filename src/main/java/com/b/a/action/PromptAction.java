package com.b.a.action;

import android.app.FragmentManager;
import android.content.Context;

/**
 * Indicates that the implementer will initiate some interaction with the user as its result.
 * <p/>
 * Implement this interface if you have a feature that you only want triggered by explicit choice
 * from the user.
 */
public interface PromptAction {
    /**
     * Initiate interaction with the user using one of Android standard ways to interact
     * ({@link android.app.Dialog}, {@link android.app.Activity}, etc)
     *
     * @param context the context to use for the interaction
     * @param manager the fragment manager that owns the fragment calling this method
     */
    public void showDialog(Context context, FragmentManager manager);
}
