package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The server stand-in's content: JSON files in stubs/data, and the files under stubs/data/files.
 * In the JSON, "{files}" stands for the address the files are served at, since the port is only
 * known when the server starts.
 */
public class Data {

    final String host;
    private final File dir;

    Data(File dir, String host) {
        this.dir = dir;
        this.host = host;
    }

    /** The text of stubs/data/<name>, or null when there's no such file. */
    public String text(String name) throws IOException {
        File file = new File(dir, name);
        if (!file.isFile()) return null;
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{files}", host + "/files");
    }

    public JSONObject object(String name) throws Exception {
        String text = text(name);
        return text == null ? null : new JSONObject(text);
    }

    public JSONArray array(String name) throws Exception {
        String text = text(name);
        return text == null ? null : new JSONArray(text);
    }

    /** The address a file under stubs/data/files is served at. */
    public String fileUrl(String name) {
        return host + "/files/" + name;
    }

    File file(String name) {
        File file = new File(new File(dir, "files"), name);
        return name.contains("..") || !file.isFile() ? null : file;
    }

    static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }
}
