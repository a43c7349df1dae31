/*
 * Builds a map layout from a map configuration XML document fed through SAX callbacks, and stores
 * it on the Session singleton. startElement gives each element a fresh text buffer and reads the
 * settings that arrive as attributes, such as axis scale, offsets, search bar, icon sizes, GPS
 * reference points and item coordinates. characters collects element text, and endElement turns
 * that text into fields. Item fields build up across child elements and are used when the
 * enclosing L, PF, S or P element closes, which appends an object to the vector created by the
 * matching Ls, PFs, Ss or Ps start tag. Closing XCOWayfindConfiguration combines everything
 * gathered so far into the layout.
 */
package com.welvelia.xml;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.content.db.LocationDao;
import com.welvelia.model.LevelItem;
import com.welvelia.model.MapItem;
import com.welvelia.model.MapLayout;
import com.welvelia.model.MapMarker;
import com.welvelia.model.NamedCount;
import com.welvelia.model.PlaceRecord;
import com.welvelia.model.PolygonFeature;
import com.welvelia.model.ScaleGrid;
import com.welvelia.model.Session;

import java.util.ArrayList;
import java.util.Vector;

import org.xml.sax.Attributes;

public class MapConfigXmlHandler extends XmlValueHandler{
    private static final String logTag = MapConfigXmlHandler.class.getSimpleName();
    private Session config = null;
  
    private int xDivisions;
    private int yDivisions;
    private double metersPerDiv;
    private double defaultZoomScale;
    private double minZoomScale;
    private double maxZoomScale;
    private boolean doNotRotate;
    private boolean hasSearchBar;
    private boolean searchContains;
    private boolean searchSections;
    private boolean searchPois;
    private Point defaultOffset;
    private String currentElement;
    private String originType;
    private String searchPlaceholder;
    /**
     * Both sizes are in pixels, the W and H attributes times density, truncated. iconSize holds
     * the per-item ISz override and is cleared after each S or P item; defaultIconSize is the
     * fallback and also becomes the layout's map rect.
     */
    private Rect defaultIconSize= null;
    private Rect iconSize= null;
    private String backgroundColor;
    private String segControlColor;
    private String segControlTextColor;
    private ArrayList<ScaleGrid> labels;
    private int labelX;
    private int ySpacing;
    private String xyCoordsOnMap;
    
    
    private double topLeftLon=0.0;
    private double topLeftLat=0.0;
    private double gps1000XLon=0.0;
    private double gps1000XLat=0.0;
    private double gps1000YLon=0.0;
    private double gps1000YLat=0.0;
    /**
     * Holds one MapMarker per GPSOrigin element and is created on the first one, so it stays null
     * when the document has none.
     */
    private ArrayList gpsOrigins;
    /**
     * Lat_to_XY X/Y and Lon_to_XY X/Y attribute values, truncated to int; the first pair becomes
     * the layout's xAxisPixels and the second its yAxisPixels.
     */
    private int latToXYx=0;
    private int latToXY=0;
    private int lonToXY=0;
    private int lonToXY2=0;
    /**
     * Pixels per density-independent unit, computed once when the class loads by asking ScreenDims
     * to convert 1.0; it scales the W and H of DefaultIconSize and ISz.
     */
    private static double density=1;

    static {
        density=ScreenDims.doubleDP2DoublePX(1.0);
    }
    
    //For the items in the file
    private Vector<MapItem> points;
    /**
     * Each vector, like points, is created with capacity 1 and increment 1 by its Ss, PFs or Ls
     * start tag and only grows when an S, PF or L element closes. Nothing in this class clears
     * them, so a second configuration parsed by the same handler would append to them.
     */
    private Vector<LevelItem> sections;
    private Vector<PolygonFeature> polygons;
    private Vector<NamedCount> lines;
    
  
    //Structured element values
    private String currentName;
    private String description;
    
    /**
     * Working values for the item being parsed: Cd attributes set X, Y and Z, and the Z, SoS, F
     * and SFI elements set their own text; each is reset to 0 after the item that uses it is
     * built.
     */
    private int segmentZ;
    private int segmentX;
    private int segmentY;
    private int spacing;
    private String colour;
    private int fill;
    private int frameIndex;

    
    /**
     * Holds the text of the most recently opened element; startElement replaces it, so a closing
     * parent element sees only text gathered since its last child started.
     */
    StringBuffer textBuffer = null;

    /**
     * Created, and its location cache loaded, when the first S or P element closes, then reused
     * for every later title lookup.
     */
    private LocationDao iconLookup;
    
    public MapConfigXmlHandler(Context context){
        super(context);
        config=Session.getInstance();
    }
    
      private void initDefaults(){
        iconLookup = new LocationDao();
        iconLookup.loadLocationCache();
      }
  
    /**
     * Appends whenever any element has been opened, so whitespace between elements is collected as
     * well.
     */
    public void characters(char[] chs, int start, int length){
        if(currentElement!= null){
            try{
                textBuffer.append(chs, start, length);
             }catch(Exception e){
                Log.e((this.getClass().getName()),"XML ch[] appending exception:"+e.getMessage());
            }
        }
    }
  
    /**
     * Dispatches on the closing element's local name, ignoring case. Leaf elements convert the
     * buffered text, while item elements use the gathered fields and then reset them so the next
     * item starts from zero or null.
     */
    public  void endElement(String uri, String localName, String qName){
        if(localName.equalsIgnoreCase("OriginType")){
            originType= bufferToString(textBuffer);
        }else if(localName.equalsIgnoreCase("DefaultZoomScale")){
            defaultZoomScale= ScreenDims.doubleDP2DoublePX(bufferToDouble(textBuffer));  
        }else if(localName.equalsIgnoreCase("AndroidDefaultZoomScale")){
            defaultZoomScale= ScreenDims.doubleDP2DoublePX(bufferToDouble(textBuffer));  
        }else   if(localName.equalsIgnoreCase("MinimumZoomScale")){
            minZoomScale= ScreenDims.doubleDP2DoublePX(bufferToDouble(textBuffer));  
        }else if(localName.equalsIgnoreCase("AndroidMinimumZoomScale")){
            minZoomScale= ScreenDims.doubleDP2DoublePX(bufferToDouble(textBuffer));  
        }else  if(localName.equalsIgnoreCase("MaximumZoomScale")){
            maxZoomScale= ScreenDims.doubleDP2DoublePX(bufferToDouble(textBuffer));  
        }else         if(localName.equalsIgnoreCase("AndroidMaximumZoomScale")){
            maxZoomScale= ScreenDims.doubleDP2DoublePX(bufferToDouble(textBuffer));  
        }else if(localName.equalsIgnoreCase("BackgroundColor")){
            backgroundColor= bufferToString(textBuffer);  
        }else if(localName.equalsIgnoreCase("SegControlColor")){
            segControlColor= bufferToString(textBuffer);  
        }else if(localName.equalsIgnoreCase("SegControlTextColor")){
            segControlTextColor= bufferToString(textBuffer);  
        }else if(localName.equalsIgnoreCase("N")){  //Name
            currentName= bufferToString(textBuffer);
        }else if(localName.equalsIgnoreCase("D")){  //Description
              description=bufferToString(textBuffer);
        }else if(localName.equalsIgnoreCase("Z")){
            segmentZ=bufferToInt(textBuffer);
        }else if(localName.equalsIgnoreCase("SoS")){
            spacing=bufferToInt(textBuffer);
        }else if(localName.equalsIgnoreCase("Clr")){
            colour=bufferToString(textBuffer);
        }else if(localName.equalsIgnoreCase("F")){
            fill=bufferToInt(textBuffer);
        } else if(localName.equalsIgnoreCase("SFI")){
            frameIndex=bufferToInt(textBuffer);
        } else if(localName.equalsIgnoreCase("X")){       //Label start X
            labelX=bufferToInt(textBuffer);
        }else if(localName.equalsIgnoreCase("YSpacing")){  //Label y spacing
            ySpacing=bufferToInt(textBuffer);
        }else if(localName.equalsIgnoreCase("XYCoordsOnMap")){
            xyCoordsOnMap= bufferToString(textBuffer);
        }else if(localName.equalsIgnoreCase("VL")){  //V labels
            // Each VL closing builds one grid from the latest X, YSpacing and XYCoordsOnMap
            // values, so those must close before their VL does; a later VL that omits them reuses
            // the earlier values.
            ScaleGrid p=new ScaleGrid();
            p.originX=labelX;
            p.stepY=ySpacing;
            p.parseVerticalLines(xyCoordsOnMap);
            if(labels==null){
                labels=new ArrayList<ScaleGrid>();
            }
            labels.add(p);
        }else if(localName.equalsIgnoreCase("XCOWayfindConfiguration")){  //Store the map layout
            Log.i(logTag,"OrginType="+originType+" Zoom scale:"+defaultZoomScale);
            
            // Settings whose elements never appeared reach the layout with their defaults of 0,
            // false or null.
            MapLayout coord= new  MapLayout(this.originType, xDivisions, yDivisions, 
            		metersPerDiv, this.doNotRotate, defaultZoomScale, defaultOffset, minZoomScale, maxZoomScale, 
            		this.hasSearchBar,this.searchPlaceholder,this.searchContains, this.searchSections,
                    this.searchPois,this.backgroundColor,
                    this.segControlColor,this.segControlTextColor);
            coord.topLeft= new LatLng( this.topLeftLat, this.topLeftLon);
            coord.gpsOrigins=this.gpsOrigins;
            
            coord.xAxisVector= new LatLng(this.gps1000XLat,this.gps1000XLon);
            coord.yAxisVector= new LatLng(this.gps1000YLat,this.gps1000YLon);
            coord.xAxisPixels= new Point(this.latToXYx, this.latToXY);
            coord.yAxisPixels= new Point( this.lonToXY, this.lonToXY2);
            coord.setCategories(lines);
            coord.setSectionGroups( this.polygons);
            
            coord.setPoisList( this.points);
            coord.setSections( this.sections);   
            coord.setMapRect(this.defaultIconSize);
            //There can be vertical lines only, so we have to take them into account:
            coord.labels= labels;
            // hasLabels is true only when at least one VL element has closed.
            coord.hasLabels= labels!=null&&labels.size()>0;
            
            // The layout is published on the Session singleton; this method returns nothing
            // itself.
            config.mapLayout= coord;
            // Only these scalars are reset here; zoom limits, search settings, GPS values, labels
            // and the item vectors keep their values.
            originType=null;
            yDivisions=0;
            xDivisions=0;
            defaultZoomScale=0;
            metersPerDiv=0;
            colour=null;
            currentName=null;
            fill=0;
            segmentZ=0;
            segmentY=0;
            segmentX=0;
            frameIndex=0;
        }else if(localName.equalsIgnoreCase("L")){  //Line
        	// A line records only its name and Z value, both of which the L start tag cleared
        	// beforehand.
        	NamedCount t= new NamedCount(currentName,segmentZ);
            lines.addElement(t);
            currentName=null;
            segmentZ=0;
        }else if(localName.equalsIgnoreCase("Ls")){  //Lines
        }else if(localName.equalsIgnoreCase("PF")){  //Group
        	// PF has no reset on its start tag, so name, F, Z and SoS come from its own children
        	// or from values left by the previous item; they are cleared here after use.
        	PolygonFeature pf= new PolygonFeature(currentName,fill,segmentZ, spacing);
            polygons.addElement(pf);
            currentName=null;
            fill=0;
            segmentZ=0;
            spacing=0;
        }else if(localName.equalsIgnoreCase("PFs")){  //Groups
        }else if(localName.equalsIgnoreCase("S")){  //Level items
            // The title lookup supplies the database id and address when a stored location
            // matches; otherwise the item gets id 0 and a null address.
            if(iconLookup==null){
                  initDefaults();
            }
            PlaceRecord r2=iconLookup.findLocationByTitle(currentName);
            // An item without a usable ISz falls back to the DefaultIconSize rect, which is still
            // null if that element has not appeared yet.
            if(iconSize==null){
            	iconSize=this.defaultIconSize;
            }
            LevelItem ld=new LevelItem(currentName,frameIndex,segmentX,segmentY, segmentZ, 
            		(r2!=null)?r2.id:0,(r2!=null)?r2.address:null,iconSize);
            sections.addElement(ld);
            currentName=null;
            segmentZ=0;
            segmentY=0;
            segmentX=0;
            frameIndex=0;
            // Clearing iconSize stops one item's override from carrying into the next.
            iconSize=null;
        }else if(localName.equalsIgnoreCase("Ss")){  //Level items
        }else if(localName.equalsIgnoreCase("P")){  //map items
            if(iconLookup==null){
                  initDefaults();
            }
            PlaceRecord r=iconLookup.findLocationByTitle(currentName);

            if(iconSize==null){
            	iconSize=this.defaultIconSize;
            }
            // Points are built with a fixed true flag and, besides coordinates, carry description,
            // F and Clr, which are also cleared after use.
            MapItem mi=new MapItem(currentName,description,fill,colour,segmentX,
            		segmentY,segmentZ,true, (r!=null)?r.id:0,(r!=null)?r.address:null, iconSize);
            points.addElement(mi);
            colour=null;
            description=null;
            currentName=null;
            segmentZ=0;
            segmentY=0;
            segmentX=0;
            fill=0;
            iconSize=null;
           
        }else if(localName.equalsIgnoreCase("Ps")){  //map items 
        }	
        
        
    }

    /**
     * Every element start records its name and gets a fresh buffer, then attributes are read for
     * the elements that carry their data there.
     */
    public  void startElement(String uri, String localName, String qname, Attributes atts){
       currentElement=localName;
       textBuffer = new StringBuffer();
       if (currentElement.equalsIgnoreCase("AxisScale")) {
          // The values are parsed in order inside one try, so a missing or malformed attribute
          // logs an error and leaves that field and the ones after it at their previous values.
          // Boolean.parseBoolean gives false for anything but true, ignoring case.
          try{
            this.xDivisions=Integer.parseInt(atts.getValue("XNumDivs"));
            this.yDivisions=Integer.parseInt(atts.getValue("YNumDivs"));
            this.metersPerDiv=Double.parseDouble(atts.getValue("MetersPerDiv"));
            this.doNotRotate=Boolean.parseBoolean(atts.getValue("DoNotRotate"));
          }catch(Exception e){
              Log.e(logTag,"Error parsing X or Y num dics or MetersPerDiv:"+e.getMessage());
          }
     }else if(this.currentElement.equalsIgnoreCase("DefaultOffset")){
          try{
              // X and Y are whole dp values converted to pixels; AndroidDefaultOffset below writes
              // the same field, so whichever element comes later wins.
              int a=ScreenDims.dp2px(Integer.parseInt(atts.getValue("X")));
              int b=ScreenDims.dp2px(Integer.parseInt(atts.getValue("Y")));
              defaultOffset=new Point(a,b);
              
          }catch(Exception e){
              Log.e(logTag,"Error parsing DefaultOffset:"+e.getMessage());
          }
      }else if(this.currentElement.equalsIgnoreCase("AndroidDefaultOffset")){
          try{
        	  int a=ScreenDims.dp2px(Integer.parseInt(atts.getValue("X")));
              int b=ScreenDims.dp2px(Integer.parseInt(atts.getValue("Y")));
              defaultOffset=new Point(a,b);
          }catch(Exception e){
              Log.e(logTag,"Error parsing AndroidDefaultOffset:"+e.getMessage());
          }
      }else if(this.currentElement.equalsIgnoreCase("SearchBar")){
              // Set before the try, so the search bar stays enabled even when its attributes fail
              // to parse. Each flag is true only for the value 1, and a missing attribute makes
              // Integer.parseInt throw, which skips the remaining flags.
              this.hasSearchBar=true;
          try{
              this.searchPlaceholder=atts.getValue("placeholder"); 
              this.searchContains=1==Integer.parseInt(atts.getValue("contains")); 
              this.searchSections=1==Integer.parseInt(atts.getValue("searchSections")); 
              this.searchPois=1==Integer.parseInt(atts.getValue("searchPOIs")); 
              Log.i(logTag,"Contains:"+this.searchContains+
                      " search sections:"+this.searchSections+
                      " Search POIs:"+this.searchPois
                      );
      }catch(Exception e){
            Log.e(logTag,"Error parsing X or Y num dics or metersPerDiv:"+e.getMessage());
    }
       }else if(localName.equalsIgnoreCase("DefaultIconSize")){
           // With no try here, a missing or malformed W or H throws out of startElement. Example
           // with density 1.5: W="30" gives 45 pixels, and W="30.5" gives 45.75, truncated to 45.
           int w=(int) (Double.parseDouble(atts.getValue("W"))*density);
           int h=(int) (Double.parseDouble(atts.getValue("H"))*density);
        defaultIconSize= new Rect(0,0,w,h);
    }else if(localName.equalsIgnoreCase("GPS_TopLeft")){
        topLeftLat= Double.parseDouble(atts.getValue("Lat"));
        topLeftLon= Double.parseDouble(atts.getValue("Lon"));
    }else if(localName.equalsIgnoreCase("GPS_1000X_to_latLon")){
        gps1000XLat= Double.parseDouble(atts.getValue("Lat"));
        gps1000XLon= Double.parseDouble(atts.getValue("Lon"));
    }
      else if(localName.equalsIgnoreCase("GPSOrigin")){
             if(gpsOrigins==null){
                 gpsOrigins=new ArrayList();
             }
             // Each GPSOrigin adds one marker; the pixel coordinates arrive as decimals and are
             // truncated toward zero, so X="12.9" becomes 12.
             MapMarker mc= new MapMarker();
             mc.title= atts.getValue("name");
             double lat=Double.parseDouble(atts.getValue("Lat"));
             double lon=Double.parseDouble(atts.getValue("Lon"));
             mc.position= new LatLng(lat,lon);
             double px= Double.parseDouble( atts.getValue("X"));
             double py= Double.parseDouble( atts.getValue("Y"));
             mc.pixel= new Point((int) px,(int) py);
             gpsOrigins.add(mc);
         }else if(localName.equalsIgnoreCase("GPS_1000Y_to_latLon")){
        gps1000YLat= Double.parseDouble(atts.getValue("Lat"));
        gps1000YLon= Double.parseDouble(atts.getValue("Lon"));
    }else if(localName.equalsIgnoreCase("Lat_to_XY")){
        latToXYx=(int) Double.parseDouble(atts.getValue("X"));
        latToXY=(int) Double.parseDouble(atts.getValue("Y"));
    }else if(localName.equalsIgnoreCase("Lon_to_XY")){
        lonToXY=(int) Double.parseDouble(atts.getValue("X"));
        lonToXY2=(int) Double.parseDouble(atts.getValue("Y"));
     }else if(localName.equalsIgnoreCase("L")){
         // Starting an L or S element clears the item fields so nothing from the previous item is
         // carried in; P and PF have no such reset.
         currentName=null;
         segmentZ=0;
         segmentY=0;
         segmentX=0;
         frameIndex=0;	
     }else if(localName.equalsIgnoreCase("S")){
         currentName=null;
         segmentZ=0;
         segmentY=0;
         segmentX=0;
         frameIndex=0;         
     } else if(localName.equalsIgnoreCase("Ls")){
         // The item vectors are created once, so several Ls, PFs, Ss or Ps sections all append to
         // the same vector.
         if(lines==null){
             lines=new Vector<NamedCount>(1,1);
         }
     }else if(localName.equalsIgnoreCase("PFs")){
         if(polygons==null){
             polygons=new Vector<PolygonFeature>(1,1);
         }
     }else if(localName.equalsIgnoreCase("Ss")){
         if(sections==null){
             sections=new Vector<LevelItem>(1,1);
         }
     }else if(localName.equalsIgnoreCase("Ps")){
         if(points==null){
             points=new Vector<MapItem>(1,1);
         }
    }else if(localName.equalsIgnoreCase("Cd")){
        try{
            // If one attribute fails to parse, the ones before it stay set and the ones after it
            // keep their old values.
            this.segmentX=Integer.parseInt(atts.getValue("X"));
            this.segmentY=Integer.parseInt(atts.getValue("Y"));
            this.segmentZ=Integer.parseInt(atts.getValue("Z"));
          }catch(Exception e){
              Log.e(logTag,"Error parsing CD:"+e.getMessage());
          }
     }else if(localName.equalsIgnoreCase("ISz")){
         try{
             int w=(int) (Double.parseDouble(atts.getValue("W"))*density);
             int h=(int) (Double.parseDouble(atts.getValue("H"))*density);
             // A zero width or height leaves iconSize untouched, so the item falls back to the
             // default size when it closes; fractional results are truncated as for
             // DefaultIconSize.
             if(w!=0&&h!=0){
            	 Rect r2= new Rect(0,0,w,h);
            	 iconSize=r2;
             }
           }catch(Exception e){
               Log.e(logTag,"Error parsing CD:"+e.getMessage());
           }
     }else if(localName.equalsIgnoreCase("XCOWayfindConfiguration")){
     }else if(localName.equalsIgnoreCase("OriginType")){
        // Clearing at start stops an earlier origin type from surviving once a new OriginType
        // element opens; its closing tag then sets the value from the buffer.
        originType=null;
    }
  }

  
}
