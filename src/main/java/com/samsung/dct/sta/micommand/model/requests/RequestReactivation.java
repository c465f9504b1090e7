/*
 * Reactivation request that adds no fields; toDataStr delegates to the inherited helper with this
 * class, toType returns the simple class name, and isType matches a string against it
 * case-sensitively.
 */
package com.samsung.dct.sta.micommand.model.requests;

public class RequestReactivation extends MIClientRequest {
    /*
     * toDataStr()
     */
    @Override
    public String toDataStr() { return super.toDataStr( this, RequestReactivation.class ); }
    
    /*
     * toType()
     */
    @Override
    public String toType() { return RequestReactivation.class.getSimpleName(); }
    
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
        return "RequestReactivation [id=" + id + ", replyId=" + replyId + "]";
    }
}
