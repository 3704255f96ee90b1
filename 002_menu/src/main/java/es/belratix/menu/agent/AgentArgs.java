/*
 * Reads typed values out of a JSON object of named arguments. Each reader returns its fallback
 * when the key is missing or JSON null, and throws an AgentException with code "BAD_ARGS" when the
 * value has the wrong type. A null object becomes an empty one, so every lookup on it falls back.
 */
package es.belratix.menu.agent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AgentArgs {

    private final JsonObject json;

    public AgentArgs(JsonObject json) {
        this.json = json != null ? json : new JsonObject();
    }

    /**
     * True only for a key with a non-null value; unlike contains, an explicit JSON null counts as
     * absent.
     */
    public boolean has(String name) {
        JsonElement el = json.get(name);
        return el != null && !el.isJsonNull();
    }

    /**
     * True for any present key, including one set to JSON null.
     */
    public boolean contains(String name) {
        return json.has(name);
    }

    public String string(String name, String fallback) throws AgentException {
        JsonElement el = json.get(name);
        if (el == null || el.isJsonNull()) {
            return fallback;
        }
        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) {
            throw new AgentException("BAD_ARGS", "'" + name + "' must be a string");
        }
        return el.getAsString();
    }

    /**
     * Calls string with a null fallback, so a missing key, a null and "" all fail as required; a
     * non-string value fails first with "must be a string".
     */
    public String requiredString(String name) throws AgentException {
        String value = string(name, null);
        if (value == null || value.isEmpty()) {
            throw new AgentException("BAD_ARGS", "'" + name + "' is required");
        }
        return value;
    }

    public boolean bool(String name, boolean fallback) throws AgentException {
        JsonElement el = json.get(name);
        if (el == null || el.isJsonNull()) {
            return fallback;
        }
        if (!el.isJsonPrimitive()) {
            throw new AgentException("BAD_ARGS", "'" + name + "' must be a boolean");
        }
        JsonPrimitive primitive = el.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        // Also accept "true"/"false" given as strings.
        if (primitive.isString()) {
            String v = primitive.getAsString().trim();
            if (v.equalsIgnoreCase("true")) {
                return true;
            }
            if (v.equalsIgnoreCase("false")) {
                return false;
            }
        }
        throw new AgentException("BAD_ARGS", "'" + name + "' must be a boolean");
    }

    /**
     * Accepts only JSON numbers, so the string "5" is rejected; a fractional number is narrowed by
     * getAsInt, e.g. 2.9 reads as 2.
     */
    public int optInt(String name, int fallback) throws AgentException {
        JsonElement el = json.get(name);
        if (el == null || el.isJsonNull()) {
            return fallback;
        }
        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isNumber()) {
            throw new AgentException("BAD_ARGS", "'" + name + "' must be a number");
        }
        return el.getAsInt();
    }

    /**
     * Builds a new map in the object's own key order, so callers can change the map without
     * touching the JSON; the element values are the same references.
     */
    public Map<String, JsonElement> asMap() {
        Map<String, JsonElement> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            out.put(entry.getKey(), entry.getValue());
        }
        return out;
    }
}
