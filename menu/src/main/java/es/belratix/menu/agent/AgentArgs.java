/*
 * Reads typed values out of one JSON argument object and turns every type mismatch into a BAD_ARGS
 * AgentException naming the argument. In the optional getters, an absent key and an explicit JSON
 * null both mean "use the fallback"; the required getters build on them and also reject a missing
 * value.
 */
package es.belratix.menu.agent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small JSON-argument reader. Accepts booleans both as JSON booleans
 * ("enabled": true) and as strings ("enabled": "true").
 */
public final class AgentArgs {

	private final JsonObject json;

	public AgentArgs(JsonObject json) {
		// A null object becomes an empty one, so every getter can call json.get without a null
		// check.
		this.json = json != null ? json : new JsonObject();
	}

	public boolean has(String name) {
		JsonElement el = json.get(name);
		return el != null && !el.isJsonNull();
	}

	public String string(String name, String fallback) throws AgentException {
		JsonElement el = json.get(name);
		if (el == null || el.isJsonNull()) {
			return fallback;
		}
		// Only JSON strings pass; a number such as 5 is rejected, not converted to "5".
		if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
			return el.getAsString();
		}
		throw new AgentException("BAD_ARGS", "'" + name + "' must be a string");
	}

	public String requiredString(String name) throws AgentException {
		String value = string(name, null);
		// An empty string counts as missing, so "" fails just like an absent key.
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
		if (primitive.isString()) {
			// Surrounding spaces and case are ignored, so " TRUE " gives true, while "yes" or "1"
			// fall through to the error.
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

	/** Optional int: returns fallback when absent/null, throws on invalid. */
	public int optInt(String name, int fallback) throws AgentException {
		JsonElement el = json.get(name);
		if (el == null || el.isJsonNull()) {
			return fallback;
		}
		if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()) {
			return el.getAsInt();
		}
		throw new AgentException("BAD_ARGS", "'" + name + "' must be a number");
	}

	public int requiredInt(String name) throws AgentException {
		if (!has(name)) {
			throw new AgentException("BAD_ARGS", "'" + name + "' is required");
		}
		// The has check has already rejected absent and null values, so the fallback 0 is never
		// returned here.
		return optInt(name, 0);
	}

	/** True when the argument key is present at all, even with a null value. */
	public boolean contains(String name) {
		return json.has(name);
	}

	/** A copy of the raw argument map, in insertion order. */
	public Map<String, JsonElement> asMap() {
		// The map is new, but its JsonElement values are the same objects held by the arguments.
		Map<String, JsonElement> out = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
			out.put(entry.getKey(), entry.getValue());
		}
		return out;
	}
}
