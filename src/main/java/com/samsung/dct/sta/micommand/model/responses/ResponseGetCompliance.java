/*
 * Compliance response: on top of the success flag it holds five device state flags, which the
 * compliance processor fills in; serialization goes through the inherited helper and the type tag
 * is the simple class name.
 */
package com.samsung.dct.sta.micommand.model.responses;

public class ResponseGetCompliance extends MIClientResponse {
    /**
     * Each flag is a nullable Boolean, so null (never set) stays distinct from false.
     */
    public Boolean factoryResetEnabled = null;
    public Boolean adminRemovable = null;
    public Boolean miUninstallationEnabled = null;
    public Boolean malUninstallationEnabled = null;
    public Boolean rooted = null;
    
    /*
     * toDataStr()
     */
    @Override
    public String toDataStr() { return super.toDataStr( this, ResponseGetCompliance.class ); }
    
    /*
     * toType()
     */
    @Override
    public String toType() { return ResponseGetCompliance.class.getSimpleName(); }
    
    /*
     * isType()
     */
    @Override
    public boolean isType( String type ) { return toType().equals( type ); }

    /*
     * toString()
     */
    @Override
    public String toString() {
        // Prints all six flags and both ids; unset flags show as null.
        return "ResponseGetCompliance [factoryResetEnabled=" + factoryResetEnabled + ", adminRemovable=" + adminRemovable + ", miUninstallationEnabled=" + miUninstallationEnabled + ", malUninstallationEnabled=" + malUninstallationEnabled + ", success=" + success + ", rooted=" + rooted + ", id=" + id + ", replyId=" + replyId
                + "]";
    }
}
