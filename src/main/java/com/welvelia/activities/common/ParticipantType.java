/*
 * Parses a '|'-separated list of ':'-separated participant-type records into a Vector of
 * ParticipantType. It also finds entries in such a list by type number or by segmentIndex, and
 * joins their raw type strings back into a comma list. Parsing never sets segmentIndex, so entries
 * built here keep -1 until a caller assigns it.
 */
package com.welvelia.activities.common;

import android.graphics.Color;
import android.util.Log;

import java.util.Vector;

public class ParticipantType {

	public String typeAsString ;
	public int type;
	public String title;
	public String filterSegmentText;
	public int backgroundColor;
	public int textColor;
	public int segmentIndex;
								
	private static final String TAG = ParticipantType.class.getSimpleName();
	
	public ParticipantType(){
		typeAsString = null;
		type = 0;
		title = null;
		filterSegmentText = null;
		backgroundColor = 0;
		textColor = 0;
		segmentIndex = -1;
	}
	
	/*
	 * 
	 * parameter: rawString is : 2:Concert Attendees:Attendeess:#FCD37B:#9D1F22|1:Performers:Performers:#FFFFFF:#ED1E7A|3:Artist:Artists:#FCD37B:#9D1F22|
	 * 
	 */
	public static Vector<ParticipantType>  buildTypeArrayFromRawList(String rawString){
		Vector<ParticipantType> list = new  Vector<ParticipantType>();

		// A null rawString throws here, outside the per-record try. split drops trailing empty
		// strings, so a closing '|' adds no record.
		String[] tokens =  rawString.split("[|]");
		for (int i=0; i<tokens.length; i++){
			try{
				ParticipantType pt = new ParticipantType();
				String[] t =  tokens[i].split(":");

				// Records with fewer than three fields are skipped without logging. For example,
				// "1:Performers:Performers:#FFFFFF:#ED1E7A" gives type 1, two titles and both
				// colors.
				if (t.length >= 3){
					pt.typeAsString = t[0];
					if (t[0] != null){
						// A non-numeric type throws NumberFormatException; the catch logs it and
						// drops the whole record.
						pt.type = Integer.parseInt( t[0].trim() );
					}

					pt.title  = t[1];
					pt.filterSegmentText  = t[2];

					if ( t.length >= 4){
						// Only seven-character values such as #FCD37B are parsed, and other
						// lengths leave the color 0. A seven-character value that is not valid hex
						// makes parseColor throw, and the record is dropped.
						if (( t[3] != null) && t[3].length() == 7){ 
							pt.backgroundColor = Color.parseColor(t[3]);
						}
					}

					if ( t.length >= 5){
						if (( t[4] != null) && t[4].length() == 7){ 
							pt.textColor = Color.parseColor(t[4]);
						}
					}

					list.add(pt);
				}
			}
			catch(Exception e){
				Log.e(TAG, "Exception building type array:"+e.getLocalizedMessage());
			}
		}

		return list;
	}
	
	
	/*
	 * Returns null if not found.
	 */	
	public static ParticipantType getTypeBySegmentIndexFromList(int segment , Vector<ParticipantType> list){
		ParticipantType r = null;
		
		for (int i=0; i<list.size(); i++){
			r = list.elementAt(i);
			if (r.segmentIndex == segment){
				break;
			}
			
			// Clearing r on each pass makes the loop return null when no entry matches; the first
			// match wins.
			r = null;
		}
		
		return r;
	}
	
	
	public static ParticipantType getTypeFromList(int type , Vector<ParticipantType> list){
		ParticipantType r = null;
		
		for (int i=0; i<list.size(); i++){
			r = list.elementAt(i);
			if (r.type == type){
				break;
			}
			
			r = null;
		}
		
		return r;
	}
	
	
	/*
	 * Example: "2,4,5"
	 */

	public static String getTypesAsCSVString(Vector<ParticipantType> types){
		String r = null;
		// Null or empty input gives null rather than an empty string. Raw type strings "2" and "4"
		// give "2,4".
		if ((types != null) && (types.size() != 0)){
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<types.size(); i++){
				ParticipantType pt = types.elementAt(i);
				if (i > 0){
					sb.append(",");
				}
				sb.append(pt.typeAsString);
			}
			r = sb.toString();
		}
		
		return r;
	}
	
}
