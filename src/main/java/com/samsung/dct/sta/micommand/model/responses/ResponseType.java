/*
 * Holder for a single survey response type with a getter and setter.
 */
package com.samsung.dct.sta.micommand.model.responses;

public class ResponseType {
    SurveyResponseType survey;

    public SurveyResponseType getSurvey() {
        return survey;
    }

    public void setSurvey( SurveyResponseType responseType ) {
        this.survey = responseType;
    }

    @Override
    public String toString() {
        // Throws NullPointerException if survey was never set.
        return "SurveyResponseType: " + survey.toString();
    }

}
