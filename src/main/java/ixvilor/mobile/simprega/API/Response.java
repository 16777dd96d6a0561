/*
 * Holds the JSON reply that Gson builds for every endpoint: a result flag, messages, a query
 * string, a remote id, and a nested JSON string that get_json_as_map parses anew on each call.
 */
package ixvilor.mobile.simprega.API;

import com.google.gson.Gson;

import java.util.Map;

public class Response {

    private boolean result;
    private String msg,extended_msg,query,json_returned;
    private int remote_id;


    public boolean success() {
        return result;
    }

    public String getMsg() {
        return msg;
    }
    public String getExtended_msg() {
        return extended_msg;
    }

    public String getQuery() {
        return query;
    }

    public int getRemote_id() {
        return remote_id;
    }
    public String getJson_returned() {
        return json_returned;
    }

    /**
     * A null json_returned gives null, and JSON objects come back as Gson LinkedTreeMap instances.
     */
    public Map get_json_as_map() {
        return new Gson().fromJson(this.json_returned, Map.class);
    }

}
