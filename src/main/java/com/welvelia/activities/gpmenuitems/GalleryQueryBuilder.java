/*
 * Builds SQL query text for gallery menu items and runs it through TableGateway, turning the
 * result rows into UploadRecord lists. The static apply methods fill a MenuItemConfig's columns,
 * fromClause and orderClause according to its type. The fetch methods then combine those parts
 * with an optional tag filter and the session organization's id, call TableGateway.queryRows, and
 * pass the rows to MenuItemParser. A preset or stored SQL string on the config skips the built
 * query. The load methods at the end are the forms the tabbed list screen calls, and they forward
 * to the fetch methods.
 */
package com.welvelia.activities.gpmenuitems;

import android.content.Context;
import android.util.Log;

import com.welvelia.database.tables.TableGateway;
import com.welvelia.parser.menu.MenuItemParser;
import com.welvelia.model.Session;
import com.welvelia.utilities.KeyValue;

import java.util.Vector;

/**
 * Manages database query building for different GP Menu item types
 *
 */


public class GalleryQueryBuilder extends UploadRecord {
	
	private static final String logTag = MenuItemConfig.class.getSimpleName();
	
	/**
	 * For dynamic SQL, builds a filter with embedded wildcards for tags
	 * passed in.
	 * @param tags
	 * @return String
	 */
	public static String buildTagFilter(String[] tags) {
		// A null tag array yields an empty string, so callers can append the result after "where"
		// without a check.
		String s = "";
		
		if(tags != null) {
			StringBuffer sb = new StringBuffer();
			
			// For tags {"red ", "Blue"} the loop produces "(upper(Tags) like '%%RED%%'  OR
			// upper(Tags) like '%%BLUE%%' ) AND ", matching case-insensitively on either tag.
			sb.append("(");
			
			for(int i=0; i < tags.length; i++) {
				if(i > 0) {
					sb.append(" OR ");
				}
				
				// Quotes are doubled so a tag cannot end the SQL literal
				sb.append("upper(Tags) like '%%" + tags[i].trim().toUpperCase().replace("'", "''") + "%%' ");
			}
			
			// The trailing AND lets the caller append the next condition directly after the
			// snippet.
			sb.append(") AND ");
		
			Log.i(logTag," sql snippet:" + sb.toString());
			
			s = sb.toString();
		}
		
		return s;
	}
	
	/**
	 * Used for any type that applyQueryForType does not match; like the other query shapes, it
	 * aliases the table as A, which the fetch methods rely on.
	 */
	public static void applyDefaultQuery(MenuItemConfig config) {
		config.columns = "A.ObjectID, A.TargetTitle, A.SortBy, A.TargetDescription, A.ButtonBackgroundImageFN, A.ThumbnailImageFN," +
							"A.ThumbnailImageFN, A.locationID, A.Directions, A.SearchTerms, A.ArtistID";
		config.fromClause = "CMMZA_OBJECT A";
		config.orderClause = "ORDER BY A.SortBy";
	}
	
	/**
	 * Type 1 picks objects or guides, 2 artists and 3 locations; any other value falls back to the
	 * default object query.
	 */
	public static void applyQueryForType(MenuItemConfig config, boolean useObject) {
		switch(config.type) {
			case 1 : applyObjectOrGuideQuery(config, useObject); break;
			case 2 : applyArtistQuery(config); break;
			case 3 : applyLocationQuery(config); break;
			default : applyDefaultQuery(config); break;
		}	
	}
	
	/**
	 * The key is aliased to PrimaryKeyID, so artist rows carry the same key column name as
	 * location rows.
	 */
	public static void applyArtistQuery(MenuItemConfig config) {
		config.columns = "A.ArtistID as PrimaryKeyID, A.ArtistName, A.ThumbnailImageFN";
		config.fromClause = "CMMZA_ARTIST A";
		config.orderClause = "ORDER BY A.ArtistName";
	}
	
	/**
	 * useObject chooses between the object table (sorted by SortBy) and the guide table (sorted by
	 * title).
	 */
	public static void applyObjectOrGuideQuery(MenuItemConfig config, boolean useObject) {
		if(useObject) {
			config.columns = "A.ObjectID, A.TargetTitle, A.SortBy, A.ButtonBackgroundImageFN, A.TargetDescription, " +
						"A.ThumbnailImageFN, A.locationID, A.directions, A.SearchTerms";
			config.fromClause = "CMMZA_OBJECT A";
			config.orderClause = "ORDER BY A.SortBy";
		} else {
			config.columns = "A.GuideID, A.TargetTitle, A.TargetDescription, A.ButtonBackgroundImageFN";
			config.fromClause = "CM_GUIDE A";
			config.orderClause = "ORDER BY A.TargetTitle";
		}
	}
	
	public static void applyLocationQuery(MenuItemConfig config) {
		config.columns = "A.LocationID as PrimaryKeyID, A.TargetTitle, A.TargetDescription";
		config.fromClause = "CM_LOCATION A";
		config.orderClause = "ORDER BY A.TargetTitle";
	}
	
	/**
	 * A non-null presetSql takes precedence and is run as given; otherwise the query is assembled
	 * from the config's parts.
	 */
	public Vector<UploadRecord> fetchItems(Context context, MenuItemConfig config) {
		Vector<UploadRecord> obj = new Vector<UploadRecord>();
		KeyValue[][] rows;
		
		if(config.presetSql == null) {
			rows = queryTable(context, config.fromClause, config.columns, config.tags, config.orderClause);
		} else {
			rows = TableGateway.queryRows(config.presetSql);
		}
		
		// The parser fills obj with the records of the rows
		new MenuItemParser(rows, obj);
		
		return obj;
	}
	
	/**
	 * Always reads CMMZA_OBJECT whatever fromClause holds, so config.columns must name columns of
	 * that table under alias A.
	 */
	public Vector<UploadRecord> fetchObjectsByArtist(Context context, MenuItemConfig config, long artistId) {
		Vector<UploadRecord> obj = new Vector<UploadRecord>();
		Session session = Session.getInstance();
		
		String tagsSnippet = buildTagFilter(config.tags);
		
		String sql = "select " + config.columns + " from CMMZA_OBJECT A where " + tagsSnippet +
			" A.ArtistID=" + artistId + " AND A.OrganizationID=" + session.organization.getId() +
			" " + config.orderClause;

		Log.i(logTag,"SQL search:" + sql);
		
		KeyValue[][] rows = TableGateway.queryRows(sql);
		
		new MenuItemParser(rows, obj);
		
		return obj;
	}
	
	/**
	 * Produces "select <columns> from <fromClause> where [tag filter] A.OrganizationID=<id>
	 * <orderClause>", so fromClause must alias its table as A, and the session must already have
	 * an organization.
	 */
	public KeyValue[][] queryTable(Context context, String fromClause, String columns, String[] tags, String orderClause) {
		
		Session session = Session.getInstance();
		String tagsSnippet;
		
		tagsSnippet = buildTagFilter(tags);
		
		String fullSql = "select " + columns + " from " + fromClause + " where " + tagsSnippet +
						 "A.OrganizationID=" + session.organization.getId() + " " + orderClause;
		
		Log.i(logTag,"SQL search:" + fullSql);

		return TableGateway.queryRows(fullSql);
	}
	
	/**
	 * Returns an empty vector when no stored SQL is set, rather than querying.
	 */
	public Vector<UploadRecord> fetchStoredItems(Context context, MenuItemConfig config) {
		Vector<UploadRecord> obj = new Vector<UploadRecord>();
		
		if(config.storedSql != null) {
		
			KeyValue[][] rows = TableGateway.queryRows(config.storedSql);
			
			new MenuItemParser(rows, obj);
		}
		
		return obj;
	}
	
	/**
	 * Same shape as fetchObjectsByArtist, but it filters on LocationID.
	 */
	public Vector<UploadRecord> fetchObjectsByLocation(Context context, MenuItemConfig config, long locationId) {
		Vector<UploadRecord> obj = new Vector<UploadRecord>();
		Session session = Session.getInstance();
		
		String tagsSnippet = buildTagFilter(config.tags);
		
		String sql = "select " + config.columns + " from CMMZA_OBJECT A where " + tagsSnippet +
			" A.LocationID=" + locationId + " AND A.OrganizationID=" + session.organization.getId() +
			" " + config.orderClause;

		Log.i(logTag,"SQL search:" + sql);
		
		KeyValue[][] rows = TableGateway.queryRows(sql);
		
		new MenuItemParser(rows, obj);
		
		
		return obj;
	}
	


	// The forms the tabbed list screen calls.
	public Vector<UploadRecord> loadItems(Context context, MenuItemConfig config) {
		return fetchItems(context, config);
	}

	public Vector<UploadRecord> loadLinkedItems(Context context, MenuItemConfig config, long locationId) {
		return fetchObjectsByLocation(context, config, locationId);
	}

	public Vector<UploadRecord> loadArtistItems(Context context, MenuItemConfig config, long artistId) {
		return fetchObjectsByArtist(context, config, artistId);
	}
}
