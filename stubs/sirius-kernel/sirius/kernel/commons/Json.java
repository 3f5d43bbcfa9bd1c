// Stand-in for the sirius.kernel JSON helpers: Jackson underneath.
package sirius.kernel.commons;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Optional;

public class Json {

    public static final ObjectMapper MAPPER = new ObjectMapper();

    public static ObjectNode parseObject(String json) throws JsonProcessingException {
        return (ObjectNode) MAPPER.readTree(json);
    }

    /**
     * Empty when the field is missing or null.
     */
    public static Optional<JsonNode> tryGet(JsonNode node, String field) {
        return Optional.ofNullable(node.get(field)).filter(value -> !value.isNull());
    }
}
