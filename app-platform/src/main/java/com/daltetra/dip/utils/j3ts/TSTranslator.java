/*
 * Runs one TypeScript generation pass. translate logs the configured root and foreign mappings,
 * scans for entry-point classes using UIModel, maps each one through TSTypeMapper, renders the
 * mapped types into an in-memory file system and then syncs it to the output directory. Foreign
 * mappings reach the mapper as this list when translate builds it, so addForeignMapping must run
 * before translate for them to take part. Output groups types by definition file and adds an index
 * file that re-exports types flagged addToIndex. It also writes an optional metadata JSON that a
 * later run can load as a foreign mapping, and a list of Java source paths.
 */
package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.transactions.fs.InMemoryFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class TSTranslator extends Translator {
    private final List<TSMappedType.ForeignMapping> foreignMappings = new ArrayList<>();
    private final HashMap<Class<?>, String> customMappings = new HashMap<>();

    public TSTranslator(File inputDirectory, File outputDirectory, boolean shouldGenerateMetadata) {
        super(inputDirectory, outputDirectory, shouldGenerateMetadata);
    }

    @Override
    public void translate() throws Exception {
        Stopwatch sw = Stopwatch.createStarted();

        // These loops only report the configuration. outDir is computed here just for the log
        // line.
        for (ClassScanner.RootMapping rootMapping : rootMappings) {
            System.out.println("[+] Root mapping");
            System.out.println("[+]   - Scan from: " + rootMapping.directoryOrJarName);
            final File outDir;
            if (rootMapping.targetDirectory != null) {
                outDir = new File(this.outputDirectory, rootMapping.targetDirectory.toString());
            } else {
                outDir = this.outputDirectory;
            }
            System.out.println("[+]   - Output in: " + outDir);
        }
        for (TSMappedType.ForeignMapping foreignMapping : foreignMappings) {
            System.out.println("[+] Re-use already translated types");
            System.out.println("[+]   - From directory: " + foreignMapping.sourceDirectory);
            System.out.println("[+]   - TS module name: " + foreignMapping.foreignModuleName);
        }
        System.out.println("[+] Output directory: " + this.outputDirectory.getAbsolutePath());

        ClassScanner classScanner = new ClassScanner(UIModel.class, this.rootMappings, this.inputDirectory);
        List<Class<?>> entryPoints = classScanner.scanEntryPoints();
        TSTypeMapper typeMapper = new TSTypeMapper(classScanner, this.foreignMappings, this.customMappings);
        List<TSMappedType> exploredTypes = exploreFromEntryPoints(typeMapper, entryPoints);
        InMemoryFS files = generateFiles(exploredTypes, classScanner, this.shouldGenerateMetadata);
        syncChangesToDisk(files, this.outputDirectory);
        System.out.println("[+] Done! Total time: " + DKUtils.getElapsed(sw));
    }

    /**
     * Reads the same metadata file name that generateFiles writes, so a previous run's output
     * directory can be reused. If the parse fails, the exception propagates before anything is
     * registered. A Java type listed twice keeps the later entry.
     */
    public void addForeignMapping(File sourceDirectory, String foreignModuleName) throws IOException {
        File metadataFile = new File(sourceDirectory, "j3ts-generated-metadata.json");
        MetadataFile parsed = JSON.parseFile(metadataFile, MetadataFile.class);
        TSMappedType.ForeignMapping foreignMapping = new TSMappedType.ForeignMapping();
        foreignMapping.sourceDirectory = sourceDirectory;
        foreignMapping.javaToTs = new HashMap<>();
        for (TSMappedType.PersistedTypeMeta meta : parsed.mappings) {
            foreignMapping.javaToTs.put(meta.javaType, meta);
        }
        foreignMapping.foreignModuleName = foreignModuleName;
        this.foreignMappings.add(foreignMapping);
    }

    private static class MetadataFile {
        List<TSMappedType.PersistedTypeMeta> mappings = new ArrayList<>();
    }

    /**
     * Uses the same filter as generateFiles: only types with a definition file and no foreign
     * mapping. Sorting by Java type name keeps the JSON stable between runs whatever order mapping
     * produced.
     */
    private MetadataFile generateMetadata(List<TSMappedType> TSMappedTypes) {
        MetadataFile metadata = new MetadataFile();
        for (TSMappedType mt : TSMappedTypes) {
            if (mt.tsDefinitionFileNoExt != null && mt.foreignMapping == null) {
                metadata.mappings.add(mt.getPersistedTypeMeta());
            }
        }
        metadata.mappings.sort(Comparator.comparing(o -> o.javaType));
        return metadata;
    }

    /**
     * Keying emitters by RelFile in a TreeMap gives one emitter per definition file, shared by all
     * types targeting it, and writes the files in sorted order.
     */
    private InMemoryFS generateFiles(List<TSMappedType> mappedTypes, ClassScanner classScanner, boolean shouldGenerateMetadata) throws IOException {
        Stopwatch sw = Stopwatch.createStarted();
        Map<RelFile, TSFileEmitter> files = new TreeMap<>();
        Set<RelFile> currentSourcePaths = new TreeSet<>();
        // Seeds the source list with the folder holding this translator's own class source.
        currentSourcePaths.add(classScanner.getSourceFileForClassIfExists(this.getClass()).getParent());

        // The index emitter is registered first, so a type whose definition file is also "index"
        // is written into that same emitter.
        TSFileEmitter indexFileEmitter = new TSFileEmitter(new RelFile("index"));
        files.put(indexFileEmitter.tsDefinitionFileNameNoExt, indexFileEmitter);
        for (TSMappedType mt : mappedTypes) {
            // Source files are recorded for every mapped type, including foreign-mapped ones that
            // get no output.
            RelFile sourceFile = classScanner.getSourceFileForClassIfExists(mt.javaType);
            if (sourceFile != null) {
                currentSourcePaths.add(sourceFile);
            }

            if (mt.tsDefinitionFileNoExt != null && mt.foreignMapping == null) {
                TSFileEmitter emitter = files.get(mt.tsDefinitionFileNoExt);
                if (emitter == null) {
                    emitter = new TSFileEmitter(new RelFile(mt.tsDefinitionFileNoExt));
                    files.put(mt.tsDefinitionFileNoExt, emitter);
                }
                emitter.writeTypeDefinition(mt);

                if (mt.addToIndex) {
                    indexFileEmitter.addExport(mt);
                }
            }
        }
        InMemoryFS tmpFs = new InMemoryFS();
        for (TSFileEmitter emitter : files.values()) {
            // Each file's path is the extension-less definition name plus ".ts".
            tmpFs.writeStringUTF8(emitter.tsDefinitionFileNameNoExt + ".ts", emitter.generateCode());
        }
        if (shouldGenerateMetadata) {
            System.out.println("[+] Generate metadata");
            tmpFs.writeObject("j3ts-generated-metadata.json", generateMetadata(mappedTypes));
        } else {
            System.out.println("[+] Skip metadata generation");
        }


        System.out.println("[+] Generate best effort list of Java sources (" + currentSourcePaths.size() + " files)");
        // "Best effort" because only types whose source file the scanner finds are listed; the
        // TreeSet makes the newline-joined list sorted and free of duplicates.
        tmpFs.writeStringUTF8("java-source-paths.txt", currentSourcePaths.stream().map(RelFile::getFullPath).collect(Collectors.joining("\n")));

        // Integer division rounds down, so 2047 bytes reports as 1kB.
        long totalSizeOnDisk = FSUtils.calculateSize(tmpFs, RelFile.root()) / 1024;
        System.out.println("[+] Generate TS files: " + DKUtils.getElapsed(sw) + " (" + totalSizeOnDisk + "kB)");
        return tmpFs;
    }

    /**
     * Mapping each entry point fills the mapper's internal state. The result is read only after
     * all entry points are mapped, so it includes any other types the mapper recorded along the
     * way, not just the entry points.
     */
    private static List<TSMappedType> exploreFromEntryPoints(TSTypeMapper typeMapper, List<Class<?>> entryPoints) throws Exception {
        Stopwatch sw = Stopwatch.createStarted();
        for (Class<?> clazz : entryPoints) {
            typeMapper.mapTypeAndGenerateUnion(clazz);
        }
        List<TSMappedType> TSMappedTypes = typeMapper.getAllMappedTypes();

        System.out.println("[+] Translate types: " + DKUtils.getElapsed(sw) + " (" + TSMappedTypes.size() + " types)");
        return TSMappedTypes;
    }
}
