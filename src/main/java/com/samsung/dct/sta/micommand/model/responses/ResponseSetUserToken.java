/*
 * User-token response holding just success and the envelope ids; the inherited helper serializes
 * it and its simple class name is the type tag that isType checks.
 */
package com.samsung.dct.sta.micommand.model.responses;

public class ResponseSetUserToken extends MIClientResponse {
    /*
     * toDataStr()
     */
    @Override
    public String toDataStr() { return super.toDataStr( this, ResponseSetUserToken.class ); }
    
    /*
     * toType()
     */
    @Override
    public String toType() { return ResponseSetUserToken.class.getSimpleName(); }
    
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
        // An unset success prints as null.
        return "ResponseSetUserToken [success=" + success + ", id=" + id + ", replyId=" + replyId + "]";
    }
}
