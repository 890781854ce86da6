/*
 * Runs once per start intent on the IntentService worker thread, walking every track from the
 * media store cursor and comparing the rating in the file's tag with the rating playlistStore
 * holds for that path. Format code 1 is read through the ID3 editor, 2 through the MP4 editor and
 * 3 through the FLAC editor; other codes are skipped. Only when the converted star level differs
 * is the stored rating written, and with the filename setting on it is read back to confirm.
 * onCreate posts a start notification, records the start time and opens the log writer that
 * onHandleIntent appends to, and onDestroy closes it. Progress is posted every 100 tracks under
 * one notification id; the final notification opens the log through a FileProvider URI, and an
 * analytics event records the run time.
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
import android.provider.MediaStore;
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

/**
 *   Writes each track's stored rating into the rating tag of its audio file
 *   and logs the results.
 */
public class servicepa2popm extends IntentService {

	/**
	 * Opened in onCreate and stays null if the log file could not be created, so the appends in
	 * onHandleIntent depend on that step succeeding.
	 */
	OutputStreamWriter logWriter;
	FileOutputStream logStream;
	android.support.v7.app.NotificationCompat.Builder notificationBuilder;
	private FirebaseAnalytics analytics;
	private final SelectionPreferenceActivity preferenceActivity = new SelectionPreferenceActivity();
	private final PowerampDataManager playlistStore = new PowerampDataManager();
	private final PlaylistFileManager tagReader = new PlaylistFileManager();
	private final MediaStoreHelper playlistRepository = new MediaStoreHelper();
	private final String tag = servicepa2popm.class.getSimpleName();
	private final Mp3TagEditor id3Writer = new Mp3TagEditor();
	private final Mp4TagEditor mp4Writer = new Mp4TagEditor();
	private final FlacTagEditor flacWriter = new FlacTagEditor();
	private final TimeFormatter durationFormatter = new TimeFormatter();
	/**
	 * Holds the file being processed and is reset to null when a track fails in the outer handler.
	 */
	File currentFile = null;
	long startTime;

	/**
	 * The no-argument constructor is the one Android uses when it instantiates the service from an
	 * intent.
	 */
	public servicepa2popm() {
		super("servicepa2popm");
	}

	public servicepa2popm(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		notificationBuilder = new android.support.v7.app.NotificationCompat.Builder(this);
		notificationBuilder.setSmallIcon(R.drawable.powerampzap);
		notificationBuilder.setContentTitle(getString(R.string.pa2PopTagupdateStarted));
		notificationBuilder.setAutoCancel(true);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Every notify call in this class uses id 12345, so each progress or finish notice
		// replaces this one instead of adding another.
		notificationManager.notify(12345, notificationBuilder.build());
		// elapsedRealtime is monotonic, so the run time stays correct if the wall clock changes
		// during the run.
		startTime = SystemClock.elapsedRealtime();

		// create error log
		String logFolder = "/"+ getString(R.string.default_folder) + "/";
		String error_file = "pa2popmErrorLog" + ".txt";
		String logPath = logFolder + error_file;
		String fileName = Environment.getExternalStorageDirectory() + logPath;
		File file = new File(fileName);

		// Create file if it does not exist
		try {
			// mkdirs creates the folder on first use, and createNewFile leaves an existing file in
			// place.
			file.getParentFile().mkdirs();
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if(file.exists()){
			try {

				// Opened without append, so the file is truncated each time the service is created.
				logStream = new FileOutputStream(file);
				logWriter = new OutputStreamWriter(logStream);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		}

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		try {
			// Closing the writer also closes the underlying stream.
			if (logWriter != null) logWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * The BigDecimal is built from the exact binary double, so roundTo(2.675, 2) gives 2.67, since
	 * the stored double lies just below 2.675, while roundTo(1.58333, 2) gives 1.58; negative
	 * places throw.
	 */
	public static double roundTo(double value, int places) {
		if (places < 0) throw new IllegalArgumentException();

		BigDecimal btmp = new BigDecimal(value);
		btmp = btmp.setScale(places, RoundingMode.HALF_UP);
		return btmp.doubleValue();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		String exception = null;
		int count = 0;
		int setFlag = 0;
		Cursor cursor = playlistRepository.getAllTracksCursor( this);
		// The total row count is kept for the progress text, 0 when no cursor came back.
		int cursorSize = cursor != null ? cursor.getCount() : 0;
		if (cursor != null && cursor.moveToFirst()) {
			String id;
			String path = null;
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Both values are reset for each track so a result from the previous file is not
				// compared again.
				int fileStarLevel = -1;
				int rating = -1;
				id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
					path = cursor.getString(
						cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
					// Counts every row visited, including rows with a missing path or file, so
					// progress reflects cursor position.
					count++;
					try {
						if(path != null) {
							currentFile = new File(path);
							if(currentFile != null && currentFile.exists()) {
								// powerampRating receives the stored rating for this path and playCount
								// its play count, both read from playlistStore.
								int powerampRating = playlistStore.getRating(this,path);
								int playCount = playlistStore.getPlayedTimes(this,path);
								int id3Result = 0;

								try {
									// Format codes other than 1, 2 and 3 match no case, and the
									// file is left untouched.
									switch (playlistRepository.getAudioFormatCode( this,id)) {
										case 1: {		// .mp3

											try {
												// The tag value is converted with toStarLevel before
												// comparing, and only a difference leads to a write,
												// so files that already agree are not rewritten.
												fileStarLevel = id3Writer.getPopularity2(new File(path));
												fileStarLevel = playlistRepository.toStarLevel(fileStarLevel);
												if (fileStarLevel != powerampRating) {
													// Update POPM frame with new rating
													id3Result = playlistRepository.fromStarLevel(powerampRating);
													// setPopularityFrame returns null on success or
													// error text otherwise; it is given the dummy email
													// string, the converted rating and the stored play
													// count.
													exception = id3Writer.setPopularityFrame(new File(path), this.getString(R.string.dummy_email), id3Result, playCount);
													if (exception == null) {
														// setFlag counts successful writes and is reported
														// at the end of the log.
														setFlag++;
														if (preferenceActivity.isShowFilenameInLog(this)) {
															// The read-back raw value is compared with
															// id3Result, the value that was written, not with
															// the star level.
															rating = id3Writer.getPopularity2(new File(path));
															if (rating == id3Result)
																logWriter.append(path + " " + this.getString(R.string.updated_success) + "\n\r");
															else logWriter.append("Failed to update " + path + "\n\r");
														}
													}
												}
											} catch(ID3Exception | OutOfMemoryError | EOFException e){
												exception = e.getMessage()+path;
												e.printStackTrace();
											}
											break;
										}
										case 2: {

											try {
												fileStarLevel = mp4Writer.getRating(new File(path));
												fileStarLevel = playlistRepository.toStarLevel(fileStarLevel);
												if (fileStarLevel != powerampRating) {
													// Update rating tag with new rating
													int newRating = playlistRepository.fromStarLevel(powerampRating);
													exception = mp4Writer.setRating(new File(path), newRating);
													if (exception == null) {
														setFlag++;
														if (preferenceActivity.isShowFilenameInLog(this)) {
															rating = mp4Writer.getRating(new File(path));
															if (rating == newRating)
																logWriter.append(path + " " + this.getString(R.string.updated_success) + "\n\r");
															else
																logWriter.append("Failed to update " + path + "\n\r");
														}
													}
												}
											} catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
												e.printStackTrace();
												exception = e.toString();
											}
											break;
										}
										case 3: {
											try {
												fileStarLevel = flacWriter.getRating(new File(path));
												fileStarLevel = playlistRepository.toStarLevel(fileStarLevel);
												if (fileStarLevel != powerampRating) {
													// Update rating tag with new rating
													int newRating = playlistRepository.fromStarLevel(powerampRating);
													exception = flacWriter.setRating(new File(path), newRating);
													if (exception == null) {
														setFlag++;
														if (preferenceActivity.isShowFilenameInLog(this)) {
															int readBackRating = flacWriter.getRating(new File(path));
															if (readBackRating == newRating)
																logWriter.append(path + " " + this.getString(R.string.updated_success) + "\n\r");
															else
																logWriter.append("Failed to update " + path + "\n\r");
														}
													}
												}
											} catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
												e.printStackTrace();
												exception = e.toString();
											}
											break;
										}

									}
									// Any error text is logged with a >>>>> prefix and then
									// cleared so the next track starts clean; errors from the two
									// outer handlers are not cleared, so the last of them remains
									// for the final notification's subtext.
									if(exception != null) {
										logWriter.append(">>>>> "+path+" - "+exception+"\n\r");
										exception = null;
									}
								} catch (Exception e) {
									exception = e.toString();
									logWriter.append(">>>>> "+path+" - "+exception+"\n\r");
									e.printStackTrace();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						exception = e.toString();
						try {
							logWriter.append(path+"\n\r"+exception+"\n\r");
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						currentFile = null;
					}

				// Fires on every 100th row, for example after rows 100, 200 and 300.
				if (Math.abs(count%100) == 0){
					showProgress(count, cursorSize);
				}
				cursor.moveToNext();
			}
		}
		if (cursor != null) cursor.close();

		long stopTime = SystemClock.elapsedRealtime();
		long elapsedTime = stopTime - startTime;
		double elapsedSeconds = elapsedTime/1000.0;
		try {
			// elapsedSeconds/60 is minutes. For example, 95000 ms gives 1.58 minutes.
			logWriter.append(this.getString(R.string.process_complete) +" "+this.getString(R.string.process) + " " + roundTo((elapsedSeconds/60),2) + " " + this.getString(R.string.minutes));
			logWriter.append("\n\r" + setFlag + " " + this.getString(R.string.updated));
			// Flushed so the file is complete when the finish notification lets a viewer open it;
			// the writer itself is closed in onDestroy.
			logWriter.flush();

		} catch (IOException e) {
			e.printStackTrace();
		}
		String logFolder = "/"+ getString(R.string.default_folder) + "/";
		String fileName = Environment.getExternalStorageDirectory() + logFolder + this.getString(R.string.pa2PopmErrorLog);
		File file = new File(fileName);
		// The authority is the package name plus ".provider" and must match a FileProvider
		// declared in the manifest, or getUriForFile throws.
		Uri contentUri = FileProvider.getUriForFile(this,getApplicationContext().getPackageName() + ".provider",file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The read grant lets the viewing app open the content URI, and NEW_TASK is needed to
		// start an activity from a service context.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(contentUri, "text/*");
		// FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code before
		// creating this one.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		notificationBuilder.setContentIntent(pendingIntent);
		notificationBuilder.setContentText(this.getString(R.string.log_file));
		notificationBuilder.setContentTitle(this.getString(R.string.pa2PopTagupdateFinished));
		notificationBuilder.setSmallIcon(R.drawable.powerampzap);
		notificationBuilder.setAutoCancel(true);
		if(exception != null) notificationBuilder.setSubText(exception);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(12345, notificationBuilder.build());
		Bundle bundle=new Bundle();
		bundle.putString("PA2POPM", "PA2POPM");
		// ELAPSED is integer division by 10000, so a 95000 ms run stores 9, while DURATION holds
		// the formatted elapsed time.
		bundle.putLong("ELAPSED",(elapsedTime/10000));
		bundle.putString("DURATION", durationFormatter.formatDuration(elapsedTime));
		this.analytics = FirebaseAnalytics.getInstance(this);
		analytics.logEvent("PA2POPM", bundle);
	}

	// Show progress using notifications
	private void showProgress(int tracksDone, int tracksToDo ) {
		notificationBuilder.setContentTitle(getString(R.string.pa2PopTagupdateOngoing));
		notificationBuilder.setSmallIcon(R.drawable.powerampzap);
		notificationBuilder.setContentText(tracksDone+" "+getString(R.string.Tracks)+" "+getString(R.string.of)+" "+tracksToDo);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(12345, notificationBuilder.build());
	}

}
