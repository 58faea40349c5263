package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The backend stand-in's routes for electronic police, queue, data sharing, service analysis and the
 * shared capture tools (jobs.md M22-M26).
 */
final class ToolRoutes {
    private ToolRoutes() {
    }

    static void register(BackendStandIn b) {
        // recognition (ScanActivity and the collection screens; appCommon/identify on the parking server)
        b.signedIn("app/common/identify.json", ToolRoutes::identify);
        b.parking("appCommon/identify", c -> FieldRoutes.firstPark(b, identify(c)));
        // pickers: road sections (SecondRoadDialog, from each collection screen) and car types
        b.signedIn("app/common/getRoad.json", c -> b.data.get("roads"));
        b.signedIn("app/illegalPark/carTypeList.json", c -> b.data.get("carTypes"));
    }

    /**
     * P app/common/identify.json mp {type, file}: IdentifyResult. Recognition is a server that can't be
     * had: this plain stand-in answers the fields that the uploaded JPEG carries as JSON in its comment
     * segment (e.g. {"carNo":"浙A12345"}), with the addresses it keeps the photo at; a photo without one
     * is refused as an unreadable picture.
     */
    private static JsonElement identify(BackendStandIn.Call c) {
        for (List<byte[]> uploads : c.uploads.values()) {
            String comment = jpegComment(uploads.get(0));
            if (comment != null) {
                JsonObject result = JsonParser.parseString(comment).getAsJsonObject();
                String url = c.files.values().iterator().next().get(0);
                result.addProperty("absoluteUrl", url);
                result.addProperty("cutImageUrl", url);
                return result;
            }
        }
        throw new BackendStandIn.Refusal(BackendStandIn.FAILED, "识别失败，请重新拍照或手动输入");
    }

    /** The text of a JPEG's comment segment (marker FFFE), or null. */
    static String jpegComment(byte[] jpeg) {
        if (jpeg.length < 4 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) {
            return null;
        }
        int at = 2;
        while (at + 4 <= jpeg.length && (jpeg[at] & 0xff) == 0xff) {
            int marker = jpeg[at + 1] & 0xff;
            int length = ((jpeg[at + 2] & 0xff) << 8) | (jpeg[at + 3] & 0xff);
            if (marker == 0xfe) {
                return new String(jpeg, at + 4, length - 2, StandardCharsets.UTF_8);
            }
            if (marker == 0xda) {
                return null; // the image data starts: no comment before it
            }
            at += 2 + length;
        }
        return null;
    }
}
