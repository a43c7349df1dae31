// XCOPersistedValues.js - Auto-generated: Mon Dec 14 09:04:26 UTC 2026
// V1.22
//=============================================================
var xcoPersistedValuesJSVersion=1.22;
var xcoDeviceOS="Android";
var xcoDeviceModel="robolectric";
var xcoOSVersion="15";
var xcoAndroidAPILevel=35;
var xcoAndroidCordovaAPILevel=1;
var xcoAppVersion="null";
var xcoAppIdentifier="com.welvelia.edgellhtf";
var xcoIsUserRegistered=0;
var xcoUserFirstName="";
var xcoUserLastName="";
var xcoUserNickName="";
var xcoUserEmailAddress="";
var xcoUserPhoneNumber="";
var xcoUserPostalCode="";
var xcoUserPublicRef="";
var xcoUserValues1="";
var xcoUserValues2="";
var xcoIsOptionSelected=0;
var xcoUserProfilePhotoURL="";
var xcoUserATExpiration="";
var xcoPersistedValues="";
var xcoLastDetectedWaypointFriendlyName="";
var xcoiBeaconNotificationEnabledCategories=[];