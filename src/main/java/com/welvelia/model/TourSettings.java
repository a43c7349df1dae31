/*
 * Holds the settings of one tour as public fields and turns its option string into layout flags.
 * loadOptions builds Options from the context field and sets adaTour, baseMenuItem, barPosition
 * and the begin button fields. It works only while options is null, so later calls leave
 * everything as first loaded, even if context has changed.
 */
package com.welvelia.model;

import com.welvelia.activities.common.Options;

import java.util.Vector;

public class TourSettings {

    private static final String TAG = TourSettings.class.getSimpleName();
    public long id = 0;
    public String name = null;
    public String title = null;
    public String body = null;
    public int level = 0;
    /**
     * Passed to Options by loadOptions, so it must be set before the first loadOptions call.
     */
    public String context = null;
    public int index = 0;
    public long createdAt = 0;
    public boolean skippable = false;
    public boolean finished = false;
    public String tag = null;
    public Vector<Zone> steps = null;
    public double scale = 0.0;
    public double ratio = 0.0;
    public long timeoutMs = 0;
    public String nextLabel = null;
    public String prevLabel = null;
    public String endLabel = null;
    public Options options = null;
    public boolean adaTour = false;
    public boolean baseMenuItem = false;
    public int barPosition = 0;
    /**
     * Stays true unless loadOptions reads "NO" for BeginButtonText.
     */
    public boolean beginButtonVisible = true;
    public String beginButtonText = null;

    public TourSettings() {}

    public void loadOptions() {
        if(options == null) {
            options = new Options(context);
            adaTour = options.getBooleanValue("ADATour");
            baseMenuItem = options.getBooleanValue("BaseMenuItem");

            // TOP gives 0, NO gives 1 and BOTTOM gives 2, ignoring case; an absent or other value
            // keeps the current barPosition (0 by default).
            String tourControlBarOption = options.getStringValue("TourControlBar");
            if(tourControlBarOption != null) {
                if(tourControlBarOption.equalsIgnoreCase("TOP")) {
                    barPosition = 0;
                } else if(tourControlBarOption.equalsIgnoreCase("NO")) {
                    barPosition = 1;
                } else if(tourControlBarOption.equalsIgnoreCase("BOTTOM")) {
                    barPosition = 2;
                }
            }

            // "NO" in any case hides the begin button and clears the text. Any other text is kept
            // as the button label, and beginButtonVisible is left as it was.
            beginButtonText = options.getStringValue("BeginButtonText");
            if(beginButtonText != null) {
                    if(beginButtonText.equalsIgnoreCase("NO")) {
                        beginButtonVisible = false;
                        beginButtonText = null;
                    }
            }
        }
    }
    public int activeZoneRadius;
    public String backgroundImageFn;
    public String customTitleBackgroundImageFn;
    public int estimatedTourLength;
    public long guideId;
    public double latitude;
    public double longitude;
    public String mapOverlayImageFn;
    public String menuItemStyle;
    public long organizationId;
    public boolean suppressSubtitleLine;
    public boolean suppressTitleSubtitleText;
    public String tags;
    public String targetDescription;
    public String targetTitle;
    public long tourId;
}
