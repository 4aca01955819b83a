/*
 * Checks two things about SecurityUtil: that its encrypt/decrypt and Base64 encode/decode pairs
 * undo each other, and that running its main in a separate JVM rewrites .m3u playlists. The second
 * test builds a raw resource folder inside a temporary directory, runs main there, and reads the
 * result back. It expects a "###" header followed by one encrypted line for each original line.
 * Other files must stay untouched, and nothing new may appear at the root.
 */
package com.dalrovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The string pairs, and main encrypting the playlists of the folder it is run for. */
public class SecurityUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eachPairRoundTrips() {
        // Non-ASCII letters, a euro sign and a tab, so the round trips also show that multi-byte
        // characters and whitespace survive.
        String line = "#EXTINF:-1,Radio é €\thttp://127.0.0.1/stream/1";
        assertEquals(line, SecurityUtil.decrypt(SecurityUtil.encrypt(line)));
        assertEquals(line, SecurityUtil.decodeBase64(SecurityUtil.encodeBase64(line)));
        // Encrypt must be more than plain Base64, because the two outputs differ for the same
        // input.
        assertNotEquals(SecurityUtil.encodeBase64(line), SecurityUtil.encrypt(line));
    }

    @Test
    public void mainEncryptsTheM3uFilesOfItsFolder() throws Exception {
        // main works on app/src/main/res/raw under the directory it runs in: run it in a temp one
        File raw = new File(tmp.getRoot(), "app/src/main/res/raw");
        raw.mkdirs();
        List<String> playlist = Arrays.asList("#EXTM3U", "http://127.0.0.1/stream/1");
        Files.write(new File(raw, "list.m3u").toPath(), playlist);
        Files.write(new File(raw, "notes.txt").toPath(), playlist);

        // Uses the test's own java binary and classpath so that the child JVM finds SecurityUtil,
        // and runs it with the temporary root as its working directory.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), SecurityUtil.class.getName())
                .directory(tmp.getRoot()).redirectErrorStream(true).start();
        // Drains the merged output before waitFor so the child can't block on a full pipe; the
        // text becomes the failure message below.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());

        List<String> encrypted = Files.readAllLines(new File(raw, "list.m3u").toPath());
        assertEquals(3, encrypted.size());
        assertEquals("###", encrypted.get(0));
        assertEquals(playlist.get(0), SecurityUtil.decrypt(encrypted.get(1)));
        assertEquals(playlist.get(1), SecurityUtil.decrypt(encrypted.get(2)));
        assertEquals(playlist, Files.readAllLines(new File(raw, "notes.txt").toPath()));
        // Only "app" at the root, so main left no stray files behind.
        assertEquals(Arrays.asList("app"), Arrays.asList(tmp.getRoot().list()));
    }
}
