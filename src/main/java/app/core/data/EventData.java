package app.core.data;

import java.util.LinkedHashMap;

/**
 * The named string values an event carries, in the order they were put.
 */
public class EventData extends LinkedHashMap<String, String> {
}
