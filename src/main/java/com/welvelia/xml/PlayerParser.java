/*
 * Collects Player records from a payload as MenuItem objects and stores them when the CS2Payload
 * element closes. Fields are filled in endElement from the text of each child element, which
 * startElement gives a fresh buffer and characters fills. When saving, each player's OI markup is
 * written to its own page file before the row is inserted, and all rows go through one prepared
 * statement.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import com.welvelia.database.tables.PlayerTable;
import com.welvelia.model.MenuItem;
import com.welvelia.model.Session;
import com.welvelia.download.FileSaver;

import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Parses players, one record at a time.
 * 
 *
 */
public class PlayerParser extends XmlValueHandler {

	/**
	 * Player being read. It is replaced when a Player element opens and set to null once queued.
	 */
	MenuItem currentPlayer = new MenuItem();

    /**
     * Players in document order. The list is null until the first Player element opens.
     */
    private Vector<MenuItem> players = null;

    /**
     * Text of the latest element opened inside a record; startElement replaces it each time.
     */
    StringBuffer textBuffer = null;
    /**
     * 1 inside a Player record and 0 outside it; only at depth 1 do closing tags reach the field
     * mapping.
     */
    private int depth = 0;
    Session settings = Session.getInstance();


	public PlayerParser(Context context) {
		super(context);
	}

	/**
	 * Does nothing when no player was parsed. Otherwise every queued player is passed to
	 * PlayerTable.setEntity in order. An exception ends the loop and is logged, and finishBatch
	 * runs in any case.
	 */
	private void initDefaults()
	{	   
        if (players == null || players.size() == 0) {
	    	return;
	    }

	    ///////////////////////////////////////////////////////
		///  record the player and save in its required format
		PlayerTable table = new PlayerTable();
		
		table.prepareInsertStatement();

	    try {
	        for (int i = 0; i < players.size(); ++i) {
	            MenuItem playerInfo = players.elementAt(i);
	            // Only null skips the file step, so an empty OI value still goes to writeString.
	            if (null != playerInfo.otherInfo) {
                    int length = playerInfo.otherInfo.length();
                    // A value that starts with the nine-character prefix and is longer than 14
                    // characters loses those nine characters and its last three. For a length of
                    // 30 this keeps substring(9, 27).
                    if (playerInfo.otherInfo.startsWith("<![CDATA]") && length > 14) {
                    	playerInfo.otherInfo = playerInfo.otherInfo.substring(9, length - 3);
                    }
                    // Each player's page is named after its id, for example Player_42.htm.
                    String fileName = "Player_" + playerInfo.id + ".htm";
                    // After this, otherInfo holds the value writeString returns, not the markup.
                    playerInfo.otherInfo = FileSaver.writeString(playerInfo.otherInfo, fileName, "HtmlPage");
	            }
	            table.setEntity(playerInfo);
	        }
	    } catch (Exception e) {
	    	Log.e(getClass().getName(), "Save exception:" + e.getMessage());
	    } finally {
	    	table.finishBatch();
	    }
	}

	@Override
	public void characters(char[] ch, int start, int length)  {
		if (depth == 0)	{
			return;
		}
		if (null == ch || 0 == length) {
			return;
		}
		if (textBuffer == null) {
			return;
		}
		try {
			textBuffer.append(ch, start, length);
		}
		catch (Exception e) {
			Log.e(getClass().getName(), "XML ch[] appending exception:" + e.getMessage());
		}
	}
	@Override
	public void endElement(String namespaceURI, String localName, String qName)	{
		switch (depth) {
		case 1:
			if (localName.equalsIgnoreCase("ID")) {
				currentPlayer.id = bufferToLong(textBuffer);
			} else if (localName.equalsIgnoreCase("OID")) {
				currentPlayer.ownerId = bufferToLong(textBuffer);
			} else if (localName.equalsIgnoreCase("LN")) {
				currentPlayer.lastName = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("FN")) {
				currentPlayer.firstName = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("PN")) {
				currentPlayer.playerNumber = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("BD")) {
				currentPlayer.birthDate = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("JTD")) {
				currentPlayer.joinedTeamDate = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("HT")) {
				currentPlayer.hometown = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("GID")) {
				currentPlayer.guideId = bufferToLong(textBuffer);
			} else if (localName.equalsIgnoreCase("BURL")) {
				currentPlayer.blogUrl = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("SURL")) {
				currentPlayer.statsUrl = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("CL")) {
				currentPlayer.college = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("H")) {
				currentPlayer.height = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("W")) {
				currentPlayer.weight = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("PC")) {
				currentPlayer.positionCategory = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("P")) {
				currentPlayer.position = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("OI")) {
				// OI is kept as raw text here; it becomes a page file only in initDefaults.
				currentPlayer.otherInfo = bufferToString(textBuffer);	
			} else if (localName.equalsIgnoreCase("Tags")) {
				currentPlayer.tags = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("TFN")) {
				currentPlayer.thumbnailImageFileName = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("CF1")) {
				currentPlayer.customField1 = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("CF2")) {
				currentPlayer.customField2 = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("CF3")) {
				currentPlayer.customField3 = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("CF4")) {
				currentPlayer.customField4 = bufferToString(textBuffer);
			}else if (localName.equalsIgnoreCase("CBIFN")) {
				currentPlayer.customButtonImageFileName = bufferToString(textBuffer);
			} else if (localName.equalsIgnoreCase("Player")) {
				// Queuing the record and dropping to depth 0 end it, and later elements are
				// ignored until the next Player element opens.
				players.addElement(currentPlayer);
				currentPlayer = null;
				depth = 0;
			} else	{
				Log.e(getClass().getName(), "Element name <" + localName + "> not found");
			}
			break;
		}
		
		// This check runs at any depth, so saving starts when the root element closes.
		if (localName.equalsIgnoreCase("CS2Payload")) {
			initDefaults();
			finished = true;
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts)	{
		switch (depth) {
		case 0:
			if (localName.equalsIgnoreCase("Player")) {
				depth = 1;
				if (players == null) {
					players = new Vector<MenuItem>();
				}
				currentPlayer = new MenuItem();
			}
			break;
		}
		// Each element opened at depth 1, the Player element included, gets an empty buffer.
		if (depth != 0) {
			textBuffer = new StringBuffer();
		}
	}
}
