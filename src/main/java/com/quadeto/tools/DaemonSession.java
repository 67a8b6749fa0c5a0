/*
 * Persists a single enabled flag as JSON in a file named "daemon" under the app cache's Caches
 * folder. init resolves the paths at the start of every set and get, so either can be called
 * first. get falls back to a disabled entity when the file is missing or unreadable.
 */
package com.quadeto.tools;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class DaemonSession {
    private static File cacheDir;
    private static File cacheFile;
    public static class DaemonSessionEntity {
        public boolean enabled = false;
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
        public DaemonSessionEntity(){}
        public DaemonSessionEntity(boolean enabled) {
            setEnabled(enabled);
        }
    }
    /**
     * The shared static paths are recomputed on each call. This throws only if the directory is
     * absent and cannot be created.
     */
    public static void init(Context context) {
        cacheDir  = new File(context.getCacheDir(), "Caches");
        cacheFile = new File(cacheDir, "daemon");
        if (!cacheDir.exists() && !cacheDir.mkdirs())
            throw new RuntimeException("Can't make dirs in " + cacheDir.getAbsolutePath());
    }
    public static boolean set(Context context, DaemonSessionEntity entity) {
        init(context);
        try {
            JSONObject data = new JSONObject();
            data.put("enabled", entity.enabled);
            // FileWriter replaces the whole file, so only the latest flag is kept.
            FileWriter writer = new FileWriter(cacheFile);
            writer.write(data.toString());
            writer.flush();
            writer.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    public static DaemonSessionEntity get(Context context) {
        init(context);
        String data = "";
        StringBuilder sb = new StringBuilder();
        DaemonSessionEntity entity = new DaemonSessionEntity();
        try {
            BufferedReader br = new BufferedReader(new FileReader(cacheFile));
            while ((data = br.readLine()) != null) sb.append(data);
            br.close();
        } catch (Exception e) { return entity; }
        try {
            JSONObject info = new JSONObject(sb.toString());
            entity.setEnabled(info.getBoolean("enabled"));
        } catch (JSONException e) { }
        return entity;
    }
}
