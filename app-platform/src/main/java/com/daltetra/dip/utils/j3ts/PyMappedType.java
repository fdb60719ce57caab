/*
 * Mutable record of how one Java type maps to Python: its kind, the module that defines it, type
 * parameters, fields, enum values, class hierarchy and PolyJSON discriminator data. PyFileEmitter
 * reads these fields to write definitions and imports. getName and the names derived from it keep
 * generated names from shadowing typing imports. translatedVia links form a chain back to the type
 * whose translation brought this one in, and that chain is used for explanations and logging.
 * Instances are ordered by the text of their Java type, which gives stable order in sorted sets.
 */
package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.polyjson.PolyClassMetadata;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

class PyMappedType implements Comparable<PyMappedType> {
    // PolyJSON type name of this class, if any
    String polyJsonType;
    boolean hasJavaSubclasses;

    Type javaType;
    PyType type;
    RelFile definitionFileNoExt;
    boolean inspected;
    List<PyMappedType> typeParameters;
    /**
     * For a PARAMETRIZED_TYPE, the mapped generic class; the emitter writes it with its interface
     * name before the bracketed arguments.
     */
    PyMappedType rawJavaType;
    PyMappedType superclass;
    /**
     * The emitter checks this kind to decide whether a Python base can be written; superclass is
     * the reference it actually writes.
     */
    PyMappedType rawSuperclass;
    List<PyMappedType> implementedInterfaces = new ArrayList<>();
    boolean hasPolyJsonAnnotation;
    PolyClassMetadata polyJsonMeta;
    List<PyMappedType> polyJsonSubclasses;
    private String name;
    List<String> modules = new ArrayList<>();
    List<MappedField> typeFields;
    List<PyMappedType> subclasses = new ArrayList<>();
    boolean generateUnion = false;
    String problem;
    List<MappedEnumValue> enumValues;
    boolean concrete;
    @Nullable
    PyMappedType translatedVia;
    int translatedViaDepth;

    /**
     * Only direct subclasses are listed, not the whole hierarchy. The same modules list object is
     * stored, not a copy. definitionFileNoExt must be non-null.
     */
    PersistedTypeMeta getPersistedTypeMeta() {
        PersistedTypeMeta typeMeta = new PersistedTypeMeta();
        typeMeta.javaType = javaType.getTypeName();
        typeMeta.definitionFileNoExt = definitionFileNoExt.getFullPath();
        typeMeta.name = name;
        typeMeta.type = type;
        typeMeta.modules = modules;
        typeMeta.concreteSubclasses = subclasses.stream().filter(mt -> mt.concrete).map(mt -> mt.javaType).map(Type::getTypeName).collect(Collectors.toList());
        return typeMeta;
    }

    /**
     * Walks translatedVia past links that are neither classes nor enums. For example, Foo reached
     * through a List field of Bar returns Bar's type name.
     */
    String explainTranslation() {
        if (translatedVia == null) {
            return "PyModel annotation in the class hierarchy";
        }
        if (translatedVia.type == PyType.ENUM || translatedVia.type == PyType.CLASS) {
            return translatedVia.javaType.getTypeName();
        }
        return translatedVia.explainTranslation();
    }

    /**
     * Prints the issue to standard output, followed by one line for each link of the translatedVia
     * chain.
     */
    void logTranslationIssue(String message) {
        System.out.println("[!] " + message +" (" + javaType.getTypeName() + ")");
        PyMappedType current = translatedVia;
        while (current != null) {
            String line = "[!]     <- " + current.javaType.getTypeName();
            // The annotated class is added to the line when the PolyJSON annotation sits on a
            // class other than this link's type.
            if (current.polyJsonMeta != null && current.polyJsonMeta.getAnnotatedClass() != current.javaType) {
                line = line + " (" + current.polyJsonMeta.getAnnotatedClass() + ")";
            }
            System.out.println(line);
            current = current.translatedVia;
        }
    }

    /**
     * Because the TreeSet compares Java type text, a type reached through more than one path
     * appears only once.
     */
    Set<PyMappedType> listHierarchyRecursivelyIncludingSelf() {
        Set<PyMappedType> out = new TreeSet<>();  // Important to have stable outputs
        if (!subclasses.isEmpty()) {
            for (PyMappedType subclass : subclasses) {
                out.addAll(subclass.listHierarchyRecursivelyIncludingSelf());
            }
        }
        out.add(this);
        return out;
    }

    public String getNameForFunctionalSyntax() {
        return "__" + getName();
    }

    public String getNameForInterface() {
        return "_" + getName();
    }

    /**
     * Example: a type named "Union" returns "Reserved_Union", so its interface name becomes
     * "_Reserved_Union".
     */
    public String getName() {
        if (PyFileEmitter.typingImports.contains(name)) {
            return "Reserved_" + name;
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Two types with equal toString text compare as equal, so a TreeSet keeps only one of them.
     */
    @Override
    public int compareTo(PyMappedType o) {
        Type t1 = javaType;
        Type t2 = o.javaType;
        return t1.toString().compareTo(t2.toString());
    }

    enum PyType {
        CLASS,
        STRING,
        INT,
        FLOAT,
        LIST,
        MAP,
        BOOLEAN,
        ANY,
        UNKNOWN,
        ENUM, PARAMETRIZED_TYPE, TYPE_VARIABLE
    }

    static class MappedField {
        String name;
        PyMappedType mt;
        boolean optional;
    }

    static class MappedEnumValue {
        String name;
        String value;
    }

    /**
     * Persisted subset of a mapped type's metadata.
     */
    static class PersistedTypeMeta {
        List<String> concreteSubclasses;
        String javaType;
        List<String> modules = new ArrayList<>();
        String name;
        String definitionFileNoExt;
        PyType type;
    }
}
