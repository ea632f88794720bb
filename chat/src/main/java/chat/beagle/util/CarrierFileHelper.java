/*
 * Converts file bytes into two wire formats and back: a binary frame of a 4-byte big-endian
 * length, UTF-8 JSON metadata and raw bytes, and a JSON text message carrying a base64 body.
 * packFilePayload and unpackPayload handle the binary frame, while packIosFileModelMessage and
 * unpackIosFileModelMessage handle the JSON text form. Both unpack paths return a FileObject, or
 * null on malformed input, instead of throwing. The private name helpers split and rebuild
 * extensions and lower-case them, so content-type lookup ignores case.
 */
package chat.beagle.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Utility class for packing and unpacking files for Elastos Carrier transmission
 */
public class CarrierFileHelper {
    
    /**
     * Decoded message shape shared by both unpack paths; fileType is "file" for binary frames and
     * "image" or "audio" for JSON messages.
     */
    public static class FileObject {
        public String filename;
        public String contentType;
        public String fileType; // "file", "image", "audio"
        public byte[] data;
    }
    
    /**
     * Pack a file into a binary payload for Carrier transmission
     * Format:
     * - [4 bytes] metadata length (big-endian)
     * - [N bytes] metadata JSON (UTF-8)
     * - [M bytes] file binary data
     */
    public static byte[] packFilePayload(String filename, byte[] data) {
        // Any exception, such as a null data array, is printed and turned into null, so callers
        // must check the result.
        try {
            // Create metadata JSON
            JSONObject metadata = new JSONObject();
            metadata.put("type", "file");
            metadata.put("filename", filename);
            metadata.put("contentType", "application/octet-stream");
            metadata.put("size", data.length);
            
            // The length prefix must count UTF-8 bytes rather than characters, because non-ASCII
            // filenames encode to more bytes than chars and the reader slices by bytes.
            byte[] metadataBytes = metadata.toString().getBytes("UTF-8");
            
            // Create buffer with length prefix
            ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
            // Must match the order unpackPayload reads; for example, 58 bytes of metadata become
            // the prefix 00 00 00 3A.
            lengthBuffer.order(ByteOrder.BIG_ENDIAN);
            lengthBuffer.putInt(metadataBytes.length);
            
            // Combine: [4 bytes length] + [metadata] + [file data]
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(lengthBuffer.array());
            output.write(metadataBytes);
            output.write(data);
            
            return output.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Unpack a binary payload into filename and file data
     */
    public static FileObject unpackPayload(byte[] payload) {
        try {
            // Minimum size: 4 bytes for length
            if (payload.length < 4) {
                return null;
            }
            
            ByteBuffer buffer = ByteBuffer.wrap(payload);
            buffer.order(ByteOrder.BIG_ENDIAN);
            
            // Read metadata length
            int metadataLength = buffer.getInt();
            
            // Validate metadata length
            if (metadataLength <= 0 || metadataLength > 4096 || metadataLength + 4 > payload.length) {
                // Rejects zero or negative lengths, metadata over 4096 bytes and lengths that
                // overrun the payload; a 100-byte payload allows at most 96 bytes of metadata.
                // Because the 4096 cap is tested first, metadataLength + 4 cannot overflow.
                return null;
            }
            
            // Read metadata
            byte[] metadataBytes = new byte[metadataLength];
            // After getInt the buffer position is 4, so this reads the bytes just after the
            // prefix.
            buffer.get(metadataBytes);
            String metadataJson = new String(metadataBytes, "UTF-8");
            
            // Parse metadata
            JSONObject metadata = new JSONObject(metadataJson);
            // optString returns "" for a missing key, so metadata without "type" falls into the
            // rejection below.
            String type = metadata.optString("type");
            
            // Validate it's a file message
            if (!"file".equals(type)) {
                return null;
            }
            
            FileObject fileObj = new FileObject();
                // Missing keys become empty strings, not null.
                fileObj.filename = metadata.optString("filename");
                fileObj.contentType = metadata.optString("contentType");
                fileObj.fileType = "file";
            
            // Read remaining bytes as file data
            int remainingBytes = payload.length - 4 - metadataLength;
            fileObj.data = new byte[remainingBytes];
            buffer.get(fileObj.data);
            
            return fileObj;
        } catch (Exception e) {
            // Not a valid file payload
            return null;
        }
    }

    /**
     * Pack file payload as iOS model JSON and return it as a UTF-8 string.
     * Format:
     * {
     *   "fileName": "<name-without-extension>",
     *   "fileExtension": ".<ext>",
     *   "data": "<base64>",
     *   "type": "image"
     * }
     */
    public static String packIosFileModelMessage(String filename, byte[] data) {
        try {
            // A null or blank name gets a timestamped default such as "image_<millis>.jpg".
            String normalizedName = filename == null ? "" : filename.trim();
            if (normalizedName.isEmpty()) {
                normalizedName = "image_" + System.currentTimeMillis() + ".jpg";
            }

            // For "photo.PNG" this yields "png" and "photo", sent as fileName "photo" and
            // fileExtension ".png".
            String extension = extensionOf(normalizedName);
            String fileNameWithoutExt = fileNameWithoutExtension(normalizedName);

            JSONObject payload = new JSONObject();
            payload.put("fileName", fileNameWithoutExt.isEmpty() ? "image" : fileNameWithoutExt);
            // A missing extension falls back to ".jpg", so "notes" is sent as "notes" plus ".jpg".
            payload.put("fileExtension", extension.isEmpty() ? ".jpg" : "." + extension);
            // NO_WRAP keeps the base64 text free of line breaks inside the JSON string.
            payload.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
            payload.put("type", "image");
            return payload.toString();
        } catch (Exception e) {
            // Any exception yields null without logging.
            return null;
        }
    }

    /**
     * Try to decode an iOS model JSON into a FileObject for compatibility.
     */
    public static FileObject unpackIosFileModelMessage(String text) {
        // Null or blank text returns null before any JSON parsing is attempted.
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            JSONObject payload = new JSONObject(text.trim());
            String fileName = payload.optString("fileName", "").trim();
            String extension = payload.optString("fileExtension", "").trim();
            String base64Data = payload.optString("data", "").trim();
            String mediaType = payload.optString("type", "").trim();

            // Both a name and a body are required; a missing extension is allowed.
            if (fileName.isEmpty() || base64Data.isEmpty()) {
                return null;
            }

            // A missing type is accepted and treated as an image below; any type other than image
            // or audio, compared without case, is rejected.
            if (!mediaType.isEmpty() && !"image".equalsIgnoreCase(mediaType)
                    && !"audio".equalsIgnoreCase(mediaType)) {
                return null;
            }

            // DEFAULT decoding also accepts base64 with line breaks; malformed input throws
            // IllegalArgumentException, which the catch turns into null.
            byte[] fileData = Base64.decode(base64Data, Base64.DEFAULT);
            if (fileData == null || fileData.length == 0) {
                return null;
            }

            FileObject fileObj = new FileObject();
            // For example, fileName "photo" with fileExtension "png" becomes "photo.png", and its
            // content type becomes "image/png".
            fileObj.filename = normalizeFilename(fileName, extension);
            fileObj.contentType = guessContentType(fileObj.filename);
            fileObj.fileType = mediaType.isEmpty() ? "image" : mediaType.toLowerCase(Locale.US);
            fileObj.data = fileData;
            return fileObj;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Checks only the lower-cased text after the last dot, so "IMG.HEIC" matches, while a name
     * with no dot or a trailing dot does not.
     */
    public static boolean isLikelyImageFilename(String filename) {
        String ext = extensionOf(filename);
        return "png".equals(ext)
                || "jpg".equals(ext)
                || "jpeg".equals(ext)
                || "gif".equals(ext)
                || "webp".equals(ext)
                || "bmp".equals(ext)
                || "heic".equals(ext)
                || "heif".equals(ext);
    }

    /**
     * Adds the extension unless the name already ends with it, ignoring case and inserting a
     * leading dot if missing: ("a", "png") gives "a.png", and ("a.PNG", ".png") stays "a.PNG".
     * Blank names become "file_<millis>".
     */
    private static String normalizeFilename(String fileName, String extensionWithOptionalDot) {
        String base = fileName == null ? "" : fileName.trim();
        if (base.isEmpty()) {
            base = "file_" + System.currentTimeMillis();
        }
        String ext = extensionWithOptionalDot == null ? "" : extensionWithOptionalDot.trim();
        if (!ext.isEmpty() && !ext.startsWith(".")) {
            ext = "." + ext;
        }
        if (!ext.isEmpty() && !base.toLowerCase(Locale.US).endsWith(ext.toLowerCase(Locale.US))) {
            return base + ext;
        }
        return base;
    }

    /**
     * Maps the lower-cased extension to a MIME type; unknown or missing extensions fall back to
     * application/octet-stream.
     */
    private static String guessContentType(String filename) {
        String ext = extensionOf(filename);
        switch (ext) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "webp":
                return "image/webp";
            case "bmp":
                return "image/bmp";
            case "heic":
                return "image/heic";
            case "heif":
                return "image/heif";
            case "m4a":
                return "audio/m4a";
            default:
                return "application/octet-stream";
        }
    }

    private static String fileNameWithoutExtension(String filename) {
        if (filename == null) {
            return "";
        }
        int dot = filename.lastIndexOf('.');
        // A dot at index 0, as in ".jpg", keeps the whole name so the base is never reduced to
        // empty.
        if (dot <= 0) {
            return filename;
        }
        return filename.substring(0, dot);
    }

    private static String extensionOf(String filename) {
        if (filename == null) {
            return "";
        }
        int dot = filename.lastIndexOf('.');
        // A trailing dot, as in "name.", gives no extension; otherwise the suffix is lower-cased.
        if (dot < 0 || dot >= filename.length() - 1) {
            return "";
        }
        return filename.substring(dot + 1).toLowerCase(Locale.US);
    }
}
