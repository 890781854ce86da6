/*
 * Browses folders on device storage so the user can pick a target folder for copying or moving the
 * tracks of the playlist whose id arrives in the "PlaylistId" extra. loadFolder lists the readable
 * subfolders of a path, sorted case-insensitively, with a parent entry at row 0, and installs a
 * new LocalFolderAdapter. A tap opens a folder, and a long press opens CopyMoveDialog with that
 * folder's path. The CopyMoveListener callbacks report progress in snackbars and, when deletion
 * was asked for and no error came back, delete the source playlist. The options menu offers a
 * create-folder dialog that needs WRITE_EXTERNAL_STORAGE.
 */
package com.weldelix.newplaylistmanager;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class getLocalFoldersActivity extends AppCompatActivity implements
		CopyMoveDialog.CopyMoveListener {

	private FirebaseAnalytics analytics;
	private String logTag = "getLocalFoldersActivity";
	ListView listView;
	/**
	 * Display labels; row i shows folderNames[i] while the click handlers use folderPaths[i], and
	 * the two lists are sorted separately.
	 */
	private List<String> folderNames = null;
	private List<String> folderPaths = null;
	/**
	 * Folder currently listed; the long-press handler swaps it briefly to the chosen folder and
	 * then restores it.
	 */
	private String currentPath;
	public String dataSelection = MediaStore.Audio.Media.DATA + " like ?";
	private Long playlistId;
	private final PlaylistFileManager copyHelper = new PlaylistFileManager();
	private final SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();
	/**
	 * Characters refused in a new folder name.
	 */
	private static Pattern invalidNamePattern = Pattern.compile("[$^&();%#=\\+]");
	/**
	 * Request code sent with the storage permission request.
	 */
	ArrayList<String> pendingFolders = new ArrayList<String>();
	private LocalFolderAdapter folderAdapter;
	private final int permissionRequestCode = 123;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_folders);

		analytics = FirebaseAnalytics.getInstance(getApplicationContext());
		// The screen name and a logged event both use logTag.
		analytics.setCurrentScreen(this, logTag, null);
		Bundle bundle = new Bundle();
		bundle.putString(logTag, logTag);
		analytics.logEvent(logTag, bundle);

		listView = (ListView) findViewById(android.R.id.list);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			// getLong gives 0 when the key is missing from the extras.
			playlistId = b.getLong("PlaylistId");
		}

		try {
			// Below Android M browsing starts at the filesystem root "/", otherwise at the
			// external storage directory.
			loadFolder(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ? "/" : Environment.getExternalStorageDirectory().getPath());
		} catch (IOException e) {
			e.printStackTrace();
		}

		applyListBackground();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// At "/" row 0's path is "", and File("").isDirectory() is false, so tapping
					// the parent row there does nothing.
					File f = new File(folderPaths.get(position));
					if (f.isDirectory() && f.canRead()) {
						try {
							loadFolder(folderPaths.get(position));
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The chosen path plus a trailing slash is put in currentPath only while
				// showCopyOrMoveDialog copies it into the dialog arguments; "/sdcard/Music" is
				// passed as "/sdcard/Music/".
				String displayedPath = currentPath;
				currentPath = folderPaths.get(position);
				if (currentPath.contains("../")) {
					currentPath = currentPath.substring(3,
							currentPath.length());
				}
				currentPath = currentPath + "/";
				showCopyOrMoveDialog();
				currentPath = displayedPath;
				return true;
			}
		});

		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showCopyOrMoveDialog() {
		Bundle args = new Bundle();
		// The Long field is unboxed here when it is stored in the dialog arguments.
		args.putLong("PlaylistId", playlistId);
		args.putString("Path", currentPath);

		FragmentManager fm = getSupportFragmentManager();
		CopyMoveDialog m3uDialog = new CopyMoveDialog();
		m3uDialog.setArguments(args);
		m3uDialog.show(fm, "fragment_copy_or_move");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.addlocalfolder, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.addfolder) {
			showAddFolderDialog();
		} else if (id == R.id.help) {
			// Opens the help link from the moveorcopy_url string resource with ACTION_VIEW.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.moveorcopy_url))));
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void loadFolder(String path) throws IOException {
		// Fresh lists are built on every load, so the previous folder's entries never carry over.
		folderNames = new ArrayList<String>();
		folderPaths = new ArrayList<String>();

		currentPath = path;
		setTitle(currentPath);
		String secondPath = "";
		String parentPath = "";
		File f = new File(path);
		if (f.exists() && f != null) {
			File[] files = f.listFiles();
			int i = 0;
			// Below the root a parent row is made; for "/storage/emulated/0" the label is
			// "../storage/emulated/0" and the path is "/storage/emulated".
			if (!path.equals("/")) {
				secondPath = "..";
				secondPath = secondPath + path;
				parentPath = f.getParent();
			}
			// listFiles() returns null when the folder cannot be listed
			if (files != null) {
				for (i = 0; i < files.length; i++) {
					f = files[i];
					// Only readable directories are listed; plain files and unreadable folders are
					// skipped.
					if (f.isDirectory() && f.canRead()) {
						folderPaths.add(f.getPath());
						folderNames.add(f.getName());
					}
				}
			}
		}

		// The raw Comparator passes both items to the String overload, giving a case-insensitive
		// order such as "alpha", "Beta", "gamma".
		Collections.sort(folderNames, new Comparator() {

			@Override
			public int compare(Object object1, Object object2) {
				return compare((String) object1, (String) object2);
			}

			public int compare(String string1, String string2) {
				return string1.compareToIgnoreCase(string2);
			}



		});

		Collections.sort(folderPaths, new Comparator() {

			@Override
			public int compare(Object object1, Object object2) {
				return compare((String) object1, (String) object2);
			}

			public int compare(String string1, String string2) {
				return string1.compareToIgnoreCase(string2);
			}
		});

		// The parent entry is inserted after sorting so it stays at row 0.
		folderPaths.add(0, parentPath);
		folderNames.add(0, secondPath);

		folderAdapter = new LocalFolderAdapter(this, folderNames);
		listView.setAdapter(folderAdapter);

		// Check states are sized to the row count, including the parent row.
		folderAdapter.resetCheckedStates(folderAdapter.getCount());
	}

	public void showAddFolderDialog() {

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.cancel_ok_input_dialog);
		dialog.setTitle(getString(R.string.addfolder));

		TextView text = (TextView) dialog.findViewById(R.id.commentText);
		text.setText(getString(R.string.addfoldermessage));

		final EditText input = (EditText) dialog.findViewById(R.id.editText);

		Button dialogButtonOK = (Button) dialog.findViewById(R.id.okbutton);

		dialogButtonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File f = null;
				// The typed text is appended to the current directory; only the typed text is
				// checked for validity.
				String newFolderPath = currentPath + "/"
						+ input.getText();
				// Any single refused character is enough; "a&b" is rejected, the input is cleared
				// and a snackbar is shown.
				if (isInvalidName(input.getText().toString())) {
					showSnackbar(getString(R.string.invalidentry));
					input.setText("");
				} else {
					// Empty input creates nothing and only closes the dialog.
					if (input.getText().length() > 0) {
						if (hasStoragePermission()) {
							f = new File(newFolderPath);
							// mkdirs also creates missing parent folders; existence is checked
							// again because its return value is not used.
							if (!f.exists()) {
								f.mkdirs();
							}
							if (!f.exists()) {
								showMessage(getString(R.string.attention), getString(R.string.error_create_folder));
							}
							try {

								// Reloading the current folder makes the new folder appear in the
								// list.
								loadFolder(currentPath);
							} catch (IOException ex) {
								showMessage(getString(R.string.attention),
										ex.getMessage().toString());
								ex.printStackTrace();
							}
							folderAdapter.notifyDataSetChanged();
						} else {
							// Without permission no folder is created on this click; the
							// permission is requested for a later attempt.
							ensureStoragePermission();
						}
					}
				}
				// The dialog closes on every path through this handler.
				dialog.dismiss();
			}
		});

		Button dialogButtonCancel = (Button) dialog
				.findViewById(R.id.cancelbutton);
		dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	public void showMessage(String title, String message) {

		Bundle args = new Bundle();
		args.putString("Title", title);
		args.putString("Message", message);

		FragmentManager fm = getSupportFragmentManager();
		MessageBoxDialogFragment alert = new MessageBoxDialogFragment();
		alert.setArguments(args);
		alert.show(fm, "messageBox");
	}

	public boolean isInvalidName(String filename) {
		Matcher match = invalidNamePattern.matcher(filename);
		// find() matches a refused character anywhere in the name, not only the whole string.
		return match.find();
	}

	@Override
	public void onResume() {
		// Reapplied on resume so a background changed in preferences shows on return.
		applyListBackground();
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStarted(Long m3uPlaylistId, Boolean deleteListAfterFinished) {
		String result = getString(R.string.copystarted);
		showSnackbar(result);

		// When the source list is to be deleted, it is first exported with exportM3u, and a
		// non-null result is shown.
		if (deleteListAfterFinished) {
			try {
				result = copyHelper.exportM3u(this, m3uPlaylistId,
						getString(R.string.android));
				if (result != null) {
					showSnackbar(result);
				}
			} catch (Exception ex) {
				showSnackbar(ex.getMessage());
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onCancelled2() {
	}

	@Override
	public void onFinished(Long m3uPlaylistId, Boolean deleteListAfterFinished,
                           String exception) {

		String result;
		// A null exception string means success; only then is the source playlist deleted, by
		// looking up its name from the id and deleting by that name.
		if (exception == null) {
			if (deleteListAfterFinished) {
				// do some cleanup
				String deleteName = copyHelper.getPlaylistName(this,
						m3uPlaylistId);
				copyHelper.deletePlaylistByName(this, deleteName);
			}
			result = getString(R.string.copycompleted);
			showSnackbar(result);
		} else {
			showSnackbar(exception);
		}
	}
	
	public void applyListBackground() {
		String ts1;
		long myLong = 0;
		int myColor;

		if (preferences.isBackgroundNewSelected(this)) {
			ts1 = preferences.getNewBackgroundSelected(this);
			try {
				// Parsed as long so values above Integer.MAX_VALUE fit; the cast keeps the low 32
				// bits, so "4294967295" becomes -1, and a failed parse leaves 0.
				myLong = Long.parseLong(ts1);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			myColor = (int) myLong;
			listView.setBackgroundColor(myColor);
		} else {
			// The drawable is looked up by name; getIdentifier returns 0 when no resource has that
			// name.
			int id = getResources().getIdentifier("shadow_left", "drawable",
					getPackageName());
			listView.setBackgroundResource(id);
		}
	}

	private void showSnackbar(String message) {
		Snackbar bar = Snackbar.make(findViewById(android.R.id.content), message,
				Snackbar.LENGTH_LONG);
		bar.show();
	}

	private boolean hasStoragePermission() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			Log.v(logTag, "Permission is granted");
			return true;
		} else {

			Log.v(logTag, "Permission is NOT  granted");
			return false;
		}
	}

	private void ensureStoragePermission() {
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		}
		// The permission is requested whether or not a rationale would be shown.
		requestStoragePermission();
	}

	private void requestStoragePermission() {
		ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				permissionRequestCode);
	}

}
