/*
 * Turns a program payload, read as XML through SAX callbacks, into program records and their child
 * lists, then writes them all to the database when the CS2Payload element closes. startElement
 * opens a fresh text buffer and handles elements whose data sits in attributes, characters fills
 * the buffer, and endElement turns the buffered text into a field of the program being built or
 * into a child record. The parseState field decides how an element is read: 0 outside any Program,
 * 1 inside a Program, 2 to 7 inside one of the ID-list containers. Parsed data is not held in this
 * object but in vectors on the Session instance, which saveParsedPrograms reads back. The static
 * initDefaults sets RefreshedByCS to 0 for the organization's programs, and clearProgramTables
 * deletes every program whose flag is still 0, along with its child rows.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import com.welvelia.assets.DrawableLoader;
import com.welvelia.database.tables.ProgramIBeaconNotificationTable;
import com.welvelia.database.tables.ProgramIntroPageTable;
import com.welvelia.database.tables.ProgramMoreMenuTable;
import com.welvelia.database.tables.ProgramNewsMenuTable;
import com.welvelia.database.tables.ProgramObjectTable;
import com.welvelia.database.tables.ProgramTeamPlayerTable;
import com.welvelia.database.tables.TeamProgramScoresMenuTable;
import com.welvelia.database.tables.ProgramSlideOutMenuTable;
import com.welvelia.database.tables.ProgramTable;
import com.welvelia.database.tables.TeamMenuTable;
import com.welvelia.database.tables.ProgramBannerTable;
import com.welvelia.database.tables.ProgramActivityTable;
import com.welvelia.database.tables.ProgramIncludeFileTable;
import com.welvelia.database.tables.ProgramSearchMenuTable;
import com.welvelia.database.tables.ProgramWebFolderTable;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.database.tables.TourMenuTable;
import com.welvelia.database.tables.ProgramTourTable;
import com.welvelia.database.tables.TrackedObjectTable;
import com.welvelia.model.AppConfig;
import com.welvelia.model.Bounds;
import com.welvelia.model.Counters;
import com.welvelia.model.DownloadItem;
import com.welvelia.model.Interval;
import com.welvelia.model.MediaRecord;
import com.welvelia.model.Metrics;
import com.welvelia.model.Offset;
import com.welvelia.model.Pair;
import com.welvelia.model.ProgramDescriptor;
import com.welvelia.model.Range;
import com.welvelia.model.RetryState;
import com.welvelia.model.Sample;
import com.welvelia.model.ScheduleEntry;
import com.welvelia.model.Session;
import com.welvelia.model.Slot;
import com.welvelia.model.StatusInfo;
import com.welvelia.model.SyncStamp;
import com.welvelia.model.TimeWindow;
import com.welvelia.model.Viewport;
import com.welvelia.utilities.KeyValue;

import java.util.Iterator;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * The bufferToX and stringToX conversions and the finished flag used below are not declared here,
 * so they come from XmlValueHandler; the SAX callbacks overridden here are the only entry points
 * during a parse.
 */
public class ProgramXmlParser extends XmlValueHandler {

  /** The Constant TAG. */
  private static final String TAG = ProgramXmlParser.class.getSimpleName();

  /** The current program. */
  private AppConfig currentProgram = null;

  /** The buffer. */
  private StringBuffer textBuffer = null;

  /**
   * Holds the last CPRN or PRN value read; only CPRN also copies it into the program.
   */
  private long prn = 0;

  private StatusInfo currentMeta = null;

  /** The organization id. */
  private int organizationId = 0;

  /** Suppresses the unknown element log for the current element. */
  private boolean suppressUnknownLog = false;

  /** The oir flag. */
  public boolean oirFlag = false;

  /** The parse state. */
  private int parseState = 0;

  /** The application state. */
  Session appState = Session.getInstance();

  /**
   * Only stores the organization id and passes the context to XmlValueHandler; parse state starts
   * at 0.
   */
  public ProgramXmlParser(int organizationId, Context context) {
    super(context);
    this.organizationId = organizationId;
  }

  /**
   * Sets RefreshedByCS to 0 on every program row of the organization taken from Session settings,
   * which is exactly the set that clearProgramTables later selects for deletion.
   */
  public static void initDefaults() {
    TableGateway
        .executeSql("UPDATE CM_PROGRAM SET RefreshedByCS=0 WHERE OrganizationID=" + Session.getInstance().settings.getOrganizationId());
  }

  /**
   * Clear program tables.
   */
  public static void clearProgramTables() {
    // Only the first column of each row is read, which is ProgramId because the query selects
    // nothing else.
    KeyValue[][] rs = TableGateway.queryRows(
        "SELECT ProgramId FROM CM_PROGRAM WHERE RefreshedByCS=0 and OrganizationID =" + Session.getInstance().settings.getOrganizationId());
    // Builds a comma-separated ID list; for example, rows 5 and 9 give "5,9" and each statement
    // below becomes "... ProgramID in (5,9)".
    String sql = null;

    if (rs != null && rs.length > 0) {
      for (int i = 0; i < rs.length; i++) {
        // Rows with a null first column are skipped, so they add neither an ID nor a stray comma.
        if (rs[i][0] != null) {
          if (sql == null) {
            sql = rs[i][0].value.toString();
          } else {
            sql = sql + "," + rs[i][0].value.toString();
          }
        }
      }
      // Stays null when no row matched or every column was null, and in that case no DELETE is
      // run.
      if (sql != null) {
        Log.i(TAG, "Clearing MM tables with programsIDs:" + sql);
        // Child tables are cleared before the CM_PROGRAM rows themselves, so child rows are never
        // left pointing at a program that has already been removed.
        TableGateway.executeSql("DELETE FROM CM_PROGRAM_CM_BANNER WHERE ProgramID in (" + sql + ")");
        TableGateway.executeSql("DELETE FROM CM_PROGRAM_INTROPAGE WHERE ProgramID in (" + sql + ")");
        TableGateway.executeSql("DELETE FROM CMTEAM_PROGRAM_SCORESMENU WHERE ProgramID in (" + sql + ")");
        TableGateway.executeSql("DELETE FROM CM_PROGRAM_MOREMENU WHERE ProgramID in (" + sql + ")");
        TableGateway.executeSql("DELETE FROM CMMZA_PROGRAM_TOURMENU WHERE ProgramID in (" + sql + ")");
        TableGateway.executeSql("DELETE FROM CM_PROGRAM_CMMZA_OBJECT WHERE ProgramID in (" + sql + ")");
        TableGateway.executeSql("DELETE FROM CM_PROGRAM_CMMZA_TOUR WHERE ProgramID in (" + sql + ")");
        TableGateway.executeSql("DELETE FROM CM_PROGRAM_SEARCHMENU WHERE ProgramID in (" + sql + ")");
        TableGateway.executeSql("DELETE FROM CM_PROGRAM_NEWSMENU WHERE ProgramID in (" + sql + ")");
        TableGateway.executeSql("DELETE FROM CMTEAM_PROGRAM_TEAMMENU WHERE ProgramID in (" + sql + ")");
        TableGateway.executeSql("DELETE FROM CM_PROGRAM_CMTEAM_PLAYER WHERE ProgramID in (" + sql + ")");
        TableGateway.executeSql("DELETE FROM CM_PROGRAM_CM_ACTIVITY WHERE ProgramID in (" + sql + ")");
        TableGateway.executeSql("DELETE FROM CM_PROGRAM_CM_INCLUDEFILE WHERE ProgramID in (" + sql + ")");
        TableGateway.executeSql("DELETE FROM CM_PROGRAM_WEBFOLDER WHERE ProgramID in (" + sql + ")");
        TableGateway.executeSql("DELETE FROM CM_PROGRAM_SLIDEOUTMENU WHERE ProgramID in (" + sql + ")");
        TableGateway.executeSql("DELETE FROM CM_PROGRAM_CMMZA_TRACKEDOBJECT WHERE ProgramID in (" + sql + ")");
        TableGateway
            .executeSql("DELETE FROM CM_PROGRAM_CM_IBEACONNOTIFICATION WHERE ProgramID in (" + sql + ")");
        // The program rows are deleted last, using the same ID list as every child table above.
        TableGateway.executeSql("DELETE FROM CM_PROGRAM WHERE ProgramID in (" + sql + ")");
      }
    }
  }

  /**
   * Save parsed objects to database.
   */
  private void saveParsedPrograms() {
    // Reads the vectors that this payload filled; startElement sets them all to null when a
    // Programs element opens.
    Vector<AppConfig> programs = appState.programs;
    // Runs before the empty check, so the drawable loader is reset even when no program was
    // parsed.
    DrawableLoader.reset();

    if (programs == null || programs.size() == 0) {
      return;
    }

    // One ProgramTable opens the transaction that also covers the writes made through the other
    // table objects created in the loop.
    ProgramTable programTable = new ProgramTable();

    try {
      // All programs and their children are written inside this single transaction, which is
      // committed only if the loop finishes without an exception.
      programTable.beginTransaction2();
      for (int i = 0; i < programs.size(); i++) {
        AppConfig object = programs.elementAt(i);
        // The program's programId is the ProgramID of every child table below.
        programTable.saveOrUpdate(object);
        Log.i(TAG, "ProgramID:" + object.programId + "/" + object.title + "  objProgram- OIR=" + object.endDate);
        // Banners
        ProgramBannerTable banner = new ProgramBannerTable();
        // Each child table follows the same pattern: delete the program's existing rows, then
        // insert the parsed ones. If a child vector is null, the program ends up with no rows in
        // that table.
        banner.deleteByProgramId(object.programId);
        if (appState.programBanners != null) {
          // Each child vector holds records for every program in the payload, so it is filtered by
          // programId; the cost grows with programs times children.
          for (TimeWindow b : appState.programBanners) {
            if (b.programId == object.programId) {
              banner.insertEntity(b);
            }
          }
        }
        // IntroPage
        ProgramIntroPageTable ip = new ProgramIntroPageTable();
        ip.deleteByProgramId(object.programId);
        if (appState.programIntroPages != null) {
          for (RetryState v : appState.programIntroPages) {
            // Intro pages created before the program's ID element closed carry programId 0 and
            // match no saved program here.
            if (v.programId == object.programId) {
              ip.insertEntity(v);
            }
          }
        }
        // Scores Menu
        TeamProgramScoresMenuTable teamScores = new TeamProgramScoresMenuTable();
        teamScores.deleteByProgramId(object.programId);
        if (appState.programScoresMenuItems != null) {
          for (Counters sm : appState.programScoresMenuItems) {
            if (sm.programId == object.programId) {
              teamScores.insertEntity(sm);
            }
          }
        }
        // News Menu
        ProgramNewsMenuTable nmt = new ProgramNewsMenuTable();
        nmt.deleteByProgramId(object.programId);
        if (appState.programNewsMenuItems != null) {
          for (MediaRecord nm : appState.programNewsMenuItems) {
            if (nm.programId == object.programId) {
              nmt.insertEntity(nm);
            }
          }
        }
        // Team Menu
        TeamMenuTable teamtable = new TeamMenuTable();
        teamtable.deleteByProgramId(object.programId);
        if (appState.programTeamMenuItems != null) {
          for (Sample tm : appState.programTeamMenuItems) {
            if (tm.programId == object.programId) {
              // The team menu, tour menu, tracked object, tour and web folder tables are written
              // through insert, while the other tables use insertEntity.
              teamtable.insert(tm);
            }
          }
        }
        // SearchMenu
        ProgramSearchMenuTable teamSearch = new ProgramSearchMenuTable();
        teamSearch.deleteByProgramId(object.programId);
        if (appState.programSearchMenuItems != null) {
          for (Metrics sr : appState.programSearchMenuItems) {
            if (sr.programId == object.programId) {
              teamSearch.insertEntity(sr);
            }
          }
        }
        // MoreMenu
        ProgramMoreMenuTable moremenu = new ProgramMoreMenuTable();
        moremenu.deleteByProgramId(object.programId);
        if (appState.programMoreMenuItems != null) {
          for (ScheduleEntry me : appState.programMoreMenuItems) {
            if (me.programId == object.programId) {
              moremenu.insertEntity(me);
            }
          }
        }

        // SlideOutMenu
        ProgramSlideOutMenuTable somMenu = new ProgramSlideOutMenuTable();
        somMenu.deleteByProgramId(object.programId);
        if (appState.programSomMenuItems != null) {
          for (Viewport som : appState.programSomMenuItems) {
            if (som.programId == object.programId) {
              somMenu.insertEntity(som);
            }
          }
        }
        // TourMenu
        TourMenuTable tourMenu = new TourMenuTable();
        tourMenu.deleteByProgramId(object.programId);
        if (appState.programTourMenuItems != null) {
          for (Slot tms : appState.programTourMenuItems) {
            if (tms.programId == object.programId) {
              tourMenu.insert(tms);
            }
          }
        }
        // Objects
        ProgramObjectTable objects = new ProgramObjectTable();
        objects.deleteByProgramId(object.programId);
        if (appState.programObjects != null) {
          for (Interval tpo : appState.programObjects) {
            if (tpo.programId == object.programId) {
              objects.insertEntity(tpo);
            }
          }
        }
        // TrackedObjects
        TrackedObjectTable trackedObj = new TrackedObjectTable();
        trackedObj.deleteByProgramId(object.programId);
        if (appState.programTrackedObjects != null) {
          for (Offset to : appState.programTrackedObjects) {
            if (to.programId == object.programId) {
              trackedObj.insert(to);
            }
          }
        }
        // Tours
        ProgramTourTable program_Tour = new ProgramTourTable();
        program_Tour.deleteByProgramId(object.programId);
        if (appState.programTours != null) {
          for (Pair tpt : appState.programTours) {
            if (tpt.programId == object.programId) {
              program_Tour.insert(tpt);
            }
          }
        }

        // Players
        ProgramTeamPlayerTable players = new ProgramTeamPlayerTable();
        players.deleteByProgramId(object.programId);
        if (appState.programPlayers != null) {
          for (Range p : appState.programPlayers) {
            if (p.programId == object.programId) {
              players.insertEntity(p);
            }
          }
        }

        // Activity
        ProgramActivityTable activitys = new ProgramActivityTable();
        activitys.deleteByProgramId(object.programId);
        if (appState.programActivities != null) {
          for (SyncStamp p : appState.programActivities) {
            if (p.programId == object.programId) {
              activitys.insertEntity(p);
            }
          }
        }

        // Runs once for each saved program, between the activity rows and the include-file rows.
        DrawableLoader.clearCache();

        // Include files
        ProgramIncludeFileTable iFiles = new ProgramIncludeFileTable();
        iFiles.deleteByProgramId(object.programId);
        if (appState.programIncludeFiles != null) {
          for (DownloadItem p : appState.programIncludeFiles) {
            if (p.programId == object.programId) {
              iFiles.insertEntity(p);
            }
          }
        }

        // Web folders
        ProgramWebFolderTable webFolders = new ProgramWebFolderTable();
        webFolders.deleteByProgramId(object.programId);
        if (appState.programWebFolders != null) {
          for (ProgramDescriptor p : appState.programWebFolders) {
            // Web folder records name the field programID; startElement fills it from the same
            // currentProgram.programId.
            if (p.programID == object.programId) {
              webFolders.insert(p);
            }
          }
        }

        // iBeacon notifications
        ProgramIBeaconNotificationTable pibnt = new ProgramIBeaconNotificationTable();
        pibnt.deleteByProgramId(object.programId);
        if (appState.programIBeaconNotifications != null) {

          // Beacon notifications come from state 7, where each PiBNID element's text became one
          // record.
          for (Bounds pibn : appState.programIBeaconNotifications) {
            if (pibn.programId == object.programId) {
              pibnt.insertEntity(pibn);
            }
          }
        }
      }
      // Reached only after every program and its children are written.
      programTable.commitTransaction();
    } catch (Exception e) {
      // The exception is printed and not rethrown, so the caller still sees a normal return; the
      // transaction then ends in finally without a commit.
      e.printStackTrace();
    } finally {
      // Always ends the transaction, whether or not commitTransaction was reached.
      programTable.endTransaction2();
    }

  }

  @Override
  public void characters(char[] ch, int start, int length) {
    // Text outside any Program is dropped, and so is the text after a Program closes, because
    // endElement resets the state to 0 there.
    if (parseState == 0) {
      return;
    }
    if (ch == null) {
      return;
    }

    if (length == 0) {
      return;
    }

    try {
      // SAX may deliver an element's text in several chunks; appending them all here means the
      // buffer holds the full text by the time endElement reads it.
      if (textBuffer != null) {
        textBuffer.append(ch, start, length);
      }
    } catch (Exception e) {
      // A failed append is logged and then ignored, so that element's value is read from whatever
      // was buffered before the failure.
      Log.e(getClass().getName(), "XML ch[] appending exception:" + e.getMessage());
    }
  }

  @Override
  public void endElement(String uri, String elName, String qName) {

    // In each non-zero state only the listed element names do anything; CS2Payload is checked
    // after the switch, whatever the state.
    switch (parseState) {
    case 1:
      // Flags Fields
      if (elName.equalsIgnoreCase("OIR")) {
        // The element's text is ignored; only the fact that it closed matters.
        oirFlag = true;
        break;
      } else
        // SERVER ID
        if (elName.equalsIgnoreCase("ID")) {
          // In state 1, ID is the program's own server ID. Child items read
          // currentProgram.programId when they are created, so children that appear before ID get
          // programId 0.
          currentProgram.programId = bufferToLong(textBuffer);
          // Marked offline as soon as the ID is known; if a RefreshedByCS element comes later, it
          // overwrites this value.
          currentProgram.offline = true;
          // With oirFlag set, the program stored under this ID replaces the object being built, so
          // any field read before ID is lost; the fields cleared below are left for the rest of
          // the payload to fill again.
          if (oirFlag) {
            String sqlstr = "SELECT * FROM CM_PROGRAM WHERE ProgramID=" + currentProgram.programId;
            // If no stored row exists, currentProgram stays the object parsed so far.
            Vector<AppConfig> programs = new ProgramTable().newList().loadByName(sqlstr).getPrograms();

            // Start from the stored program and reset the fields the payload sends again
            if (!programs.isEmpty()) {// Should only be one record
              currentProgram = programs.elementAt(0);
              currentProgram.title = null;
              currentProgram.subtitle = null;
              currentProgram.programName = null;
              currentProgram.bannerUrl = null;
              currentProgram.splashUrl = null;
              currentProgram.version = 0;
              currentProgram.programType = 0;
              currentProgram.longitude = 0;
              currentProgram.latitude = 0;
              currentProgram.category = 0;
              currentProgram.carousel = false;
              currentProgram.columns = 0;
              currentProgram.offline = true;
            }

          } else {
            // Without oirFlag, the stored row is read only to keep its isFavorite value on the new
            // object.
            KeyValue[][] favData = TableGateway.queryRows(
                "SELECT isFavorite FROM CM_PROGRAM WHERE ProgramID=" + currentProgram.programId);
            // A stored value "1" gives flagD true and "0" gives false; with no stored row, flagD
            // keeps its default.
            if (favData != null && favData.length > 0 && favData[0][0].value != null) {
              currentProgram.flagD = Integer.parseInt(favData[0][0].value.toString()) != 0;
            }
          }
        } else if (elName.equalsIgnoreCase("OID")) {
          currentProgram.lastUpdate = bufferToLong(textBuffer);
        } else if (elName.equalsIgnoreCase("TPT")) {
          currentProgram.title = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("TPD")) {
          currentProgram.subtitle = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("DNCL")) {
          currentProgram.description = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("EnableSplashPage")) {
          currentProgram.hidden = bufferToBoolean(textBuffer);
        } else if (elName.equalsIgnoreCase("TWT")) {
          currentProgram.logo = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("TWD")) {
          currentProgram.iconUrl = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("EFD")) {
          currentProgram.bannerUrl = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("ETD")) {
          currentProgram.splashUrl = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("Type")) {
          // Type fills sortOrder, not a type field; programType comes from the ET element further
          // down.
          currentProgram.sortOrder = bufferToInt(textBuffer);
        } else if (elName.equalsIgnoreCase("SPCachingType")) {
          // SPCachingType and CT both write version, so the one that closes later wins.
          currentProgram.version = bufferToInt(textBuffer);
        } else if (elName.equalsIgnoreCase("CT")) {
          currentProgram.version = bufferToInt(textBuffer);
        } else if (elName.equalsIgnoreCase("TargetColorScheme")) {
          // Sets textHex to the same value as bgHex; an SC element that closes afterwards replaces
          // textHex, and one that closed earlier is overwritten here.
          currentProgram.bgHex = bufferToString(textBuffer);
          currentProgram.textHex = currentProgram.bgHex;
        } else if (elName.equalsIgnoreCase("SC")) {
          currentProgram.textHex = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("PosC")) {
          currentProgram.buttonHex = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("NegC")) {
          currentProgram.linkHex = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("InfoC")) {
          currentProgram.accentHex = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("WarnC")) {
          currentProgram.headerHex = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("TargetTextColor")) {
          currentProgram.tintHex = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("DefaultBackgroundImageType")) {
          currentProgram.displayOrder = bufferToInt(textBuffer);
        } else if (elName.equalsIgnoreCase("CPRN")) {
          // Without oirFlag, CPRN becomes startDate and endDate is reset: CPRN 42 gives startDate
          // 42 and endDate 0. With oirFlag, 42 goes to endDate and startDate keeps the stored
          // value.
          this.prn = bufferToLong(textBuffer);
          if (!oirFlag) {
            currentProgram.startDate = this.prn;
            currentProgram.endDate = 0;
          } else {
            currentProgram.endDate = this.prn;
          }
        } else if (elName.equalsIgnoreCase("PRN")) {
          // PRN only updates the prn field and is never copied into the program.
          this.prn = bufferToLong(textBuffer);
        } else if (elName.equalsIgnoreCase("IsRental")) {
          currentProgram.pinned = bufferToBoolean(textBuffer);
        } else if (elName.equalsIgnoreCase("WIFN")) {
          // WIFN and WIFNiOS7 both fill programName, as do the CTIFN pair for fallbackText and the
          // SIFN pair for tagline; the later element wins each time.
          currentProgram.programName = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("WIFNiOS7")) {
          currentProgram.programName = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("WGID")) {
          currentProgram.createdAt = bufferToLong(textBuffer);
        } else if (elName.equalsIgnoreCase("OTID")) {
          currentProgram.updatedAt = bufferToLong(textBuffer);
        } else if (elName.equalsIgnoreCase("IsRestrictedProgram")) {
          currentProgram.locked = bufferToBoolean(textBuffer);
        } else if (elName.equalsIgnoreCase("AccessCodePromptText")) {
          currentProgram.locale = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("RestrictedProgramAccessCode")) {
          currentProgram.theme = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("ET")) {
          currentProgram.programType = bufferToInt(textBuffer);
        } else if (elName.equalsIgnoreCase("EIP")) {
          currentProgram.carousel = bufferToBoolean(textBuffer);
        } else if (elName.equalsIgnoreCase("EventAZR")) {
          currentProgram.category = bufferToInt(textBuffer);
        } else if (elName.equalsIgnoreCase("EventWiFiSSID")) {
          currentProgram.userName = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("EventScheduleData")) {
          currentProgram.userEmail = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("RefreshedByCS")) {
          // Overrides the offline value set when ID closed, if this element closes after ID.
          currentProgram.offline = bufferToBoolean(textBuffer);
        }
        // Caption fields
        else if (elName.equalsIgnoreCase("CBIFN")) {
          currentProgram.fallbackLabel = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("CTIFN")) {
          currentProgram.fallbackText = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("CTIFNiOS7")) {
          currentProgram.fallbackText = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("ShowNonEventIfGPSNotAvail")) {
          currentProgram.tabbed = bufferToBoolean(textBuffer);
        } else if (elName.equalsIgnoreCase("LSDID")) {
          currentProgram.titleOverride = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("HSDID")) {
          currentProgram.subtitleOverride = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("WMIFN")) {
          currentProgram.watermarkImageFn = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("GBIFN")) {
          currentProgram.footerOverride = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("SIFN")) {
          currentProgram.tagline = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("SIFNiOS7")) {
          currentProgram.tagline = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("GPSAIM")) {
          currentProgram.columns = bufferToInt(textBuffer);
        } else if (elName.equalsIgnoreCase("TMS")) {
          currentProgram.rows = bufferToInt(textBuffer);
        } else if (elName.equalsIgnoreCase("IPP")) {
          // Sets the session-wide anyProgramEnabled when any program is enabled; nothing here ever
          // sets it back to false.
          currentProgram.enabled = bufferToBoolean(textBuffer);
          if (currentProgram.enabled)
            appState.anyProgramEnabled = true;
        } else if (elName.equalsIgnoreCase("CFL1")) {
          currentProgram.shortName = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("CFL2")) {
          currentProgram.longName = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("CFL3")) {
          currentProgram.slug = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("CFL4")) {
          currentProgram.code = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("SN")) {
          currentProgram.token = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("SO")) {
          currentProgram.level = bufferToInt(textBuffer);
        } else if (elName.equalsIgnoreCase("TPST")) {
          currentProgram.channel = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("TPSD")) {
          currentProgram.region = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("BBB")) {
          currentProgram.flagA = bufferToBoolean(textBuffer);
        } else if (elName.equalsIgnoreCase("PFF")) {
          currentProgram.flagC = bufferToBoolean(textBuffer);
        } else if (elName.equalsIgnoreCase("IF")) {
          // Include files are read from the attributes in startElement
        } else if (elName.equalsIgnoreCase("SPN")) {
          currentProgram.flagE = bufferToBoolean(textBuffer);
        } else if (elName.equalsIgnoreCase("Tags")) {
          currentProgram.label = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("SLP")) {
          currentProgram.flagF = bufferToBoolean(textBuffer);
        } else if (elName.equalsIgnoreCase("T1N")) {
          currentProgram.ownerId = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("T1V")) {
          currentProgram.ownerName = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("T2N")) {
          currentProgram.host = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("T2V")) {
          currentProgram.secondaryTitle = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("T3N")) {
          currentProgram.path = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("T3V")) {
          currentProgram.query = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("T4N")) {
          currentProgram.fragment = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("T4V")) {
          currentProgram.scheme = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("WFP")) {
          currentProgram.flagG = bufferToBoolean(textBuffer);
        } else if (elName.equalsIgnoreCase("WPTD")) {
          currentProgram.ratio = bufferToDouble(textBuffer);
        } else if (elName.equalsIgnoreCase("RMAC")) {
          currentProgram.iconSet = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("Opt")) {
          currentProgram.settingsPath = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("IAPTitle")) {
          currentProgram.mode = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("IAPProdIdent")) {
          currentProgram.mode2 = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("IAPExpiry")) {
          currentProgram.index = bufferToInt(textBuffer);
        } else if (elName.equalsIgnoreCase("IAPPrice")) {
          currentProgram.scale = bufferToDouble(textBuffer);
        } else if (elName.equalsIgnoreCase("LSOMID")) {
          currentProgram.minTime = bufferToLong(textBuffer);
        } else if (elName.equalsIgnoreCase("RSOMID")) {
          currentProgram.maxTime = bufferToLong(textBuffer);
        } else if (elName.equalsIgnoreCase("GAID")) {
          currentProgram.cacheKey = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("DF")) {
          currentProgram.cacheDir = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("CFRN")) {
          currentProgram.credentialSecret = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("CFN")) {
          currentProgram.credentialId = bufferToString(textBuffer);
        } else if (elName.equalsIgnoreCase("ZOpt")) {
          currentProgram.json = bufferToJson(textBuffer);
        } else if (elName.equalsIgnoreCase("Program")) {
          this.parseState = 0;
          // Check for existing program to remove to prevent duplication
          for (Iterator<AppConfig> iter = this.appState.programs.iterator(); iter.hasNext();) {
            AppConfig prg = iter.next();
            if (currentProgram.programId == prg.programId) {
              iter.remove();
            }
          }
          this.appState.programs.addElement(currentProgram);
          // Cleared together with oirFlag so that neither the object nor the flag carries over
          // into the next Program.
          currentProgram = null;
          oirFlag = false;
        } else {
          // Attribute-only elements set suppressUnknownLog and skip this log; other unmatched
          // names, such as the ID-list containers' own children, would reach it in state 1.
          if (!suppressUnknownLog)
            Log.e(getClass().getName(), "Element name <" + elName + "> not found");
        }

      break;
    // Inside a list container, an ID element means one child ID for the current program rather
    // than the program's own ID; the container's own closing tag returns the state to 1.
    case 2:
      // ID elements inside ProgramBanners
      if (elName.equalsIgnoreCase("ID")) {
        // The vector is created on first use because startElement set it to null when Programs
        // opened.
        TimeWindow banner = new TimeWindow();
        if (this.appState.programBanners == null) {
          this.appState.programBanners = new Vector<TimeWindow>();
        }
        banner.programId = currentProgram.programId;
        banner.bannerId = bufferToLong(textBuffer);
        this.appState.programBanners.addElement(banner);

      } else if (elName.equalsIgnoreCase("ProgramBanners")) {
        this.parseState = 1;
      }
      break;
    case 3:
      // ID elements inside ProgramPlayers
      if (elName.equalsIgnoreCase("ID")) {
        if (this.appState.programPlayers == null) {
          this.appState.programPlayers = new Vector<Range>();
        }
        Range player = new Range();
        player.programId = currentProgram.programId;
        player.playerId = bufferToLong(textBuffer);
        this.appState.programPlayers.addElement(player);

      } else if (elName.equalsIgnoreCase("ProgramPlayers")) {
        this.parseState = 1;
      }
      break;
    case 4:
      // ID elements inside ProgramObjects
      if (elName.equalsIgnoreCase("ID")) {
        if (this.appState.programObjects == null) {
          this.appState.programObjects = new Vector<Interval>();
        }
        Interval object = new Interval();
        object.programId = currentProgram.programId;
        object.objectId = bufferToLong(textBuffer);
        this.appState.programObjects.addElement(object);
      } else if (elName.equalsIgnoreCase("ProgramObjects")) {
        this.parseState = 1;
      }
      break;
    case 5:
      // ID elements inside ProgramTours
      if (elName.equalsIgnoreCase("ID")) {
        if (this.appState.programTours == null) {
          this.appState.programTours = new Vector<Pair>();
        }
        Pair tour = new Pair();
        tour.programId = currentProgram.programId;
        tour.tourId = bufferToLong(textBuffer);

        this.appState.programTours.addElement(tour);
      } else if (elName.equalsIgnoreCase("ProgramTours")) {
        this.parseState = 1;
      }
      break;
    case 6:
      // ID elements inside ProgramTrackedObjects
      if (elName.equalsIgnoreCase("ID")) {
        if (this.appState.programTrackedObjects == null) {
          this.appState.programTrackedObjects = new Vector<Offset>();
        }
        Offset trackedObject = new Offset();
        trackedObject.programId = currentProgram.programId;
        trackedObject.trackedObjectId = bufferToLong(textBuffer);
        this.appState.programTrackedObjects.addElement(trackedObject);
      } else if (elName.equalsIgnoreCase("ProgramTrackedObjects")) {
        this.parseState = 1;
      }
      break;
    case 7:
      // PiBNID elements inside ProgramiBeaconNotificationsAndroid
      if (elName.equalsIgnoreCase("PiBNID")) {
        if (this.appState.programIBeaconNotifications == null) {
          this.appState.programIBeaconNotifications = new Vector<Bounds>();
        }
        Bounds notificationAndroid = new Bounds();
        notificationAndroid.programId = currentProgram.programId;
        notificationAndroid.notificationId = bufferToLong(textBuffer);
        this.appState.programIBeaconNotifications.addElement(notificationAndroid);
      } else if (elName.equalsIgnoreCase("ProgramiBeaconNotificationsAndroid")) {
        this.parseState = 1;
      }
      break;
    }
    // End of CS2Payload
    if (elName.equalsIgnoreCase("CS2Payload")) {
      saveParsedPrograms();
      finished = true;
    }
  }

  @Override
  public void startElement(String namespaceURL, String localName, String qName, Attributes atts) {
    // Reset at every start tag, so only the attribute-only branches below turn log suppression on
    // for the element they just opened.
    suppressUnknownLog = false;
    switch (parseState) {
    case 0:
      // A Programs element starts a clean set: every child vector and the program list become
      // null, so only this payload's records are saved.
      if (localName.equalsIgnoreCase("Programs")) {
        this.appState.programBanners = null;
        this.appState.programIntroPages = null;
        this.appState.programScoresMenuItems = null;
        this.appState.programNewsMenuItems = null;
        this.appState.programTeamMenuItems = null;
        this.appState.programSearchMenuItems = null;
        this.appState.programMoreMenuItems = null;
        this.appState.programSomMenuItems = null;
        this.appState.programTourMenuItems = null;
        this.appState.programObjects = null;
        this.appState.programTrackedObjects = null;
        this.appState.programTours = null;
        this.appState.programPlayers = null;
        this.appState.programActivities = null;
        this.appState.programIncludeFiles = null;
        this.appState.programIBeaconNotifications = null;
        this.appState.programWebFolders = null;

        this.appState.programs = null;
      } else if (localName.equalsIgnoreCase("Program")) {
        this.parseState = 1;
        if (this.appState.programs == null) {
          this.appState.programs = new Vector<AppConfig>();
        }
        currentProgram = new AppConfig();
      }
      break;
    case 1:
      // Program fields
      if (localName.equalsIgnoreCase("EventGPS")) {
        currentProgram.latitude = stringToDouble(atts.getValue("Lat"));
        currentProgram.longitude = stringToDouble(atts.getValue("Lon"));
        suppressUnknownLog = true;
      } else if (localName.equalsIgnoreCase("ProgramIntroPage")) {
        RetryState introPage = new RetryState();
        if (this.appState.programIntroPages == null) {
          this.appState.programIntroPages = new Vector<RetryState>();
        }
        introPage.programId = currentProgram.programId;
        introPage.introPageId = stringToLong(atts.getValue("ID"));
        introPage.targetSequence = stringToInt(atts.getValue("TS"));
        introPage.mioFlag = stringToBoolean(atts.getValue("MIO"));
        this.appState.programIntroPages.addElement(introPage);
        suppressUnknownLog = true;

      } else if (localName.equalsIgnoreCase("ProgramScoresMenuItem")) {
        Counters scmenu = new Counters();
        if (this.appState.programScoresMenuItems == null) {
          this.appState.programScoresMenuItems = new Vector<Counters>();
        }
        scmenu.programId = currentProgram.programId;
        // GPID is the item's own ID and PGPID its parent's ID; the same pair is read for the
        // scores, news, search, team, more and slide-out menus.
        scmenu.menuItemId = stringToLong(atts.getValue("GPID"));
        scmenu.parentMenuItemId = stringToLong(atts.getValue("PGPID"));
        scmenu.targetSequence = stringToInt(atts.getValue("TS"));
        this.appState.programScoresMenuItems.addElement(scmenu);
        suppressUnknownLog = true;

      } else if (localName.equalsIgnoreCase("ProgramNewsMenuItem")) {
        MediaRecord newsMenu = new MediaRecord();
        if (this.appState.programNewsMenuItems == null) {
          this.appState.programNewsMenuItems = new Vector<MediaRecord>();
        }
        newsMenu.programId = currentProgram.programId;
        newsMenu.menuItemId = stringToLong(atts.getValue("GPID"));
        newsMenu.parentMenuItemId = stringToLong(atts.getValue("PGPID"));
        newsMenu.targetSequence = stringToInt(atts.getValue("TS"));
        this.appState.programNewsMenuItems.addElement(newsMenu);
        suppressUnknownLog = true;

      } else if (localName.equalsIgnoreCase("ProgramSearchMenuItem")) {
        Metrics searchMenu = new Metrics();
        if (this.appState.programSearchMenuItems == null) {
          this.appState.programSearchMenuItems = new Vector<Metrics>();
        }
        searchMenu.programId = currentProgram.programId;
        searchMenu.menuItemId = stringToLong(atts.getValue("GPID"));
        searchMenu.parentMenuItemId = stringToLong(atts.getValue("PGPID"));
        searchMenu.targetSequence = stringToInt(atts.getValue("TS"));
        this.appState.programSearchMenuItems.addElement(searchMenu);
        suppressUnknownLog = true;

      } else if (localName.equalsIgnoreCase("ProgramTeamMenuItem")) {
        Sample teamMenu = new Sample();
        if (this.appState.programTeamMenuItems == null) {
          this.appState.programTeamMenuItems = new Vector<Sample>();
        }
        teamMenu.programId = currentProgram.programId;
        teamMenu.menuItemId = stringToLong(atts.getValue("GPID"));
        teamMenu.parentMenuItemId = stringToLong(atts.getValue("PGPID"));
        teamMenu.sequence = stringToInt(atts.getValue("TS"));
        this.appState.programTeamMenuItems.addElement(teamMenu);
        suppressUnknownLog = true;

      } else if (localName.equalsIgnoreCase("ProgramMoreMenuItem")) {
        ScheduleEntry menuItem = new ScheduleEntry();
        if (this.appState.programMoreMenuItems == null) {
          this.appState.programMoreMenuItems = new Vector<ScheduleEntry>();
        }
        menuItem.programId = currentProgram.programId;
        menuItem.menuItemId = stringToLong(atts.getValue("GPID"));
        menuItem.parentMenuItemId = stringToLong(atts.getValue("PGPID"));
        menuItem.targetSequence = stringToInt(atts.getValue("TS"));
        this.appState.programMoreMenuItems.addElement(menuItem);
        suppressUnknownLog = true;

      } else if (localName.equalsIgnoreCase("ProgramTourMenuItem")) {
        Slot tourItem = new Slot();
        if (this.appState.programTourMenuItems == null) {
          this.appState.programTourMenuItems = new Vector<Slot>();
        }
        tourItem.programId = currentProgram.programId;
        tourItem.tourMenuItemId = stringToLong(atts.getValue("TMID"));
        tourItem.sequence = stringToInt(atts.getValue("TS"));
        this.appState.programTourMenuItems.addElement(tourItem);
        suppressUnknownLog = true;

      } else if (localName.equalsIgnoreCase("ProgramSOMMenuItem")) {
        Viewport menu = new Viewport();
        if (this.appState.programSomMenuItems == null) {
          this.appState.programSomMenuItems = new Vector<Viewport>();
        }
        menu.programId = currentProgram.programId;
        menu.menuPosition = stringToInt(atts.getValue("POS"));
        menu.menuItemId = stringToLong(atts.getValue("GPID"));
        menu.parentMenuItemId = stringToLong(atts.getValue("PGPID"));
        menu.targetSequence = stringToInt(atts.getValue("TS"));
        this.appState.programSomMenuItems.addElement(menu);
        suppressUnknownLog = true;

      } else if (localName.equalsIgnoreCase("ProgramObjects")) {
        this.parseState = 4;
      } else if (localName.equalsIgnoreCase("ProgramBanners")) {
        this.parseState = 2;
      } else if (localName.equalsIgnoreCase("ProgramPlayers")) {
        this.parseState = 3;
      } else if (localName.equalsIgnoreCase("ProgramTours")) {
        this.parseState = 5;
      } else if (localName.equalsIgnoreCase("ProgramTrackedObjects")) {
        this.parseState = 6;
      } else if (localName.equalsIgnoreCase("ProgramiBeaconNotificationsAndroid")) {
        this.parseState = 7;

      } else if (localName.equalsIgnoreCase("ProgramActivity")) {
        SyncStamp activity = new SyncStamp();
        if (this.appState.programActivities == null) {
          this.appState.programActivities = new Vector<SyncStamp>();
        }
        activity.programId = currentProgram.programId;
        activity.activityId = stringToLong(atts.getValue("ID"));
        activity.targetSequence = stringToInt(atts.getValue("TS"));
        this.appState.programActivities.addElement(activity);
        suppressUnknownLog = true;

      } else if (localName.equalsIgnoreCase("IF")) {
        DownloadItem ifx = new DownloadItem();
        if (this.appState.programIncludeFiles == null) {
          this.appState.programIncludeFiles = new Vector<DownloadItem>();
        }
        ifx.programId = currentProgram.programId;
        ifx.includeFileName = atts.getValue("IFN");
        ifx.referenceFileName = atts.getValue("RFN");
        ifx.includeInAllHtmlPages = stringToBoolean(atts.getValue("IAH"));
        ifx.overrideAppEmbeddedImage = stringToBoolean(atts.getValue("OAEI"));
        ifx.webFolderId = stringToLong(atts.getValue("WID"));
        ifx.subDirectory = atts.getValue("SD");
        ifx.fontFullName = atts.getValue("FontFullName");
        this.appState.programIncludeFiles.addElement(ifx);
        suppressUnknownLog = true;

      } else if (localName.equalsIgnoreCase("PWF")) {
        ProgramDescriptor webFolder = new ProgramDescriptor();
        if (this.appState.programWebFolders == null) {
          this.appState.programWebFolders = new Vector<ProgramDescriptor>();
        }
        webFolder.programID = currentProgram.programId;
        webFolder.webFolderID = stringToLong(atts.getValue("ID"));
        webFolder.name = atts.getValue("Name");
        webFolder.configXMLFN = atts.getValue("OFN");
        this.appState.programWebFolders.addElement(webFolder);
        suppressUnknownLog = true;
      }
      break;
    }
    // A fresh buffer for every element inside a Program; in state 0 the old buffer is kept, but
    // characters ignores all text then anyway.
    if (this.parseState != 0) {
      textBuffer = new StringBuffer();
    }
  }

}
