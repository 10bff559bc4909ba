/*
 * Weaves the test compiled classes in the process-test-classes phase, pointing the shared weaving
 * run at the build directory's test-classes folder and the test classpath.
 */
package jp.dorlalix.assertion.mojo;

import java.io.File;
import java.util.List;

import jp.dorlalix.assertion.constraints.NotEmpty;
import jp.dorlalix.assertion.constraints.NotNull;

/**
 * @goal test
 * 
 * @phase process-test-classes
 * 
 * @requiresDependencyResolution test
 * 
 */
public class TestWeavingMojo extends AbstractWeavingMojo {

    /**
     * The project test binary classpath.
     * 
     * @parameter default-value="${project.testClasspathElements}"
     * @required
     * @readonly
     */
    private List<String> projectTestClasspathElements;

    @NotEmpty
    @Override
    protected String getRootPathToBeWoven() {
        // With build directory /p/target and a '/' separator this gives /p/target/test-classes.
        return getProjectBuildDirectory() + File.separator + "test-classes";
    }

    @NotNull
    @Override
    protected String[] getProjectClasspathElements() {
        // Copies the injected list into a new array of the same length and order.
        return projectTestClasspathElements.toArray(new String[0]);
    }
}
