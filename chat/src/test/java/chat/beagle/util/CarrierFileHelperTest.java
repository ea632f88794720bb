/*
 * Tests the Carrier file payload helper. One test packs a name and bytes and unpacks them back.
 * The other checks that a payload whose metadata type is not "file", and a 2-byte array, both
 * unpack to null.
 */
package chat.beagle.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J59: the Carrier file payload that chat and CarrierModule send and take apart. */
@RunWith(RobolectricTestRunner.class)
public class CarrierFileHelperTest {

    @Test
    public void packedFileUnpacksToItsNameAndBytes() {
        byte[] data = "hello file".getBytes(StandardCharsets.UTF_8);
        CarrierFileHelper.FileObject file =
                CarrierFileHelper.unpackPayload(CarrierFileHelper.packFilePayload("notes.txt", data));
        assertEquals("notes.txt", file.filename);
        assertEquals("file", file.fileType);
        assertArrayEquals(data, file.data);
    }

    @Test
    public void payloadOfAnotherTypeOrTooShortIsRefused() {
        // The JSON here is 35 bytes, so the hand-built payload is 4 + 35 + 2 = 41 bytes. It holds
        // a big-endian int length (ByteBuffer's default order), the metadata and two zero data
        // bytes, the layout this test takes the helper to read.
        byte[] meta = "{\"type\":\"image\",\"filename\":\"a.png\"}".getBytes(StandardCharsets.UTF_8);
        byte[] payload = ByteBuffer.allocate(4 + meta.length + 2).putInt(meta.length).put(meta).array();
        assertNull(CarrierFileHelper.unpackPayload(payload));
        // Two bytes cannot even hold the 4-byte length prefix.
        assertNull(CarrierFileHelper.unpackPayload(new byte[] {0, 0}));
    }
}
