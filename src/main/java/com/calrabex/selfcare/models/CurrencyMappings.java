package com.calrabex.selfcare.models;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Maps the server's currency names to CurrencyGroup. Read from the sign-in answer's "currencies"
 * object: {"NZ Data": "DATA", "NZ Minutes": "VOICE", "NZ Texts": "SMS", …}. Unknown names and
 * groups are OTHER.
 */
public class CurrencyMappings {

    private final Map<String, CurrencyGroup> groups = new HashMap<>();

    public CurrencyMappings(JSONObject json) {
        Iterator<String> names = json.keys();
        while (names.hasNext()) {
            String name = names.next();
            try {
                groups.put(name, CurrencyGroup.valueOf(json.optString(name)));
            } catch (IllegalArgumentException e) {
                groups.put(name, CurrencyGroup.OTHER);
            }
        }
    }

    public CurrencyGroup getGroup(String currencyName) {
        CurrencyGroup group = groups.get(currencyName);
        return group == null ? CurrencyGroup.OTHER : group;
    }
}
