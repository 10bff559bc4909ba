/*
 * Builds a jar holding Bean and a text entry, then weaves it once to a second file and once in
 * place. Each result is loaded in a separate class loader to see that the class entry is woven and
 * the text entry copied byte for byte. It also checks that an output path that cannot be created
 * raises IOException, and that no descriptor for the jar stays open afterward.
 */
package jp.dorlalix.assertion.weaver;

import static jp.dorlalix.assertion.weaver.fixture.Fixtures.bytes;
import static jp.dorlalix.assertion.weaver.fixture.Fixtures.construct;
import static jp.dorlalix.assertion.weaver.fixture.Fixtures.failure;
import static jp.dorlalix.assertion.weaver.fixture.Fixtures.path;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jp.dorlalix.assertion.weaver.fixture.Bean;

public class JarFileWeaverTest {

    @Rule
    public final TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void weavesTheClassEntriesToAnotherFileAndInPlaceAndCopiesTheOthers() throws Throwable {
        final File jar = temporaryFolder.newFile("in.jar");
        // Closing the stream in the try block finishes the zip directory, which the weaver needs
        // before it can read the jar.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry(path(Bean.class)));
            out.write(bytes(Bean.class));
            out.putNextEntry(new ZipEntry("data/readme.txt"));
            out.write("text".getBytes());
        }
        final File woven = new File(temporaryFolder.getRoot(), "out.jar");
        new JarFileWeaver().weave(jar, woven);
        assertWoven(woven);
        // Runs after the jar has already served as input once; the single-argument form then
        // rewrites the jar itself.
        new JarFileWeaver().weave(jar);
        assertWoven(jar);
        // A path beneath a regular file cannot be created, so this output must fail with
        // IOException.
        assertThrows(IOException.class, () -> new JarFileWeaver().weave(jar, new File(jar, "out.jar")));
        // /proc/self/fd lists the process's open descriptors on Linux, so this check depends on
        // that file system. None may resolve to the jar, not even after the failed call.
        for (final File descriptor : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(jar.getCanonicalPath(), descriptor.getCanonicalPath());
        }
    }

    private static void assertWoven(final File jar) throws Throwable {
        // The platform parent keeps the test's unwoven Bean out of reach. Opening the text
        // resource in the same try closes both the stream and the loader.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, ClassLoader.getPlatformClassLoader());
                InputStream text = loader.getResourceAsStream("data/readme.txt")) {
            final Object bean = construct(loader.loadClass(Bean.class.getName()));
            assertTrue(failure(IllegalArgumentException.class, bean, "setParameter", (Object) null).startsWith("null must not be used"));
            assertEquals("text", new String(text.readAllBytes()));
        }
    }
}
