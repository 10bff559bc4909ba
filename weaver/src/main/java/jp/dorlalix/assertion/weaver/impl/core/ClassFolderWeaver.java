package jp.dorlalix.assertion.weaver.impl.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import jp.dorlalix.assertion.weaver.api.core.Weaver;
import jp.dorlalix.assertion.weaver.api.exception.IllegalUseOfConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.exception.NoWeavingNeededException;
import jp.dorlalix.assertion.weaver.api.exception.NotClassFileException;

/**
 * A class to weave assertion codes for assertion annotations in class folder, in class files contained.
 */
public class ClassFolderWeaver {
	/**
	 * The interface to listen weaving progress.
	 */
	public interface WeavingProgressListener {
		/**
		 * Called when the class file is skipped because it's not a class file.
		 */
		public void notified(File classFile, NotClassFileException e);
		/** Called when the class file is skipped because it needs no weaving. */
		public void notified(File classFile, NoWeavingNeededException e);
		/** Called when the class file is skipped because of an illegal use of a constraint annotation. */
		public void notified(File classFile, IllegalUseOfConstraintAnnotationException e);
	}
	
	private final Weaver weaver;
	/**
	 * Holds only the last illegal-use exception seen during one weave call. Earlier ones reach
	 * only the listener.
	 */
	private IllegalUseOfConstraintAnnotationException illegalUseOfConstraintAnnotation = null;

	/**
	 * @param extraClasspaths to be used as class path the class file(s) to be woven
	 */
	public ClassFolderWeaver(String... extraClasspaths) {
		this.weaver = new WeaverImpl(extraClasspaths);
	}

	/**
	 * Weaves assertion codes obtained from classFolderOrClassFilePath. 
	 * 
	 * If INTERNAL_ERROR detected a javassist exception is thrown.
	 * 
	 * @param classFolderOrClassFilePath a folder path contains class file(s) or the path of a class file to be woven assertion codes. If a class file path is pointed out for this parameter, one class file will be targeted. On the other hand, if a folder is specified, every class file contained recursively will be targeted.
	 * @param listener the listener to get notified on weaving progress.
	 * @throws IOException if input stream or output stream raises exception while reading class file.
	 * @throws IllegalUseOfConstraintAnnotationException after the whole folder is woven, if a class file used a constraint annotation illegally.
	 */
	public void weave(String classFolderOrClassFilePath, WeavingProgressListener listener) throws IOException, IllegalUseOfConstraintAnnotationException {
		// Reset so that a failure from an earlier call is not rethrown.
		illegalUseOfConstraintAnnotation = null;
		weave(new File(classFolderOrClassFilePath), listener);
		// Thrown only after the whole tree is processed, so one bad class does not stop the others
		// from being woven.
		if (illegalUseOfConstraintAnnotation != null) {
			throw illegalUseOfConstraintAnnotation;
		}
	}

	private void weave(File classFolderOrClassFile, WeavingProgressListener listener) throws IOException {
		if (classFolderOrClassFile.isFile()) {
			try {
				// The file is overwritten only when weaving returns bytes, so on any caught
				// exception it is left unchanged. An IOException ends the whole traversal.
				Files.write(classFolderOrClassFile.toPath(), weaver.weave(Files.readAllBytes(classFolderOrClassFile.toPath())));
			} catch (NoWeavingNeededException e) {
				listener.notified(classFolderOrClassFile, e);
			} catch (NotClassFileException e) {
				listener.notified(classFolderOrClassFile, e);
			} catch (IllegalUseOfConstraintAnnotationException e) {
				listener.notified(classFolderOrClassFile, e);
				illegalUseOfConstraintAnnotation = e;
			}
			return;
		}
		File[] files = classFolderOrClassFile.listFiles();
		// listFiles returns null for a path that is neither a file nor a readable directory, e.g.
		// a nonexistent path, which is then skipped without notice. Listing order is unspecified,
		// so which exception ends up rethrown may vary.
		if (files == null) return;
		for (File file : files) {
			weave(file, listener);
		}
	}
}
