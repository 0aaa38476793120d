/*
 * Checks that a fastjson SerializeConfig with JsonSerializer.instance registered for springfox's
 * Json type writes the wrapped JSON text inline, as a nested object, instead of as a quoted
 * string.
 */
package app.json;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;

import java.util.Collections;

import org.junit.Test;

import springfox.documentation.spring.web.json.Json;

public class JsonSerializerTest {

    @Test
    public void writesJsonValueRawOnceRegistered() {
        SerializeConfig config = new SerializeConfig();
        config.put(Json.class, JsonSerializer.instance);
        String text = JSON.toJSONString(Collections.singletonMap("doc", new Json("{\"a\":[1,2]}")), config);
        assertEquals("{\"doc\":{\"a\":[1,2]}}", text);
    }
}
