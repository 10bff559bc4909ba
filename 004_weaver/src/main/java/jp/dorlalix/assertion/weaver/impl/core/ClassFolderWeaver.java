package jp.dorlalix.assertion.weaver;

import java.io.File;
import java.io.IOException;

/**
 * A class to weave assertion codes for assertion annotations in class folder, in class files contained.
 */
public class ClassFolderWeaver {
	/**
	 * The interface to listen weaving status.
	 */
	public interface WeavingStatusListener {
		/**
		 * Called when the class file is skipped because it's not a class file.
		 */
		public void skipped(File classFile);
		/** Called when the class file is skipped because of IllegalParameterOverridingException. */
		public void notified(File classFile, Weaver.IllegalParameterOverridingException e);
		/** Called when the class file is skipped because of IllegalReturnValueOverridingException. */
		public void notified(File classFile, Weaver.IllegalReturnValueOverridingException e);
		/** Called when the class file is skipped because of NoSuitableAnnotatedParameterTypeException. */
		public void notified(File classFile, Weaver.NoSuitableAnnotatedParameterTypeException e);
		/** Called when the class file is skipped because of NoSuitableAnnotatedReturnTypeException. */
		public void notified(File classFile, Weaver.NoSuitableAnnotatedReturnTypeException e);
	}
	
	private final WeavingStatusListener listener;
	private final ClassFileWeaver classFileWeaver;
	private boolean hasIllegalConstraintAnnotationDefinition = false;

	/**
	 * @param listener the listener to get notified on weaving status.
	 * @param extraClasspaths to be used as class path the class file(s) to be woven
	 */
	public ClassFolderWeaver(WeavingStatusListener listener, String... extraClasspaths) {
		this.listener = listener;
		this.classFileWeaver = new ClassFileWeaver(extraClasspaths);
	}

	/**
	 * Weaves assertion codes obtained from classFolderOrClassFilePath. 
	 * 
	 * If INTERNAL_ERROR detected a javassist exception is thrown.
	 * 
	 * @param classFolderOrClassFilePath a folder path contains class file(s) or the path of a class file to be woven assertion codes. If a class file path is pointed out for this parameter, one class file will be targeted. On the other hand, if a folder is specified, every class file contained recursively will be targeted.
	 * @throws IOException if input stream or output stream raises exception while reading class file.
	 */
	public void weave(String classFolderOrClassFilePath) throws IOException {
		weave(new File(classFolderOrClassFilePath));
		if (hasIllegalConstraintAnnotationDefinition) {
			throw new Weaver.IllegalUseOfConstraintAnnotationException();
		}
	}

	private void weave(File classFolderOrClassFile) throws IOException {
		if (classFolderOrClassFile.isFile()) {
			try {
				classFileWeaver.weave(classFolderOrClassFile);
			} catch (Weaver.NoWeavingNeededException ignore) {
			} catch (Weaver.NotClassFileException e) {
				listener.skipped(classFolderOrClassFile);
			} catch (Weaver.IllegalParameterOverridingException e) {
				listener.notified(classFolderOrClassFile, e);
				hasIllegalConstraintAnnotationDefinition = true;
			} catch (Weaver.IllegalReturnValueOverridingException e) {
				listener.notified(classFolderOrClassFile, e);
				hasIllegalConstraintAnnotationDefinition = true;
			} catch (Weaver.NoSuitableAnnotatedParameterTypeException e) {
				listener.notified(classFolderOrClassFile, e);
				hasIllegalConstraintAnnotationDefinition = true;
			} catch (Weaver.NoSuitableAnnotatedReturnTypeException e) {
				listener.notified(classFolderOrClassFile, e);
				hasIllegalConstraintAnnotationDefinition = true;
			} catch (Weaver.IllegalUseOfConstraintAnnotationException e) {
				throw new IllegalStateException("Unexpected IllegalUseOfConstraintAnnotationException detected.", e);
			}
			return;
		}
		File[] files = classFolderOrClassFile.listFiles();
		if (files == null) return;
		for (File file : files) {
			weave(file);
		}
	}
}
