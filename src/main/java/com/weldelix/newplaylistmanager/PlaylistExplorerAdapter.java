/*
 * Lists playlist names, each row showing the name, its track count, a checkbox and a menu button,
 * with ticked rows highlighted in grey. Tick state is a Boolean list indexed by position.
 * initSelections must fill it with one entry per item before any row is drawn, because getView
 * reads it without a bounds guard. Checkbox changes and toggleChecked update that list, and
 * toggleChecked also refreshes the view. A tap on a row's menu button is passed by position to the
 * OnDotMenuClickListener given to the constructor.
 */
package com.weldelix.newplaylistmanager;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PlaylistExplorerAdapter extends ArrayAdapter<List>
{
	TrackRowHolder rowHolder;
	
	private final SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();
	private final ArrayList<Boolean> selection = new ArrayList<Boolean>();
	/**
	 * Field initialisers run after the super constructor, so getContext here returns the context
	 * that was passed to it.
	 */
	private final Context context = getContext();
	private final PlaylistFileManager counter = new PlaylistFileManager();
	private static String logTag = "m3uPlaylistExplorerAdapter";
	private List<String> items = new ArrayList<String>();
	private int selectedPosition = -1;
	
	// Listeners
	PlaylistExplorerAdapter.OnDotMenuClickListener dotMenuListener;
	
	public PlaylistExplorerAdapter(Context c, List i, OnDotMenuClickListener listener)
	{
		super(c, R.layout.activity_main_row, i);
		
		items = i;
		dotMenuListener = listener;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		String track = null;
	    
		if (convertView == null)
		{
			LayoutInflater inflater;
			rowHolder = new TrackRowHolder();
			inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.activity_main_row, parent, false);
			rowHolder.menuButton = (ImageButton) convertView.findViewById(R.id.dot_menu);
			rowHolder.albumArtView = (ImageView) convertView.findViewById(R.id.image);
			rowHolder.durationView = (TextView) convertView.findViewById(R.id.title);
			rowHolder.yearView = (TextView) convertView.findViewById(R.id.tracks);
			rowHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
			convertView.setTag(rowHolder);
		}
		else
		{
			rowHolder = (TrackRowHolder) convertView.getTag();
		}
		
		if (preferences.isBackgroundNewSelected(context))
		{
			int title = Integer.parseInt(preferences.getTextViewLarge(context));
			rowHolder.durationView.setTextColor(title);
			
			int year = Integer.parseInt(preferences.getTextViewMedium(context));
			rowHolder.yearView.setTextColor(year);
		}
		
		track = items.get(position);
		// The track count is recomputed from the playlist each time the row is drawn, so scrolling
		// repeats this work.
		int howMany = counter.countEntriesInM3u(context, track);
		
		rowHolder.durationView.setText(track);
		// A playlist with 12 entries shows "12" followed by the localised Tracks string.
		rowHolder.yearView.setText(howMany + " " + context.getString(R.string.Tracks));
		
		CheckBox mCheckBox = rowHolder.getCheckBox();
		mCheckBox.setTag(Integer.valueOf(position));
		// The menu button carries the position too, so the click listener below reports the row
		// this recycled view currently shows.
		rowHolder.menuButton.setTag(Integer.valueOf(position));
		
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)  
			{
				int getPosition = (Integer) buttonView.getTag();
                if(isChecked) 
                {
                	selection.set(getPosition, true);
                }
                else
                {
                	selection.set(getPosition, false);
                }
			}
		});
	    
		// The tag and listener are set first, so the listener fired by setChecked writes to this
		// row's index and not to a recycled view's old one.
		if(selection.get(position))
        {
            rowHolder.checkBox.setChecked(true);
        }
        else
        {
        	rowHolder.checkBox.setChecked(false);
        }
		
		if (rowHolder.menuButton != null)
		{	
			rowHolder.menuButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					int position = (Integer) v.getTag();
					// Reads the position from the tag at click time instead of capturing it, so a
					// rebound view reports its current row.
					dotMenuListener.onDotMenuClick(position);
		        } 
		});
		}
	   
	    // If this row is selected, highlight it
	    if (selection.get(position))
	    {
	    	convertView.setBackgroundColor(Color.GRAY);
	    	// An alpha of 80 out of 255 leaves the grey highlight about a third opaque, so the row
	    	// content stays visible.
	    	convertView.getBackground().setAlpha(80);
	    }
	    else    // Otherwise, set the background to transparent
	    {
	    	convertView.setBackgroundColor(Color.TRANSPARENT);
	    }
	    
		return convertView;
	}
    
    public void setAllChecked(boolean falseOrTrue)
    {
    	int size = selection.size();
    	for (int i = size; i > 0; i--)
    	{
    		selection.set(i-1, falseOrTrue);
    	}
    }
    
    public void toggleChecked(int position)
    {
    	// Flips one entry; notifyDataSetChanged then redraws the rows so the checkbox and the
    	// highlight follow the new state.
    	if(!selection.get(position))
        {
            selection.set(position, true);
        }
        else
        {
        	selection.set(position, false);
        }
    	
    	notifyDataSetChanged();
    }
    
	/**
	 * Replaces the ticks with size false entries.
	 */
	public void initSelections(int size)
	{
		selection.clear();
		for (int i = 0; i < size; i++)
		{
			selection.add(i, false);
		}
	}
	
	/*
	 * Set the position of an item to be highlighted
	 */
	public void setSelectedPosition(int pos)
	{
		selectedPosition = pos;
		notifyDataSetChanged();
	}
	
	// Array list of all checked items
    public ArrayList<Boolean> getChecked()
    {
    	// Returns the live list, not a copy, so changes made by the caller affect the rows.
    	return selection;
    }
	
	// Listeners
	/*
	 * Interface to handle clicks on a row's dot (context) menu button
	 */
	public interface OnDotMenuClickListener
	{
	    /**
	     * Receives the position stored in the tag of the tapped menu button.
	     */
	    void onDotMenuClick(int position);
	}
	
}
