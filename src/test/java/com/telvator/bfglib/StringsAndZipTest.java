/*
 * Exercises bfgStrings, ZipLoaderVM and bfgZip under Robolectric against archives built in memory.
 * zip packs alternating name/content pairs, image encodes a blank square, and assetZip wraps a
 * game archive in a package whose AssetManager reaches bfgManager through a ContextWrapper, so
 * library code opening bundle/game.zip from assets finds it. Loaded string tables are read back by
 * reflection on bfgStrings' private static stringTables, by table key, then section, then name.
 * BfgTestSupport.reset runs before and after each test so library statics from one test never
 * reach the next.
 */
package com.telvator.bfglib;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Environment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StringsAndZipTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        BfgTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        BfgTestSupport.reset();
    }

    /**
     * Arguments alternate entry name and content, so an odd count throws
     * ArrayIndexOutOfBoundsException at namesAndBytes[i + 1]; a null content leaves the entry
     * empty, as the unzip test does for the folder entry "sub/".
     */
    private static byte[] zip(Object... namesAndBytes) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources writes the central directory before toByteArray
        // runs; reading out inside the block would give an archive no reader can open.
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndBytes.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) namesAndBytes[i]));
                if (namesAndBytes[i + 1] != null) z.write((byte[]) namesAndBytes[i + 1]);
            }
        }
        return out.toByteArray();
    }

    /**
     * TYPE_INT_RGB starts zero-filled, so the result is a black size-by-size picture; the tests
     * tell loaded files apart only by this width.
     */
    private static byte[] image(String format, int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    // Robolectric reads assets from the resource package made at build time, so bfglib is handed a
    // context whose assets come from a package made here, holding assets/bundle/game.zip.
    private void assetZip(byte[] gameZip) throws Exception {
        // The package is written to the cache dir, and addAssetPath makes its assets/ entries
        // readable, so "bundle/game.zip" resolves to the entry assets/bundle/game.zip.
        File pkg = new File(app.getCacheDir(), "assets.apk");
        Files.write(pkg.toPath(), zip("assets/bundle/game.zip", gameZip));
        AssetManager assets = new AssetManager();
        assets.addAssetPath(pkg.getPath());
        // Only getAssets is replaced; every other call still goes to the application, so files and
        // settings behave as usual.
        bfgManager.setBaseContext(new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        });
    }

    /**
     * Returns the table stored under one key, or null when that key was never loaded; the tests
     * key tables by the file name up to its first dot, e.g. "strings.fr.json" under "strings".
     */
    private static Hashtable<String, Object> table(String key) throws Exception {
        Field f = bfgStrings.class.getDeclaredField("stringTables");
        f.setAccessible(true);
        return (Hashtable<String, Object>) ((Hashtable<String, Object>) f.get(null)).get(key);
    }

    private static Object string(String key, String section, String name) throws Exception {
        // A missing key or section gives a NullPointerException rather than null, so a table that
        // failed to load fails the test at this line.
        return ((Hashtable<String, Object>) table(key).get(section)).get(name);
    }

    @Test
    public void stringTableLoadsFromBundlePathZipAndText() throws Exception {
        // The game archive holds strings.fr.json while help.de.json is written to the files dir,
        // so the one-argument load below has to look there; "[space]" markers in values come back
        // as spaces.
        assetZip(zip("strings.fr.json", "{\"menu\":{\"play\":\"Jouer[space]vite\"}}".getBytes("UTF-8")));
        Files.write(new File(app.getFilesDir(), "help.de.json").toPath(),
                "{\"help\":{\"title\":\"Hilfe[space]&[space]Tipps\"}}".getBytes("UTF-8"));

        assertTrue(bfgStrings.loadStringFile("help.de.json"));
        assertEquals("Hilfe & Tipps", string("help", "help", "title"));

        ZipLoaderVM vm = new ZipLoaderVM();
        assertTrue(vm.initFromZipFile("bundle/game.zip"));
        // This form reads the file out of the loaded archive instead of from disk.
        assertTrue(bfgStrings.loadStringFile("strings.fr.json", vm));
        assertEquals("Jouer vite", string("strings", "menu", "play"));

        // Here the JSON text is passed in directly; the file name still supplies the key "menu".
        assertTrue(bfgStrings.loadStringFile("menu.en.json", "{\"menu\":{\"quit\":\"Quit[space]game\"}}"));
        assertEquals("Quit game", string("menu", "menu", "quit"));

        // the first table under a key stays until released; text that is no JSON or no file is refused
        assertTrue(bfgStrings.loadStringFile("menu.de.json", "{\"menu\":{\"quit\":\"Ende\"}}"));
        assertEquals("Quit game", string("menu", "menu", "quit"));
        bfgStrings.releaseStringFile("menu");
        assertTrue(bfgStrings.loadStringFile("menu.de.json", "{\"menu\":{\"quit\":\"Ende\"}}"));
        assertEquals("Ende", string("menu", "menu", "quit"));
        assertFalse(bfgStrings.loadStringFile("bad.json", "not json"));
        assertFalse(bfgStrings.loadStringFile("absent.json"));
        assertFalse(bfgStrings.loadStringFile("absent.json", vm));
    }

    @Test
    public void assetZipGivesTextImagesSoundAndJson() throws Exception {
        // Five arbitrary bytes show that sound data comes back byte for byte.
        byte[] sound = {1, 2, 3, 4, 5};
        assetZip(zip("readme.txt", "hello zip".getBytes("UTF-8"),
                "logo.png", image("png", 2), "logo.jpg", image("jpg", 3), "icon.jpg", image("jpg", 3),
                "en-title.png", image("png", 2), "click.ogg", sound,
                "level.json", "{\"name\":\"one\",\"stars\":[1,2]}".getBytes("UTF-8")));
        ZipLoaderVM vm = new ZipLoaderVM();
        // A missing asset gives false and leaves the loader usable, so the next call can still
        // open the real archive.
        assertFalse(vm.initFromZipFile("bundle/absent.zip"));
        assertTrue(vm.initFromZipFile("bundle/game.zip"));

        assertEquals("hello zip", vm.fileAsText("readme.txt"));
        assertNull(vm.fileAsText("absent.txt"));
        // png is tried first whatever extension is asked for, then jpg
        Bitmap logo = vm.fileAsImage("logo.jpg");
        assertEquals(2, logo.getWidth());
        // "icon" has no png in the archive, so icon.jpg is found, and its width 3 shows the jpg
        // was decoded.
        assertEquals(3, vm.fileAsImage("icon").getWidth());
        assertNull(vm.fileAsImage("absent.png"));
        assertArrayEquals(sound, vm.fileAsSoundData("click.ogg"));
        // A bare name is resolved here to the entry en-title.png; with no matching entry the name
        // asked for comes back as it was.
        assertEquals("en-title.png", vm.findDeviceAppropriateName("title"));
        assertEquals("absent.png", vm.findDeviceAppropriateName("absent.png"));
        Hashtable<String, Object> level = vm.objectFromJSONFile("level.json");
        assertEquals("one", level.get("name"));

        vm.destroy();
        // After destroy, lookups of entries that existed return null.
        assertNull(vm.fileAsText("readme.txt"));
    }

    @Test
    public void unzipExtractsEntriesAndSkipsOneThatWouldEscape() throws Exception {
        File root = new File(app.getCacheDir(), "unzip");
        File target = new File(root, "out");
        File archive = new File(root, "pack.zip");
        root.mkdirs();
        // The archive holds a folder entry for sub, an entry whose "../" would land beside the
        // target in root, and deep/c.txt with no folder entry, so extraction has to create that
        // parent itself.
        Files.write(archive.toPath(), zip("a.txt", "A".getBytes(), "sub/", null, "sub/b.txt", "B".getBytes(),
                "../escaped.txt", "X".getBytes(), "deep/c.txt", "C".getBytes()));

        bfgZip z = new bfgZip();
        assertFalse(z.zipOpenFile(new File(root, "absent.zip").getPath()));
        assertTrue(z.zipOpenFile(archive.getPath()));
        // With external storage unmounted unzipFileTo refuses; mounting it again lets the same
        // open archive extract.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(z.unzipFileTo(target.getPath(), true));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(z.unzipFileTo(target.getPath(), true));
        assertTrue(z.zipCloseFile());

        assertEquals("A", new String(Files.readAllBytes(new File(target, "a.txt").toPath())));
        assertEquals("B", new String(Files.readAllBytes(new File(target, "sub/b.txt").toPath())));
        assertEquals("no folder entry", "C", new String(Files.readAllBytes(new File(target, "deep/c.txt").toPath())));
        // Checking root rather than target shows the "../" entry was not written one level up
        // while the other entries still were.
        assertFalse(new File(root, "escaped.txt").exists());
    }
}
