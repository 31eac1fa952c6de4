/*
 * One configured module; seed copies every field except Link into the Module table.
 */
package com.appyet.metadata;

public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    public String Layout;
    public String JsonData;
    public String Link;
}
