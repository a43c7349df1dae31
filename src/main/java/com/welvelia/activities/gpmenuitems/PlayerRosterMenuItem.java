/*
 * Builds a roster page that lists players in sections, one MenuRowView per position category.
 * onCreate loads the menu item's data and optional style, builds the base page, clears the middle
 * area and posts a RosterLoader to a Handler. As a result the sections are added on the UI thread
 * after onCreate returns. The loader either takes the menu item's own list of positions, matched
 * partially, or reads the distinct categories from the database, matched exactly, and then adds an
 * Other section for players with no category. Each section's players come from queryPlayers, which
 * reads them from Session.menuItems after running the query.
 */
package com.welvelia.activities.gpmenuitems;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.welvelia.model.MenuItem;
import com.welvelia.model.MenuItemStyle;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.edgellhtf.R;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.database.tables.PlayerTable;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.utilities.GeneralUtils;
import com.welvelia.utilities.KeyValue;

import java.util.ArrayList;
import java.util.Vector;

public class PlayerRosterMenuItem extends BaseMenuItem {

	private MenuItemStyle teamInfo = null;
	private Session appState7 = Session.getInstance();
	private TransactionItem menuItem;
	private ArrayList <MenuRowView> sections = new ArrayList <MenuRowView> ();
	private ArrayList <String> rosterNames;

	private TextView titleView6;
	private TextView subtitleView4;

	/**
	 * Returns Session.menuItems after the query runs, so the result comes from shared
	 * session state, not from the return value of loadByKey. Returns null only when no query was
	 * built.
	 */
	public Vector<MenuItem> queryPlayers(String position, boolean isPartial) {

		Vector<MenuItem> players = null;
		boolean orderByTags = false;

		// parseLong throws NumberFormatException if the client id is not numeric; for this one
		// client id, players are sorted by Tags before last name.
		if (Long.parseLong(Session.getInstance().system.getClientId()) == 1387581) {
			orderByTags = true;
		}
		String patternNull = "ORDER BY LastName";
		String patternWIsNull = "ORDER BY LastName";
		String strQuery = null;

		if (orderByTags){
			patternNull = "ORDER BY Tags, LastName";
			patternWIsNull = "ORDER BY Tags, LastName";
		}
		
		// All three queries join players to the current program. A null position selects players
		// whose PositionCategory is NULL, a partial match uses LIKE with wildcards on both sides
		// (so Line also matches Offensive Line), and otherwise the category must equal the
		// position.
		if (position == null) {

			strQuery = "SELECT * FROM cmteam_player cp ,cm_program_cmteam_player cpm"
					+ " where cp.playerid = cpm.playerid and cpm.programid="
					+ appState7.getValidProgramId()
					+ " and PositionCategory IS NULL " + patternNull;

		} else if (position != null && isPartial) {
			// Quotes are doubled so the position stays inside the SQL literal
			strQuery = "SELECT * FROM cmteam_player cp ,cm_program_cmteam_player cpm"
					+ " where cp.playerid = cpm.playerid and cpm.programid="
					+ appState7.getValidProgramId()
					+ " and PositionCategory LIKE '%" + position.replace("'", "''") + "%' " + patternWIsNull;

		} else if (position != null && isPartial == false) {

			strQuery = "SELECT * FROM cmteam_player cp ,cm_program_cmteam_player cpm"
					+ " where cp.playerid = cpm.playerid and cpm.programid="
					+ appState7.getValidProgramId()
					+ " and PositionCategory = '" + position.replace("'", "''") + "' " + patternWIsNull;

		}

		if (strQuery != null) {
			PlayerTable playerTable = new PlayerTable();
			// The loaded rows are not taken from this call; they are read back from
			// Session.menuItems on the next line, so that field must hold the result of this load.
			playerTable.reset().loadByKey(strQuery);
			players = Session.menuItems;
		}
		return players;
	}

	/**
	 * Opens the given activity class for one player; PlayerID is the extra that PlayerDetails
	 * reads to load the record.
	 */
	public void openPlayerPage(MenuRowView mrv, Class<?> cls, String previousPage, long playerId) {
		Intent myIntent = new Intent(this, cls);
		myIntent.putExtra("PreviousPage", previousPage);
		myIntent.putExtra("PlayerID", playerId);
		startActivity(myIntent);
		overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Bundle extras = getIntent().getExtras();
		long menuItemID = extras.getLong("MenuItemID");
		// The item is built from the MenuItemID extra; when its gpMenuItemId is 0, data loading
		// and styling are both skipped.
		menuItem = new GpMenuItem(menuItemID);

		// Load the menu item data if it exists
		if (menuItem != null && menuItem.gpMenuItemId != 0) {
			super.loadMenuItemData(menuItem);

			// Get MenuItemStyle, if available
			if (menuItem.subType != null) {
				// A style is built only when the item has a sub type; otherwise teamInfo stays
				// null and is passed as null to every section.
				teamInfo = new MenuItemStyle(this, menuItem.subType,  settings);
			}
		}

		// Build main content screen
		super.onCreate(savedInstanceState);

		super.refreshBanner();

		// Set title styles
		titleView6 = super.setTitle4(menuItem.targetTitle, 0);
		subtitleView4 = super.setSubtitle(menuItem.targetDescription);

		// Existing children are removed so the loader starts from an empty middle area.
		if (middleLinearLayout.getChildCount() != 0) {
			middleLinearLayout.removeAllViews();
		}

		RosterLoader loader = new RosterLoader(this);

		Handler handler = new Handler();
		// Posting defers the database queries and view building until after onCreate, on the same
		// thread that runs the UI.
		handler.post(loader);

	}

	class RosterLoader implements Runnable {

		Context context;

		public RosterLoader(Context c) {
			context = c;
		}

		@Override
		public void run() {

			String roster = menuItem.rosterPositions;

			// A configured roster list, split on |, sets both the sections and their order; each
			// entry is matched partially against PositionCategory.
			if (roster != null) {
				String[] r = GeneralUtils.split(roster, "|");
				rosterNames = new ArrayList <String> () ;

				for (int i = 0; i < r.length; i++) {
					rosterNames.add(r[i]);
				}
			}

			if (rosterNames != null) {

				for (int i = 0; i < rosterNames.size(); i++) {

					Vector<MenuItem> players = queryPlayers(rosterNames.get(i),
							true);
					if (players != null) {
						MenuRowView mrv = new MenuRowView(context, rosterNames.get(i), players, menuItem.targetTitle,
								PlayerRosterMenuItem.this.backgroundColor, teamInfo);
						sections.add(mrv);
						middleLinearLayout.addView(mrv);
					}
				}

			} else {

				// Without a roster list, each distinct non-null category of this program becomes a
				// section, in category order, matched exactly.
				KeyValue position[][] = TableGateway
						.queryRows("SELECT distinct positioncategory FROM cmteam_player cp ,cm_program_cmteam_player cpm"
								+ " WHERE PositionCategory IS NOT NULL AND cp.playerid = cpm.playerid and cpm.programid="
								+ appState7.getValidProgramId()
								+ " ORDER BY PositionCategory");

				if (position != null) {
					for (int i = 0; i < position.length; i++) {
						if (position[i][0].value != null) {
							Vector<MenuItem> players = queryPlayers(
									position[i][0].value.toString(), false);

							String sectionTitle = position[i][0].value
									.toString();

                            // A title that starts with a digit loses its first two characters, so
                            // a category stored as 1 Offense is shown as Offense while the query
                            // still uses the full value.
                            if(Character.isDigit(sectionTitle.charAt(0))){
                                sectionTitle = sectionTitle.substring(2,sectionTitle.length());
                            }

							if (players != null) {
								MenuRowView mrv = new MenuRowView(context, sectionTitle, players, menuItem.targetTitle,
										PlayerRosterMenuItem.this.backgroundColor, teamInfo);
								sections.add(mrv);
								middleLinearLayout.addView(mrv);
							}
						}
					}
				}
				{
					// adding null category
					Vector<MenuItem> players = queryPlayers(null, false);

					// The Other section is added when the category query returned no result at
					// all, or when there are players with no category.
					if (players != null && (position == null || !players.isEmpty())) {
						MenuRowView mrv = new MenuRowView(context, "Other", players, menuItem.targetTitle,
								PlayerRosterMenuItem.this.backgroundColor, teamInfo);
						middleLinearLayout.addView(mrv);
					}

				}
			}
			// Adding padding to page bottom to make a gap
			TextView myTextView = new TextView(context);
			myTextView.setHeight(100);
			middleLinearLayout.addView(myTextView);

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
