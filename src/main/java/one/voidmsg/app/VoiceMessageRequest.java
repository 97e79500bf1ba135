/*
 * Implements MainActivity.Request: execute passes a message JSON object, an attachments array, a
 * chat id, an ApiClient.UploadHandle and a file name to
 * _lambda$sendVoiceMessage$371$one_voidmsg_app_MainActivity and returns its JSON result.
 */
package one.voidmsg.app;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VoiceMessageRequest implements MainActivity.Request {
    public final MainActivity activity;
    public final JSONObject message;
    public final JSONArray attachments;
    public final String chatId;
    public final ApiClient.UploadHandle upload;
    public final String fileName;

    public VoiceMessageRequest(MainActivity activity, JSONObject message, JSONArray attachments, String chatId, ApiClient.UploadHandle upload, String fileName) {
        this.activity = activity;
        this.message = message;
        this.attachments = attachments;
        this.chatId = chatId;
        this.upload = upload;
        this.fileName = fileName;
    }

    @Override
    public JSONObject execute() throws Exception {
        // Exceptions from the activity method are not caught here and reach whoever calls execute.
        return activity._lambda$sendVoiceMessage$371$one_voidmsg_app_MainActivity(message, attachments, chatId, upload, fileName);
    }
}
