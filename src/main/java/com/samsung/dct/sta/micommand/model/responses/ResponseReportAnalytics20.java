/*
 * Analytics response holding only success and the envelope ids; unlike its siblings its toDataStr
 * returns null instead of calling the inherited helper, while toType and isType use the simple
 * class name.
 */
package com.samsung.dct.sta.micommand.model.responses;

public class ResponseReportAnalytics20 extends MIClientResponse {
    /*
     * toDataStr()
     */
    @Override
    public String toDataStr() { return null; }
    
    /*
     * toType()
     */
    @Override
    public String toType() { return ResponseReportAnalytics20.class.getSimpleName(); }
    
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
        return "ResponseReportAnalytics20 [success=" + success + ", id=" + id + ", replyId=" + replyId + "]";
    }
}
