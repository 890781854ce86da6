/*
 * Shows local folder entries as rows with an icon, the entry's name and a checkbox that is visible
 * only for playable audio. Checkbox state is kept per position in checkedStates rather than in the
 * recycled views, so resetCheckedStates must size it to the item count before rows are drawn, and
 * callers read the selection through getCheckedStates.
 */
package com.weldelix.newplaylistmanager;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LocalFolderAdapter extends ArrayAdapter<List> {
	private List<String> items = new ArrayList<String>();
	private final SelectionPreferenceActivity preferences;
	private MediaStoreHelper folderChecker;
    /**
     * Shared by every getView call; it holds the holder of the row being drawn.
     */
    private TrackRowHolder holder;
	private Context context;
	private final static String adapterName = "browseLocalFoldersAdapter";
	private ArrayList<Boolean> checkedStates = new ArrayList<Boolean>();

	public LocalFolderAdapter(Context context, List items) {

		super(context, R.layout.list_folder_files_row, items);

		this.preferences = new SelectionPreferenceActivity();
		this.folderChecker = new MediaStoreHelper();
		this.context = getContext();
		this.items = items;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

        

		if (convertView == null) {
			holder = new TrackRowHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.list_folder_files_row, parent, false);

			holder.albumArtView = (ImageView) convertView.findViewById(R.id.image);
			holder.durationView = (TextView) convertView.findViewById(R.id.title);

			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);

			convertView.setTag(holder);
		} else {
			holder = (TrackRowHolder) convertView.getTag();
		}

		String entry = null;
		entry = items.get(position);

		boolean isPlayableAudio = folderChecker.isPlayableAudio(items.get(position));

		if(isPlayableAudio){
			holder.checkBox.setVisibility(View.VISIBLE);
		} else {
			holder.checkBox.setVisibility(View.INVISIBLE);
		}

		// When the new-background preference is on, the text color comes from a preference string
		// parsed as a decimal int.
		if (preferences.isBackgroundNewSelected(context)) {
			String colorString = preferences.getTextViewLarge(context);
			int colorInt = Integer.parseInt(colorString);
			holder.durationView.setTextColor(colorInt);
		}

		Integer id = getIconResource(position);
		holder.albumArtView.setImageResource(id);

		String filename = null;
		filename = items.get(position);

		holder.durationView.setText(filename);

		final CheckBox cb = holder.getCheckBox(); 
		// The position is stored on the checkbox so a recycled view's listener writes to the row
		// it now shows.
		cb.setTag(Integer.valueOf(position));
		// The listener is replaced before the state is restored below, so setChecked writes the
		// stored value back to the same position instead of to the view's former row.
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				int getPosition = (Integer) buttonView.getTag();
				//Set the value of checkbox to maintain its state. 

				if(isChecked){
					checkedStates.set(getPosition, true);
				} else {
					checkedStates.set(getPosition, false);
				}
			}
		});

		if(checkedStates.get(position)){
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}



		return convertView;
	}
	/**
	 * Chooses a drawable by name: playable audio gets "playlist", other names containing ".m3u"
	 * get "music_file", and everything else gets "folder_smallest".
	 */
	public Integer getIconResource(int position){
		Integer id;
		Resources r = context.getResources();
		String toplayHashName;
		
		boolean isPlayableAudio = folderChecker.isPlayableAudio(items.get(position));

		if (isPlayableAudio) {
			toplayHashName = "playlist";
			id = r.getIdentifier(toplayHashName, "drawable", context.getPackageName());

		} else if (items.get(position).contains(".m3u")) {
			toplayHashName = "music_file";
			id = r.getIdentifier(toplayHashName, "drawable", context.getPackageName());
		} else {
			toplayHashName = "folder_smallest";
			id = r.getIdentifier(toplayHashName, "drawable", context.getPackageName());
		}
		return id;
	}

	/**
	 * Replaces all states with length unchecked entries.
	 */
	public void resetCheckedStates(int length) {
		checkedStates.clear();
		for(int i=0;i<length;i++){
			checkedStates.add(i, false);
		}
	}

	public ArrayList<Boolean> getCheckedStates(){
		return checkedStates;
	}
}
