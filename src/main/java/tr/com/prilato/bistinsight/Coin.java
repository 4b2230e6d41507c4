/*
 * Wraps one market item's JSON, copying id, name, upper-cased symbol and sectors into fields and
 * reading other values from the raw object on demand. Only the constructor throws, when id, name
 * or symbol is absent; number, sortValue and prices turn missing, null or non-finite data into
 * null, negative infinity or skipped points.
 */
package tr.com.prilato.bistinsight;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Coin {
    final String id, name, symbol;
    final JSONObject raw;
    final List<String> sectors = new ArrayList<>();

    Coin(JSONObject value) throws JSONException {
        raw = value;
        id = value.getString("id"); name = value.getString("name");
        symbol = value.getString("symbol").toUpperCase(Locale.ROOT);
        JSONArray items = value.optJSONArray("sectors");
        if (items != null) for (int item = 0; item < items.length(); item++) sectors.add(items.optString(item));
    }

    /**
     * Returns null for an absent key, JSON null, text that is not a number, and NaN or infinite
     * values.
     */
    Double number(String key) {
        if (raw.isNull(key) || !raw.has(key)) return null;
        double result = raw.optDouble(key, Double.NaN);
        return Double.isFinite(result) ? result : null;
    }

    /** Missing values sort as negative infinity. */
    double sortValue(String key) {
        // relative_score is a nested object, and its percentage field is the sort key. A missing
        // object or percentage counts as a missing value.
        Double result = key.equals("relative_score")
            ? (raw.optJSONObject(key) == null ? null : raw.optJSONObject(key).optDouble("percentage", Double.NEGATIVE_INFINITY))
            : number(key);
        // Missing values sort below every real number in ascending order.
        return result == null ? Double.NEGATIVE_INFINITY : result;
    }

    /**
     * Reads sparkline_in_7d.price and drops non-finite entries, so [1.0, null, 2.0] becomes [1.0,
     * 2.0]. A missing object or array gives an empty result.
     */
    double[] prices() {
        JSONObject spark = raw.optJSONObject("sparkline_in_7d");
        JSONArray values = spark == null ? null : spark.optJSONArray("price");
        List<Double> result = new ArrayList<>();
        if (values != null) for (int item = 0; item < values.length(); item++) {
            double value = values.optDouble(item, Double.NaN);
            if (Double.isFinite(value)) result.add(value);
        }
        double[] output = new double[result.size()];
        for (int item = 0; item < output.length; item++) output[item] = result.get(item);
        return output;
    }
}
