/*
 * Builds Gson instances that pretty-print, leave HTML characters unescaped, and convert Status
 * values to and from a two-field JSON object. Serialization writes code and message.
 * Deserialization reads only code and picks the matching entry from
 * StatusMapper.getCombinedStatus. toJson and fromJSON each build a fresh Gson through create on
 * every call.
 */
package com.prirerio.android.sdk.bean;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Json factory with Status serialization/deserialization
 */
public abstract class JSONFactory {

    public static Gson create(){
        GsonBuilder builder = new GsonBuilder().setPrettyPrinting();
        builder.registerTypeHierarchyAdapter(Status.class, new JsonSerializer<Status>() {
            @Override
            public JsonElement serialize(Status src, Type typeOfSrc, JsonSerializationContext context) {
                JsonObject jsonElement = new JsonObject();
                jsonElement.addProperty("code", src.getCode());
                jsonElement.addProperty("message", src.getMessage());

                return jsonElement;
            }
        });
        builder.registerTypeHierarchyAdapter(Status.class, new JsonDeserializer<Status>() {
            @Override
            public Status deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // Only code is read, so any message in the JSON is ignored and the returned
                // instance carries the message of the matched entry.
                int code = json.getAsJsonObject().get("code").getAsInt();
                Status stat = null;
                // The loop has no break, so if several entries share a code the last one wins; if
                // none matches, the result stays null.
                for(Status s : StatusMapper.getCombinedStatus()){
                    if(s.getCode() == code) stat = s;
                }
                return stat;
            }
        });
        // With escaping off, characters such as < and & are written literally instead of as
        // Unicode escapes.
        return builder.disableHtmlEscaping().create();
    }

    public static String toJson(Object obj){
        return create().toJson(obj);
    }

    public static Object fromJSON(String json, Class clazz){
        return create().fromJson(json, clazz);
    }

}
