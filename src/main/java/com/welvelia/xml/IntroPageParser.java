/*
 * Collects intro page records from an XML payload through SAX callbacks and, when the closing
 * CS2Payload tag arrives, saves them to IntroPageTable. startElement moves from state 0 to 1 on an
 * IntroPage tag and creates a new PageOptions. While in state 1, each start tag gets a fresh
 * textBuffer, characters appends to it, and endElement copies the text into the matching field of
 * currentPage. Closing IntroPage adds the page to the list and returns to state 0. Before each row
 * is saved, the barcode image is decoded from Base64 and written as a PNG, and the validation data
 * is written to a file; both fields are then replaced by local paths.
 */
package com.welvelia.xml;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.xml.sax.Attributes;

import com.welvelia.database.tables.IntroPageTable;
import com.welvelia.model.PageOptions;
import com.welvelia.model.Session;
import com.welvelia.download.FileSaver;
import com.welvelia.utilities.Base64Decoder;
import com.welvelia.utilities.CacheDirs;

public class IntroPageParser extends XmlValueHandler {

	private static final String TAG = IntroPageParser.class
			.getSimpleName();

	
	/**
	 * Holds the text of the element being read. It is replaced at each start tag in state 1, so
	 * endElement sees only the characters since the latest start tag.
	 */
	StringBuffer textBuffer = null;
	private PageOptions currentPage = null;
	/**
	 * Created on the first IntroPage tag. It stays null when the payload has none, and then
	 * initDefaults saves nothing.
	 */
	Vector<PageOptions> pages = null;
	
	private int state = 0; /* 0 (waiting for IntroPage tag), 1 (collecting IntroPage tags)*/
	
	Session config;
	
	public IntroPageParser(Context cntxt) {
		super(cntxt);
		config = Session.getInstance();
	}
	
	
	
	/**
	 * Saves every collected page through one prepared batch insert and does nothing when no pages
	 * were parsed. Any exception ends the loop and is logged, so the remaining pages are skipped,
	 * but finishBatch still runs in the finally block.
	 */
	private void initDefaults(){
		if(pages != null && pages.size() != 0) {
			IntroPageTable table = new IntroPageTable();
			table.prepareInsertStatement();
			PageOptions p = null;
			FileOutputStream out = null;
			Bitmap bitmap = null;
			try{
				for(int i = 0; i < pages.size(); i++){
					p = pages.elementAt(i);
					/* Now we must save all the images to the cache */
					if(p.barCodeImage != null && p.barCodeImage.length() > 0){
						// The name comes from the page id, so id 12 gives introPage_12_barcode.png
						// in the image cache directory. A later payload with the same id writes
						// over that file.
						String localFile = CacheDirs.imageDir + "introPage_" + p.introPageId + "_barcode.png";
						byte[] b = Base64Decoder.decode(p.barCodeImage);
						// decodeByteArray returns null for bytes that are not a decodable image.
						// In that case no file is written, but barCodeImage is still set to the
						// local path below.
						bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
						
						/* Save the image file */
						File file = new File(localFile);
						// The old file is deleted first, so the exists check below is true only
						// when the delete did not succeed.
						if(file.exists())file.delete();
						if(bitmap != null && !file.exists()){
								try {
									// If the file cannot be opened, the error is printed and only
									// this page's image is skipped; the loop goes on.
									out = new FileOutputStream(localFile);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
									out = null;
								}
								if(out != null){
								BufferedOutputStream osw = new BufferedOutputStream(out);
			               		// PNG is lossless, so Android ignores the quality value of 50 for
			               		// this format.
			               		bitmap.compress(Bitmap.CompressFormat.PNG, 50, osw);
			               		
			               		try {
			               		    osw.flush();                        //Flushes the writer stream
			               		} catch (IOException e) {
			               		    e.printStackTrace();
			               		}
				                try {
				                	osw.close();   
				                } catch (IOException e) {
				                   e.printStackTrace();
				                }
				                finally{
				                	// The finally block frees the bitmap's pixel memory even when
				                	// close fails. The bitmap must not be drawn after this.
				                	bitmap.recycle();//Releasing Bitmap memory
				                }
								}
			               	}
			               	
			               	/* The barcode is referenced by its local file path */
			                p.barCodeImage = localFile;
						}
					if(p.validationData != null && p.validationData.length() > 0){
						/* We must save the HTML Validation Data */
						String mapPath = "introPageConfigData_" + p.introPageId + ".xml";
						Log.i(TAG, "Map path:" + mapPath);
						String htmlFile = CacheDirs.htmlDir + mapPath;
						
						/* Remove the old file */
						File file = new File(mapPath);
						if(file.exists())file.delete();
						
						byte[] b = p.validationData.getBytes();
						String content = new String(b);
						// The Base64 text is decoded here, so the file holds the decoded bytes.
						FileSaver.writeBytes(Base64Decoder.decode(content), mapPath, "HtmlPage");
						
						p.validationData = htmlFile;
					}

					// The row is saved even when the image or validation steps were skipped; it
					// keeps whatever field values remain.
					table.saveIntroPage(p);
				}
			} catch(Exception e) {
					Log.e(getClass().getName(), "Save exception:" + e.getMessage());
			} finally {
				// finishBatch runs even after an exception, so the insert batch prepared above is
				// always ended.
				table.finishBatch();
			}
		} 
	}
	
	
	
	
	@Override
	public void characters(char[] ch, int start, int length) {
		// Text outside an IntroPage element is ignored because nothing is collected in state 0.
		if(state != 0) {
			if(ch != null && length != 0 && textBuffer != null) {
				try {
					// SAX may split one element's text across several calls, so each chunk is
					// appended rather than assigned.
					textBuffer.append(ch, start, length);
				} catch (Exception e){
					Log.e(getClass().getName(), "XML ch[] appending exception:" + e.getMessage());
				}
			}
		}
	}


	@Override
	/**
	 * This is the general dispatch method to update XML tags
	 */
	public void endElement(String uri, String localName, String qName) {
		// Only state 1 assigns fields. In state 0 an end tag matters only if it is CS2Payload.
		switch(state){
		case 1: /* Inside an Intro Page tag */
					// Tag names are matched ignoring case, and each name must match in full, so
					// BIFN and BIFNiOS7 go to different fields. The numeric and boolean
					// conversions come from XmlValueHandler.
					if(localName.equalsIgnoreCase("ID")){
                        currentPage.introPageId = bufferToLong(textBuffer);
                } else if(localName.equalsIgnoreCase("OID")){
                        currentPage.oid = bufferToLong(textBuffer);
                } else if(localName.equalsIgnoreCase("TT")){
                        currentPage.targetTitle = bufferToString(textBuffer);
                } else if(localName.equalsIgnoreCase("TD")){
                        currentPage.targetDescription = bufferToString(textBuffer);
                } else if(localName.equalsIgnoreCase("Type")){
                        currentPage.type = bufferToInt(textBuffer);
                } else if(localName.equalsIgnoreCase("BIFN")){
                        currentPage.backgroundImageFn = bufferToString(textBuffer);
                } else if(localName.equalsIgnoreCase("BIFNiOS7")){
                        currentPage.bifn = bufferToString(textBuffer);
                }  else if(localName.equalsIgnoreCase("VisitLengthOverrideList")){
					currentPage.visitLengthOverrideList = bufferToString(textBuffer);
				} else if(localName.equalsIgnoreCase("BarCodeImage")){
					currentPage.barCodeImage = bufferToString(textBuffer);
				} else if(localName.equalsIgnoreCase("GID")){
					currentPage.guideId = bufferToLong(textBuffer);
				} else if(localName.equalsIgnoreCase("CURL")){
					currentPage.clickThruUrl = bufferToString(textBuffer);
				} else if(localName.equalsIgnoreCase("SID")){
					currentPage.surveyId = bufferToLong(textBuffer);
				} else if(localName.equalsIgnoreCase("SB")){
					currentPage.showBanner = bufferToBoolean(textBuffer);
				} else if(localName.equalsIgnoreCase("CPC")){
					currentPage.capturePostalCode = bufferToBoolean(textBuffer);
				} else if(localName.equalsIgnoreCase("CPH")){
					currentPage.capturePhoneNumber = bufferToBoolean(textBuffer);
				} else if(localName.equalsIgnoreCase("ER")){
					currentPage.entryRequired = bufferToBoolean(textBuffer);
				} else if(localName.equalsIgnoreCase("F1Text")){
					currentPage.field1Text = bufferToString(textBuffer);
				} else if(localName.equalsIgnoreCase("F1Type")){
					currentPage.field1Type = bufferToInt(textBuffer);
				} else if(localName.equalsIgnoreCase("F2Text")){
					currentPage.field2Text = bufferToString(textBuffer);
				} else if(localName.equalsIgnoreCase("F2Type")){
					currentPage.field2Type = bufferToInt(textBuffer);
				} else if(localName.equalsIgnoreCase("F3Text")){
					currentPage.field3Text = bufferToString(textBuffer);
				} else if(localName.equalsIgnoreCase("F3Type")){
					currentPage.field3Type = bufferToInt(textBuffer);
				} else if(localName.equalsIgnoreCase("F4Text")){
					currentPage.field4Text = bufferToString(textBuffer);
				} else if(localName.equalsIgnoreCase("F4Type")){
					currentPage.field4Type = bufferToInt(textBuffer);
				} else if(localName.equalsIgnoreCase("AllFieldsTextColor")){
					currentPage.allFieldsTextColor = bufferToString(textBuffer);
				} else if(localName.equalsIgnoreCase("ValidationData")){
					currentPage.validationData = bufferToString(textBuffer);
				} else if(localName.equalsIgnoreCase("HID")){
					currentPage.htmlPageId = bufferToLong(textBuffer);
				} else if(localName.equalsIgnoreCase("EFD")){
					currentPage.effectiveFromDate = bufferToString(textBuffer);
				} else if(localName.equalsIgnoreCase("ETD")){
					currentPage.effectiveToDate = bufferToString(textBuffer);
				} else if(localName.equalsIgnoreCase("ET")){
					currentPage.eventType = bufferToInt(textBuffer);
				} else if (localName.equalsIgnoreCase("UEB")) {
					currentPage.useEmbeddedBrowser = bufferToBoolean( textBuffer );
				} else if(localName.equalsIgnoreCase("L1IFN")){
					currentPage.level1MapImageFn = bufferToString(textBuffer);
				} else if(localName.equalsIgnoreCase("L2IFN")){
					currentPage.level2MapImageFn = bufferToString(textBuffer);
				} else if(localName.equalsIgnoreCase("L3IFN")){
					currentPage.level3MapImageFn = bufferToString(textBuffer);
				} else if(localName.equalsIgnoreCase("L4IFN")){
					currentPage.level4MapImageFn = bufferToString(textBuffer);
				} else if(localName.equalsIgnoreCase("L5IFN")){
					currentPage.level5MapImageFn = bufferToString(textBuffer);
				} else if(localName.equalsIgnoreCase("L6IFN")){
					currentPage.level6MapImageFn = bufferToString(textBuffer);
				} else if(localName.equalsIgnoreCase("CTIFN")){
					currentPage.customTitleBackgroundImageFn = bufferToString(textBuffer);
				} else if(localName.equalsIgnoreCase("CTIFNiOS7")){
					currentPage.ctIfn = bufferToString(textBuffer);
				} else if(localName.equalsIgnoreCase("STS")){
					currentPage.suppressTitleSubtitleText = bufferToBoolean(textBuffer);
				} else if(localName.equalsIgnoreCase("SSL")){
					currentPage.suppressSubtitleLine = bufferToBoolean(textBuffer);
				} else if(localName.equalsIgnoreCase("UHID")){
					currentPage.upperHtmlPageId = bufferToLong(textBuffer);
				} else if(localName.equalsIgnoreCase("UHPH")){
					currentPage.uhph = bufferToInt(textBuffer);
				} else if(localName.equalsIgnoreCase("RNC")){
					currentPage.reverseNavBarColor = bufferToBoolean(textBuffer);
				} else if(localName.equalsIgnoreCase("Opt")){
					currentPage.optionsString = bufferToString(textBuffer);
				} else if(localName.equalsIgnoreCase("OPRC")){
					currentPage.overridePulsatingRingColor = bufferToString(textBuffer);
				} else if(localName.equalsIgnoreCase("OMIFN")){
					currentPage.overrideMarbleImageFn = bufferToString(textBuffer);
				} else if(localName.equalsIgnoreCase("GASN")){
					currentPage.googleAnalyticsScreenName = bufferToString(textBuffer);
				} else if(localName.equalsIgnoreCase("IntroPage")){
					/* Exit the IntroPage tag */
					state = 0;
					// The page is added even if some tags never appeared; those fields keep their
					// PageOptions defaults.
					pages.addElement(currentPage);
					currentPage = null;
				} else Log.e(getClass().getName(), "Element name<" + localName + "> not found");
				break;
		}
		
		/* At the end of the payload, save the parsed pages */
		if(localName.equalsIgnoreCase("CS2Payload")){
			initDefaults();
			// finished is an inherited flag, set only after the saving has been tried.
			finished = true;
		}
	}

	/**
	 * This is the start tag dispatcher
	 */
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) {		
		switch(state){
		case 0: /* Waiting for IntroPage tag*/
			 // An IntroPage start tag is acted on only in state 0. One met in state 1 just resets
			 // the buffer, and its fields go into the current page.
			 if(localName.equalsIgnoreCase("IntroPage")){
				state = 1;
				/* Now prepare the pages list */
				if(pages == null)pages = new Vector<PageOptions>();
				currentPage = new PageOptions();
			}
			break;
		}
		
		/* Remember to reset the buffer */
		if(state != 0){
			// A fresh buffer for every start tag keeps text from earlier elements out of the next
			// value.
			textBuffer = new StringBuffer();
		}
	}
}
