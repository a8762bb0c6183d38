/*
 * Turns the JSON text of a command message into a Command with its method name and a flat map of
 * parameters. The singleton holds no state.
 */
package com.minonix.iportal.service.xmpp;

import com.minonix.iportal.broadcast.Command;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * 类功能描述：解析服务端下发的命令消息（xmpptype 2），格式 {"method":"...","params":{...}}
 * </p>
 */
public class MessageParser {

    private static final MessageParser INSTANCE = new MessageParser();

    public static MessageParser getInstance() {
        return INSTANCE;
    }

    /**
     * @return the command, or null when the content is not JSON or names no method
     */
    public Command parseCommand(String content) {
        if (content == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(content);
            // optString gives an empty string for a missing method, and that case is treated as no
            // command.
            String method = json.optString("method");
            if (method.length() == 0) {
                return null;
            }
            Map<String, Object> params = new HashMap<String, Object>();
            JSONObject jsonParams = json.optJSONObject("params");
            if (jsonParams != null) {
                // Only top-level params are copied; nested objects or arrays stay in the map as
                // JSONObject or JSONArray values.
                Iterator<String> keys = jsonParams.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = jsonParams.get(key);
                    // JSON null becomes Java null, so callers can test values with == null; e.g.
                    // {"date":null} gives a null date.
                    params.put(key, value == JSONObject.NULL ? null : value);
                }
            }
            Command command = new Command();
            command.setMethod(method);
            command.setParams(params);
            return command;
        } catch (JSONException e) {
            return null;
        }
    }
}
