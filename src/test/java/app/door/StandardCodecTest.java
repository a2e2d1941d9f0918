package app.door;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.door.embedding.LocalBinaryMessenger;
import app.messaging.CodecException;
import app.messaging.MessageChannel;
import app.messaging.StandardCallCodec;
import app.messaging.StandardPayloadCodec;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of Flutter's standard codec that the channels rely on. */
@RunWith(RobolectricTestRunner.class)
public class StandardCodecTest {
    private static final StandardPayloadCodec CODEC = StandardPayloadCodec.INSTANCE;

    private static Object roundTrip(Object value) {
        return CODEC.decode(CODEC.encode(value));
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] out = new byte[buffer.remaining()];
        buffer.duplicate().get(out);
        return out;
    }

    private static String repeat(int length) {
        char[] chars = new char[length];
        Arrays.fill(chars, 'a');
        return new String(chars);
    }

    @Test
    public void everyValueTypeRoundTrips() {
        for (Object value : new Object[] {true, false, 7, -1, 1L << 40, 2.5, "门禁 door",
                new BigInteger("123456789012345678901234567890")}) {
            assertEquals(value, roundTrip(value));
        }
        assertArrayEquals(new byte[] {1, 2, (byte) 0xff}, (byte[]) roundTrip(new byte[] {1, 2, (byte) 0xff}));
        assertArrayEquals(new int[] {1, -2, 3}, (int[]) roundTrip(new int[] {1, -2, 3}));
        assertArrayEquals(new long[] {1L << 50, -2}, (long[]) roundTrip(new long[] {1L << 50, -2}));
        assertArrayEquals(new double[] {0.5, -1e300}, (double[]) roundTrip(new double[] {0.5, -1e300}), 0);
        assertArrayEquals(new float[] {0.25f}, (float[]) roundTrip(new float[] {0.25f}), 0);
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("phase", "idle");
        map.put("list", Arrays.asList(1, "two", null, Arrays.asList(3L << 33)));
        assertEquals(map, roundTrip(map));
        // Small Java integer types travel as 32-bit ints.
        assertEquals(5, roundTrip((short) 5));
    }

    @Test
    public void sizesPast253And65535TakeLongerPrefixes() {
        // type byte, then the size: < 254 in one byte, up to 0xffff as 254 + uint16, else 255 + uint32
        assertEquals(253, bytes(CODEC.encode(repeat(253)))[1] & 0xff);
        byte[] medium = bytes(CODEC.encode(repeat(254)));
        assertEquals(254, medium[1] & 0xff);
        assertEquals(254, (medium[2] & 0xff) | (medium[3] & 0xff) << 8);
        byte[] mediumMax = bytes(CODEC.encode(repeat(65535)));
        assertEquals(254, mediumMax[1] & 0xff);
        assertEquals(1 + 1 + 2 + 65535, mediumMax.length);
        byte[] large = bytes(CODEC.encode(new byte[65536]));
        assertEquals(255, large[1] & 0xff);
        assertEquals(65536, ByteBuffer.wrap(large, 2, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt());
        for (int length : new int[] {253, 254, 65535, 65536}) {
            assertEquals(repeat(length), roundTrip(repeat(length)));
            assertEquals(length, ((List<?>) roundTrip(Arrays.asList(new Object[length]))).size());
        }
    }

    @Test
    public void errorEnvelopesCarryCodeMessageAndDetails() {
        StandardCallCodec codec = StandardCallCodec.INSTANCE;
        assertEquals("ok", codec.decodeEnvelope(codec.encodeSuccess("ok")));
        try {
            codec.decodeEnvelope(codec.encodeError("BLE_BUSY", "正在执行", Arrays.asList(1, 2)));
            throw new AssertionError("no error");
        } catch (CodecException e) {
            assertEquals("BLE_BUSY", e.code);
            assertEquals("正在执行", e.getMessage());
            assertEquals(Arrays.asList(1, 2), e.details);
        }
        try {
            codec.decodeEnvelope(codec.encodeError("boom", "at x.y(z)"));
            throw new AssertionError("no error");
        } catch (CodecException e) {
            assertEquals("error", e.code);
            assertEquals("boom", e.getMessage());
        }
    }

    @Test
    public void aHandlerThatThrowsAnswersAnError() {
        LocalBinaryMessenger messenger = new LocalBinaryMessenger();
        new MessageChannel(messenger, "test/throwing").setMethodCallHandler((call, result) -> {
            throw new IllegalStateException("handler failed on " + call.state);
        });
        DoorTestHost.Reply[] answer = new DoorTestHost.Reply[1];
        DoorTestHost.invoke(messenger, "test/throwing", "ping", null, reply -> answer[0] = reply);
        assertEquals("error", answer[0].kind);
        assertEquals("error", answer[0].code);
        assertEquals("handler failed on ping", answer[0].message);
        assertTrue(answer[0].toString(), answer[0].toString().startsWith("error error"));
    }
}
