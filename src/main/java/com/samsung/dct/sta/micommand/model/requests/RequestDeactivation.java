/*
 * Deactivation request with no fields of its own: it serializes through the inherited toDataStr
 * helper using its own class, and names its type by its simple class name, which isType compares
 * exactly.
 */
package com.samsung.dct.sta.micommand.model.requests;

public class RequestDeactivation extends MIClientRequest {
    /*
     * toDataStr()
     */
    @Override
    public String toDataStr() { return super.toDataStr( this, RequestDeactivation.class ); }
    
    /*
     * toType()
     */
    @Override
    public String toType() { return RequestDeactivation.class.getSimpleName(); }
    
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
        return "RequestDeactivation [id=" + id + ", replyId=" + replyId + "]";
    }
}
