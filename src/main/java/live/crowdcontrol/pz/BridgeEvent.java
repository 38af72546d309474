package live.crowdcontrol.pz;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One event queued for Lua: a type and its fields, in the order they were put.
 */
public record BridgeEvent(String type, Map<String, Object> fields) {

    public static Builder builder(String type) {
        return new Builder(type);
    }

    public static final class Builder {
        private final String type;
        private final Map<String, Object> fields = new LinkedHashMap<>();

        private Builder(String type) {
            this.type = type;
        }

        public Builder put(String key, Object value) {
            fields.put(key, value);
            return this;
        }

        /**
         * This is a read-only view of the builder's map, so a put on the same builder after
         * build() still shows in the built event.
         */
        public BridgeEvent build() {
            return new BridgeEvent(type, Collections.unmodifiableMap(fields));
        }
    }
}
