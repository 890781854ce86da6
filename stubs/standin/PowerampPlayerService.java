/*
 * Stand-in for the service of the Poweramp player (component
 * com.maxmpz.audioplayer/.player.PlayerService), which takes the player's API commands: intents
 * with the action com.maxmpz.audioplayer.API_COMMAND and an int extra "cmd". It keeps each command
 * it gets; for OPEN_TO_PLAY (20) it reads the list the intent's data names (such as
 * content://com.maxmpz.audioplayer.data/playlists/<id>/files) from the player's provider and makes
 * its files the play queue, the first one playing. Nothing is played aloud. AppHost.poweramp
 * resolves the intent to it.
 */
package standin;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class PowerampPlayerService extends Service {

    public static final String ACTION_API_COMMAND = "com.maxmpz.audioplayer.API_COMMAND";
    public static final int OPEN_TO_PLAY = 20;

    private final List<Integer> commands = new ArrayList<>();
    private final List<String> queue = new ArrayList<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_API_COMMAND.equals(intent.getAction())) {
            int command = intent.getIntExtra("cmd", -1);
            commands.add(command);
            if (command == OPEN_TO_PLAY && intent.getData() != null) {
                open(intent.getData());
            }
        }
        return START_NOT_STICKY;
    }

    private void open(Uri list) {
        queue.clear();
        Cursor files = getContentResolver().query(list, new String[]{"folders.path", "folder_files.name"},
                null, null, null);
        if (files == null) {
            return;
        }
        try {
            while (files.moveToNext()) {
                queue.add(files.getString(0) + "/" + files.getString(1));
            }
        } finally {
            files.close();
        }
    }

    /** The commands received, oldest first. */
    public List<Integer> getCommands() {
        return commands;
    }

    /** The files of the list opened last, in play order; the first is the one playing. */
    public List<String> getQueue() {
        return queue;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
