/*
 * Stores the alarm sound choice and its on/off flag as JSON in a file named "elf" under the
 * cache's Caches folder; Common.startELF reads it back. Names map to raw resource ids through
 * setVoice, and the resolved id is what gets saved. get returns voice 0 and disabled when the file
 * cannot be read.
 */
package com.quadeto.tools;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.json.JSONException;
import org.json.JSONObject;

import uni.dcloud.io.uniplugin_module.R;

public class ELFSession {
    private static File cacheDir;
    private static File cacheFile;
    public static class ELFSessionEntity {
        public int voice = 0;
        public boolean enabled = false;
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
        /**
         * Only three names are recognised. Any other name, including null, leaves voice unchanged,
         * which is 0 for a new entity.
         */
        public void setVoice(String name) {
            if("hui-business".equals(name)) {
                voice = R.raw.elf_hui_business;
            }else if("yida-rider".equals(name)) {
                voice = R.raw.elf_yida_rider;
            }else if("yida-business".equals(name)) {
                voice = R.raw.elf_yida_business;
            }
        }
        /**
         * Used when loading, because the file holds the resolved id rather than the name.
         */
        public void setVoice(int res) {
            this.voice = res;
        }
        public ELFSessionEntity(){}
        public ELFSessionEntity(String name, boolean enabled) {
            setVoice(name);
            setEnabled(enabled);
        }
    }
    public static void init(Context context) {
        cacheDir  = new File(context.getCacheDir(), "Caches");
        cacheFile = new File(cacheDir, "elf");
        if (!cacheDir.exists() && !cacheDir.mkdirs())
            throw new RuntimeException("Can't make dirs in " + cacheDir.getAbsolutePath());
    }
    public static boolean set(Context context, ELFSessionEntity entity) {
        init(context);
        try {
            JSONObject data = new JSONObject();
            // The integer resource id is written, not the name that was passed to setVoice.
            data.put("voice", entity.voice);
            data.put("enabled", entity.enabled);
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
    public static ELFSessionEntity get(Context context) {
        init(context);
        String data = "";
        StringBuilder sb = new StringBuilder();
        ELFSessionEntity entity = new ELFSessionEntity();
        try {
            BufferedReader br = new BufferedReader(new FileReader(cacheFile));
            while ((data = br.readLine()) != null) sb.append(data);
            br.close();
        } catch (Exception e) { return entity; }
        try {
            JSONObject info = new JSONObject(sb.toString());
            entity.setVoice(info.getInt("voice"));
            entity.setEnabled(info.getBoolean("enabled"));
        } catch (JSONException e) { }
        return entity;
    }
}
