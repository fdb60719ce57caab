/*
 * Builds the text of one generated Python module that describes Java types as TypedDict type
 * hints. Each writeTypeDefinition call appends definitions to definitionsBuffer, and
 * writeTypeReference records through addImport every class or enum type those definitions mention.
 * generateCode then puts together the header and the body. The header has fixed typing imports,
 * relative imports that are only needed for type hints (placed under `if TYPE_CHECKING:`), and
 * unconditional relative imports. All definitions must be written before generateCode runs,
 * because the import lists are computed from the recorded map at that point.
 */
package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

class PyFileEmitter {
    /**
     * Module path of the generated file, without extension; used to skip imports of types defined
     * here and as the base for relative import paths.
     */
    public final RelFile definitionFileNameNoExt;

    // Types referenced from this file that need an import
    // Value is "TRUE" if it is an unconditional import, "FALSE" if (for now) it should only be imported for type-hints
    private final Map<PyMappedType, Boolean> imports = new HashMap<>();
    /**
     * Receives everything write() emits; generateCode places it after the import lines.
     */
    private final StringBuilder definitionsBuffer = new StringBuilder();

    /**
     * Names that cannot appear as class-syntax TypedDict field names; any field or discriminator
     * named with one of these is moved into the functional-syntax TypedDict.
     */
    public static Set<String> pythonKeywords = Set.of("False", "await", "else", "import", "pass",
            "None", "break", "except", "in", "raise",
            "True", "class", "finally", "is", "return",
            "and", "continue", "for", "lambda", "try",
            "as", "def", "from", "nonlocal", "while",
            "assert", "del", "global", "not", "with",
            "async", "elif", "if", "or", "yield"
    );

    /**
     * LinkedHashSet keeps insertion order, so the emitted `from typing import` line is identical
     * on every run.
     */
    private static final LinkedHashSet<String> normalImports = new LinkedHashSet<>(
            List.of("List", "Dict", "Any", "Optional",
                    "TypeVar", "Generic", "Union",
                    // Used in the typing-hint imports section
                    "TYPE_CHECKING")
    );
    /**
     * These names are imported from the project's own _typing module instead of from typing.
     */
    private static final LinkedHashSet<String> maybeMockedImports = new LinkedHashSet<>(
            List.of("TypedDict", "Literal", "Final", "NotRequired")
    );
    // Imported names that generated type names must not shadow
    public static LinkedHashSet<String> typingImports = new LinkedHashSet<>();
    static {
        // The union of both sets is what PyMappedType.getName checks when it adds the "Reserved_"
        // prefix.
        typingImports.addAll(normalImports);
        typingImports.addAll(maybeMockedImports);
    }

    public PyFileEmitter(RelFile definitionFileNameNoExt) {
        this.definitionFileNameNoExt = definitionFileNameNoExt;
    }

    /**
     * Returns nothing for types other than classes and enums, and nothing for types defined in
     * this same module. A class import brings in both its public name and its underscore-prefixed
     * interface name.
     */
    private List<String> synthesizeImportStatements(PyMappedType mt) {
        List<String> out = new ArrayList<>();

        if (mt.type == PyMappedType.PyType.CLASS || mt.type == PyMappedType.PyType.ENUM) {
            if (definitionFileNameNoExt.equals(mt.definitionFileNoExt)) {
                return out;
            }
        } else {
            return out;
        }

        // Relative module path from this file's directory to the file defining the type
        String from;
        // Example: with this file at /a/b/mod and the type at /a/c/other, relativize gives
        // ../c/other and the leading dot makes .../c/other. The replacements then turn this into
        // ..c.other, a Python relative import one package up. A sibling /a/b/other becomes .other.
        from = "." + new File("." + definitionFileNameNoExt).getParentFile().toPath().relativize(new File("." + mt.definitionFileNoExt).toPath());
        from = from.replace("../", ".").replace("/", ".");
        if (mt.type == PyMappedType.PyType.ENUM) {
            out.add("from " + from + " import " + mt.getName());
        }
        if (mt.type == PyMappedType.PyType.CLASS) {
            out.add("from " + from + " import " + mt.getName() + ", " + mt.getNameForInterface());
        }
        return out;
    }

    /**
     * Collecting the statements into a set means several mapped types that produce the same
     * statement yield only one line. Types with no defining file are dropped.
     */
    private Set<String> dedupImports(Set<PyMappedType> imports) {
        return imports.stream()
                .filter(mt -> mt.definitionFileNoExt != null && !mt.definitionFileNoExt.equals(definitionFileNameNoExt))
                .flatMap(mt -> synthesizeImportStatements(mt).stream())
                .collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Pair of statement sets: one for runtime imports and one for imports that are only needed
     * while type checking.
     */
    private static class Imports {
        public Set<String> unconditionalImports;
        public Set<String> typingHintImports;

        public Imports(Set<String> unconditionalImports, Set<String> typingHintImports) {
            this.unconditionalImports = unconditionalImports;
            this.typingHintImports = typingHintImports;
        }
    }

    /**
     * Partitions the recorded types by their flag (true means unconditional) and then turns each
     * group into distinct statement strings.
     */
    private Imports dedupImports(Map<PyMappedType, Boolean> imports) {
        Set<PyMappedType> unconditionalImports = new HashSet<>();
        Set<PyMappedType> typingHintImports = new HashSet<>();

        for (Map.Entry<PyMappedType, Boolean> e : imports.entrySet()) {
            if (e.getValue()) {
                unconditionalImports.add(e.getKey());
            } else {
                typingHintImports.add(e.getKey());
            }
        }

        return new Imports(dedupImports(unconditionalImports), dedupImports(typingHintImports));
    }


    /**
     * Both lists are sorted because they come from HashSets, whose iteration order is not stable.
     * The trim and the appended newline give output without leading whitespace and with exactly
     * one trailing newline.
     */
    public String generateCode() {
        Imports dedupedImportStatements = dedupImports(imports);

        List<String> out = new ArrayList<>(dedupedImportStatements.typingHintImports);
        List<String> outUnconditional = new ArrayList<>(dedupedImportStatements.unconditionalImports);
        Collections.sort(out);
        Collections.sort(outUnconditional);

        StringBuilder outputBuffer = new StringBuilder();

        outputBuffer.append("from typing import ").append(String.join(", ", normalImports)).append("\n");
        outputBuffer.append("from daltetra.generated_sources._typing import ").append(String.join(", ", maybeMockedImports)).append("\n");

        // The `if TYPE_CHECKING:` header is written only when there is at least one indented line
        // to follow it, so it never has an empty body.
        if (!out.isEmpty()) {
            outputBuffer.append("if TYPE_CHECKING:\n");
        }
        for (String line : out) {
            outputBuffer.append("    ").append(line).append("\n");
        }
        for (String line : outUnconditional) {
            outputBuffer.append(line).append("\n");
        }
        outputBuffer.append("\n");
        outputBuffer.append(definitionsBuffer);
        outputBuffer.append("\n# EOF");

        return outputBuffer.toString().trim() + "\n";
    }

    /**
     * An unconditional import always wins. Adding false and then true stores true, adding true and
     * then false keeps true, and a new type stores whatever flag it was given.
     */
    public void addImport(PyMappedType mt, boolean unconditionalImport) {
        // Cannot have both a conditional and an unconditional import per class
        // If we're register the type for a conditional import but there is an existing unconditional one, then keep the unconditional one
        // If there is no existing import, or the existing import is conditional, always update
        if (!imports.containsKey(mt) || !imports.get(mt)) {
            imports.put(mt, unconditionalImport);
        }
    }

    /**
     * Default form: a quoted forward reference, which registers a type-hint-only import, and no
     * forced interface name.
     */
    private void writeTypeReference(PyMappedType mt, PyMappedType rootType) {
        writeTypeReference(mt, rootType, false, false);
    }

    /**
     * A quoted class or enum name is a forward reference, so its import is registered as
     * type-hint-only (flag false). An unquoted name must exist at runtime, so its import is
     * registered as unconditional. A class that refers to its own root type uses the underscore
     * interface name, because the plain name is only bound after the class body.
     */
    private void writeTypeReference(PyMappedType mt, PyMappedType rootType, boolean forceReferenceInterface, boolean disableStringification) {
        if (mt.type == PyMappedType.PyType.CLASS) {
            String name = mt.getName();
            if ((rootType != null && name.equals(rootType.getName())) || forceReferenceInterface) {
                name = mt.getNameForInterface();
            }
            if (!disableStringification) write("'");
            write(name);
            if (!disableStringification) write("'");
            addImport(mt, disableStringification);
        } else if (mt.type == PyMappedType.PyType.ENUM) {
            if (!disableStringification) write("'");
            write(mt.getName());
            if (!disableStringification) write("'");
            addImport(mt, disableStringification);
        } else if (mt.type == PyMappedType.PyType.STRING) {
            write("str");
        } else if (mt.type == PyMappedType.PyType.INT) {
            write("int");
        } else if (mt.type == PyMappedType.PyType.FLOAT) {
            write("float");
        } else if (mt.type == PyMappedType.PyType.LIST) {
            // Container element references never force the interface name, but they inherit the
            // quoting mode of the caller.
            write("List[");
            writeTypeReference(mt.typeParameters.get(0), rootType, false, disableStringification);
            write("]");
        } else if (mt.type == PyMappedType.PyType.MAP) {
            write("Dict[");
            writeTypeReference(mt.typeParameters.get(0), rootType, false, disableStringification);
            write(", ");
            writeTypeReference(mt.typeParameters.get(1), rootType, false, disableStringification);
            write("]");
        } else if (mt.type == PyMappedType.PyType.BOOLEAN) {
            write("bool");
        } else if (mt.type == PyMappedType.PyType.ANY) {
            write("Any");
        } else if (mt.type == PyMappedType.PyType.PARAMETRIZED_TYPE) {
            // The whole generic expression is quoted once, as in 'Name[A, B]'. The inner parts are
            // written unquoted, so their imports are registered as unconditional.
            if (!disableStringification) write("'");
            // The raw type names the underscore class, which is the class that carries
            // Generic[...] and can therefore be subscripted.
            writeTypeReference(mt.rawJavaType, rootType, true, true); // Always reference the interface
            write("[");
            boolean isFirst = true;
            for (PyMappedType tp : mt.typeParameters) {
                if (!isFirst) write(", ");
                writeTypeReference(tp, rootType, false, true);
                isFirst = false;
            }
            write("]");
            if (!disableStringification) write("'");
        } else if (mt.type == PyMappedType.PyType.TYPE_VARIABLE) {
            // Written bare; the name matches a TypeVar declared by writeTypeDefinition.
            write(mt.getName());
        } else if (mt.type == PyMappedType.PyType.UNKNOWN) {
            write("object");
        } else {
            throw new RuntimeException("Unknown type " + mt.type);
        }
    }

    /**
     * Ignores every kind except CLASS and ENUM. A class produces, in this order: a docstring, an
     * optional functional TypedDict named __Name, TypeVars, the class _Name, the public Name (a
     * Union or an alias of _Name), and possibly a literal type of PolyJSON discriminators.
     */
    public void writeTypeDefinition(PyMappedType mt) {
        if (mt.type != PyMappedType.PyType.ENUM && mt.type != PyMappedType.PyType.CLASS) {
            return;
        }

        // -------------
        // -- Classes
        // -------------
        if (mt.type == PyMappedType.PyType.CLASS) {
            write("'''\n");
            write("Translated from ");
            write(mt.javaType.toString());
            write("\n");
            write("Via: ");
            write(mt.explainTranslation());
            write("\n");
            if (mt.problem != null) {
                write(mt.problem + "\n");
            }
            write("'''\n\n");

            // True when some field name or the PolyJSON type property is a keyword or not a valid
            // identifier. Those keys go into the functional TypedDict, which the class then
            // inherits.
            boolean requireFunctionalSyntax = requireFunctionalSyntax(mt);
            if (requireFunctionalSyntax) {
                write(mt.getNameForFunctionalSyntax() + " = TypedDict('" + mt.getNameForFunctionalSyntax() + "', {\n");
                // PolyJson meta
                if (mt.polyJsonMeta != null && mt.polyJsonType != null) {
                    // The discriminator key is added only when no declared field already has that
                    // name, which keeps keys from being duplicated. Gson encodes the value as a
                    // double-quoted JSON string, for example "circle", and Literal uses it as is.
                    if (mt.typeFields == null || mt.typeFields.stream().noneMatch(mf -> mf.name.equals(mt.polyJsonMeta.getTypeProperty()))) {
                        if (requireFunctionalSyntax(mt.polyJsonMeta.getTypeProperty())) {
                            write("    '" + mt.polyJsonMeta.getTypeProperty() + "': ");
                            write("Literal[" + JSON.gson().toJson(mt.polyJsonType) + "],\n");
                        }
                    }
                }
                // Type fields
                if (mt.typeFields != null) {
                    for (PyMappedType.MappedField mf : mt.typeFields) {
                        if (requireFunctionalSyntax(mf.name)) {
                            write("    '");
                            write(mf.name);
                            write("': ");
                            // An optional field becomes NotRequired[Optional[T]], so the key may
                            // be absent or null.
                            if (mf.optional) write("NotRequired[Optional[");
                            writeTypeReference(mf.mt, mt);
                            if (mf.optional) write("]]");
                            write(",\n");
                        }
                    }
                }
                write("})\n");
                write("\n");
            }

            // -- Type variables
            if (!mt.typeParameters.isEmpty()) {
                for (PyMappedType typeParam : mt.typeParameters) {
                    write(typeParam.getName() + " = TypeVar('" + typeParam.getName() + "')\n");
                }
                write("\n");
            }

            // -- Actual definition
            String baseClass = requireFunctionalSyntax ? mt.getNameForFunctionalSyntax() : "TypedDict";
            write("\n");
            write("class " + mt.getNameForInterface() + "(");
            String extra = null;
            // Only a superclass that maps to CLASS can be a Python base. It is written unquoted
            // through its interface name, so it is imported unconditionally. Any other superclass
            // only leaves a comment after the class body.
            if (mt.rawSuperclass != null) {
                if (mt.rawSuperclass.type == PyMappedType.PyType.CLASS) {
                    writeTypeReference(mt.superclass, mt, true, true);
                    write(", ");
                } else {
                    extra = "# Unable to extend " + mt.rawSuperclass.javaType + "\n";
                }
            }
            if (!mt.implementedInterfaces.isEmpty()) {
                for (int i = 0; i < mt.implementedInterfaces.size(); ++i) {
                    writeTypeReference(mt.implementedInterfaces.get(i), mt, true, true);
                    write(", ");
                }
            }
            // Listing the type variables in Generic[...] lets references such as '_Name[int]'
            // subscript this class.
            if (!mt.typeParameters.isEmpty()) {
                write("Generic[");
                write(mt.typeParameters.stream().map(PyMappedType::getName).collect(Collectors.joining(", ")));
                write("], ");
            }
            write(baseClass);
            write("):\n");
            // Fields placed in the functional base do not count, so a class whose every field
            // needed functional syntax gets `pass` as its body.
            boolean hasSomeFields = false;
            if (mt.polyJsonMeta != null && mt.polyJsonType != null) {
                if (mt.typeFields == null || mt.typeFields.stream().noneMatch(mf -> mf.name.equals(mt.polyJsonMeta.getTypeProperty()))) {
                    if (!requireFunctionalSyntax(mt.polyJsonMeta.getTypeProperty())) {
                        write("    " + mt.polyJsonMeta.getTypeProperty() + ": ");
                        write("Literal[" + JSON.gson().toJson(mt.polyJsonType) + "]\n");
                        hasSomeFields = true;
                    }
                }
            }
            if (mt.typeFields != null) {
                for (PyMappedType.MappedField mf : mt.typeFields) {
                    if (!requireFunctionalSyntax(mf.name)) {
                        write("    ");
                        write(mf.name);
                        write(": ");
                        if (mf.optional) write("NotRequired[Optional[");
                        writeTypeReference(mf.mt, mt);
                        if (mf.optional) write("]]");
                        write("\n");
                        hasSomeFields = true;
                    }
                }
            }
            if (!hasSomeFields) {
                // Avoid an empty class body
                write("    pass\n");
            }
            if (extra != null) {
                write(extra);
            }
            write("\n\n");

            // The union lists every concrete type in the hierarchy, including this class when it
            // is concrete. The list is sorted by Java type text through the TreeSet. Members are
            // quoted, so their imports are type-hint-only.
            if (mt.generateUnion && !mt.subclasses.isEmpty()) {
                List<PyMappedType> concreteSubclasses = mt.listHierarchyRecursivelyIncludingSelf().stream().filter(t -> t.concrete).collect(Collectors.toList());
                write("# ");
                write("List of all concrete subclasses of ");
                write(mt.javaType.getTypeName());
                write("\n");
                write(mt.getName());
                write(" = Union[");
                if (concreteSubclasses.size() == 1) {
                    // A single member stays on one line
                    writeTypeReference(concreteSubclasses.get(0), mt);
                } else {
                    write("\n");
                    for (PyMappedType subclass : concreteSubclasses) {
                        write("    ");
                        writeTypeReference(subclass, mt);
                        write(",\n");
                    }
                }
                write("]\n\n");
            } else {
                // Without a union, the public name is simply an alias of the _Name class. A
                // warning comment is added when the Java type has subclasses but no union was
                // requested.
                if (!mt.generateUnion && mt.hasJavaSubclasses) {
                    write("#    ");
                    write("Translate from ");
                    write(mt.javaType.toString());
                    write("\n");
                    write("#    ");
                    write("@deprecated Translation is incomplete: annotate it with PyModel to generate a union of all concrete subclasses");
                    write("\n");
                }
                write(mt.getName());
                write(" = ");
                write("_"+mt.getName());
                write("\n\n");
            }

            // -- Polymorphic JSON types
            if (mt.polyJsonSubclasses != null && !mt.polyJsonSubclasses.isEmpty() && mt.polyJsonType == null) {
                // Only generate a "literal type" for PolyJSON base classes that have subclasses
                write("# Types of ");
                write(mt.javaType.toString());
                write(" in PolyJSON mappings (as literal type)\n");
                write(mt.getName() + StringUtils.capitalize(mt.polyJsonMeta.getTypeProperty()) + "Literal");
                write(" = Literal[");
                for (PyMappedType polySubtype : mt.polyJsonSubclasses) {
                    write(JSON.gson().toJson(polySubtype.polyJsonType));
                    write(", ");
                }
                write("]\n\n");
            }
        }

        // -------------
        // -- ENUMS
        // -------------
        if (mt.type == PyMappedType.PyType.ENUM) {
            write("'''\n");
            write("Translated from enum ");
            write(mt.javaType.getTypeName());
            write("\n");
            write("Via: ");
            write(mt.explainTranslation());
            write("\n");
            if (mt.problem != null) {
                // The problem text is written inside the docstring, prefixed with "# ".
                write("# " + mt.problem + "\n");
            }
            write("'''\n\n");

            // The enum becomes a Literal of its value strings, each one wrapped in single quotes
            // and written without escaping.
            write(mt.getName() + " = Literal[\n");
            for (PyMappedType.MappedEnumValue enumValue : mt.enumValues) {
                write("    ");
                write("'");
                write(enumValue.value);
                write("',\n");
            }
            write("]\n\n");
        }
    }

    /**
     * An underscore is inserted before an uppercase letter or a digit, but not at index 0, when
     * the previous character is lowercase or the next one is. Example: "HTTPServer" gives
     * "http_server", because only S is followed by a lowercase letter. "Item2" gives "item_2".
     */
    public static String pascalToSnake(String str) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (Character.isUpperCase(ch) || Character.isDigit(ch)) {
                if (i > 0) {
                    boolean previousCharIsLowerCase = Character.isLowerCase(str.charAt(i-1));
                    boolean nextCharIsLowerCase = false;
                    if (i != str.length()-1) {
                        nextCharIsLowerCase = Character.isLowerCase(str.charAt(i+1));
                    }
                    if (previousCharIsLowerCase || nextCharIsLowerCase) {
                        result.append('_');
                    }
                }
                result.append(Character.toLowerCase(ch));
            } else {
                result.append(ch);
            }
        }
        return result.toString();
    }

    /**
     * Every definition goes through this method, so all of it ends up after the header that
     * generateCode builds.
     */
    private void write(String str) {
        definitionsBuffer.append(str);
    }

    /**
     * Checks the PolyJSON type property whenever metadata is present, even when polyJsonType is
     * null.
     */
    private boolean requireFunctionalSyntax(PyMappedType mappedType) {
        return (mappedType.typeFields != null && mappedType.typeFields.stream().anyMatch(mf -> requireFunctionalSyntax(mf.name))) ||
                (mappedType.polyJsonMeta != null && requireFunctionalSyntax(mappedType.polyJsonMeta.getTypeProperty()));
    }

    /**
     * A name needs quoting when it is a keyword or does not match the identifier pattern. For
     * example, "class" and "first-name" need it and "_id" does not. The pattern is ASCII-only, so
     * names with non-ASCII letters also need quoting.
     */
    private boolean requireFunctionalSyntax(String name) {
        return pythonKeywords.contains(name) || !name.matches("[A-Za-z_][A-Za-z0-9_]*");
    }
}
