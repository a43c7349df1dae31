// XCOGeneral.js - Auto-generated: Mon Dec 14 09:03:56 UTC 2026
// V1.21
//=============================================================
var xcoGeneralJSVersion=1.21;
var xcoPageWidth=320;
var xcoPageHeight=0;
var xcoPageWidthPX=320;
var xcoPageHeightPX=0;
var xcoPageTitle="Welcome";
var xcoPageSubtitle="";
var xcoIsRetinaDisplay=0;
var xcoIsStoreSelected=0;
var xcoGeoFenceState=0;
var xcoIsLocationServicesEnabled=1;
var xcoLocationServicesAuthorizationStatus="n\a"
var xcoIsLocationRangingAvailable=1;
var xcoIsBluetoothEnabled=0;
var xcoBluetoothState=0;
var xcoPrimaryColor="";
var xcoSecondaryColor="";
var xcoInfoColor="";
var xcoPositiveColor="";
var xcoNegativeColor="";
var xcoWarningColor="";
var xcoTextColor="";
