/*
 * Finds the entry-point classes for translation by reading class files from the configured
 * classpath roots with ASM, without loading them. For each class it records the name, superclass,
 * interfaces and whether it carries the marker annotation. It then builds an index from each
 * supertype name to its direct subtypes and spreads the marker down that index. scanEntryPoints
 * must run before the lookup methods, because they read scannedClasses and subclassesIndex, which
 * only that method fills. Classes are loaded lazily, only when a caller asks for them.
 */
package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.asm.AnnotationVisitor;
import org.springframework.asm.ClassReader;
import org.springframework.asm.ClassVisitor;
import org.springframework.asm.Opcodes;
import org.springframework.core.io.FileUrlResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class ClassScanner {
	/**
	 * This is the JVM descriptor of the marker annotation, because ASM reports annotations in that
	 * form; for example com.x.Model becomes Lcom/x/Model;.
	 */
	final String modelDescriptor;

	/**
	 * The resolver returns this path to a directory that does not exist for any classpath root
	 * outside every mapping, so those roots contribute no classes to the scan.
	 */
	private static final Resource FAKE_RESOURCE;

	static {
		try {
			FAKE_RESOURCE = new FileUrlResource(new File("fake_directory_that_does_not_exist").toURL());
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Links a classpath directory or jar to its source directory. A class belongs to a mapping
	 * when the mapping's name occurs anywhere in the class's resource URL.
	 */
	public static class RootMapping {
		public final String directoryOrJarName;
		@Nullable
		public final RelFile targetDirectory;
		final String inputSourcesDirectory;

		/**
		 * A null target stays null. inputSourcesDirectory is resolved against the scanner's
		 * inputDirectory when source files are looked up.
		 */
		RootMapping(File inputDirectoryOrJar, String inputSourcesDirectory, String targetDirectory) {
			this.directoryOrJarName = inputDirectoryOrJar.toString();
			this.targetDirectory = targetDirectory != null ? RelFile.fromPath(targetDirectory) : null;
			this.inputSourcesDirectory = inputSourcesDirectory;
		}

		public boolean matchClass(Resource resource) throws IOException {
			return resource.getURL().toString().contains(directoryOrJarName);
		}
	}

	private final List<RootMapping> rootMappings;
	private final File inputDirectory;

	public ClassScanner(Class<?> clazz, List<RootMapping> rootMappings, File inputDirectory) {
		this.modelDescriptor = "L" + clazz.getName().replace(".", "/") + ";";
		this.rootMappings = rootMappings;
		this.inputDirectory = inputDirectory;
	}

	/**
	 * Maps a supertype name to its direct subclasses and implementors, sorted by class name. It is
	 * filled by scanEntryPoints.
	 */
	private Map<String, List<ScannedClass>> subclassesIndex;

	/**
	 * Maps dotted class names to the metadata read from their class files. It is filled by
	 * scanEntryPoints.
	 */
	private Map<String, ScannedClass> scannedClasses;

	private static class ScannedClass {
		String[] interfaceNames;
		boolean hasModelAnnotation;
		String className;
		String superClassName;
		Resource resource;
		String classFileName;
		Class<?> clazz;
		RootMapping root;

		/**
		 * Loads the class with initialize=false, so static initializers do not run, and caches it.
		 * If the class is missing it prints a warning and returns null; clazz stays null, so the
		 * next call tries again.
		 */
		Class<?> getOrLoadClass() {
			if (clazz == null) {
				try {
					clazz = Class.forName(className, false, ScannedClass.class.getClassLoader());
				} catch (ClassNotFoundException e) {
					System.out.println("[!] Class not found: " + className + " (from " + resource + ")");
				}
			}
			return clazz;
		}
	}

	/**
	 * Returns null for classes that were not scanned, such as JDK classes.
	 */
	public RootMapping getRootMappingForClass(Class<?> clazz) {
		ScannedClass scannedClass = scannedClasses.get(clazz.getName());
		if (scannedClass == null) {
			return null;
		}
		return scannedClass.root;
	}

	@Nullable
	public RelFile getSourceFileForClassIfExists(Type javaType) {
		// A parameterized type is reduced to its raw class. Type variables, wildcards and generic
		// arrays fall through to null.
		if (javaType instanceof ParameterizedType parameterizedType) {
			javaType = parameterizedType.getRawType();
		}
		if (javaType instanceof Class<?> clazz) {
			RootMapping root = getRootMappingForClass(clazz);
			if (root == null || root.inputSourcesDirectory == null) {
				return null;
			}
			String fullyQualifiedClassName = clazz.getName();
			// A nested class lives in its outer class's file. For example, com.a.Outer$Inner maps
			// to com/a/Outer.java.
			int firstDollarIndex = fullyQualifiedClassName.indexOf('$');
			String fullyQualifiedClassNameWithoutInner = firstDollarIndex == -1 ? fullyQualifiedClassName
					: fullyQualifiedClassName.substring(0, firstDollarIndex);
			String fullPath = fullyQualifiedClassNameWithoutInner.replace('.', '/') + ".java";
			File absolutePath = new File(new File(inputDirectory, root.inputSourcesDirectory), fullPath);
			// The result is relative to inputDirectory, for example
			// app-platform/src/main/java/com/a/Outer.java. It is returned only when that file
			// exists.
			return absolutePath.isFile() ? RelFile.fromPath(root.inputSourcesDirectory).appendChildPath(fullPath)
					: null;
		} else {
			return null;
		}
	}

	/**
	 * Covers only direct subtypes, whether they extend the class or implement it.
	 */
	public boolean hasSubclasses(Class<?> clazz) {
		return !subclassesIndex.getOrDefault(clazz.getName(), Collections.emptyList()).isEmpty();
	}

	/**
	 * Keeps the index's name order. Subclasses that cannot be loaded are left out.
	 */
	public List<Class<?>> listSubclasses(Class<?> clazz) {
		return subclassesIndex.getOrDefault(clazz.getName(), Collections.emptyList()).stream()
				.map(ScannedClass::getOrLoadClass).filter(Objects::nonNull).collect(Collectors.toList());
	}

	/**
	 * Spreads the marker depth-first, and only from annotated classes. A subclass that is already
	 * marked is skipped, so each class is marked at most once and cycles cannot recurse forever.
	 * For example, if A is annotated, B extends A and C implements B, then B and C both become
	 * entry points.
	 */
	private void annotateSubRec(ScannedClass scannedClass, Map<String, List<ScannedClass>> subclassesIndex) {
		if (scannedClass.hasModelAnnotation) {
			List<ScannedClass> subclasses = subclassesIndex.get(scannedClass.className);
			if (subclasses != null) {
				for (ScannedClass subClass : subclasses) {
					if (!subClass.hasModelAnnotation) {
						subClass.hasModelAnnotation = true;
						annotateSubRec(subClass, subclassesIndex);
					}
				}
			}
		}
	}

	List<Class<?>> scanEntryPoints() throws IOException {
		Stopwatch sw = Stopwatch.createStarted();
		// Each classpath root is kept only if some mapping matches its URL; any other root is
		// swapped for FAKE_RESOURCE.
		PathMatchingResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver() {
			protected Resource resolveRootDirResource(Resource resource) throws IOException {
				for (RootMapping rootMapping : rootMappings) {
					if (rootMapping.matchClass(resource)) {
						return resource;
					}
				}
				return FAKE_RESOURCE;
			}
		};
		Resource[] resources = resourcePatternResolver.getResources("classpath*:**/*.class");
		// Every resource is parsed on its own, so the parallel stream shares no ScannedClass
		// between threads until the results are collected.
		scannedClasses = Arrays.stream(resources).parallel()
				.map(ExceptionUtils.checkedFunction(resource -> {
					if (resource.isReadable()) {
						ClassReader reader;
						try (InputStream is = resource.getInputStream()) {
							reader = new ClassReader(IOUtils.toByteArray(is));
						}
						ScannedClass scannedClass = new ScannedClass();
						scannedClass.resource = resource;
						// Only the class header and class-level annotations are needed, so the
						// method code, debug information and stack frames are skipped.
						reader.accept(new ClassVisitor(Opcodes.ASM9) {
							@Override
							public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
								// Annotations with both runtime and class retention arrive here,
								// so the marker is found whichever retention it has.
								if (desc.equals(modelDescriptor)) {
									scannedClass.hasModelAnnotation = true;
								}
								return super.visitAnnotation(desc, visible);
							}

							@Override
							public void visit(final int version, final int access, final String name,
									final String signature, final String superName, String[] interfaces) {
								assert scannedClass.className == null : "Multiple classes in one file";
								scannedClass.className = name.replace("/", ".");
								scannedClass.superClassName = superName.replace("/", ".");
								scannedClass.interfaceNames = new String[interfaces.length];
								for (int i = 0; i < interfaces.length; i++) {
									scannedClass.interfaceNames[i] = interfaces[i].replace("/", ".");
								}
								super.visit(version, access, name, signature, superName, interfaces);
							}
						}, ClassReader.SKIP_FRAMES
								| ClassReader.SKIP_DEBUG
								| ClassReader.SKIP_CODE);
						scannedClass.classFileName = scannedClass.className.replace(".", "/") + ".class";
						// The first mapping whose name occurs in the URL wins, so the order of
						// rootMappings decides when several mappings match.
						scannedClass.root = rootMappings.stream()
								.filter(ExceptionUtils.checkedPredicate(rootMapping -> rootMapping.matchClass(resource)))
								.findFirst().orElse(null);
						return scannedClass;
					}
					return null;
				}))
				.filter(Objects::nonNull)
				.collect(Collectors.toMap(scannedClass -> scannedClass.className, scannedClass -> scannedClass,
						(sc1, sc2) -> {
							// When two resources define the same class name, both locations are
							// printed and only sc1 is kept in the map.
							System.out.println(
									"[!] Possible duplicated/shadowed class " + sc1.className + ":");
							System.out.println("[!] - " + sc1.resource);
							System.out.println("[!] - " + sc2.resource);
							return sc1;
						}));

		// Keys can name supertypes outside the scan, such as JDK interfaces. Object is left out so
		// that it does not index every class.
		subclassesIndex = new HashMap<>();
		for (ScannedClass scannedClass : scannedClasses.values()) {
			if (!Object.class.getName().equals(scannedClass.superClassName)) {
				List<ScannedClass> subClasses = subclassesIndex.computeIfAbsent(scannedClass.superClassName,
						k -> new ArrayList<>());
				subClasses.add(scannedClass);
			}
			for (String interfaceName : scannedClass.interfaceNames) {
				List<ScannedClass> subClasses = subclassesIndex.computeIfAbsent(interfaceName, k -> new ArrayList<>());
				subClasses.add(scannedClass);
			}
		}
		// The parallel scan gives no stable order, so the lists are sorted to make subclass
		// listing and propagation repeatable.
		for (List<ScannedClass> subClasses : subclassesIndex.values()) {
			subClasses.sort(Comparator.comparing(scannedClass -> scannedClass.className));
		}

		// Propagation runs only after the index is complete. Every annotated class is a starting
		// point, so the order of the loop does not change the result.
		for (ScannedClass scannedClass : scannedClasses.values()) {
			annotateSubRec(scannedClass, subclassesIndex);
		}
		// A class counts as an entry point if it is annotated directly or inherits the marker
		// through scanned supertypes. Classes that cannot be loaded are dropped, and the rest are
		// sorted by name.
		List<Class<?>> sortedEntryPoints = scannedClasses.values().parallelStream()
				.filter(scannedClass -> scannedClass.hasModelAnnotation)
				.map(ScannedClass::getOrLoadClass)
				.filter(Objects::nonNull)
				.sorted(Comparator.comparing(Class::getName))
				.collect(Collectors.toList());
		System.out.println("[+] Scan classes: " + DKUtils.getElapsed(sw) + " (" + scannedClasses.size() + " classes, "
				+ sortedEntryPoints.size() + " entry points)");
		return sortedEntryPoints;
	}

}
