/*
 * Runs a ClassFolderWeaver over one compiled-classes folder as a Maven goal, leaving each subclass
 * to choose that folder and the classpath the weaver is built with. execute asks the subclass for
 * both and passes the weaver a listener that turns each per-file notice into log output. It then
 * turns the weaver's checked failures into MojoExecutionException, so Maven reports the build as
 * failed.
 */
package jp.dorlalix.assertion.mojo;

import java.io.File;
import java.io.IOException;

import jp.dorlalix.assertion.constraints.NotEmpty;
import jp.dorlalix.assertion.weaver.api.exception.IllegalUseOfConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.exception.NoWeavingNeededException;
import jp.dorlalix.assertion.weaver.api.exception.NotClassFileException;
import jp.dorlalix.assertion.weaver.impl.core.ClassFolderWeaver;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;

public abstract class AbstractWeavingMojo extends AbstractMojo {

    /**
     * The project build directory.
     *
     * @parameter expression="${project.build.directory}"
     */
    private File projectBuildDirectory;

    public void execute() throws MojoExecutionException {
        try {
            // getRootPathToBeWoven is called once for each log line and once for the weave. Both
            // subclasses build it only from the build directory, so the three calls agree.
            this.getLog().info("start weaving " + getRootPathToBeWoven());
            new ClassFolderWeaver(getProjectClasspathElements())
                    .weave(getRootPathToBeWoven(),
                            createWeavingProgressListener());
            this.getLog().info("end   weaving " + getRootPathToBeWoven());
        } catch (final IOException e) {
            // Keeps the weaver's message and cause, so Maven shows the reason the weave failed.
            throw new MojoExecutionException(e.getMessage(), e);
        } catch (final IllegalUseOfConstraintAnnotationException e) {
            throw new MojoExecutionException(e.getMessage(), e);
        }
    }

    protected File getProjectBuildDirectory() {
        return projectBuildDirectory;
    }

    @NotEmpty
    protected abstract String getRootPathToBeWoven();

    protected abstract String[] getProjectClasspathElements();

    private ClassFolderWeaver.WeavingProgressListener createWeavingProgressListener() {
        return new ClassFolderWeaver.WeavingProgressListener() {

            // Skipped and no-weaving-needed files are logged only at debug level, so they show
            // only when Maven runs with debug output.
            public void notified(File classFile, NotClassFileException e) {
                getLog().debug(" - skip : " + classFile.getAbsolutePath());
            }

            public void notified(File classFile, NoWeavingNeededException e) {
                getLog().debug(" - no weaving needed : " + classFile.getAbsolutePath());
            }

            public void notified(File classFile, IllegalUseOfConstraintAnnotationException e) {
                // For a description "A\nB" on /x/Foo.class this logs " - A", then "   class  file
                // -> /x/Foo.class", then "   B". The path always follows the first line.
                final String[] lines = e.getDetailedDescription().split("\\n");
                for (int i = 0; i < lines.length; i++) {
                    if (i == 0) {
                        getLog().info(" - " + lines[i]);
                        getLog().info("   class  file -> " + classFile.getAbsolutePath());
                    } else {
                        getLog().info("   " + lines[i]);
                    }
                }
            }
        };
    }
}
