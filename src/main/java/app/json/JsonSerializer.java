/*
 * Serializes a Json value by writing the text returned by its value() straight to the context's
 * writer, ignoring key, type and flags; any other value type fails the cast.
 */
package app.json;

import serialization.SerializerContext;
import serialization.ValueSerializer;

import java.lang.reflect.Type;

import springfox.documentation.spring.web.json.Json;

public class JsonSerializer implements ValueSerializer {
    public static final JsonSerializer instance = new JsonSerializer();

    @Override // serialization.ValueSerializer
    public void writeTo(SerializerContext serializer, Object value, Object key, Type type, int flags) {
        serializer.getWriter().write((((Json)value).value()));
    }
}
