/*
 * Survey response with only success and the envelope ids; it serializes via the inherited helper
 * and reports its simple class name as its type, which isType compares case-sensitively.
 */
package com.samsung.dct.sta.micommand.model.responses;

public class ResponseSurvey extends MIClientResponse {
    /*
     * toDataStr()
     */
    @Override
    public String toDataStr() { return super.toDataStr( this, ResponseSurvey.class ); }

    /*
     * toType()
     */
    @Override
    public String toType() { return ResponseSurvey.class.getSimpleName(); }
    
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
        return "ResponseSurvey [success=" + success + ", id=" + id + ", replyId=" + replyId + "]";
    }
}
