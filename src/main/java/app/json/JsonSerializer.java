/*
 * Serializes a Json value by writing the text returned by its value() straight to the context's
 * writer, ignoring key, type and flags; any other value type fails the cast.
 */
package app.json;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.lang.reflect.Type;

import springfox.documentation.spring.web.json.Json;

public class JsonSerializer implements ObjectSerializer {
    public static final JsonSerializer instance = new JsonSerializer();

    @Override
    public void write(JSONSerializer serializer, Object value, Object key, Type type, int flags) {
        serializer.getWriter().write(((Json)value).value());
    }
}
