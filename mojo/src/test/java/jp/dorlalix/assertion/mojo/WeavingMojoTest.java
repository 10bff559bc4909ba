/*
 * Runs the main and the test weaving goals on a temporary build directory, as Maven would, and
 * loads the result in a separate class loader to see that the checks were written in. execute
 * copies the fixture, sets the injected fields by reflection and only then calls the mojo.
 * assertWoven reads the folder back. An illegal use must fail the build with a message that names
 * the offending method.
 */
package jp.dorlalix.assertion.mojo;

import static jp.dorlalix.assertion.weaver.fixture.Fixtures.construct;
import static jp.dorlalix.assertion.weaver.fixture.Fixtures.copy;
import static jp.dorlalix.assertion.weaver.fixture.Fixtures.failure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jp.dorlalix.assertion.weaver.fixture.Bean;
import jp.dorlalix.assertion.weaver.fixture.Illegal;

public class WeavingMojoTest {

    @Rule
    public final TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void mainGoalWeavesTheClassesFolder() throws Throwable {
        // Each goal is given its own folder name and classpath field; a mismatched pair would
        // point the mojo at a folder without the class.
        assertWoven(execute(new MainWeavingMojo(), "classes", "projectCompileClasspathElements", Bean.class));
    }

    @Test
    public void testGoalWeavesTheTestClassesFolder() throws Throwable {
        assertWoven(execute(new TestWeavingMojo(), "test-classes", "projectTestClasspathElements", Bean.class));
    }

    @Test
    public void failsTheBuildOnAnIllegalUse() {
        final MojoExecutionException e = assertThrows(MojoExecutionException.class,
                () -> execute(new MainWeavingMojo(), "classes", "projectCompileClasspathElements", Illegal.NotNullInt.class));
        // The exact message includes the signature m(int), so any change in how the weaver names
        // methods breaks this test.
        assertEquals("int is not supported by @NotNull at " + Illegal.NotNullInt.class.getName() + ".m(int)", e.getMessage());
    }

    /**
     * Runs the mojo as Maven does: its fields set, on a build directory whose folder holds the class.
     */
    private File execute(final AbstractWeavingMojo mojo, final String folder, final String classpathField, final Class<?> fixture)
            throws Exception {
        final File buildDirectory = temporaryFolder.newFolder();
        final File classes = new File(buildDirectory, folder);
        // The class file must be in place before execute runs, since the mojo walks the folder at
        // that point.
        copy(fixture, classes);
        set(mojo, AbstractWeavingMojo.class, "projectBuildDirectory", buildDirectory);
        set(mojo, mojo.getClass(), classpathField, Collections.singletonList(classes.getPath()));
        mojo.execute();
        return classes;
    }

    private static void set(final Object mojo, final Class<?> declaringClass, final String name, final Object value) throws Exception {
        final Field field = declaringClass.getDeclaredField(name);
        // Lets the test write a field that is not public, as Maven's injection does.
        field.setAccessible(true);
        field.set(mojo, value);
    }

    private static void assertWoven(final File classes) throws Throwable {
        // The platform class loader is the parent so that Bean cannot come from the test's own
        // class path. That copy is unwoven and would make the check pass or fail for the wrong
        // reason.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes.toURI().toURL()}, ClassLoader.getPlatformClassLoader())) {
            final Object bean = construct(loader.loadClass(Bean.class.getName()));
            assertTrue(failure(IllegalArgumentException.class, bean, "setParameter", (Object) null).startsWith("null must not be used"));
        }
    }
}
