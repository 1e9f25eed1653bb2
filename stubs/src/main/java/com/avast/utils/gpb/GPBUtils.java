// Stand-in for the maker's utils library (not served by any registry); hands on to protobuf-java-util.
package com.avast.utils.gpb;

import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

public class GPBUtils {
    public static Message createGPBFromJSON(String json, Message prototype) throws Exception {
        Message.Builder builder = prototype.newBuilderForType();
        JsonFormat.parser().merge(json, builder);
        return builder.build();
    }

    public static String gpbToJSON(Message message) throws Exception {
        return JsonFormat.printer().print(message);
    }
}
