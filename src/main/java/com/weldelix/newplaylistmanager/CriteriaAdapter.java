/*
 * Supplies the rows of a selectable list of criteria values, where each row shows the value, a
 * count of matching tracks and a checkbox. getView inflates a row or grid cell according to
 * viewMode and reuses its views through a holder. It then applies text colours from preferences
 * and counts tracks with a query chosen by the stored criteria type: media-store queries through
 * MediaStoreHelper, and rating or play-count queries through PowerampDataManager. Checkbox state
 * lives in checkedStates, one entry per position. resetCheckedStates must size that list before
 * rows are drawn, because getView reads it by index.
 */
package com.weldelix.newplaylistmanager;

import android.app.Activity;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

public class CriteriaAdapter extends ArrayAdapter<String> {

	private final Activity activity;
	/**
	 * Holds the same list passed to the superclass, so criteria.get(position) matches what the
	 * adapter reports as its items.
	 */
	private final ArrayList<String> criteria;
	private final MediaStoreHelper trackCounter = new MediaStoreHelper(); 
	private final SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();
	private final PowerampDataManager ratingCounter = new PowerampDataManager();
	private String viewMode = "grid";
	
	// array list holding the "selected" state per list item when selected
	public final ArrayList<Boolean> checkedStates = new ArrayList<Boolean>();

	public CriteriaAdapter(Activity activity, ArrayList<String> criteria) {
		super(activity, R.layout.list_criteria, criteria);
		this.activity = activity;
		this.criteria = criteria;
	}

	/**
	 * Per-row cost includes one count query against MediaStore or the Poweramp data, chosen by the
	 * criteria type that is saved in preferences.
	 */
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		TrackRowHolder holder = null;

		if (view == null) {
			holder = new TrackRowHolder();
			activity.getLayoutInflater();

			if ("list".equals(viewMode))
			{
				view = LayoutInflater.from(activity).inflate(
						R.layout.list_criteria_row, parent, false);
				
			}
			else if ("grid".equals(viewMode))
			{
				view = LayoutInflater.from(activity).inflate(
						R.layout.list_criteria_grid, parent, false);
				
			}
					
			// Both layouts must contain criteria_detail, criteria_count and checkBox, because the
			// holder fields come from these ids whichever mode was inflated.
			holder.titleView = (TextView) view.findViewById(R.id.criteria_detail);
			holder.composerView = (TextView) view.findViewById(R.id.criteria_count);
			holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
			
			view.setTag(holder);
		} else {
			holder = (TrackRowHolder) view.getTag();
		}

		// set text color preferences
		int criteriaDetailColor = 0xFFFFFFFF; // white
		// Each colour stays white unless the matching preference string parses as an int, for
		// example "-16777216" gives opaque black.
		int criteriaCountColor = 0xFFFFFFFF; // white
		// load text color preferences
		if (preferences.isBackgroundNewSelected(activity))
		{
			String detailColor = preferences.getTextViewLarge(activity);

			
			try
			{
				criteriaDetailColor = Integer.parseInt(detailColor);
			} catch (NumberFormatException e){
				e.printStackTrace();
			}
			holder.titleView.setTextColor(criteriaDetailColor);
			
			String countColor = preferences.getTextViewMedium(activity);
			try
			{
				criteriaCountColor = Integer.parseInt(countColor);
			} catch (NumberFormatException e){
				e.printStackTrace();
			}
			holder.composerView.setTextColor(criteriaCountColor);
		}		

		
		CheckBox cBox = holder.getCheckBox();
		// The tag is set before the listener and before setChecked, so on a recycled view any
		// callback fired by setChecked writes to this row's position rather than the old one.
		cBox.setTag(Integer.valueOf(position));
		cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
											boolean isChecked) 
				{
					int getPosition = (Integer) buttonView.getTag();
					if(isChecked)
					{
						checkedStates.set(getPosition, true);
					}else{
						checkedStates.set(getPosition, false);
					}
				}
			
		});

		// set checkbox to checked state or not
		if (checkedStates.get(position) == true)
		{
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}

		
		
		String criteriaDetail = criteria.get(position);
		// Wraps the value as the single selection argument for the equality queries below.
		String[] criteriaDetailArray = {criteriaDetail};
		holder.titleView.setText(criteriaDetail);
		String criteriaType = preferences.getCriteriaSelected(activity);


		// Each branch builds a "column = ?" or range selection over the row's value and writes
		// "<count> Tracks" into the second text view; an unmatched type leaves that view empty.
		if (criteriaType.equals(activity.getString(R.string.genre))) 
		{
			// look up the genre id, then count the tracks of that genre
			String genreID = trackCounter.findGenreId(activity,
					MediaStore.Audio.Genres.NAME + " = ?",
					criteriaDetail);
			long theGenreID = 0;
			try
			{
				 // If the genre lookup does not give a number, the id stays 0 and the count is
				 // made for genre id 0.
				 theGenreID = Long.valueOf(genreID);
			} catch (NumberFormatException e){
				e.printStackTrace();
			}

			int genreCount = trackCounter.countGenreMembers(activity, theGenreID);
			holder.composerView.setText(Integer.toString(genreCount) + " "+ activity.getString(R.string.Tracks));

		} else if (criteriaType.equals(activity.getString(R.string.artist))) 
		{
			int artistCount = trackCounter.countTracks(activity, MediaStore.Audio.Media.ARTIST
					+ " = ?", criteriaDetailArray);
			holder.composerView.setText(Integer.toString(artistCount) + " "+ activity.getString(R.string.Tracks));
		} else if (criteriaType.equals(activity.getString(R.string.albumartist))) 
		{
			int aArtistCount = trackCounter.countTracks(activity, "album_artist"
					+ " = ?", criteriaDetailArray);
			holder.composerView.setText(Integer.toString(aArtistCount) + " "+ activity.getString(R.string.Tracks));
		} else if (criteriaType.equals(activity.getString(R.string.composer))) 
		{
			int composerCount = trackCounter.countTracks(activity, MediaStore.Audio.Media.COMPOSER
					+ " = ?", criteriaDetailArray);
			holder.composerView.setText(Integer.toString(composerCount) + " "+ activity.getString(R.string.Tracks));
		} else if (criteriaType.equals(activity.getString(R.string.year))) 
		{
			int yearCount = trackCounter.countTracks(activity, MediaStore.Audio.Media.YEAR
					+ " = ?", criteriaDetailArray);
			holder.composerView.setText(Integer.toString(yearCount) + " "+ activity.getString(R.string.Tracks));
		} else if (criteriaType.equals(activity.getString(R.string.decade))) 
		{

			String startYear = "0";
			int endYear = 0;
			
			if (criteriaDetail.length() > 0)
			{
				// Takes the first four characters as the start year, so "1980s" gives the range
				// 1980 (inclusive) to 1990 (exclusive).
				startYear = criteriaDetail.substring(0, 4);	
			}
			try
			{
				endYear = Integer.parseInt(startYear) + 10;
			} catch (NumberFormatException e){
				e.printStackTrace();
			}
			String[] decadeRange = {startYear, Integer.toString(endYear)};

			int decadeCount = trackCounter
					.countTracks(activity, MediaStore.Audio.Media.YEAR
							+ " >= ? AND " + MediaStore.Audio.Media.YEAR
							+ " < ? ", decadeRange);
			holder.composerView.setText(Integer.toString(decadeCount) + " "+ activity.getString(R.string.Tracks));
		} else if (criteriaType.equals("pamprating")) 
		{

			// The rating is the length of the displayed value, so a three-character entry counts
			// files with rating 3, and the not-rated label maps to 0.
			int rateLength = criteriaDetail.length();

			if (criteriaDetail.equals(activity.getString(R.string.not_rated)))
			{
				rateLength = 0;
			}

			String[] rateLengthArray = {Integer.toString(rateLength)};
			int ratingCount = ratingCounter.countFiles(activity,
					"rating = ?", rateLengthArray);
			holder.composerView.setText(Integer.toString(ratingCount) + " "+ activity.getString(R.string.Tracks));

		} else if (criteriaType.equals(activity.getString(R.string.times_played))) 
		{
			String[] playTimesArray = {criteriaDetail};
			int playTimesCount = ratingCounter.countFiles(activity,
					"played_times = ?", playTimesArray);
			holder.composerView.setText(Integer.toString(playTimesCount) + " "
					+ activity.getString(R.string.Tracks));

		} else if (criteriaType.equals(activity.getString(R.string.duration))) 
		{


			// Bounds are in milliseconds to match DURATION and are inclusive at both ends, for
			// example up to five minutes covers 0 to 300000 ms and the next band starts at 300001.
			String lowDuration = null;
			String highDuration = null;

			if (activity.getString(R.string.uptofivemins).equals(criteriaDetail))
			{
				lowDuration = "0";
				highDuration = "300000";
			}
			if (activity.getString(R.string.upto10mins).equals(criteriaDetail))
			{
				lowDuration = "300001";
				highDuration = "600000";
			}
			if (activity.getString(R.string.uptofifteenmins).equals(criteriaDetail))
			{
				lowDuration = "600001";
				highDuration = "900000";
			}
			if (activity.getString(R.string.uptotwentymins).equals(criteriaDetail))
			{
				lowDuration = "900001";
				highDuration = "1200000";
			}
			if (activity.getString(R.string.upovertwentymins).equals(criteriaDetail))
			{
				lowDuration = "1200001";
				highDuration = "9999999999";
			}

			String[] durationRange = {lowDuration, highDuration};
			int durationCount = trackCounter.countTracks(activity,
					MediaStore.Audio.Media.DURATION + " >= ? AND "
 +
					MediaStore.Audio.Media.DURATION + " <= ? ", durationRange);
			holder.composerView.setText(Integer.toString(durationCount) + " "
					+ activity.getString(R.string.Tracks));

		}
 else {
			holder.composerView.setText("");
		}



		return view;
	}
	
	public void setViewMode(String viewMode)
	{
		this.viewMode = viewMode;
	}
	
    public ArrayList<Boolean> getCheckedStates()
    {
    	return this.checkedStates;
    }
    
    /**
     * Replaces all entries with itemCount false values, so every row starts unchecked.
     */
    public void resetCheckedStates(int itemCount)
    {
    	checkedStates.clear();
    	for (int i = 0; i < itemCount; i++) 
		{
			checkedStates.add(i, false);
		}
    }
    
    public ArrayList<Boolean> getSelection()
    {
    	return this.checkedStates;
    }
    
    public void setAllChecked(boolean checked)
    {
    	// Walks from the last index to the first and only overwrites entries, so the list size
    	// never changes and nothing happens when it is empty.
    	for (int itemCount = checkedStates.size(); itemCount > 0; itemCount--) 
		{
    		checkedStates.set(itemCount - 1, checked);
		}
    }
    
}
