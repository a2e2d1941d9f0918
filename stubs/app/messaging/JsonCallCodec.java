// Stand-in for Flutter's JSONMethodCodec (minimal): a call is {"method": m, "args": a}, a success
// envelope [result], an error envelope [code, message, details(, stackTrace)], all UTF-8 JSON.
package app.messaging;

import app.door.transaction.KeyConfig;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonCallCodec implements CallCodec {
    public static final JsonCallCodec INSTANCE = new JsonCallCodec();

    static ByteBuffer toBuffer(String json) {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        buffer.flip();
        return buffer;
    }

    static String toText(ByteBuffer message) {
        byte[] bytes = new byte[message.remaining()];
        message.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static Object unwrap(Object value) {
        return value == JSONObject.NULL ? null : value;
    }

    @Override
    public ByteBuffer encodeMethodCall(KeyConfig call) {
        try {
            JSONObject map = new JSONObject();
            map.put("method", call.state);
            map.put("args", JSONObject.wrap(call.owner));
            return toBuffer(map.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    @Override
    public KeyConfig decodeCall(ByteBuffer message) {
        try {
            JSONObject map = new JSONObject(toText(message));
            Object method = map.get("method");
            Object arguments = unwrap(map.opt("args"));
            if (method instanceof String) {
                return new KeyConfig(arguments, (String) method);
            }
            throw new IllegalArgumentException("Invalid method call: " + map);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    @Override
    public ByteBuffer encodeSuccess(Object result) {
        return toBuffer(new JSONArray().put(JSONObject.wrap(result)).toString());
    }

    @Override
    public ByteBuffer encodeError(String code, String message, Object details) {
        return toBuffer(new JSONArray().put(code).put(JSONObject.wrap(message)).put(JSONObject.wrap(details)).toString());
    }

    @Override
    public ByteBuffer encodeError(String message, String stackTrace) {
        return toBuffer(new JSONArray().put("error").put(JSONObject.wrap(message)).put(JSONObject.NULL)
                .put(JSONObject.wrap(stackTrace)).toString());
    }

    @Override
    public Object decodeEnvelope(ByteBuffer envelope) {
        try {
            JSONArray array = new JSONArray(toText(envelope));
            if (array.length() == 1) {
                return unwrap(array.opt(0));
            }
            if ((array.length() == 3 || array.length() == 4) && array.get(0) instanceof String) {
                Object message = unwrap(array.opt(1));
                throw new CodecException(array.getString(0), message == null ? null : message.toString(),
                        unwrap(array.opt(2)));
            }
            throw new IllegalArgumentException("Invalid envelope: " + array);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }
}
