/*
 * Reads an XML configuration stream once per session and copies known settings into the shared
 * session state. The constructor does all the work: it parses the stream into a DOM and walks the
 * children of every dict element. For each key element it reads the value element that follows and
 * passes it to the matching SessionState setter, turning a few flags into booleans. Bad values for
 * one key are logged and skipped, while a parse failure is logged and stops the run, leaving any
 * settings already stored in place.
 */
package com.welvelia.xml;

import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.welvelia.model.Session;
import com.welvelia.model.SessionState;

public class AppConfigParser {

	private static final String TAG = AppConfigParser.class.getSimpleName();
	
	/**
	 * All parsing happens here, so the new object holds no state of its own. Its only effect is
	 * the change it makes to the session.
	 */
	public AppConfigParser(InputStream inputStream) {
		Session session = Session.getInstance();
		// The flag is set before parsing starts, so later constructions skip the work even when
		// this run fails partway through.
		if (!session.parsed) {						
			session.parsed = true;
			List<String> tagList = new ArrayList<String>();
			NodeList nodeList = null;
			int i = 0;
			try {
				// SessionState is created before the stream is parsed, so it exists afterwards
				// even if the XML cannot be read.
				if (session.sessionState == null) {					
					session.sessionState = new SessionState();
				}
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// keep external entities unresolved where the parser supports switching them off
				try {
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException ignored) {
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				// A malformed or unreadable stream throws here and goes to the outer catch, so no
				// settings are stored.
				Document doc = db.parse(inputStream);
				// getElementsByTagName returns every dict element in document order, nested ones
				// included. Each one is scanned, so a key that appears in two dicts keeps the
				// value from the later one.
				NodeList configNodeList = doc.getElementsByTagName("dict");
				for (int j = 0; j < configNodeList.getLength(); j++) {
					Node endNode = configNodeList.item(j);
					nodeList = endNode.getChildNodes();
					// The list only collects the names of the dict nodes and is not read
					// afterwards in this method.
					tagList.add(endNode.getNodeName());
					for (i = 0; i < nodeList.getLength(); i++) {
						Node dictChildNode = nodeList.item(i);
						// Only key elements are acted on. Value elements and text nodes are passed
						// over as the index moves on.
						if (dictChildNode.getNodeName().equalsIgnoreCase("key")) {
							// This line sits outside the inner try, so an empty key element with
							// no child ends the whole parse through the outer catch.
							String key = dictChildNode.getFirstChild().getNodeValue();
							// A failure while reading one key's value is logged with that key's
							// name, and the loop then moves on to the next child.
							try {
								// the value of a key is read from the node two positions after it
								if (key.equalsIgnoreCase("applicationType")) {
									// getChildNodes also returns text nodes, so when whitespace
									// separates the elements, i + 1 is that text and the value
									// element is at i + 2. If the index runs past the list, item
									// returns null, and the call that follows throws into the
									// inner catch.
									String applicationType = nodeList.item(i + 2).getFirstChild().getNodeValue();
									session.sessionState.setApplicationType(applicationType);
								} else if (key.equalsIgnoreCase("applicationVersion")) {
									String applicationVersion = nodeList.item(i + 2).getFirstChild().getNodeValue();
									session.sessionState.setApplicationVersion(applicationVersion);
								} else if (key.equalsIgnoreCase("dbSchemaVersion")) {
									String dbSchemaVersion = nodeList.item(i + 2).getFirstChild().getNodeValue();
									session.sessionState.setDbSchemaVersion(dbSchemaVersion);

								} else if (key.equalsIgnoreCase("applicationKey")) {
									String applicationKey = nodeList.item(i + 2).getFirstChild().getNodeValue();
									session.sessionState.setApplicationKey(applicationKey);

								} else if (key.equalsIgnoreCase("messageSetVersion")) {
									String messageSetVersion = nodeList.item(i + 2).getFirstChild().getNodeValue();
									session.sessionState.setMessageSetVersion(messageSetVersion);

								} else if (key.equalsIgnoreCase("organizationID")) {
									Node organizationIdNode = nodeList.item(i + 2);
									// An empty value element has no child, so the organization id
									// falls back to "0" here rather than throwing.
									String organizationID = "0";
									if (organizationIdNode.getFirstChild() != null) {
										organizationID = organizationIdNode.getFirstChild().getNodeValue();
									}
									session.sessionState.setOrganizationId(organizationID);
									// checkExpiry runs only when this key is found, right after
									// the new organization id has been stored.
									session.sessionState.checkExpiry();
								} else if (key.equalsIgnoreCase("programID")) {
									Node programIdNode = nodeList.item(i + 2);
									// An empty value stores a null program id. validProgram is
									// then left as it was, because the check below runs only for a
									// non-null id.
									String programID = null;
									if (programIdNode.getFirstChild() != null) {
										programID = programIdNode.getFirstChild().getNodeValue();
									}
									session.sessionState.setProgramId(programID);
									if (programID != null) {
										// The comparison ignores case, so "0" sets validProgram to
										// false and any other text, such as "12", sets it to true.
										if (programID.equalsIgnoreCase("0")){
											session.validProgram = false;
										} else {
											session.validProgram = true;
										}
									}
								} else if (key.equalsIgnoreCase("hostURL")) {
									String hostURL = nodeList.item(i + 2).getFirstChild().getNodeValue();
									session.sessionState.setHostUrl(hostURL);

								} else if (key.equalsIgnoreCase("demoFlag")) {
									String demoFlag = nodeList.item(i + 2).getFirstChild().getNodeValue();
									session.sessionState.setDemoFlag(demoFlag);

								} else if (key.equalsIgnoreCase("runInOfflineMode")) {
									String runInOfflineMode = nodeList.item(i + 2).getFirstChild().getNodeValue();
									boolean isOffline = false;
									// Both "YES" and "true" count as offline, in any letter case.
									// Any other text, such as "no" or "1", stores false.
									if (runInOfflineMode.equalsIgnoreCase("YES") || runInOfflineMode.equalsIgnoreCase("true")) {
										isOffline = true;
									}
									session.sessionState.setRunInOfflineMode(isOffline);

								} else if (key.equalsIgnoreCase("copyrightNotice")) {
									String copyrightNotice = nodeList.item(i + 2).getFirstChild().getNodeValue();
									session.sessionState.setCopyrightNotice(copyrightNotice);

								} else if (key.equalsIgnoreCase("targetColorScheme")) {
									String targetColorScheme = nodeList.item(i + 2).getFirstChild().getNodeValue();
									session.sessionState.setTargetColorScheme(targetColorScheme);

								} else if (key.equalsIgnoreCase("demoSplashImageFileName")) {
									String demoSplashImageFileName = nodeList.item(i + 2).getFirstChild().getNodeValue();
									session.sessionState.setDemoSplashImageFileName(demoSplashImageFileName);

								} else if (key.equalsIgnoreCase("defaultSplashImageFileName")) {
									String defaultSplashImageFileName = nodeList.item(i + 2).getFirstChild().getNodeValue();
									session.sessionState.setDefaultSplashImageFileName(defaultSplashImageFileName);

								} else if (key.equalsIgnoreCase("enableContentServices")) {
									String enableContentServices = nodeList.item(i + 2).getFirstChild().getNodeValue();
									session.sessionState.setEnableContentServices(enableContentServices);

								} else if (key.equalsIgnoreCase("contentServicesBinaryDataThreshold")) {
									String contentServicesBinaryDataThreshold = nodeList.item(i + 2).getFirstChild()
											.getNodeValue();
									session.sessionState.setContentServicesBinaryDataThreshold(contentServicesBinaryDataThreshold);
								} else if (key.equalsIgnoreCase("enableSettingsPage")) {
									String enableSettingsPage = nodeList.item(i + 2).getFirstChild().getNodeValue();
									boolean isEnableSettings = false;
									// Only "YES", in any case, enables the page. Unlike the
									// offline flag, "true" stores false here.
									if ((enableSettingsPage != null) && (enableSettingsPage.equalsIgnoreCase("YES"))) {
										isEnableSettings = true;
									}
									session.sessionState.setEnableSettingsPage(isEnableSettings);
								} else if (key.equalsIgnoreCase("reloadNoticeIntervalInMins")) {
									String reloadNoticeInterval = nodeList.item(i + 2).getFirstChild().getNodeValue();
									session.sessionState.setReloadNoticeIntervalInMins(reloadNoticeInterval);
								} else if (key.equalsIgnoreCase("tableWatermarkBackground")) {
									String tableBackgroundUrl = nodeList.item(i + 2).getFirstChild().getNodeValue();
									session.sessionState.setTableWatermarkBackground(tableBackgroundUrl);
								} else if (key.equalsIgnoreCase("photoEmailBackground")) {
									String photoEmailBackgroundUrl = nodeList.item(i + 2).getFirstChild().getNodeValue();
									session.sessionState.setPhotoEmailBackground(photoEmailBackgroundUrl);
								} else if (key.equalsIgnoreCase("refreshIntervalInSecs")) {
									String refreshIntervalInSecs = nodeList.item(i + 2).getFirstChild().getNodeValue();
									session.sessionState.setRefreshIntervalInSecs(refreshIntervalInSecs);
								} else if (key.equalsIgnoreCase("slideshowDelay")) {
									String slideShowDelayStr = nodeList.item(i + 2).getFirstChild().getNodeValue();
									session.sessionState.setSlideshowDelay(slideShowDelayStr);
								} else if (key.equalsIgnoreCase("photoGalleryMaxImages")) {
									String photoGalleryMaxImages = nodeList.item(i + 2).getFirstChild().getNodeValue();
									session.sessionState.setPhotoGalleryMaxImages(photoGalleryMaxImages);
								} else if (key.equalsIgnoreCase("contentServicesFile")) {
									String contentServicesFile = nodeList.item(i + 2).getFirstChild().getNodeValue();
									boolean isContentServicesOn = false;
									// The same YES-only rule as the settings page turns this value
									// into a boolean.
									if ((contentServicesFile != null) && (contentServicesFile.equalsIgnoreCase("YES"))) {
										isContentServicesOn = true;
									}
									session.sessionState.setContentServicesFile(isContentServicesOn);
								} else if (key.equalsIgnoreCase("enableIBeaconServices")) {
									String iBeaconServices = nodeList.item(i + 2).getFirstChild().getNodeValue();
									boolean isIBeaconServicesOn = false;
									// "YES" in any case turns the services on, and any other value
									// stores false.
									if ((iBeaconServices != null) && (iBeaconServices.equalsIgnoreCase("YES"))) {
										isIBeaconServicesOn = true;
									}
									session.sessionState.setEnableIBeaconServices(isIBeaconServicesOn);
								} else if (key.equalsIgnoreCase("obbMainExpansionFileSizeInBytes")) {
									String obbMainExpansionFileSizeInBytes = nodeList.item(i + 2).getFirstChild().getNodeValue();
									session.sessionState.setObbMainExpansionFileSizeInBytes(obbMainExpansionFileSizeInBytes);
								} else if (key.equalsIgnoreCase("obbMainExpansionFileVersionCode")) {
									String obbMainExpansionFileVersionCode = nodeList.item(i + 2).getFirstChild().getNodeValue();
									session.sessionState.setObbMainExpansionFileVersionCode(obbMainExpansionFileVersionCode);
								} else if (key.equalsIgnoreCase("obbPatchExpansionFileSizeInBytes")) {
									String obbPatchExpansionFileSizeInBytes = nodeList.item(i + 2).getFirstChild().getNodeValue();
									session.sessionState.setObbPatchExpansionFileSizeInBytes(obbPatchExpansionFileSizeInBytes);
								} else if (key.equalsIgnoreCase("obbPatchExpansionFileVersionCode")) {
									String obbPatchExpansionFileVersionCode = nodeList.item(i + 2).getFirstChild().getNodeValue();
									session.sessionState.setObbPatchExpansionFileVersionCode(obbPatchExpansionFileVersionCode);
								} else if (key.equalsIgnoreCase("googleAnalyticsPropertyID")) {
									Node googleAnalyticsIdNode = nodeList.item(i + 2);
									String googleAnalyticsPropertyId = null;
									// An empty value element stores a null property id instead of
									// throwing.
									if (googleAnalyticsIdNode.getFirstChild() != null) {
										googleAnalyticsPropertyId = googleAnalyticsIdNode.getFirstChild().getNodeValue();
									}
									session.sessionState.setGoogleAnalyticsPropertyId(googleAnalyticsPropertyId);
								}
							 } catch (Exception e) {
								// The key is added to the message so the failing setting can be
								// identified in the log.
								Log.e(TAG, "Error while doing parsing..." + e.toString() + key);
							}
						}
					}
				}
			} catch (Exception e) {
				// Only the exception message is logged here. Settings stored before the failure
				// stay in the session.
				Log.e(TAG, "Error parsing:" + e.getMessage());
			}
		}
	}

}
