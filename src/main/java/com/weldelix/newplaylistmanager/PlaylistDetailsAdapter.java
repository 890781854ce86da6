/*
 * Shows playlist entries as a list or a grid of rows, each a text label with a checkbox, and keeps
 * which rows are ticked in a Boolean list indexed by position. Before rows are drawn, setMode must
 * be given "list" or "grid" to pick the layout, and resetSelections must be given the item count
 * so that every position has an entry. Ticking a checkbox writes to that list, and getChecked
 * hands the same list to callers.
 */
package com.weldelix.newplaylistmanager;

import android.content.Context;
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

public class PlaylistDetailsAdapter extends ArrayAdapter<List>
{	
	private SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();
	/**
	 * One entry per item, true when ticked; the index is the row position.
	 */
	private ArrayList<Boolean> selection = new ArrayList<Boolean>();
	private List<String> items = new ArrayList<String>();
	private Context context;
	private TrackRowHolder rowHolder;
	String mode;
	
	private static String logTag = "m3uPlaylistDetailsActivityAdapter";
	
	public PlaylistDetailsAdapter(Context c, List i)
	{
		super(c, R.layout.m3uplaylist_details_row, i);
		
		items = i;
		context = c;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		String track = null;
	    
		if (convertView == null)
		{
			LayoutInflater inflater;
			rowHolder = new TrackRowHolder();
			
			if (mode.equals("list"))
			{
				inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.playlist_details_row_nocontext, parent, false);
			}
			else if (mode.equals("grid"))
			{
				inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.playlist_details_grid_nocontext, parent, false);
			}
			
			rowHolder.albumArtView = (ImageView) convertView.findViewById(R.id.image);
			rowHolder.durationView = (TextView) convertView.findViewById(R.id.title);
			rowHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
			convertView.setTag(rowHolder);
		}
		else
		{
			rowHolder = (TrackRowHolder) convertView.getTag();
		}
		
		if (preferences.isBackgroundNewSelected(context))
		{
			// The large-text colour is stored as a string holding an int colour value, and it is
			// parsed again on every row draw.
			int title = Integer.parseInt(preferences.getTextViewLarge(context));
			rowHolder.durationView.setTextColor(title);
		}
		
		track = items.get(position);
		
		rowHolder.durationView.setText(track);
		
		CheckBox mCheckBox = rowHolder.getCheckBox();
		// Views are recycled for other rows, so the position travels in the checkbox tag and the
		// listener reads it when the change happens, updating the row the view currently shows.
		mCheckBox.setTag(Integer.valueOf(position));
		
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
	    
		try 
		{
			// setChecked fires the listener attached just above, which writes the same value back
			// to this row's index; the catch keeps the row drawing when selection has no entry for
			// this position.
			if(selection.get(position))
	        {
	            rowHolder.checkBox.setChecked(true);
	        }
	        else
	        {
	        	rowHolder.checkBox.setChecked(false);
	        }
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return convertView;
	}
    
    public void resetSelections(int size)
    {
    	selection.clear();
    	
    	for (int i = 0; i < size; i++)
    	{
    		selection.add(i, false);
    	}
    }
    
    public void setAllChecked(boolean falseOrTrue)
    {
    	int size = selection.size();
    	// Only existing entries are overwritten, so the list keeps the size resetSelections gave
    	// it.
    	for (int i = size; i > 0; i--)
    	{
    		selection.set(i-1, falseOrTrue);
    	}
    }
    
    // Array list of all checked items
    public ArrayList<Boolean> getChecked()
    {
    	// Returns the adapter's own list, not a copy, so changes made by the caller alter what the
    	// rows show.
    	return selection;
    }
    
    public void setMode(String m)
    {
    	mode = m;
    }
}
