/*
 * Static helpers for the capture service: regex search, byte-size formatting, picking a free file
 * name in a storage folder, probing for root and capture commands, and loading a bitmap and
 * swapping its red and blue channels. The probes run commands and read their output through
 * shell(), which returns the command's standard output or an empty string on any failure, so a
 * failed probe reads as absent.
 */
package com.jalvolin.screenshothd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    public static boolean find(String value, String find)
    {
        // The second argument is a regular expression, not plain text; callers escape a dot as
        // "\\." to test for a literal one.
        Pattern pattern = Pattern.compile(find);
        Matcher matcher = pattern.matcher(value);
        return matcher.find();
    }
    public static String convertBytes(long size)
    {
        double BYTE = 1024.0;
        double MBYTE = 1024.0 * 1024.0;
        double GBYTE = 1024.0 * 1024.0 * 1024.0;

        double bytes = size;
        String result;
        // Thresholds go largest first and each value is rounded to two decimals: 1536 gives 1.5
        // KB, 1048576 gives 1.0 MB, and 1023 stays "1023 B".
        if (bytes >= GBYTE) {
            double value = bytes / GBYTE;
            value = (double) Math.round(value * 100) / 100;
            result = (value+" GB");
        }
        else
        if (bytes >= MBYTE) {
            double value = bytes / MBYTE;
            value = (double) Math.round(value * 100) / 100;
            result = (value+" MB");
        }
        else
        if (bytes >= BYTE) {
            double value = bytes / BYTE;
            value = (double) Math.round(value * 100) / 100;
            result = (value+" KB");
        }
        else {
            result = (size+" B");
        }
        return result;
    }

    /**
     * Obtiene la carpeta de imaganes del terminal si existe o la crea si no existe.
     */
    public static File getSDFolder(String carpeta) {
        File folder = new File(Environment.getExternalStorageDirectory(), carpeta);
        // mkdirs also makes missing parents; its result is not checked, so the folder is returned
        // whether or not it could be made.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }
    public static String getFilename(File sdcard, String filename) {
        String filename_temp;

        // Names with no dot or under three characters fall back to "file", then "file1", "file2"
        // and so on, with no extension.
        if(find(filename,"\\.")==false || filename.length()<3) {
            int i=1;
            filename_temp = "file";
            File file = new File(sdcard,filename_temp);
            if (file.exists()) {
                filename_temp+=i;
                file = new File(sdcard,filename_temp);
                while (file.exists()) {
                    i++;
                    filename_temp = "file"+i;
                    file = new File(sdcard,filename_temp);
                }
                return file.getPath();
            }
            else {
                return file.getPath();
            }
        }
        else {
            int i=1;
            String extension = getExtension(filename);
            String fname = filename.substring(0,filename.lastIndexOf("."));
            filename_temp = filename;

            File file = new File(sdcard,filename_temp);

            // For "screenshot.png" with that file present, tries "screenshot_1.png", then
            // "screenshot_2.png", until one is free; the extension comes back lowercased by
            // getExtension. The name is only known to be free at the time of the call.
            if (file.exists()) {
                filename_temp = fname + "_" + i + "." + extension;
                file = new File(sdcard,filename_temp);
                while (file.exists()) {
                    i++;
                    filename_temp = fname + "_" + i + "." + extension;
                    file = new File(sdcard,filename_temp);
                }
                return file.getPath();
            }
            else {
                return file.getPath();
            }
        }
    }
    /**
     * Obtiene la extensión del archivo
     */
    public static String getExtension(String filename) {
        String extension = "";
        int posPoint = filename.lastIndexOf(".");
        // A trailing dot or no dot yields an empty extension: "a." gives "", and "A.PNG" gives
        // "png".
        if (0 <= posPoint && posPoint + 1 < filename.length()) {
            extension = filename.substring(posPoint + 1);
        }
        return extension.toLowerCase();
    }

    public static boolean isRoot() {
        boolean access = false;
        String[] variables = System.getenv("PATH").split(":");
        // Probes su in each PATH directory in order; once an ls -l listing mentions root, later
        // directories are skipped.
        for(int i=0;i<variables.length;i++) {
            if(!access) {
                String result = shell("ls -l "+variables[i]+"/su");
                access = find(result,"root");
            }
        }
        return access;
    }
    public static boolean hasScreenshot() {
        // Only standard output is searched, so a missing file, whose ls error goes to standard
        // error, yields no match and false.
        String result = shell("ls -l /system/bin/screenshot");
        return find(result,"screenshot");
    }
    public static boolean hasScreencap() {
        String result = shell("ls -l /system/bin/screencap");
        return find(result,"screencap");
    }
    public static String shell(String cmd) {
        String result = "";
        try {
            // The command string is split on whitespace and run directly, not through a shell, so
            // operators such as && are not available here.
            Process proc = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            char[] buffer = new char[4096];
            StringBuffer output = new StringBuffer();
            int read;
            // Reads in 4096-char chunks until end of stream, then waits for the process to exit
            // before returning the collected text.
            while ((read = reader.read(buffer)) > 0) {
                output.append(buffer, 0, read);
            }
            reader.close();
            // Espera a que se ejecute el comando
            proc.waitFor();
            return output.toString();
        }
        catch(Exception e){}
        return result;
    }

    public static Bitmap filterBlueRed(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();

        // The output has the same size and pixel config as the source, and the source is left
        // untouched.
        Bitmap bmOut = Bitmap.createBitmap(w, h, src.getConfig());
        int A, R, G, B;
        int pixel;

        // scan through every single pixel
        for(int x = 0; x < w; ++x) {
            for(int y = 0; y < h; ++y) {
                // get one pixel color
                pixel = src.getPixel(x, y);
                // retrieve color of all channels
                A = Color.alpha(pixel);
                B = Color.blue(pixel);
                G = Color.green(pixel);
                R = Color.red(pixel);

                // Passing blue in the red slot and red in the blue slot swaps those two channels,
                // while alpha and green stay as they are.
                bmOut.setPixel(x, y, Color.argb(A,B,G,R));
            }
        }

        return bmOut;
    }

    public static Bitmap getBitmap(String file){
        // Returns null when the file cannot be decoded.
        return  BitmapFactory.decodeFile(file);
    }

}
