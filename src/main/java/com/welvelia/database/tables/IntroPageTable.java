/*
 * Maps intro page records between the CM_INTROPAGE SQLite table and PageOptions objects. The
 * constructor gives the gateway the table name, key column, select list, insert clause and update
 * clause. Reads go through loadById, which passes this object as the RowBinding so that readRow
 * fills introPage. Writes go through saveIntroPage, which puts a record in introPage and passes
 * this object so that bindValues can supply the placeholder values. The introPage field is the
 * state these paths share, and callers read the result back through getIntroPage.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.activities.common.Options;
import com.welvelia.model.PageOptions;
import com.welvelia.model.Session;

import java.util.Vector;

public class IntroPageTable extends TableGateway implements RowBinding {
    private static final String TAG = IntroPageTable.class.getSimpleName();
    /**
     * The single record being read or written. It is held by reference and is not copied, so both
     * reads and writes act on the caller's own object.
     */
    private PageOptions introPage;
    /**
     * When non-null, readRow hands each parsed row to this list and clears introPage afterwards.
     */
    private Vector<PageOptions> introPageList;

    public IntroPageTable() {
        // The session id is read while the table is constructed, so Session must already hold a
        // sessionState, or this line throws. The column strings must stay in step with each other.
        // The select list and the insert list both name the same 48 columns, and the values clause
        // has 48 placeholders (10+10+9+10+9). The update clause assigns the 46 columns other than
        // IntroPageID and organizationID. Adding a column means changing all four strings, plus
        // bindValues and readRow.
        super.setTableInfo(Session.getInstance().sessionState.getId(),
                "CM_INTROPAGE",
                "IntroPageID",
                "IntroPageID, " +
                        "organizationID, " +
                        "TargetTitle, " +
                        "TargetDescription, " +
                        "Type, " +
                        "BackgroundImageFN, " +
                        "VisitLengthOverrideList, " +
                        "BarCodeImage, " +
                        "GuideID, " +
                        "ClickThruURL, " +
                        "SurveyID, " +
                        "ShowBanner, " +
                        "CapturePostalCode, " +
                        "CapturePhoneNumber, " +
                        "EntryRequired, " +
                        "Field1Text, " +
                        "Field1Type, " +
                        "Field2Text, " +
                        "Field2Type, " +
                        "Field3Text, " +
                        "Field3Type, " +
                        "Field4Text, " +
                        "Field4Type, " +
                        "AllFieldsTextColor, " +
                        "ValidationData, " +
                        "HTMLPageID, " +
                        "EventType, " +
                        "UseEmbeddedBrowser, " +
                        "EffectiveFromDate, " +
                        "EffectiveToDate, " +
                        "Level1MapImageFN, " +
                        "Level2MapImageFN, " +
                        "Level3MapImageFN, " +
                        "Level4MapImageFN, " +
                        "Level5MapImageFN, " +
                        "Level6MapImageFN, " +
                        "CustomTitleBackgroundImageFN, " +
                        "SuppressTitleSubtitleText, " +
                        "SuppressSubtitleLine, " +
                        "UpperHTMLPageID, " +
                        "UpperHTMLSectionHeight, " +
                        "ReverseNavBarColor, " +
                        "Options, " +
                        "ContestPromoAlwaysValid, " +
                        "ContestPromoExpirationDateTime, " +
                        "OverridePulsatingRingColor, " +
                        "OverrideMarbleImageFN, " +

                        "googleAnalyticsScreenName",
                "(" +
                        "IntroPageID, " +
                        "organizationID, " +
                        "TargetTitle, " +
                        "TargetDescription, " +
                        "Type, " +
                        "BackgroundImageFN, " +
                        "VisitLengthOverrideList, " +
                        "BarCodeImage, " +
                        "GuideID, " +
                        "ClickThruURL, " +
                        "SurveyID, " +
                        "ShowBanner, " +
                        "CapturePostalCode, " +
                        "CapturePhoneNumber, " +
                        "EntryRequired, " +
                        "Field1Text, " +
                        "Field1Type, " +
                        "Field2Text, " +
                        "Field2Type, " +
                        "Field3Text, " +
                        "Field3Type, " +
                        "Field4Text, " +
                        "Field4Type, " +
                        "AllFieldsTextColor, " +
                        "ValidationData, " +
                        "HTMLPageID, " +
                        "EventType, " +
                        "UseEmbeddedBrowser, " +
                        "EffectiveFromDate, " +
                        "EffectiveToDate, " +
                        "Level1MapImageFN, " +
                        "Level2MapImageFN, " +
                        "Level3MapImageFN, " +
                        "Level4MapImageFN, " +
                        "Level5MapImageFN, " +
                        "Level6MapImageFN, " +
                        "CustomTitleBackgroundImageFN, " +
                        "SuppressTitleSubtitleText, " +
                        "SuppressSubtitleLine, " +
                        "UpperHTMLPageID, " +
                        "UpperHTMLSectionHeight, " +
                        "ReverseNavBarColor, " +
                        "Options, " +
                        "ContestPromoAlwaysValid, " +
                        "ContestPromoExpirationDateTime, " +
                        "OverridePulsatingRingColor, " +
                        "OverrideMarbleImageFN, " +
                        "googleAnalyticsScreenName" +
                        ") " +
                        "values(?,?,?,?,?,?,?,?,?,?, " +
                        "?,?,?,?,?,?,?,?,?,?, " +
                        "?,?,?,?,?,?,?,?,?, " +
                        "?,?,?,?,?,?,?,?,?,?, " +
                        "?,?,?,?,?,?,?,?,?)",
                "TargetTitle=?, " +
                        "TargetDescription=?, " +
                        "Type=?, " +
                        "BackgroundImageFN=?, " +
                        "VisitLengthOverrideList=?, " +
                        "BarCodeImage=?, " +
                        "GuideID=?, " +
                        "ClickThruURL=?, " +
                        "SurveyID=?, " +
                        "ShowBanner=?, " +
                        "CapturePostalCode=?, " +
                        "CapturePhoneNumber=?, " +
                        "EntryRequired=?, " +
                        "Field1Text=?, " +
                        "Field1Type=?, " +
                        "Field2Text=?, " +
                        "Field2Type=?, " +
                        "Field3Text=?, " +
                        "Field3Type=?, " +
                        "Field4Text=?, " +
                        "Field4Type=?, " +
                        "AllFieldsTextColor=?, " +
                        "ValidationData=?, " +
                        "HTMLPageID=?, " +
                        "EventType=?, " +
                        "UseEmbeddedBrowser=?, " +
                        "EffectiveFromDate=?, " +
                        "EffectiveToDate=?, " +
                        "Level1MapImageFN=?, " +
                        "Level2MapImageFN=?, " +
                        "Level3MapImageFN=?, " +
                        "Level4MapImageFN=?, " +
                        "Level5MapImageFN=?, " +
                        "Level6MapImageFN=?, " +

                        "  CustomTitleBackgroundImageFN=?, " +
                        "SuppressTitleSubtitleText=?, " +
                        "SuppressSubtitleLine=?, " +
                        "UpperHTMLPageID=?, " +
                        "UpperHTMLSectionHeight=?, " +
                        "ReverseNavBarColor=?, " +
                        "Options=?, " +
                        "ContestPromoAlwaysValid=?, " +
                        "ContestPromoExpirationDateTime=?, " +
                        "OverridePulsatingRingColor=?, " +
                        "OverrideMarbleImageFN=?, " +
                        "googleAnalyticsScreenName=?");
    }

    /**
     * Binds the 46 non-key fields, starting at position, and returns the next free position. For
     * example, a start of 1 fills parameters 1 through 46 and returns 47. Placeholders are filled
     * by index and not by name, so this order must match the update clause and the insert column
     * list after its first two columns. introPage must be set first, through setIntroPage,
     * saveIntroPage or a prior read, or the first field access throws.
     */
    @Override
    public int bindValues(SQLiteStatement stmt, int position) {
        super.bindString(position++, stmt, introPage.targetTitle);
        super.bindString(position++, stmt, introPage.targetDescription);
        super.bindInt(position++, stmt, introPage.type);
        super.bindString(position++, stmt, introPage.backgroundImageFn);
        super.bindString(position++, stmt, introPage.visitLengthOverrideList);
        super.bindString(position++, stmt, introPage.barCodeImage);
        // The id-valued fields (GuideID, SurveyID, HTMLPageID and UpperHTMLPageID) go through
        // bindId rather than bindInt. This keeps them consistent with how readRow reads them as
        // longs.
        super.bindId(position++, stmt, introPage.guideId);
        super.bindString(position++, stmt, introPage.clickThruUrl);
        super.bindId(position++, stmt, introPage.surveyId);
        super.bindBoolean(position++, stmt, introPage.showBanner);
        super.bindBoolean(position++, stmt, introPage.capturePostalCode);
        super.bindBoolean(position++, stmt, introPage.capturePhoneNumber);
        super.bindBoolean(position++, stmt, introPage.entryRequired);
        super.bindString(position++, stmt, introPage.field1Text);
        super.bindInt(position++, stmt, introPage.field1Type);
        super.bindString(position++, stmt, introPage.field2Text);
        super.bindInt(position++, stmt, introPage.field2Type);
        super.bindString(position++, stmt, introPage.field3Text);
        super.bindInt(position++, stmt, introPage.field3Type);
        super.bindString(position++, stmt, introPage.field4Text);
        super.bindInt(position++, stmt, introPage.field4Type);
        super.bindString(position++, stmt, introPage.allFieldsTextColor);
        super.bindString(position++, stmt, introPage.validationData);
        super.bindId(position++, stmt, introPage.htmlPageId);
        super.bindInt(position++, stmt, introPage.eventType);
        super.bindBoolean(position++, stmt, introPage.useEmbeddedBrowser);
        super.bindString(position++, stmt, introPage.effectiveFromDate);
        super.bindString(position++, stmt, introPage.effectiveToDate);
        super.bindString(position++, stmt, introPage.level1MapImageFn);
        super.bindString(position++, stmt, introPage.level2MapImageFn);
        super.bindString(position++, stmt, introPage.level3MapImageFn);
        super.bindString(position++, stmt, introPage.level4MapImageFn);
        super.bindString(position++, stmt, introPage.level5MapImageFn);
        super.bindString(position++, stmt, introPage.level6MapImageFn);
        super.bindString(position++, stmt, introPage.customTitleBackgroundImageFn);
        super.bindBoolean(position++, stmt, introPage.suppressTitleSubtitleText);
        super.bindBoolean(position++, stmt, introPage.suppressSubtitleLine);
        super.bindId(position++, stmt, introPage.upperHtmlPageId);
        super.bindInt(position++, stmt, introPage.upperHtmlSectionHeight);
        super.bindBoolean(position++, stmt, introPage.reverseNavBarColor);
        // Only the raw optionsString is written. The parsed options object is not consulted here,
        // so a change made only to options is not stored unless optionsString is updated to match.
        super.bindString(position++, stmt, introPage.optionsString);
        super.bindBoolean(position++, stmt, introPage.contestPromoAlwaysValid);
        super.bindString(position++, stmt, introPage.contestPromoExpirationDateTime);
        super.bindString(position++, stmt, introPage.overridePulsatingRingColor);
        super.bindString(position++, stmt, introPage.overrideMarbleImageFn);
        super.bindString(position++, stmt, introPage.googleAnalyticsScreenName);
        return position;
    }

    /**
     * Returns null when no record is held, and also when the held record has introPageId 0. So a
     * freshly constructed PageOptions that never received an id counts as absent. A record with
     * any other id is returned as the same object the table holds.
     */
    public PageOptions getIntroPage() {
        if (introPage != null && introPage.introPageId == 0) return null;

        return introPage;
    }

    /**
     * Runs the gateway's select for recordID, with this object as the row reader. It then returns
     * this, so that a load can be chained, as in new IntroPageTable().loadById(id).getIntroPage().
     */
    public IntroPageTable loadById(long recordID) {
        super.queryAndParse(buildSelectQuery(recordID), this);
        return this;
    }

    /**
     * Stores the reference only. Later bindValues calls read whatever the object's fields hold at
     * that moment, not their values at this call.
     */
    public IntroPageTable setIntroPage(PageOptions introPage) {
        this.introPage = introPage;
        return this;
    }

    /**
     * Copies one cursor row into introPage. The values are looked up by column name, so the order
     * of these reads does not matter, unlike the order in bindValues. When no list is set, each
     * row overwrites the same object, so after several rows only the last one's values remain.
     */
    @Override
    public void readRow(CursorReader cursor) {
        // lazy load
        if (introPage == null) {
            // Allocation happens only when nothing is held. An object given earlier through
            // setIntroPage or saveIntroPage is reused and overwritten in place, and the caller
            // sees the loaded values in that object.
            introPage = new PageOptions();
        }
        // Unlike bindValues, the read also fills the key and organization fields. A loaded object
        // therefore carries its own introPageId, which saveIntroPage later uses as the row id.
        introPage.introPageId = cursor.getLong("IntroPageID");
        introPage.organizationId = cursor.getLong("OrganizationID");
        introPage.targetTitle = cursor.getString("TargetTitle");
        introPage.targetDescription = cursor.getString("TargetDescription");
        introPage.type = cursor.getInt("Type");
        introPage.backgroundImageFn = cursor.getString("BackgroundImageFN");
        introPage.visitLengthOverrideList = cursor.getString("VisitLengthOverrideList");
        introPage.barCodeImage = cursor.getString("BarCodeImage");
        introPage.guideId = cursor.getLong("GuideID");
        introPage.clickThruUrl = cursor.getString("ClickThruURL");
        introPage.surveyId = cursor.getLong("SurveyID");
        introPage.showBanner = cursor.getBoolean("ShowBanner");
        introPage.capturePostalCode = cursor.getBoolean("CapturePostalCode");
        introPage.capturePhoneNumber = cursor.getBoolean("CapturePhoneNumber");
        introPage.entryRequired = cursor.getBoolean("EntryRequired");
        introPage.field1Text = cursor.getString("Field1Text");
        introPage.field1Type = cursor.getInt("Field1Type");
        introPage.field2Text = cursor.getString("Field2Text");
        introPage.field2Type = cursor.getInt("Field2Type");
        introPage.field3Text = cursor.getString("Field3Text");
        introPage.field3Type = cursor.getInt("Field3Type");
        introPage.field4Text = cursor.getString("Field4Text");
        introPage.field4Type = cursor.getInt("Field4Type");
        introPage.allFieldsTextColor = cursor.getString("AllFieldsTextColor");
        introPage.validationData = cursor.getString("ValidationData");
        introPage.htmlPageId = cursor.getLong("HTMLPageID");
        // The two effective dates are read before EventType, which is a different order from
        // bindValues. This does no harm, because each value is fetched by its column name.
        introPage.effectiveFromDate = cursor.getString("EffectiveFromDate");
        introPage.effectiveToDate = cursor.getString("EffectiveToDate");
        introPage.eventType = cursor.getInt("EventType");
        introPage.useEmbeddedBrowser = cursor.getBoolean("UseEmbeddedBrowser");
        introPage.level1MapImageFn = cursor.getString("Level1MapImageFN");
        introPage.level2MapImageFn = cursor.getString("Level2MapImageFN");
        introPage.level3MapImageFn = cursor.getString("Level3MapImageFN");
        introPage.level4MapImageFn = cursor.getString("Level4MapImageFN");
        introPage.level5MapImageFn = cursor.getString("Level5MapImageFN");
        introPage.level6MapImageFn = cursor.getString("Level6MapImageFN");
        introPage.customTitleBackgroundImageFn = cursor.getString("CustomTitleBackgroundImageFN");
        introPage.suppressTitleSubtitleText = cursor.getBoolean("SuppressTitleSubtitleText");
        introPage.suppressSubtitleLine = cursor.getBoolean("SuppressSubtitleLine");
        introPage.upperHtmlPageId = cursor.getLong("UpperHTMLPageID");
        introPage.upperHtmlSectionHeight = cursor.getInt("UpperHTMLSectionHeight");
        introPage.reverseNavBarColor = cursor.getBoolean("ReverseNavBarColor");
        introPage.optionsString = cursor.getString("Options");
        // The options object is rebuilt from the stored string on each read. After a load it
        // therefore matches the Options column exactly, with no stale parsed state from an earlier
        // record.
        introPage.options = new Options(introPage.optionsString);
        introPage.contestPromoAlwaysValid = cursor.getBoolean("contestPromoAlwaysValid");
        introPage.contestPromoExpirationDateTime = cursor.getString("ContestPromoExpirationDateTime");
        introPage.overridePulsatingRingColor = cursor.getString("OverridePulsatingRingColor");
        introPage.overrideMarbleImageFn = cursor.getString("OverrideMarbleImageFN");
        introPage.googleAnalyticsScreenName = cursor.getString("GoogleAnalyticsScreenName");
        // Handing the object to the list and then clearing the field makes the next readRow
        // allocate a new PageOptions. Without that step, every list element would be the same
        // object, holding the last row.
        if (introPageList != null) {
            introPageList.addElement(introPage);
            introPage = null;
        }
    }

    /**
     * Makes pageOptions the held record and copies its introPageId into the gateway's rowId before
     * calling insertOrReplaceRow. The id must therefore be set on pageOptions beforehand, and
     * passing null throws at that read. The record stays held after the write, so getIntroPage
     * returns it unless its id is 0.
     */
    public void saveIntroPage(PageOptions pageOptions) {
        introPage = pageOptions;
        rowId = introPage.introPageId;
        insertOrReplaceRow(this);
    }
}
