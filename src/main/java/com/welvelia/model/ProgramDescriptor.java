/*
 * Public data holder for a program id, web folder id, name and configXMLFN value.
 */
package com.welvelia.model;

public class ProgramDescriptor {

    public long programID = 0;
    public long webFolderID = 0;

    public String name = null;

    public String configXMLFN = null;
}
