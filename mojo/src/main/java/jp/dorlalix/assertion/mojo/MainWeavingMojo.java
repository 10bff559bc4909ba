/*
 * Weaves the main compiled classes in the process-classes phase, pointing the shared weaving run
 * at the build directory's classes folder and the compile classpath.
 */
package jp.dorlalix.assertion.mojo;

import java.io.File;
import java.util.List;

import jp.dorlalix.assertion.constraints.NotEmpty;
import jp.dorlalix.assertion.constraints.NotNull;

/**
 * @goal main
 * 
 * @phase process-classes
 * 
 * @requiresDependencyResolution compile
 * 
 */
public class MainWeavingMojo extends AbstractWeavingMojo {

    /**
     * The project main binary classpath.
     * 
     * @parameter default-value="${project.compileClasspathElements}"
     * @required
     * @readonly
     */
    private List<String> projectCompileClasspathElements;

    @NotEmpty
    @Override
    protected String getRootPathToBeWoven() {
        // With build directory /p/target and a '/' separator this gives /p/target/classes.
        return getProjectBuildDirectory() + File.separator + "classes";
    }

    @NotNull
    @Override
    protected String[] getProjectClasspathElements() {
        // Copies the injected list into a new array of the same length and order.
        return projectCompileClasspathElements.toArray(new String[0]);
    }
}
