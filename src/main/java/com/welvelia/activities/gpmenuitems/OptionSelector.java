/*
 * Single-choice picker that adds one text button per Tally option to a LinearLayout. Each button's
 * view id is its position, and the shared click listener uses it as an index into both the buttons
 * and the options lists. A click restores the previous choice's style and enlarges and bolds the
 * new one. The first click also reveals the confirm button, and getSelectedOption maps the index
 * back to its Tally.
 */
package com.welvelia.activities.gpmenuitems;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.model.Tally;

import java.util.Vector;

public class OptionSelector {
	Vector<Button> buttons;
	Vector<Tally> options;
	Tally selected = null;
	boolean hasSelection = false;
	/**
	 * -1 means nothing is chosen; otherwise it equals the clicked button's id and its list
	 * position.
	 */
	int selectedIndex = -1;
	float normalTextSize = 18.0f;
	float selectedTextSize = 25.0f;
	View.OnClickListener clickListener;
	final Button confirmButton;
	
	public OptionSelector(Context context,LinearLayout container,Button confirmButton,Vector<Tally> options)
	{

		this.options = options;
		this.confirmButton = confirmButton;
		
		buttons = new Vector<Button>(options.size());
		
		clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				int id = view.getId();
								
				clearSelection();
				
				selectedIndex = id;
				
				highlightButton((Button)view);
				
				// The confirm button is made visible only here, on the first selection, and
				// nothing in this class hides it again.
				if (hasSelection == false) {
					hasSelection = true;
					
					OptionSelector.this.confirmButton.setVisibility(View.VISIBLE);

				}
			}
		};
		
		// Ids count from 0 in list order, so three options get ids 0, 1 and 2, matching their
		// Vector positions.
		int index=-1;
		
		for (Tally option : options)
		{
			index++;
			Button button = new Button(context);
			configureButton(index,button,option.enumAnswer);
			container.addView(button);
			buttons.add(button);
		}
	}
	
	private void configureButton(int id, Button button,String description)
	{
		button.setText(description);
		button.setId(id);
		button.setTextSize(normalTextSize);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setTextColor(Color.BLACK);
		button.setTypeface(null, Typeface.NORMAL);		
		
		button.setPadding(0,0,0,0);
		// Full width, with a height of 45 dp converted to pixels.
		android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,ScreenDims.dp2px(45));
		button.setLayoutParams(params);
		
		button.setOnClickListener(clickListener);
	}
	private void deselectButton(Button button)
	{
		button.setTextSize(normalTextSize);
		button.setTypeface(null, Typeface.NORMAL);
	}
	private void clearSelection()
	{
		if (selectedIndex != -1)
		{
			Button previouslySelected = buttons.get(selectedIndex);
			deselectButton(previouslySelected);
			selectedIndex = -1;
		}
	}
	private void highlightButton(Button button)
	{
		button.setTextSize(selectedTextSize);
		button.setTypeface(null, Typeface.BOLD);
	}
	
	public Tally getSelectedOption()
	{
		return selectedIndex==-1 ? null : options.get(selectedIndex);
	}
	
}
