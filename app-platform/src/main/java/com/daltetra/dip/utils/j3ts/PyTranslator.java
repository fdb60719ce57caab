/*
 * Generates Python type definitions for a set of Java model classes and writes them to the output
 * directory. The entry-point classes returned by ClassScanner are handed to PyTypeMapper, which
 * returns every type it reaches from them. generateFiles groups those types into one emitter per
 * target file and renders them into an in-memory filesystem, together with an optional metadata
 * JSON and a list of Java source paths. translate then adds the bundled _typing helper modules and
 * empty package initializers, and syncs the whole tree to disk in one final step.
 */
package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.transactions.fs.InMemoryFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.j2py.annotations.PyModel;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class PyTranslator extends Translator {

    public PyTranslator(File installDir, File outputDirectory, boolean shouldGenerateMetadata) {
        super(installDir, outputDirectory, shouldGenerateMetadata);
    }

    @Override
    public void translate() throws Exception {
        Stopwatch sw = Stopwatch.createStarted();

        // Only logs each root mapping; outDir is computed here just for the message, and the
        // actual placement is decided later from the root's targetDirectory.
        for (ClassScanner.RootMapping rootMapping : rootMappings) {
            System.out.println("[+] Root mapping");
            System.out.println("[+]   - Scan from: " + rootMapping.directoryOrJarName);
            File outDir;
            if (rootMapping.targetDirectory != null) {
                outDir = new File(outputDirectory, rootMapping.targetDirectory.toString());
            } else {
                outDir = outputDirectory;
            }
            System.out.println("[+]   - Output in: " + outDir);
        }
        System.out.println("[+] Output directory: " + outputDirectory.getAbsolutePath());

        // The scanner is shared by the type mapper and generateFiles, which use it for root
        // mappings, subclasses and source-file lookups.
        ClassScanner classScanner = new ClassScanner(PyModel.class, rootMappings, inputDirectory);
        List<Class<?>> entryPoints = classScanner.scanEntryPoints();

        PyTypeMapper typeMapper = new PyTypeMapper(classScanner);
        List<PyMappedType> exploredTypes = exploreFromEntryPoints(typeMapper, entryPoints);

        InMemoryFS files = generateFiles(exploredTypes, classScanner, shouldGenerateMetadata);

        // The _typing helpers are written before the __init__.py pass, so their own __init__.py
        // already exists and is not replaced by an empty file.
        files.writeStringUTF8("_typing/__init__.py", DKUFileUtils.fileToString(DKUApp.getResourceFile("j2py", "_typing", "__init__.py")));
        files.writeStringUTF8("_typing/typing_mocks.py", DKUFileUtils.fileToString(DKUApp.getResourceFile("j2py", "_typing", "typing_mocks.py")));
        // Every directory in the generated tree without an __init__.py gets an empty one, so that
        // each output folder can be imported as a Python package.
        files.listRecursive(".").forEach(relFile -> {
            try {
                if (files.isDirectory(relFile) && !files.exists(relFile.append("__init__.py"))) {
                    files.writeStringUTF8(relFile.append("__init__.py"), "");
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        syncChangesToDisk(files, outputDirectory);
        System.out.println("[+] Done! Total time: " + DKUtils.getElapsed(sw));

    }

    /**
     * Mapping each entry point also pulls in its subclasses, and through fields, superclasses and
     * type arguments every type reachable from them; getAllMappedTypes then returns that whole
     * set, sorted by Java type name.
     */
    protected static List<PyMappedType> exploreFromEntryPoints(PyTypeMapper typeMapper, List<Class<?>> entryPoints) throws Exception {
        Stopwatch sw = Stopwatch.createStarted();
        for (Class<?> clazz : entryPoints) {
            typeMapper.mapTypeAndGenerateUnion(clazz);
        }
        List<PyMappedType> mappedTypes = typeMapper.getAllMappedTypes();
        System.out.println("[+] Translate types: " + DKUtils.getElapsed(sw) + " (" + mappedTypes.size() + " types)");
        return mappedTypes;
    }

    /**
     * Only types that own a definition file (named classes and enums) appear in the metadata, and
     * they are sorted by Java type so the file is stable between runs.
     */
    private MetadataFile generateMetadata(List<PyMappedType> mappedTypes) {
        MetadataFile metadata = new MetadataFile();
        for (PyMappedType mt : mappedTypes) {
            if (mt.definitionFileNoExt == null)
                continue;
            metadata.mappings.add(mt.getPersistedTypeMeta());
        }
        metadata.mappings.sort(Comparator.comparing(o -> o.javaType));
        return metadata;
    }

    /**
     * The TreeMap keys emitters by definition file, so types that resolve to the same path share
     * one emitter, and files are rendered in a stable, sorted order. The TreeSet both removes
     * duplicate source paths and sorts them.
     */
    private InMemoryFS generateFiles(List<PyMappedType> mappedTypes, ClassScanner classScanner, boolean shouldGenerateMetadata) throws IOException {
        Stopwatch sw = Stopwatch.createStarted();
        Map<RelFile, PyFileEmitter> files = new TreeMap<>();
        Set<RelFile> currentSourcePaths = new TreeSet<>();

        // The source directory of this translator class is always part of the source-path list.
        currentSourcePaths.add(classScanner.getSourceFileForClassIfExists(this.getClass()).getParent());
        for (PyMappedType mt : mappedTypes) {
            // Source paths are collected before the definition-file check, so builtin-like types
            // such as collections still count when they have a source file.
            RelFile sourceFile = classScanner.getSourceFileForClassIfExists(mt.javaType);
            if (sourceFile != null) {
                currentSourcePaths.add(sourceFile);
            }

            // Types that have no definition file (primitives, lists, maps, parameterized and
            // variable types) are rendered inline by the types that use them and get no file of
            // their own.
            if (mt.definitionFileNoExt == null)
                continue;

            PyFileEmitter fileEmitter = files.get(mt.definitionFileNoExt);
            if (fileEmitter == null) {
                fileEmitter = new PyFileEmitter(new RelFile(mt.definitionFileNoExt));
                files.put(mt.definitionFileNoExt, fileEmitter);
            }

            fileEmitter.writeTypeDefinition(mt);
        }

        InMemoryFS tmpFs = new InMemoryFS();

        for (PyFileEmitter fileEmitter : files.values()) {
            tmpFs.writeStringUTF8(fileEmitter.definitionFileNameNoExt + ".py", fileEmitter.generateCode());
        }

        if (shouldGenerateMetadata) {
            System.out.println("[+] Generate metadata");
            tmpFs.writeObject("j2py-generated-metadata.json", generateMetadata(mappedTypes));
        } else {
            System.out.println("[+] Skip metadata generation");
        }

        System.out.println("[+] Generate best effort list of Java sources (" + currentSourcePaths.size() + " files)");
        // The source paths are joined with newlines in sorted order and no trailing newline.
        tmpFs.writeStringUTF8("java-source-paths.txt", currentSourcePaths.stream().map(RelFile::getFullPath).collect(Collectors.joining("\n")));

        // Integer division truncates, so for example 2047 bytes are reported as 1kB.
        long totalSizeOnDisk = FSUtils.calculateSize(tmpFs, RelFile.root())/1024L;
        System.out.println("[+] Generate PY files: " + DKUtils.getElapsed(sw) + " (" + totalSizeOnDisk + "kB)");

        return tmpFs;
    }


    /**
     * Holder whose only content, the mappings list, is written by writeObject as the metadata
     * file.
     */
    private static class MetadataFile {
        List<PyMappedType.PersistedTypeMeta> mappings = new ArrayList<>();
    }
}
