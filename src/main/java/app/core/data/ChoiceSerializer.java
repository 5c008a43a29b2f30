/*
 * Renders a JSON array of objects as one line by filling a {name} template for each object.
 */
package app.core.data;

import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes poll choices or prediction outcomes as text: each item through the format, whose
 * {field} placeholders take that item's values, the items joined by ", ".
 */
public class ChoiceSerializer {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+)\\}");

	private final JSONArray items;
	private final String format;

	public ChoiceSerializer(JSONArray items, String format) {
		this.items = items;
		this.format = format;
	}

	@Override
	public String toString() {
		StringJoiner joined = new StringJoiner(", ");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			// Each {field} becomes item.optString(field), which is empty when the key is absent,
			// and quoteReplacement keeps $ and \ literal; for example, "{title}: {votes} votes"
			// over [{title:Yes,votes:3},{title:No,votes:1}] gives "Yes: 3 votes, No: 1 votes".
			joined.add(PLACEHOLDER.matcher(format)
					.replaceAll(field -> Matcher.quoteReplacement(item.optString(field.group(1)))));
		}
		// An empty array gives the empty string.
		return joined.toString();
	}
}
