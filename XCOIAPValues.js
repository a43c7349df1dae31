// XCOIAPValues.js - Auto-generated: Mon Dec 14 09:03:56 UTC 2026
// V1.00
//=============================================================
var xcoIAPValuesJSVersion=1.10;
var xcoIsIAPActive=0;
var xcoIAPExpiryDateTime="";
var xcoIAPGeoFenceState=0;
var xcoIAPTitle="";
var xcoIAPProductIdentifier="";
var xcoIAPExpiryPeriodInHours=0;
var xcoIAPPrice=0.0;
var xcoIAPiCloudIsActive=0;
