/*
 * Parses a notification response through SAX callbacks using a small state machine: 0 is outside
 * any tracked element, 1 is inside ResponseStatus, 2 inside PID, 3 inside PRN and 4 inside
 * Notification. startElement changes state only from 0, and endElement stores the buffered text
 * and returns to 0. The response code and error message go to the Session singleton, and each
 * complete notification goes either to a static list in background mode or to the session's
 * pendingNotifications vector.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import com.welvelia.model.Session;
import com.welvelia.model.StatusInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.xml.sax.Attributes;

public class NotificationXmlHandler extends XmlValueHandler{
    /**
     * Shared by all instances; it is replaced by a new empty list whenever a background handler is
     * constructed, and initDefaults returns it as is, which gives null until then.
     */
    private static ArrayList<StatusInfo> notifications=null;
    private static final String logTag= NotificationXmlHandler.class.getSimpleName();
    private StatusInfo currentNotification= null;
    private long prn=0;
    private long pid=0;
    private int state=0;
    Session config= Session.getInstance();
    boolean storeInStatic=false;
    public NotificationXmlHandler(Context context) {
        super(context);
    }
    public NotificationXmlHandler(Context context, boolean isBackground) {
        super(context);
        this.storeInStatic=isBackground;
        if(storeInStatic){
            notifications= new ArrayList<StatusInfo>();
        }
    }

    public static List<StatusInfo> initDefaults(){
       return  notifications;
    }

    StringBuffer textBuffer = null;

    public void characters(char[] chs, int start, int length){
        // Text is kept only while inside a tracked element and only after a buffer has been
        // created for it.
        if(state!=0&&chs!=null&&length!=0&&textBuffer!=null){
            try{
                textBuffer.append(chs, start, length);
             }catch(Exception e){
                Log.e((this.getClass().getName()),"XML ch[] appending exception:"+e.getMessage());
            }
        }
    }

    public  void endElement(String uri, String localName, String qName){
    	switch(this.state){
        case 1:
            if(localName.equalsIgnoreCase("Code")){
                config.responseCode=bufferToString(textBuffer);
            }  else  if(localName.equalsIgnoreCase("ErrorMessage")){
                config.errorMessage=bufferToString(textBuffer);
            }
            if(localName.equalsIgnoreCase("ResponseStatus")){
        		state=0;
        	}
        	break;
        case 2:
            // Any closing tag ends states 2 and 3, but the value is stored only when that tag is
            // PID or PRN respectively, so a child element inside PID or PRN ends the state before
            // the value is read.
            if(localName.equalsIgnoreCase("PID")){
            	pid=bufferToLong(textBuffer);
            }
            state=0;
            break;
        case 3:
            if(localName.equalsIgnoreCase("PRN")){
            	prn=bufferToLong(textBuffer);
            }
        state=0;
        break;
        case 4:
            // The state stays at 4, so each child of Notification gets a fresh buffer in
            // startElement and each field sees only its own text.
            if(localName.equalsIgnoreCase("NT")){
                currentNotification.type=bufferToString(textBuffer);
             }else if(localName.equalsIgnoreCase("State")){
                 currentNotification.state=bufferToInt(textBuffer);
            }else if(localName.equalsIgnoreCase("ID")){
                currentNotification.id=bufferToLong(textBuffer);
            }else if(localName.equalsIgnoreCase("A")){// Alert
                currentNotification.message=bufferToString(textBuffer);
           }else if(localName.equalsIgnoreCase("BT")){
                currentNotification.overrideText=bufferToString(textBuffer);
            }else if(localName.equalsIgnoreCase("Notification")){// persist
                state=0;

                // A notification without an NT value is dropped.
                if(currentNotification!=null&&currentNotification.type!=null){
                    Log.i(logTag,"Add notification Q:"+currentNotification.type+" Alert:"+currentNotification.message);
                    if(storeInStatic){
                        notifications.add(currentNotification);
                    }else{
                    	if(config.pendingNotifications.iterator().hasNext()){
                    	}
                        config.pendingNotifications.addElement(currentNotification);
                    }

                }
                currentNotification=null;
           }
        	break;
        default:
        		break;
        	}
                if(localName.equalsIgnoreCase("Notifications")){  
                }else if(localName.equalsIgnoreCase("GetNotificationConfig_Response")){
                }        
    }
    public  void startElement(String uri, String localName, String qname, Attributes atts){
        switch(this.state){
        case 0:
            if(localName.equalsIgnoreCase("Notification")){
                state=4;
                // The session vector is created even in background mode, where notifications go to
                // the static list instead.
                if(config.pendingNotifications==null){
                    config.pendingNotifications=new Vector<StatusInfo>(1,1);
                }                 
                currentNotification= new StatusInfo();
            }else if(localName.equalsIgnoreCase("PID")){
            	state=2;
            }else if(localName.equalsIgnoreCase("PRN")){
            	state=3;
            }else if(localName.equalsIgnoreCase("ResponseStatus")){
             	config.hasResponseStatus=true;
             	state=1;
                }
              break;
         default:
        	 break;
        }
        if(state!=0){
        	textBuffer = new StringBuffer();
        }
    }
}
