/*
 * Builds the text of one TypeScript definition file from mapped Java types. writeTypeDefinition
 * appends interfaces, union aliases, enums, type guards and constants to a tree of per-namespace
 * buffers, moving a cursor into and out of namespaces as it writes. Every interface or enum it
 * references is recorded as an import, and addExport records re-exports. generateCode reads that
 * state as it stands: it renames clashing exports, turns imports and exports into deduplicated,
 * sorted statements, and prints the namespace tree with indentation, so it only covers what was
 * written and added before it is called.
 */
package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.j3ts.TSMappedType.MappedEnumValue;
import com.daltetra.dip.utils.j3ts.TSMappedType.MappedField;
import com.daltetra.dip.utils.j3ts.TSMappedType.TSType;
import com.google.common.base.Splitter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Each instance owns the import and export sets and the namespace tree for a single output file.
 */
class TSFileEmitter {
    // Relative path of the generated definition file, without extension.
    public final RelFile tsDefinitionFileNameNoExt;
    /**
     * Filled mostly by writeTypeReference; set equality on TSMappedType removes repeated types,
     * and generateCode also removes repeated statement strings.
     */
    private final Set<TSMappedType> imports = new HashSet<>();
    /**
     * Filled only through addExport, and read by generateCode, which may set customExportedTsName
     * on these objects.
     */
    private final Set<TSMappedType> exports = new HashSet<>();
    /**
     * Root of the buffer tree; it holds the top-level definitions and has a null parent.
     */
    NamespaceEmitter rootEmitter = new NamespaceEmitter();
    /**
     * Cursor that write appends to; enterNamespace and leaveNamespace move it, so each enter must
     * be matched by a leave or later text lands in the wrong namespace.
     */
    NamespaceEmitter currentEmitter = rootEmitter;

    public TSFileEmitter(RelFile tsDefinitionFileNameNoExt) {
        this.tsDefinitionFileNameNoExt = tsDefinitionFileNameNoExt;
    }

    /**
     * Prefixes four spaces per level to every line, blank ones included, and ends each with a
     * newline; "a\nb" at level 1 becomes "    a\n    b\n", and an empty string still yields one
     * indented blank line.
     */
    private void reindent(String s, int level, StringBuilder sb) {
        for (String line: Splitter.on('\n').split(s)) {
            for (int i = 0; i < level; i++) {
                sb.append("    ");
            }
            sb.append(line).append("\n");
        }
    }

    /**
     * Recursive: a namespace whose own buffer is empty and whose descendants are all empty counts
     * as empty, so writeNamespaceRecursive drops the whole branch; a buffer holding only
     * whitespace counts as non-empty.
     */
    private boolean isNamespaceEmpty(NamespaceEmitter ns) {
        return ns.definitionsBuffer.length() == 0 && ns.children.values().stream().allMatch(this::isNamespaceEmpty);
    }

    /**
     * Writes the namespace's own trimmed text, then each non-empty child in TreeMap key order as
     * an indented "export namespace" block preceded by a blank line, recursing one level deeper.
     */
    private void writeNamespaceRecursive(NamespaceEmitter nsToWrite, StringBuilder sb, int level) {
        String content = nsToWrite.definitionsBuffer.toString().trim();
        reindent(content, level, sb);
        for (Entry<String, NamespaceEmitter> entry: nsToWrite.children.entrySet()) {
            if (!isNamespaceEmpty(entry.getValue())) {
                sb.append("\n");
                reindent("export namespace " + entry.getKey() + " {", level, sb);
                writeNamespaceRecursive(entry.getValue(), sb, level + 1);
                reindent("}", level, sb);
            }
        }
    }

    /**
     * Only interfaces and enums produce statements. Interfaces get a second statement for their
     * underscore-prefixed interface name; when the type sits in a namespace both statements name
     * the top namespace, so they are identical and collapse in dedupImportsExports.
     */
    private List<String> synthesizeImportOrExportStatements(TSMappedType mt, ImportOrExportMode importOrExport) {
        List<String> out = new ArrayList<>();
        if (mt.tsType == TSType.INTERFACE || mt.tsType == TSType.ENUM) {
            if (isSelfImport(mt)) {
                return out;
            }
            String from;
            if (mt.foreignMapping == null) {
                // Path of the other definition file, relative to this file's directory
                from = "./" + new File("/" + this.tsDefinitionFileNameNoExt).getParentFile().toPath().relativize(new File("/" + mt.tsDefinitionFileNoExt).toPath());
            } else {
                // Foreign types are taken from their module name exactly as given.
                from = mt.foreignMapping.foreignModuleName;
            }
            // For example "import type { Foo as Foo } from './y';" or, in export mode, the same
            // shape starting with "export".
            out.add(importOrExport.getTsText() + " { " + importReferenceName(mt, false, importOrExport) + " as " + importAlias(mt, false, importOrExport) + " } from '" + from + "';");
            if (mt.tsType == TSType.INTERFACE) {
                out.add(importOrExport.getTsText() + " { " + importReferenceName(mt, true, importOrExport) + " as " + importAlias(mt, true, importOrExport) + " } from '" + from + "';");
            }
        }
        return out;
    }

    /**
     * Local name a statement binds, which writeTypeReferenceType also writes, so references match
     * imports. Foreign types get "_fm_" in front, so foreign "_Foo" becomes "_fm__Foo". In export
     * mode a custom name set by computeCustomExportedTsNames replaces the usual name, with the
     * underscore only for a namespace-free interface.
     */
    private String importAlias(TSMappedType mt, boolean forceReferenceTsInterface, ImportOrExportMode importOrExportMode) {
        String importedName = "";
        // Foreign mapped types get a distinct prefix
        if (mt.foreignMapping != null) {
            importedName += "_fm_";
        }
        if (importOrExportMode == ImportOrExportMode.EXPORT && mt.customExportedTsName != null) {
            importedName += (forceReferenceTsInterface && mt.tsNamespaces.isEmpty() ? "_" : "") + mt.customExportedTsName;
        } else {
            importedName += importReferenceName(mt, forceReferenceTsInterface, importOrExportMode);
        }
        return importedName;
    }

    /**
     * Name as published by the source module: the top namespace when the type has namespaces, else
     * its TS name. A custom name applies only to foreign types in import mode, so a null mode, as
     * used when grouping exports, always gives the plain name.
     */
    private String importReferenceName(TSMappedType mt, boolean forceReferenceTsInterface, @Nullable ImportOrExportMode importOrExportMode) {
        if (importOrExportMode == ImportOrExportMode.IMPORT && mt.foreignMapping != null && mt.customExportedTsName != null) {
            return (forceReferenceTsInterface && mt.tsNamespaces.isEmpty() ? "_" : "") + mt.customExportedTsName;
        }
        return mt.tsNamespaces.isEmpty() ? getTSName(mt, forceReferenceTsInterface) : mt.tsNamespaces.get(0);
    }

    /**
     * Skips types with no definition file and types defined in this file, expands the rest into
     * statements, and collects strings into a set so statements produced by several types appear
     * once.
     */
    private Set<String> dedupImportsExports(Set<TSMappedType> importsOrExports, ImportOrExportMode importOrExport) {
        return importsOrExports.stream().filter(mt -> mt.tsDefinitionFileNoExt != null && !isSelfImport(mt))
                .flatMap(mt -> synthesizeImportOrExportStatements(mt, importOrExport).stream()).collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * A foreign type stays importable even when its definition file is this one, because it is
     * loaded from its module.
     */
    private boolean isSelfImport(TSMappedType mt) {
        return this.tsDefinitionFileNameNoExt.equals(mt.tsDefinitionFileNoExt) && mt.foreignMapping == null;
    }

    /**
     * Gives distinct export names when several exported types would publish the same reference
     * name. Types sharing a name are grouped by Java class path, and if the group has more than
     * one path every type gets its path as name: "a.b.Foo" and "c.Foo" become "a_b_Foo" and
     * "c_Foo". Underscores are doubled first, so "a_b.Foo" gives "a__b_Foo" and cannot meet
     * "a.b.Foo". The name is stored on the TSMappedType objects themselves.
     */
    private void computeCustomExportedTsNames(Set<TSMappedType> exports) {
        Map<String, List<TSMappedType>> toDeduplicateTypes = exports.stream()
                .filter(mt -> mt.tsDefinitionFileNoExt != null && !isSelfImport(mt))
                .collect(Collectors.groupingBy(mt -> importReferenceName(mt, false, null)))
                .entrySet().stream()
                .filter(entry -> entry.getValue().size() > 1)
                .collect(Collectors.toMap(Entry::getKey, Entry::getValue));
        for (List<TSMappedType> mts : toDeduplicateTypes.values()) {
            Map<String, List<TSMappedType>> mtsByClasspath = mts.stream().collect(Collectors.groupingBy(mt -> computeTSNameWithClasspath(mt)));
            if (mtsByClasspath.size() > 1) {
                for (Entry<String, List<TSMappedType>> entry1: mtsByClasspath.entrySet()) {
                    String sanitizedClassPath = entry1.getKey().replace("_", "__").replace(".", "_");
                    for (TSMappedType mt: entry1.getValue()) {
                        mt.customExportedTsName = sanitizedClassPath;
                    }
                }
            }
        }
    }

    /**
     * Cuts the Java type name just after the first occurrence of the TS name: "a.b.Outer$Inner"
     * with TS name "Outer" gives "a.b.Outer"; if the TS name does not occur, the whole Java name
     * is used.
     */
    private String computeTSNameWithClasspath(TSMappedType mt) {
        String tsName = importReferenceName(mt, false, null);
        String typeName = mt.javaType.getTypeName();
        if (typeName.contains(tsName)) {
            return typeName.substring(0, typeName.indexOf(tsName) + tsName.length());
        }
        return typeName;
    }

    /**
     * Imports are computed first, so names assigned below do not affect this call's import lines.
     * Sorting merges both kinds into one lexicographic list, which puts "export" lines before
     * "import type" lines. Trimming drops the leading blank line when there are no statements and
     * the trailing newline.
     */
    public String generateCode() {
        Set<String> dedupedImportStatements = dedupImportsExports(imports, ImportOrExportMode.IMPORT);
        List<String> out = new ArrayList<>(dedupedImportStatements);
        if (!exports.isEmpty()) {
            // Must run before the export statements are built so their aliases use the new names.
            computeCustomExportedTsNames(exports);
            Set<String> dedupedExportStatements = dedupImportsExports(exports, ImportOrExportMode.EXPORT);
            out.addAll(dedupedExportStatements);
        }
        Collections.sort(out);
        StringBuilder outputBuffer = new StringBuilder();
        for (String line: out) {
            outputBuffer.append(line).append("\n");
        }
        outputBuffer.append("\n");
        writeNamespaceRecursive(rootEmitter, outputBuffer, 0);
        return outputBuffer.toString().trim();
    }

    /**
     * Reuses an existing child of the same name, so definitions from several types, or several
     * blocks for one type, merge into one namespace block; the parent link is set only when the
     * child is created.
     */
    private void enterNamespace(String tsNamespace) {
        NamespaceEmitter nsEmitter = currentEmitter;
        currentEmitter = nsEmitter.children.get(tsNamespace);
        if (currentEmitter == null) {
            currentEmitter = new NamespaceEmitter();
            nsEmitter.children.put(tsNamespace, currentEmitter);
            currentEmitter.parent = nsEmitter;
        }
    }

    /**
     * The root has no parent, so an extra call leaves the cursor null and the next write fails;
     * calls must stay balanced with enterNamespace.
     */
    private void leaveNamespace() {
        currentEmitter = currentEmitter.parent;
    }

    public void addExport(TSMappedType mt) {
        exports.add(mt);
    }

    public void addImport(TSMappedType mt) {
        imports.add(mt);
    }

    /**
     * Without namespaces this writes only the alias, for example "_Foo". With namespaces ["N",
     * "M"] and name Foo it writes "N.M._Foo" (or "_fm_N.M._Foo" for a foreign type), because only
     * the top namespace is imported.
     */
    private void writeTypeReferenceType(TSMappedType mt, boolean forceReferenceTsInterface) {
        write(importAlias(mt, forceReferenceTsInterface, TSFileEmitter.ImportOrExportMode.IMPORT));
        if (!mt.tsNamespaces.isEmpty()) {
            List<String> subList = mt.tsNamespaces.subList(1, mt.tsNamespaces.size());
            if (!subList.isEmpty()) {
                write(".");
                write(String.join(".", subList));
            }
            write(".");
            write(getTSName(mt, forceReferenceTsInterface));
        }
    }

    /**
     * Recursive; interfaces and enums are also recorded as imports so generateCode emits a
     * statement for them. Enums never use the underscore name. A parametrized type writes its raw
     * interface name, as in "_Page<Foo>", and a map becomes "{ [key in string]: Foo }". Custom
     * text is written as given and its listed imports are recorded.
     */
    private void writeTypeReference(TSMappedType mt, boolean forceReferenceTsInterface) {
        if (mt.tsType == TSType.INTERFACE) {
            writeTypeReferenceType(mt, forceReferenceTsInterface);
            addImport(mt);
        } else if (mt.tsType == TSType.ENUM) {
            writeTypeReferenceType(mt, false);
            addImport(mt);
        } else if (mt.tsType == TSType.STRING) {
            write("string");
        } else if (mt.tsType == TSType.NUMBER) {
            write("number");
        } else if (mt.tsType == TSType.LIST) {
            writeTypeReference(mt.typeParameters.get(0), false);
            write("[]");
        } else if (mt.tsType == TSType.MAP) {
            write("{ [key in ");
            writeTypeReference(mt.typeParameters.get(0), false);
            write("]: ");
            writeTypeReference(mt.typeParameters.get(1), false);
            write(" }");
        } else if (mt.tsType == TSType.BOOLEAN) {
            write("boolean");
        } else if (mt.tsType == TSType.ANY) {
            write("any");
        } else if (mt.tsType == TSType.PARAMETRIZED_TYPE) {
            writeTypeReference(mt.rawJavaType, true);
            write("<");
            boolean first = true;
            for (TSMappedType typeParameter : mt.typeParameters) {
                if (!first) write(", ");
                writeTypeReference(typeParameter, false);
                first = false;
            }
            write(">");
        } else if (mt.tsType == TSType.TYPE_VARIABLE) {
            write(mt.tsName);
        } else if (mt.tsType == TSType.UNKNOWN) {
            write("unknown");
        }  else if (mt.tsType == TSType.CUSTOM) {
            write(mt.tsCustomType);
            for (TSMappedType toImport: mt.manualImports)
                addImport(toImport);
        } else {
            // Any TSType without a branch above stops generation.
            throw new RuntimeException("Unknown type " + mt.tsType);
        }
        // Interfaces and enums carry their problem inside their own definition, so it is not
        // repeated at each reference.
        if (mt.problem != null && mt.tsType != TSType.INTERFACE && mt.tsType != TSType.ENUM) {
            write("/* ");
            write(mt.problem);
            write(" */");
        }
    }

    /**
     * Other kinds are ignored. The type's namespaces are entered first and the same number left at
     * the end. An interface is emitted as "_Name" plus an exported type "Name" that is either a
     * union of concrete hierarchy members or a plain alias.
     */
    public void writeTypeDefinition(TSMappedType mt) {
        if (mt.tsType != TSType.ENUM && mt.tsType != TSType.INTERFACE) return;
        for (String tsNamespace : mt.tsNamespaces) {
            enterNamespace(tsNamespace);
        }
        if (mt.tsType == TSType.INTERFACE) {
            write("/** \n");
            write(" * Translated from ");
            write(mt.javaType.toString());
            write("\n");
            write(" * Via: ");
            write(mt.explainTranslation());
            write("\n */\n");
            write("export interface ");
            write("_");
            write(mt.tsName);
            // Each type parameter defaults to any, as in "<T = any, U = any>", so the interface
            // can be named without arguments.
            if (!mt.typeParameters.isEmpty()) {
                write("<");
                write(mt.typeParameters.stream().map(p -> p.tsName + " = any").collect(Collectors.joining(", ")));
                write(">");
            }
            boolean extended = false;
            // The superclass is referenced through its underscore interface; a superclass that is
            // not an interface becomes Object with an explanatory comment.
            if (mt.rawSuperclass != null) {
                write(" extends ");
                extended = true;
                if (mt.rawSuperclass.tsType == TSType.INTERFACE) {
                    writeTypeReference(mt.superclass, true);
                } else {
                    write("Object /* Unable to extend " + mt.rawSuperclass.javaType + " */");
                }
            }
            if (!mt.implementedInterfaces.isEmpty()) {
                for (int i = 0 ; i < mt.implementedInterfaces.size() ; i++) {
                    // The first supertype written opens the " extends " clause; later ones are
                    // joined with ", ".
                    if (extended) write(", "); else {write(" extends "); extended = true;}
                    writeTypeReference(mt.implementedInterfaces.get(i), true);
                }
            }
            write(" {\n");
            if (mt.problem != null) {
                write("    "); write("// " + mt.problem + "\n");
            }
            // With type property "kind" and type value "circle" this writes `kind: "circle";`, the
            // value JSON-encoded by Gson so strings get quotes.
            if (mt.polyJsonMeta != null && mt.polyJsonType != null
                    && (mt.typeFields == null || mt.typeFields.stream().noneMatch(mf -> mf.name.equals(mt.polyJsonMeta.getTypeProperty())))) {
                // Concrete polymorphic types declare their type property as a literal, unless it is already a field
                write("    "); write(mt.polyJsonMeta.getTypeProperty()); write(": "); write(JSON.gson().toJson(mt.polyJsonType)); write(";\n");
            }
            if (mt.typeFields != null) {
                for (MappedField mf: mt.typeFields) {
                    // Optional fields get both markers, as in "name?: string | null;".
                    write("    "); write(mf.name); if (mf.optional) write("?"); write(": "); writeTypeReference(mf.mt, false);
                    if (mf.optional) write(" | null");
                    write(";\n");
                }
            }
            write("}\n\n");
            // The concrete list includes this type when it is concrete, and it is then referenced
            // through "_Name" rather than the alias being defined. One member is written inline;
            // several go on separate "| " lines.
            if (mt.generateUnion && !mt.subclasses.isEmpty()) {
                // Union of all concrete types of the hierarchy, including this one
                List<TSMappedType> concreteSubclasses = mt.listHierarchyRecursivelyIncludingSelf().stream().filter(t -> t.concrete).collect(Collectors.toList());
                write("/** "); write("List of all concrete subclasses of "); write(mt.javaType.getTypeName()); write(" */\n");
                write("export type "); write(mt.tsName); write(" =");
                if (concreteSubclasses.size() == 1) {
                    write(" "); writeTypeReference(concreteSubclasses.get(0), concreteSubclasses.get(0) == mt);
                } else {
                    for (TSMappedType subclass : concreteSubclasses) {
                        write("\n    | "); writeTypeReference(subclass, subclass == mt);
                    }
                }
                write(";\n\n");
            } else {
                // Marks the plain alias deprecated when Java subclasses exist but no union was
                // requested.
                if (!mt.generateUnion && mt.hasJavaSubclasses) {
                    write("/**\n");
                    write("    "); write("Translate from "); write(mt.javaType.toString()); write("\n");
                    write("    "); write("@deprecated Translation is incomplete: annotate it with UIModel to generate a union of all concrete subclasses\n");
                    write("*/\n");
                }
                write("export type "); write(mt.tsName); write(" = "); write("_"); write(mt.tsName); write(";\n\n");
            }

            // An abstract polymorphic base lists its subclasses' type values in a namespace named
            // after the type, as in `export const kind = ["circle", "square", ] as const;`.
            if (mt.polyJsonSubclasses != null && !mt.polyJsonSubclasses.isEmpty() && mt.polyJsonType == null) {
                enterNamespace(mt.tsName);
                write("/** Types of "); write(mt.javaType.toString()); write(" in PolyJSON mappings */\n");
                write("export const "); write(mt.polyJsonMeta.getTypeProperty()); write(" = [");
                for (TSMappedType polySubtype : mt.polyJsonSubclasses) {
                    write(JSON.gson().toJson(polySubtype.polyJsonType));
                    write(", ");
                }
                write("] as const;\n\n");
                leaveNamespace();
            }
            // Guards for an abstract member test membership in its subclasses' values; guards for
            // a concrete member compare the type property directly, as in `return obj["kind"] ==
            // "circle";`.
            if (mt.hasPolyJsonAnnotation) {
                // Type guards: one per type of the hierarchy, then one per implemented interface
                // that is shared by concrete polymorphic subtypes of the same mapping.
                enterNamespace(mt.tsName);
                // A TreeSet without comparator needs Comparable elements and drops interfaces that
                // compare equal, so each interface gets one guard.
                TreeSet<TSMappedType> collectedInterfaces = new TreeSet<>();
                for (TSMappedType subtype: mt.listHierarchyRecursivelyIncludingSelf()) {
                    collectedInterfaces.addAll(subtype.implementedInterfaces);
                    if (subtype.polyJsonType == null) {
                        write("export function is"); write(subtype.tsName);
                        write("(obj: "); writeTypeReference(mt, false); write("): obj is "); writeTypeReference(subtype, false);
                        write(" { return [");
                        for (TSMappedType polySubtype: subtype.polyJsonSubclasses) {
                            write(JSON.gson().toJson(polySubtype.polyJsonType)); write(", ");
                        }
                        write("].includes(obj[");
                        write(JSON.gson().toJson(mt.polyJsonMeta.getTypeProperty()));
                        write("])");
                    } else {
                        write("export function is"); write(subtype.tsName);
                        write("(obj: "); writeTypeReference(mt, false); write("): obj is "); writeTypeReference(subtype, false);
                        write(" { return obj["); write(JSON.gson().toJson(mt.polyJsonMeta.getTypeProperty()));
                        write("] == "); write(JSON.gson().toJson(subtype.polyJsonType));
                    }
                    write("; }\n");
                }
                for (TSMappedType collectedInterface: collectedInterfaces) {
                    List<TSMappedType> subtypes = new ArrayList<>();
                    for (TSMappedType candidateSubtype: collectedInterface.listHierarchyRecursivelyIncludingSelf()) {
                        // Only concrete types of this same mapping object qualify; interfaces with
                        // none are skipped below.
                        if (candidateSubtype.polyJsonType != null && candidateSubtype.polyJsonMeta == mt.polyJsonMeta) {
                            subtypes.add(candidateSubtype);
                        }
                    }
                    if (subtypes.isEmpty()) continue;
                    write("export function is"); write(collectedInterface.tsName);
                    write("(obj: "); writeTypeReference(mt, false); write("): obj is ");
                    // The guard narrows to the intersection of the interface and the base type.
                    writeTypeReference(collectedInterface, false); write(" & "); writeTypeReference(mt, false);
                    write(" { return [");
                    for (TSMappedType candidateSubtype: subtypes) {
                        write(JSON.gson().toJson(candidateSubtype.polyJsonType)); write(", ");
                    }
                    write("].includes(obj["); write(JSON.gson().toJson(mt.polyJsonMeta.getTypeProperty()));
                    write("]); }\n");
                }
                write("\n");
                leaveNamespace();
            }
            // Polymorphic type value of a concrete type
            if (mt.polyJsonType != null) {
                enterNamespace(mt.tsName);
                write("/** Type of "); write(mt.javaType.toString()); write(" in PolyJSON mappings */\n");
                write("export const "); write(mt.polyJsonMeta.getTypeProperty()); write(" = "); write(JSON.gson().toJson(mt.polyJsonType)); write(";\n\n");
                leaveNamespace();
            }
        }
        // Enum values are JSON-encoded, so a string value is written as `A = "a",` and a number
        // unquoted.
        if (mt.tsType == TSType.ENUM) {
            write("/** \n");
            write(" * Translated from enum ");
            write(mt.javaType.getTypeName());
            write("\n");
            write(" * Via: ");
            write(mt.explainTranslation());
            write("\n */\n");
            write("export enum ");
            write(mt.tsName);
            write(" {\n");
            if (mt.problem != null) {
                write("    "); write("// " + mt.problem + "\n");
            }
            for (MappedEnumValue enumValue : mt.enumValues) {
                write("    "); write(enumValue.name); write(" = "); write(JSON.gson().toJson(enumValue.value)); write(",\n");
            }
            write("}\n");
        }
        // Constants whose initializers are written verbatim from tsData; this applies to both
        // interfaces and enums.
        if (mt.uiDataFields != null) {
            enterNamespace(mt.tsName);
            for (MappedField mf : mt.uiDataFields) {
                write("export const "); write(mf.name); write(": "); writeTypeReference(mf.mt, false); if (mf.optional) write(" | null"); write(" = "); write(mf.tsData); write(";\n\n");
            }
            leaveNamespace();
        }
        // Restores the cursor to the namespace it was in when this call began.
        for (int i = 0 ; i < mt.tsNamespaces.size(); i++) {
            leaveNamespace();
        }
    }

    /**
     * Interface declarations carry a leading underscore: "Foo" becomes "_Foo".
     */
    private String getTSName(TSMappedType mt, boolean forTSInterface) {
        return (forTSInterface ? "_" : "") + mt.tsName;
    }

    /**
     * Text stays in the buffers until generateCode assembles the file.
     */
    private void write(String str) {
        currentEmitter.definitionsBuffer.append(str);
    }

    /**
     * Import mode emits type-only imports; export mode emits re-exports.
     */
    private enum ImportOrExportMode {
        IMPORT("import type"),
        EXPORT("export");

        private final String tsText;

        ImportOrExportMode(String tsText) {
            this.tsText = tsText;
        }

        public String getTsText() {
            return tsText;
        }
    }

    /**
     * Node of the buffer tree; the TreeMap makes generated namespaces appear in alphabetical
     * order.
     */
    static class NamespaceEmitter {
        NamespaceEmitter parent;
        TreeMap<String, NamespaceEmitter> children = new TreeMap<>();
        StringBuilder definitionsBuffer = new StringBuilder();
    }
}
