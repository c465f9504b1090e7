/*
 * Deactivation response carrying only the inherited success flag plus envelope ids; it serializes
 * through the inherited helper and names its type by its simple class name.
 */
package com.samsung.dct.sta.micommand.model.responses;

public class ResponseDeactivate extends MIClientResponse {
    /*
     * toDataStr()
     */
    @Override
    public String toDataStr() { return super.toDataStr( this, ResponseDeactivate.class ); }
    
    /*
     * toType()
     */
    @Override
    public String toType() { return ResponseDeactivate.class.getSimpleName(); }
    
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
        // A success that was never assigned prints as null.
        return "ResponseDeactivate [success=" + success + ", id=" + id + ", replyId=" + replyId + "]";
    }
}
