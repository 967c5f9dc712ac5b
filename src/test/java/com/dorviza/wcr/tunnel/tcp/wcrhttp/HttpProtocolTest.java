/*
 * Tests the HTTP framing of tunnel data and challenges with no network. Frame records what the
 * writers emit and serves it back to the readers. The data tests cover payload, empty and null
 * bodies, and that readData throws IOException for another key, a changed body byte, a changed ack
 * or length header, or a payload over MAX_CONTENT_LENGTH. The last test pins the behaviour of the
 * S2 helpers on fixed inputs.
 */
package com.dorviza.wcr.tunnel.tcp.wcrhttp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.dorviza.util.HashUtil;
import com.dorviza.util.actors.ID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class HttpProtocolTest {

    // what a writer wrote, readable as a request or response
    private static final class Frame implements HttpProtocol.ProtoWriter, HttpProtocol.ProtoReader {
        /**
         * Header names map to their last written value; readHeader gives null for a name never
         * written.
         */
        final Map<String, String> headers = new HashMap<>();
        byte[] body;
        InputStream in;

        @Override
        public void writeHeader(String key, String value) {
            headers.put(key, value);
        }

        @Override
        public void writeBody(byte[] body) {
            this.body = body;
            // writeBody sets Content-Length and wraps a fresh stream over the array, so reading
            // starts at byte 0. A frame read before any writeBody has no stream.
            headers.put("Content-Length", "" + body.length);
            in = new ByteArrayInputStream(body);
        }

        @Override
        public String readHeader(String key) {
            return headers.get(key);
        }

        @Override
        public int readBody(byte[] buffer, int offset, int length) throws IOException {
            // Returns -1 once the body is used up, as InputStream.read does.
            return in.read(buffer, offset, length);
        }

        @Override
        public void close() {
        }
    }

    private final Key key = HashUtil.hmac256Key(new byte[] {1, 2, 3});

    private Frame written(HttpProtocol.Data data) throws IOException {
        Frame frame = new Frame();
        // Each call builds a fresh Frame, so a test can change one frame without touching the
        // others.
        HttpProtocol.writeData(key, frame, data);
        return frame;
    }

    @Test
    public void dataRoundTrips() throws IOException {
        byte[] payload = "payload".getBytes(StandardCharsets.UTF_8);
        HttpProtocol.Data read = HttpProtocol.readData(key, written(new HttpProtocol.Data(3, 2, payload.length, payload)));
        assertEquals(3, read.seq);
        assertEquals(2, read.ack);
        assertArrayEquals(payload, read.data);
        // Length 0 with null data reads back as an empty array, while length -1 reads back as
        // null, so the length field carries the null case.
        assertEquals(0, HttpProtocol.readData(key, written(new HttpProtocol.Data(4, 2, 0, null))).data.length);
        assertNull(HttpProtocol.readData(key, written(new HttpProtocol.Data(0, 0, -1, null))).data);
    }

    @Test
    public void dataWithAWrongSignatureOrKeyIsRefused() throws IOException {
        byte[] payload = "payload".getBytes(StandardCharsets.UTF_8);
        Frame otherKey = written(new HttpProtocol.Data(3, 2, payload.length, payload));
        assertThrows(IOException.class, () -> HttpProtocol.readData(HashUtil.hmac256Key(new byte[] {9}), otherKey));

        Frame tampered = written(new HttpProtocol.Data(3, 2, payload.length, payload));
        // ByteArrayInputStream reads the array in place, so flipping the low bit of body[0]
        // changes what readBody returns.
        tampered.body[0] ^= 1;
        assertThrows(IOException.class, () -> HttpProtocol.readData(key, tampered));

        Frame otherAck = written(new HttpProtocol.Data(3, 2, payload.length, payload));
        // Headers are changed after writing; the refusal shows the check covers the ack and length
        // values, not only the body.
        otherAck.headers.put("WebCenter-Tunnel-Ack", "5");
        assertThrows(IOException.class, () -> HttpProtocol.readData(key, otherAck));
        Frame otherLength = written(new HttpProtocol.Data(4, 2, 0, null));
        otherLength.headers.put("WebCenter-Tunnel-Length", "-1");
        assertThrows(IOException.class, () -> HttpProtocol.readData(key, otherLength));
    }

    @Test
    public void dataAboveTheMaximumContentLengthIsRefused() throws IOException {
        // One byte over the limit: the writer still accepts it, and only the reader refuses it.
        byte[] payload = new byte[HttpProtocol.MAX_CONTENT_LENGTH + 1];
        Frame tooLarge = written(new HttpProtocol.Data(3, 2, payload.length, payload));
        assertThrows(IOException.class, () -> HttpProtocol.readData(key, tooLarge));
    }

    @Test
    public void challengeRoundTrips() throws IOException {
        ID id = ID.newRandomID();
        Frame frame = new Frame();
        // By the assertions, the arguments are the ID, the challenge bytes, version 1,
        // maxContentLength 1000 and maxSendWindow 3.
        HttpProtocol.writeChallenge(frame, new HttpProtocol.Challenge(id, new byte[] {5, 6, 7}, 1, 1000, 3));
        HttpProtocol.Challenge read = HttpProtocol.readChallenge(frame);
        assertEquals(id, read.id);
        assertArrayEquals(new byte[] {5, 6, 7}, read.challenge);
        assertEquals(1, read.version);
        assertEquals(1000, read.maxContentLength);
        assertEquals(3, read.maxSendWindow);
    }

    @Test
    public void answersAndKeysDependOnUserPasswordAndChallenge() {
        String password = S2.passwordMD5Base64Str("password");
        // Pins the exact output for a fixed input, so any change in that encoding fails here.
        assertEquals("X04CY1muQyGdumbhnZBRoM==", password);
        byte[] challenge = {1, 2, 3};
        byte[] answer = S2.computeAnswer("user", password, challenge);
        assertEquals(64, answer.length);
        assertArrayEquals(answer, S2.computeAnswer("user", password, challenge));
        // Arrays are compared as hex strings, because equals on arrays compares references and
        // would always differ.
        assertFalse(HashUtil.bin2Hex(answer).equals(HashUtil.bin2Hex(S2.computeAnswer("user", password, new byte[] {1}))));
        assertFalse(HashUtil.bin2Hex(answer).equals(HashUtil.bin2Hex(
                S2.computeAnswer("user", S2.passwordMD5Base64Str("other"), challenge))));
        assertFalse(HashUtil.bin2Hex(answer).equals(HashUtil.bin2Hex(S2.computeAnswer("resu", password, challenge))));

        // The key must be repeatable for the same inputs and must change when only the answer
        // changes.
        Key sessionKey = S2.computeKey("user", password, challenge, answer);
        assertArrayEquals(sessionKey.getEncoded(), S2.computeKey("user", password, challenge, answer).getEncoded());
        assertFalse(HashUtil.bin2Hex(sessionKey.getEncoded()).equals(HashUtil.bin2Hex(
                S2.computeKey("user", password, challenge, new byte[] {0}).getEncoded())));
    }
}
