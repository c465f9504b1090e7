package com.samsung.dct.sta.micommand.model.responses;

import java.util.List;

/**
 * One answered question of a survey response: {"id","name","response":[..]}.
 */
public class QuestionResponseType {
    String id;
    String name;
    List<String> response;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<String> getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return "QuestionResponseType [id=" + id + ", name=" + name + ", response=" + response + "]";
    }
}
