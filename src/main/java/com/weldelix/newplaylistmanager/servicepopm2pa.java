/*
 * Runs in the background to copy ratings stored in each audio file's tags into the rating store
 * that popmWriter manages. onHandleIntent walks every track the MediaStore cursor returns, reads a
 * raw rating with the MP3, MP4 or FLAC reader chosen by the track's format code, converts it to a
 * star level, and writes it only when it differs from the stored rating and the preference allows
 * it. onCreate posts a start notification and opens a text log; the loop appends error and success
 * lines to that log and ends with a summary. All three notification updates share id 12345 and one
 * builder, so each replaces the previous one, and onDestroy closes the log.
 */
package com.weldelix.newplaylistmanager;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.support.v4.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.blinkenlights.jid3.ID3Exception;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.TagException;

public class servicepopm2pa extends IntentService {

	private final String serviceName = "updateID3v2service";

	/**
	 * Only the preference-reading methods of this object are used here.
	 */
	private final SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();
	private final PowerampDataManager popmWriter = new PowerampDataManager();
	private final MediaStoreHelper trackHelper = new MediaStoreHelper();
	private final Mp3TagEditor id3Reader = new Mp3TagEditor();
    private final Mp4TagEditor mp4Reader = new Mp4TagEditor();
    private final FlacTagEditor flacReader = new FlacTagEditor();
	/**
	 * Created in onCreate and reused by showProgress and the final update, so settings made
	 * earlier carry over unless they are set again.
	 */
	android.support.v7.app.NotificationCompat.Builder notificationBuilder;
	/**
	 * FileOutputStream(File) truncates an existing file, so each service instance starts with an
	 * empty log.
	 */
	FileOutputStream logStream;
	OutputStreamWriter logWriter;
    File currentFile = null;
	private FirebaseAnalytics analytics;
	private final TimeFormatter durationFormatter = new TimeFormatter();
    /**
     * Set once in onCreate, so intents queued to the same service instance share this start time
     * and the same log writer.
     */
    long startTime;

	@Override
	public void onCreate() {
		notificationBuilder = new android.support.v7.app.NotificationCompat.Builder(this);
		notificationBuilder.setSmallIcon(R.drawable.powerampzap);
		notificationBuilder.setContentTitle(getString(R.string.Pop2paTagupdateStarted));
		notificationBuilder.setAutoCancel(true);
		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotifyMgr.notify(12345, notificationBuilder.build());
        startTime = SystemClock.elapsedRealtime();
		String folderPath = File.separator + getString(R.string.default_folder) + File.separator;
		String logPath = "popm2paErrorLog.txt";
		// The log lives in the app's default folder on external storage, under a fixed file name.
		File file = new File(Environment.getExternalStorageDirectory() + folderPath + logPath);
		try {
			// mkdirs creates the folder if needed, and createNewFile does nothing when the log
			// already exists.
			file.getParentFile().mkdirs();
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// When the file could not be created, logWriter stays null.
		if (file.exists()) {
			try {
				logStream = new FileOutputStream(file);
				logWriter = new OutputStreamWriter(logStream);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		super.onCreate();
	}

    /**
     * Rounds half up, for example 100 seconds / 60 = 1.6666… gives 1.67 with places = 2.
     */
    public static double roundTo(double value, int places) {
        // A negative scale is rejected rather than passed to setScale.
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }


	/**
	 * The no-argument constructor lets the system create the service; the string names its worker
	 * thread.
	 */
	public servicepopm2pa() {
		super("updateID3v2service");
	}

	public servicepopm2pa(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        int mSourceCode;
        int mSourceRating;
        String mSourcePath;
        String audioId;
        String error = null;
        int mRating = 0, tracksUpdated = 0;

        // Each cursor row provides the track's _ID and file path.
        Cursor cur = trackHelper.getAllTracksCursor(this);
		if (cur != null && cur.moveToFirst()) {
			int nbrOfTracks = cur.getCount(), currentTrack = 0;
			cur.moveToFirst();
			// Every row is visited in order; skipped rows still advance currentTrack, so progress
			// counts rows rather than files handled.
			while (!cur.isAfterLast()) {
				audioId = cur.getString(cur.getColumnIndex(BaseColumns._ID));
				currentTrack++;
				mSourcePath = cur.getString(cur.getColumnIndex("_data"));
				// Rows without a path, and files that do not exist on disk, are skipped without a
				// log line.
				if (mSourcePath != null) {
					try {
                        currentFile = new File(mSourcePath);
                        if (currentFile != null && currentFile.exists()) {
                            try {
                                // The code chooses the tag reader: 1 uses the MP3 popularity
                                // reader, 2 the MP4 reader, 3 the FLAC reader.
                                mSourceCode = trackHelper.getAudioFormatCode(this, audioId);
                                switch (mSourceCode) {
                                    case 1:
                                        try {
                                            mSourceRating = id3Reader.getPopularity2(currentFile);
                                            // The raw tag value is mapped to a star level before
                                            // it is compared with the value popmWriter already
                                            // holds.
                                            mRating = trackHelper.toStarLevel(mSourceRating);
                                            // if tag has not changed since we last wrote it to the file, don't write to the file and save wear & tear
                                            if (mRating != popmWriter.getRating(this, mSourcePath)) {
                                                // When this preference is off, a changed rating is
                                                // neither written nor counted.
                                                if (preferences.isUpdatePowerampFromPopm(this)) {
                                                    // A null return counts as success; any other text is
                                                    // kept as the error for this track.
                                                    error = popmWriter.setFileRating(this, mSourcePath, mRating);
                                                    // if there was an error, add to the log, else only add if "reportsuccess" is set
                                                    if (error == null) {
                                                        tracksUpdated++;
                                                        if (preferences.isShowFilenameInLog(this)) {
                                                            // Each entry ends with "\n" followed by "\r".
                                                            logWriter.append(mSourcePath + " " + getString(R.string.updated_success) + "\n" + "\r");
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (ID3Exception | OutOfMemoryError | EOFException e) {
                                            error = e.getMessage() + mSourcePath;
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 2:
                                        try {
                                            mSourceRating = mp4Reader.getRating(currentFile);
                                            mRating = trackHelper.toStarLevel(mSourceRating);
                                            // if tag has not changed since we last wrote it to the file, don't write to the file and save wear & tear
                                            if (mRating != popmWriter.getRating(this, mSourcePath)) {
                                                if (preferences.isUpdatePowerampFromPopm(this)) {
                                                    error = popmWriter.setFileRating(this, mSourcePath, mRating);
                                                    // if there was an error, add to the log, else only add if "reportsuccess" is set
                                                    if (error == null) {
                                                        tracksUpdated++;
                                                        if (preferences.isShowFilenameInLog(this)) {
                                                            logWriter.append(mSourcePath + " " + getString(R.string.updated_success) + "\n" + "\r");
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
                                            e.printStackTrace();
                                            error = e.toString();
                                        }
                                        break;
                                    case 3:
                                        try {
                                            mSourceRating = flacReader.getRating(currentFile);
                                            mRating = trackHelper.toStarLevel(mSourceRating);
                                            // if tag has not changed since we last wrote it to the file, don't write to the file and save wear & tear
                                            if (mRating != popmWriter.getRating(this, mSourcePath)) {
                                                if (preferences.isUpdatePowerampFromPopm(this)) {
                                                    error = popmWriter.setFileRating(this, mSourcePath, mRating);
                                                    // if there was an error, add to the log, else only add if "reportsuccess" is set
                                                    if (error == null) {
                                                        tracksUpdated++;
                                                        if (preferences.isShowFilenameInLog(this)) {
                                                            logWriter.append(mSourcePath + " " + getString(R.string.updated_success) + "\n" + "\r");
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
                                            e.printStackTrace();
                                            error = e.toString();
                                        }
                                        break;
                                    // Other format codes read no tags and leave the stored rating
                                    // alone.
                                    default:
                                        break;
                                }
                                // The error is logged with a ">>>>> " prefix and cleared, so it is
                                // not repeated for the next track.
                                if (error != null) {
                                    logWriter.append(">>>>> " + mSourcePath + " - " + error + "\n" + "\r");
                                    error = null;
                                }
                            } catch (Exception e) {
                                error = e.toString();
                                try {
                                    logWriter.append(">>>>> " + mSourcePath + " - " + error + "\n" + "\r");
                                } catch (IOException IOE) {
                                    IOE.printStackTrace();
                                }
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        error = e.toString();
                        try {
                            logWriter.append(">>>>> " + mSourcePath + " - " + error + "\n" + "\r");
                        } catch (IOException IOE) {
                            IOE.printStackTrace();
                        }
                        currentFile = null;
                    }
				}
                // The notification is updated every 100 rows; with 250 tracks it shows 100 and
                // 200, and the final notification covers the rest.
                if (Math.abs(currentTrack % 100) == 0 ) showProgress(currentTrack, nbrOfTracks);
				cur.moveToNext();
			}
			// The cursor is closed before the summary and notification work.
			cur.close();
            long elapsed = SystemClock.elapsedRealtime() - startTime;
            // Milliseconds become seconds, and the summary shows minutes; 150000 ms gives 150 s
            // and then 2.5 minutes.
            double seconds = (double)elapsed/1000.0;
			try {
                logWriter.append(getString(R.string.process_complete) + " " + getString(R.string.process) + " " + roundTo(seconds/60,2) + " " + getString(R.string.minutes));
                logWriter.append("\n" + "\r" + tracksUpdated + " " + getString(R.string.updated));
                // Flushing the writer writes buffered text before the log is offered for viewing.
                logWriter.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The log is opened for viewing by a path built from a string resource, which must
			// name the file opened in onCreate.
			String folderPath = File.separator + getString(R.string.default_folder) + File.separator;
			String logFileName = getString(R.string.popm2paErrorlog);
			String appPath = folderPath + logFileName;
			String storagePath = Environment.getExternalStorageDirectory() + appPath;
			File file = new File(storagePath);
			// FileProvider.getUriForFile throws IllegalArgumentException unless a provider with
			// this authority (package name plus ".provider") covers the file's path.
			Uri path = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
			Intent pdfOpenintent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK is needed to start an activity from a service context, and the read grant
			// lets the viewer open the content URI.
			pdfOpenintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			pdfOpenintent.setDataAndType(path, "text/*");
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
			// tap always uses this run's intent.
			PendingIntent pendingService = PendingIntent.getActivity(this, 0, pdfOpenintent, PendingIntent.FLAG_CANCEL_CURRENT);
			notificationBuilder.setContentIntent(pendingService);
			notificationBuilder.setContentText(getString(R.string.log_file));
			notificationBuilder.setContentTitle(getString(R.string.Pop2paTagupdateFinished));
			notificationBuilder.setSmallIcon(R.drawable.powerampzap);
			notificationBuilder.setAutoCancel(true);
            if (error != null) notificationBuilder.setSubText(error);
			NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Reusing id 12345 replaces the progress notification with the finished one.
			mNotifyMgr.notify(12345, notificationBuilder.build());
			Bundle params = new Bundle();
			params.putString("POPM2PA", "POPM2PA");
			// Integer division counts whole ten-second units, so 150000 ms is sent as 15.
			params.putLong("ELAPSED", elapsed / 10000);
			params.putString("DURATION", durationFormatter.formatDuration(elapsed));
			analytics = FirebaseAnalytics.getInstance(this);
			analytics.logEvent("POPM2PA", params);
		} else if (cur != null) {
			cur.close();
		}
	}

	/**
	 * The writer is closed first so its buffered text reaches the stream, then the stream is
	 * closed.
	 */
	@Override
	public void onDestroy() {
		try {
			if (logWriter != null) logWriter.close();
			if (logStream != null) logStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Only the title, icon and text change here; auto-cancel from onCreate is kept and the same id
	 * replaces the current notification.
	 */
	private void showProgress(int progress, int nbrOfTracks) {
		notificationBuilder.setContentTitle(getString(R.string.Pop2paTagupdateOngoing));
		notificationBuilder.setSmallIcon(R.drawable.powerampzap);
		notificationBuilder.setContentText(progress + " " + getString(R.string.Tracks) + " " + getString(R.string.of) + " " + nbrOfTracks);
		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotifyMgr.notify(12345, notificationBuilder.build());
	}


}
