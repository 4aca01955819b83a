/*
 * Turns text lines into Base64 strings by XOR-ing their UTF-8 bytes with a repeating static key,
 * and reverses the process. readFile and writeFile move whole files through a list of lines.
 * encryptFile chains them: it reads a file, encodes each line, checks that each line decodes back
 * to itself, then overwrites the same file. main applies encryptFile to every .m3u file in a raw
 * resource folder.
 */
package com.dalrovex.android;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityUtil {
    /**
     * Shared by encrypt and decrypt, so both must use the same bytes for a line to survive the
     * round trip.
     */
    private static byte[] key = {1, 2, 3, 4, 5, 6, 7, 8};

    public static String encrypt(String unencryptedString) {
        try {
            byte[] unencryptedBytes = unencryptedString.getBytes("UTF8");
            byte[] encryptedBytes = new byte[unencryptedBytes.length];

            for (int i = 0; i < unencryptedBytes.length; i++) {
                // Byte i uses key[i % key.length], so with this 8-byte key the ninth byte (i = 8)
                // reuses key[0]. Because XOR is its own inverse, decrypt repeats this exact step
                // to restore the bytes.
                encryptedBytes[i] = (byte) (unencryptedBytes[i] ^ key[i % key.length]);
            }
            return Base64.getEncoder().encodeToString(encryptedBytes);
        } catch (UnsupportedEncodingException e) {
            LogWrapper.e("===", "try-catch", e);
            return null;
        }
    }

    public static String decrypt(String encryptedString) {
        // A string that is not valid Base64 makes decode throw IllegalArgumentException, which is
        // not caught here.
        byte[] encryptedBytes = Base64.getDecoder().decode(encryptedString);
        byte[] unencryptedBytes = new byte[encryptedBytes.length];

        for (int i = 0; i < encryptedBytes.length; i++) {
            unencryptedBytes[i] = (byte) (encryptedBytes[i] ^ key[i % key.length]);
        }

        try {
            return new String(unencryptedBytes, "UTF8");
        } catch (UnsupportedEncodingException e) {
            LogWrapper.e("===", "try-catch", e);
            return null;
        }
    }

    public static String encodeBase64(String unencryptedString) {
        try {
            byte[] unencryptedBytes = unencryptedString.getBytes("UTF8");
            return Base64.getEncoder().encodeToString(unencryptedBytes);
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(SecurityUtil.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    public static String decodeBase64(String encryptedString) {
        try {
            // Only IOException is caught, which covers an unknown charset name. Malformed Base64
            // still throws IllegalArgumentException to the caller.
            byte[] unencryptedBytes = Base64.getDecoder().decode(encryptedString);
            return new String(unencryptedBytes, "UTF8");
        } catch (IOException ex) {
            Logger.getLogger(SecurityUtil.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    public static List<String> readFile(String filePath) {
        //read from file to array
        List<String> list = new ArrayList<String>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(filePath));
            String s = null;
            while ((s = reader.readLine()) != null) {
                list.add(s);
            }

            reader.close();
        } catch (IOException e) {
            LogWrapper.e("===", "try-catch", e);
            // On a read error the lines collected so far are returned, so callers get a partial or
            // empty list rather than null.
            return list;
        }
        return list;
    }

    public static void writeFile(String filePath, List<String> list) {
        //write to file from array
        try {
            // create a new file at the path
            File file = new File(filePath);
            // FileWriter truncates the file, so writing back to the path just read replaces its
            // old contents.
            PrintWriter outPrintWriter = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            for (String listPrint : list) {
                outPrintWriter.println(listPrint);
            }
            outPrintWriter.flush();
            outPrintWriter.close();
        } catch (IOException e) {
            LogWrapper.e("===", "try-catch", e);
        }
    }

    public static void encryptFile(String filePath) {
        List<String> list = readFile(filePath);

        ArrayList<String> listWrt = new ArrayList<String>();
        //write header
        listWrt.add("###");
        String encryptedString;

        for (String str: list) {
            encryptedString = SecurityUtil.encrypt(str);
            // Round-trip check: the file is not rewritten if any line fails to decode back to its
            // original.
            String decryptedString = SecurityUtil.decrypt(encryptedString);
            if (!str.equals(decryptedString)) {
                throw new RuntimeException("not equals string after decrypt");
            }
            listWrt.add(encryptedString);
        }

        writeFile(filePath, listWrt);
    }

    public static void main(String[] args) {
        String path = "./app/src/main/res/raw/";
        File folder = new File(path);
        // The path is relative to the working directory. Each matching file is rewritten in place.
        String[] fileList = folder.list();

        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].endsWith(".m3u")) {
                encryptFile(path + fileList[i]);
            }
        }
    }
}
