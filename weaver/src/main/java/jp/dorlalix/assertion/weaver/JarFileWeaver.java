package jp.dorlalix.assertion.weaver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import jp.dorlalix.assertion.constraints.NotNull;
import jp.dorlalix.assertion.weaver.api.core.Weaver;
import jp.dorlalix.assertion.weaver.api.exception.IllegalUseOfConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.exception.NoWeavingNeededException;
import jp.dorlalix.assertion.weaver.api.exception.NotClassFileException;
import jp.dorlalix.assertion.weaver.impl.core.WeaverImpl;

import org.apache.commons.io.IOUtils;

/**
 * A class to weave assertion codes for assertion annotations in jar file.
 */
public class JarFileWeaver {

	/**
	 * One weaver serves every entry of the jar.
	 */
	private final Weaver weaver;

	/**
	 * @param extraClasspaths to be used as class path the class file(s) to be woven
	 */
	public JarFileWeaver(@NotNull String... extraClasspaths) {
		this.weaver = new WeaverImpl(extraClasspaths);
	}

	/**
	 * Weaves assertion codes obtained from inFile and write out the result to outFile.
	 * If INTERNAL_ERROR detected a javassist exception is thrown.
	 *
	 * @param inFile the jar file.
	 * @param outFile the file to write out the weaved jar file.
	 * @throws IOException if input stream or output stream raises exception while reading class file.
	 * @throws NotClassFileException if a class entry is not a class file.
	 * @throws IllegalUseOfConstraintAnnotationException if a class entry uses a constraint annotation illegally.
	 */
	public void weave(@NotNull File inFile, @NotNull File outFile) throws IOException, NotClassFileException, IllegalUseOfConstraintAnnotationException {
		// If the output file cannot be opened the input is closed here, since weave(is, os) only
		// closes the streams once it is called.
		final ZipInputStream is = new ZipInputStream(new FileInputStream(inFile));
		final ZipOutputStream os;
		try {
			os = new ZipOutputStream(new FileOutputStream(outFile));
		} catch (IOException e) {
			is.close();
			throw e;
		}
		this.weave(is, os);
	}

	/**
	 * Weaves assertion codes obtained from file.
	 * If INTERNAL_ERROR detected a javassist exception is thrown.
	 *
	 * @param file the jar file to be overwritten.
	 * @throws IOException if input stream or output stream raises exception while reading class file.
	 * @throws NotClassFileException if a class entry is not a class file.
	 * @throws IllegalUseOfConstraintAnnotationException if a class entry uses a constraint annotation illegally.
	 */
	public void weave(@NotNull File file) throws IOException, NotClassFileException, IllegalUseOfConstraintAnnotationException {
		final ZipInputStream is = new ZipInputStream(new FileInputStream(file));
		// The whole result is built in memory first, since the file being read is the file to be
		// overwritten.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final ZipOutputStream os = new ZipOutputStream(baos);
		this.weave(is, os);

		// The file is only rewritten once every entry has been woven, so an earlier failure leaves
		// it as it was.
		final FileOutputStream fos = new FileOutputStream(file);
		IOUtils.write(baos.toByteArray(), fos);
		fos.close();
	}

	/**
	 * Weaves assertion codes obtained from is and write out the result to os.
	 * If INTERNAL_ERROR detected a javassist exception is thrown.
	 *
	 * @param is input stream for weaving target.
	 * @param os output stream for output result.
	 * @throws IOException if input stream or output stream raises exception while reading class file.
	 * @throws NotClassFileException if a class entry is not a class file.
	 * @throws IllegalUseOfConstraintAnnotationException if a class entry uses a constraint annotation illegally.
	 */
	public void weave(@NotNull ZipInputStream is, @NotNull ZipOutputStream os) throws IOException, NotClassFileException, IllegalUseOfConstraintAnnotationException {
		try {
			ZipEntry inEntry;
			while((inEntry = is.getNextEntry()) != null){
				// The entry is read to its end before the next one is asked for.
				byte[] bytes = IOUtils.toByteArray(is);
				is.closeEntry();

				// A new entry is made so that sizes from the input cannot clash with the changed
				// bytes; name, comment and time are kept.
				final ZipEntry outEntry = new ZipEntry(inEntry.getName());
				outEntry.setComment(inEntry.getComment());
				outEntry.setTime(inEntry.getTime());
				// Only non-directory entries ending in ".class" are woven; all others are copied
				// byte for byte.
				if (!outEntry.isDirectory() && outEntry.getName().endsWith(".class")) {
					try {
						// A class needing no weaving keeps its bytes and time; any other weaving
						// error stops the whole jar.
						bytes = weaver.weave(bytes);
						// Woven entries are stamped with the time of weaving.
						outEntry.setTime(System.currentTimeMillis());
					} catch (NoWeavingNeededException ignore) {
					}
				}
				os.putNextEntry(outEntry);
				os.write(bytes);
				os.closeEntry();
			}
		} finally {
			// Both streams are always closed, even on failure, so callers must not use them
			// afterwards.
			if (os != null) {
				os.close();
			}
			if (is != null) {
				is.close();
			}
		}
	}

}
