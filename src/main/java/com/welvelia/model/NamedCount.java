/*
 * Pairs a name with a count set by the constructor; label and level are assigned afterwards.
 */
package com.welvelia.model;

public class NamedCount {
	  public NamedCount (String name, int count){
		  this.name = name;
		  this.count = count;
	  }
     public String name;
     public int count;
	    public String label;
    public int level;
}
