/*
 * Holds the record kept for a Java type while it is turned into TypeScript: its TypeScript kind,
 * name, namespaces, target definition file, hierarchy links, fields and enum values. Records point
 * at one another through superclass, subclasses, type parameters and translatedVia, so together
 * they form a graph rather than a tree. getPersistedTypeMeta flattens a record into the
 * serialisable PersistedTypeMeta, while explainTranslation and logTranslationIssue walk the
 * translatedVia chain back towards the type that caused this one to be translated. Records sort by
 * the string form of their Java type, which the TreeSet in listHierarchyRecursivelyIncludingSelf
 * relies on.
 */
package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.polyjson.PolyClassMetadata;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

class TSMappedType implements Comparable<TSMappedType> {
    enum TSType {
        INTERFACE, // custom type
        STRING,
        NUMBER,
        LIST,
        MAP,
        BOOLEAN,
        ANY,
        UNKNOWN,
        ENUM,
        PARAMETRIZED_TYPE,
        TYPE_VARIABLE,
        CUSTOM,
    }

    static class MappedField {
        String name; // camelCase name for typescript
        TSMappedType mt;
        boolean optional;

        String tsData;
    }

    static class MappedEnumValue {
        String name; // FOO_BAR
        String value; // foo-bar
    }

    /**
     * Types already translated into another output directory, keyed by Java type name, so they can
     * be referenced from foreignModuleName instead of being generated again.
     */
    static class ForeignMapping {
        Map<String, PersistedTypeMeta> javaToTs;
        File sourceDirectory;
        String foreignModuleName;
    }

    /** Data model for persisting intermediate results and metadata. */
    static class PersistedTypeMeta {
        List<String> concreteSubclasses;
        String javaType; // fully qualified name
        List<String> tsNamespaces = new ArrayList<>();
        String tsName;
        String tsDefinitionFileNoExt; // fully qualified
        TSMappedType.TSType tsType;
        @Nullable
        String customExportedTsName;
    }

    Type javaType; // TODO: let it be null for inlined/generated stuff?
    TSType tsType;
    RelFile tsDefinitionFileNoExt;
    boolean inspected; // for processing it depth-first

    TSMappedType rawJavaType; // for parametrized types
    List<TSMappedType> typeParameters; // for parametrized types
    TSMappedType superclass;
    TSMappedType rawSuperclass; // for parametrized types
    List<TSMappedType> implementedInterfaces = new ArrayList<>();
    boolean hasPolyJsonAnnotation;
    List<TSMappedType> polyJsonSubclasses;
    PolyClassMetadata polyJsonMeta;
    String polyJsonType;
    List<TSMappedType> subclasses = new ArrayList<>();
    String tsName;
    List<String> tsNamespaces = new ArrayList<>();

    List<TSMappedType.MappedField> typeFields;
    List<TSMappedType.MappedField> uiDataFields;
    List<TSMappedType.MappedEnumValue> enumValues;
    ForeignMapping foreignMapping;

    String tsCustomType;
    boolean addToIndex = true;
    boolean generateUnion = false;
    String problem;
    boolean concrete;

    /**
     * The record whose translation pulled this one in; null means the type was reached directly.
     */
    @Nullable
    TSMappedType translatedVia;
    int translatedViaDepth;
    @Nullable
    String customExportedTsName;
    List<TSMappedType> manualImports = new ArrayList<>();
    boolean hasJavaSubclasses;

    /**
     * Requires javaType and tsDefinitionFileNoExt to be set, or this throws a
     * NullPointerException. The namespace list is assigned by reference, so later edits to this
     * record's list show in the result. concreteSubclasses covers direct subclasses only, and
     * keeps only those flagged concrete, stored by type name.
     */
    PersistedTypeMeta getPersistedTypeMeta() {
        PersistedTypeMeta typeMeta = new PersistedTypeMeta();
        typeMeta.javaType = javaType.getTypeName();
        typeMeta.tsDefinitionFileNoExt = this.tsDefinitionFileNoExt.getFullPath();
        typeMeta.tsName = this.tsName;
        typeMeta.tsType = this.tsType;
        typeMeta.tsNamespaces = this.tsNamespaces;
        typeMeta.customExportedTsName = this.customExportedTsName;
        typeMeta.concreteSubclasses = subclasses.stream()
            .filter(mt -> mt.concrete)
            .map(mt -> mt.javaType)
            .map(Type::getTypeName)
            .collect(Collectors.toList());
        return typeMeta;
    }

    /**
     * Follows translatedVia one link at a time until a link is an ENUM or INTERFACE and returns
     * that link's type name. For example, A reached via B (a LIST) reached via C (an INTERFACE)
     * yields C's name. A null link at any step yields the UIModel message.
     */
    String explainTranslation() {
        if (this.translatedVia == null) {
            return "UIModel annotation in the class hierarchy";
        }
        if (this.translatedVia.tsType == TSType.ENUM || this.translatedVia.tsType == TSType.INTERFACE) {
            return this.translatedVia.javaType.getTypeName();
        }
        return this.translatedVia.explainTranslation();
    }

    /**
     * The first line names this type; each following line names the next link in the translatedVia
     * chain, nearest first.
     */
    void logTranslationIssue(String message) {
        System.out.println("[!] " + message + " (" + this.javaType.getTypeName() + ")");
        TSMappedType currentTranslatedVia = this.translatedVia;
        while (currentTranslatedVia != null) {
            String line = "[!]     <- " + currentTranslatedVia.javaType.getTypeName();
            // The annotated class is added only when it is a different object from the link's own
            // type.
            if (currentTranslatedVia.polyJsonMeta != null && currentTranslatedVia.polyJsonMeta.getAnnotatedClass() != currentTranslatedVia.javaType) {
                line += " (" + currentTranslatedVia.polyJsonMeta.getAnnotatedClass() + ")";
            }
            System.out.println(line);
            currentTranslatedVia = currentTranslatedVia.translatedVia;
        }
    }

    /**
     * Adds this record and, recursively, all subclasses of its subclasses. The TreeSet orders by
     * compareTo, so records whose Java types print the same string collapse into one entry. A
     * cycle in subclasses would recurse without end.
     */
    Set<TSMappedType> listHierarchyRecursivelyIncludingSelf() {
        Set<TSMappedType> out = new TreeSet<>();
        if (!this.subclasses.isEmpty()) {
            for (TSMappedType subclass : this.subclasses) {
                out.addAll(subclass.listHierarchyRecursivelyIncludingSelf());
            }
        }
        out.add(this);
        return out;
    }


    /**
     * Records whose Java types have equal toString output compare as equal, which sorted
     * collections treat as duplicates.
     */
    @Override
    public int compareTo(TSMappedType o) {
        Type t1 = this.javaType;
        Type t2 = o.javaType;
        return t1.toString().compareTo(t2.toString());
    }
}
