package branobex.integration;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON rendering and parsing of the model's maps, handed on to Jackson.
 * Objects parse to Map, arrays to List, whole numbers to Integer
 * where they fit.
 */
public class JsonUtil {

    private static final ObjectMapper mapper = new ObjectMapper();

    public static String render(Object o) throws Exception {
        return mapper.writeValueAsString(o);
    }

    public static Object parse(String json) throws Exception {
        if (json == null || json.trim().length() == 0)
            return null;
        return mapper.readValue(json, Object.class);
    }
}
