package com.samsung.dct.sta.micommand.model.responses;

import java.util.List;

/**
 * A survey response as Gson reads it from {"id","name","location":{"lat","lon"},"question":[..]}.
 */
public class SurveyResponseType {
    String id;
    String name;
    Location location;
    List<QuestionResponseType> question;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }

    public List<QuestionResponseType> getQuestion() {
        return question;
    }

    @Override
    public String toString() {
        return "SurveyResponseType [id=" + id + ", name=" + name + ", question=" + question + "]";
    }

    /**
     * Where the response was made: {"lat","lon"}.
     */
    public static class Location {
        float lat;
        float lon;

        public float getLat() {
            return lat;
        }

        public float getLon() {
            return lon;
        }
    }
}
