/*
 * Stand-in for Firebase Functions (com.google.firebase:firebase-functions is not served). Plays the
 * app's functions server: verifyPurchase always answers "failed" (no purchase is ever verified),
 * and each other callable stores what it was sent, one JSON line in
 * no_backup/functions/<name>.jsonl, and answers "success". With an emulator set, the call is
 * posted there instead, in the callable protocol ({"data": …} in, {"result": …} back).
 */
package com.google.firebase.functions;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class HttpsCallableReference {

    private static final Executor CALLS = Executors.newCachedThreadPool();

    private final FirebaseFunctions functions;
    private final String name;
    private long timeoutMs = 70_000;

    HttpsCallableReference(FirebaseFunctions functions, String name) {
        this.functions = functions;
        this.name = name;
    }

    public void setTimeout(long timeout, TimeUnit units) {
        this.timeoutMs = units.toMillis(timeout);
    }

    public Task<HttpsCallableResult> call(Object data) {
        return Tasks.call(CALLS, () -> {
            try {
                return new HttpsCallableResult(functions.emulatorHost != null && functions.emulatorPort != -1
                        ? post(data) : answer(data));
            } catch (FirebaseFunctionsException e) {
                throw e;
            } catch (Exception e) {
                throw new FirebaseFunctionsException(e.getMessage(), FirebaseFunctionsException.Code.UNAVAILABLE, e);
            }
        });
    }

    private Object answer(Object data) throws Exception {
        if ("verifyPurchase".equals(name)) {
            return Collections.singletonMap("response", "failed");
        }
        Context context = FirebaseApp.getInstance().getApplicationContext();
        File dir = new File(context.getNoBackupFilesDir(), "functions");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new FirebaseFunctionsException("Unable to store the call", FirebaseFunctionsException.Code.INTERNAL, null);
        }
        try (FileWriter writer = new FileWriter(new File(dir, name + ".jsonl"), true)) {
            writer.write(JSONObject.wrap(data) + "\n");
        }
        return "success";
    }

    private Object post(Object data) throws Exception {
        String project = FirebaseApp.getInstance().getOptions().getProjectId();
        URL url = new URL("http", functions.emulatorHost, functions.emulatorPort, "/" + project + "/us-central1/" + name);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout((int) timeoutMs);
        connection.setReadTimeout((int) timeoutMs);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject(Collections.singletonMap("data", JSONObject.wrap(data))).toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        if (status != 200) {
            throw new FirebaseFunctionsException("HTTP " + status, FirebaseFunctionsException.Code.INTERNAL, null);
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            Object result = new JSONObject(scanner.hasNext() ? scanner.next() : "{}").opt("result");
            return result instanceof JSONObject ? toMap((JSONObject) result) : result;
        } finally {
            connection.disconnect();
        }
    }

    private static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.opt(key));
        }
        return map;
    }
}
