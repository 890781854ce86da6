package com.c.a.player;

import android.content.ComponentName;
import android.net.Uri;

/**
 * Constants used to identify the player service and its data content provider.
 */
public final class PlayerContract {
	public static final ComponentName playerComponent = new ComponentName("com.maxmpz.audioplayer", "com.maxmpz.audioplayer.player.PlayerService");
	/**
	 * Only scheme and authority are set, so this URI has an empty path.
	 */
	public static final Uri contentUri = new Uri.Builder().scheme("content").authority("com.maxmpz.audioplayer.data").build();
}
