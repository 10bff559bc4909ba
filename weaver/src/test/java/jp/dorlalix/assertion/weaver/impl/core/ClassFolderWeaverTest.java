/*
 * Weaves a folder holding a weavable class, a class with nothing to weave, a class with an illegal
 * constraint and a text file, and records what the listener hears for each file. The illegal use
 * must be thrown only after the whole walk, as the same exception object the listener received.
 * Meanwhile the other files are reported and the weavable one is rewritten in place. A second
 * folder with only Bean then weaves without error on the same weaver.
 */
package jp.dorlalix.assertion.weaver.impl.core;

import static jp.dorlalix.assertion.weaver.fixture.Fixtures.bytes;
import static jp.dorlalix.assertion.weaver.fixture.Fixtures.copy;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jp.dorlalix.assertion.weaver.api.exception.IllegalUseOfConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.exception.NoWeavingNeededException;
import jp.dorlalix.assertion.weaver.api.exception.NotClassFileException;
import jp.dorlalix.assertion.weaver.fixture.Bean;
import jp.dorlalix.assertion.weaver.fixture.Illegal;

public class ClassFolderWeaverTest {

    @Rule
    public final TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void weavesEachClassFileInPlaceAndThrowsAnIllegalUseAfterTheWalk() throws Exception {
        final File folder = temporaryFolder.newFolder();
        final File bean = copy(Bean.class, folder);
        final File plain = copy(Illegal.class, folder);
        final File illegal = copy(Illegal.NotNullInt.class, folder);
        final File text = new File(folder, "z/readme.txt");
        text.getParentFile().mkdirs();
        Files.write(text.toPath(), "text".getBytes());

        // TreeMap orders the keys by name, so the string form of the key set does not depend on
        // the order of the walk.
        final Map<String, Exception> notified = new TreeMap<String, Exception>();
        final ClassFolderWeaver.WeavingProgressListener listener = new ClassFolderWeaver.WeavingProgressListener() {
            public void notified(final File classFile, final NotClassFileException e) {
                notified.put(classFile.getName(), e);
            }

            public void notified(final File classFile, final NoWeavingNeededException e) {
                notified.put(classFile.getName(), e);
            }

            public void notified(final File classFile, final IllegalUseOfConstraintAnnotationException e) {
                notified.put(classFile.getName(), e);
            }
        };
        // An empty array of extra class paths: the fixtures need nothing beyond the system's
        // classes.
        final ClassFolderWeaver weaver = new ClassFolderWeaver(new String[0]);
        final IllegalUseOfConstraintAnnotationException thrown = assertThrows(IllegalUseOfConstraintAnnotationException.class,
                () -> weaver.weave(folder.getPath(), listener));

        // Bean is absent from the keys, because a class that is woven successfully triggers none
        // of the three notifications.
        assertEquals("[" + illegal.getName() + ", " + plain.getName() + ", readme.txt]", notified.keySet().toString());
        // assertSame shows the thrown exception is the one given to the listener, not a new one.
        assertSame(thrown, notified.get(illegal.getName()));
        assertEquals(NoWeavingNeededException.class, notified.get(plain.getName()).getClass());
        assertEquals(NotClassFileException.class, notified.get("readme.txt").getClass());
        // Weaving the file on disk again is refused as already done, which proves the folder
        // weaver replaced Bean's file with woven bytes.
        assertThrows(NoWeavingNeededException.class, () -> new WeaverImpl().weave(Files.readAllBytes(bean.toPath())));
        // A class with nothing to weave keeps its bytes exactly.
        assertArrayEquals(bytes(Illegal.class), Files.readAllBytes(plain.toPath()));

        final File clean = temporaryFolder.newFolder();
        copy(Bean.class, clean);
        // Completes without throwing, so the earlier failure left the weaver usable for another
        // folder.
        weaver.weave(clean.getPath(), listener);
    }
}
