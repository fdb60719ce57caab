/*
 * Runs the TypeScript and Python model translators against a temporary install directory laid out
 * like an IntelliJ build, then checks the files they generate. Before each test, layOutInstallDir
 * copies the compiled classes plus SampleModel into out/production/app-platform and links the real
 * source tree under app-platform/src/main/java. The TypeScript tests run DkuFrontendCoreJ3TSMain
 * in a child JVM through runMain, with DKUINSTALLDIR pointing at that directory. The Python test
 * calls PyTranslator in process under a swapped context class loader, then imports the result with
 * python3.
 */
package com.daltetra.dip.utils.j3ts;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.dip.DKUApp;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.j2py.annotations.PyModel;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TranslatorTest {
    /** Test-only model: nothing in the code carries @PyModel or renames a @UIModel field. */
    @UIModel
    @PyModel
    public static class SampleModel {
        /**
         * The serialized name class is not a legal Java identifier, and both the TypeScript and
         * Python checks expect that name as the key.
         */
        @SerializedName("class")
        public String className;
        /**
         * Nullable makes the field optional. The TypeScript check expects count?: number | null,
         * and the Python check expects count among the optional keys.
         */
        @Nullable
        public Integer count;
        public List<String> tags;
    }

    /**
     * The output folder is relative to the install dir, and the generated files mirror the Java
     * source path beneath it.
     */
    private static final String TS_OUT = "dku-frontend-core/projects/dku-frontend-core/src/generated-sources/j2ts/";

    /**
     * Set afresh by layOutInstallDir before each test.
     */
    private Path installDir;

    /**
     * Lays out the install dir as INTELLIJ mode reads it: the compiled classes (plus the test
     * model) in out/production/app-platform and the sources in app-platform/src/main/java.
     */
    @BeforeEach
    public void layOutInstallDir(@TempDir Path tmp) throws Exception {
        // toRealPath removes any symbolic link from the temp path, so every path derived from it
        // is already in real form.
        installDir = tmp.toRealPath();
        Path classes = installDir.resolve("out/production/app-platform");
        // Copies the whole class-output folder that holds TSTranslator; these are the main classes
        // the translators scan.
        FileUtils.copyDirectory(classesDirOf(TSTranslator.class), classes.toFile());
        // SampleModel is compiled into the test output folder, so only its own class file is
        // copied, found by its binary name, for example
        // com/daltetra/dip/utils/j3ts/TranslatorTest$SampleModel.class.
        String model = SampleModel.class.getName().replace('.', '/') + ".class";
        Files.copy(classesDirOf(SampleModel.class).toPath().resolve(model), classes.resolve(model), StandardCopyOption.REPLACE_EXISTING);
        Files.createDirectories(installDir.resolve("app-platform/src/main"));
        // The link target is resolved against the working directory, so the test expects to run
        // from the module directory that holds src/main/java.
        Files.createSymbolicLink(installDir.resolve("app-platform/src/main/java"), Path.of("src/main/java").toAbsolutePath());
    }

    @Test
    public void mainWritesTypeScriptOfTheProjectModelsAndRemovesStaleFiles() throws Exception {
        Path out = installDir.resolve(TS_OUT);
        Path stale = out.resolve("app-platform/src/main/java/com/daltetra/dip/removed-model.ts");
        Files.createDirectories(stale.getParent());
        // A .ts file with no matching model is planted first, so the run can be seen deleting
        // outputs it no longer produces.
        Files.writeString(stale, "export interface _RemovedModel {}");

        // Exit code 0 is required, and the log serves as the failure message.
        String log = runMain(Map.of("J3TS_MODE", "INTELLIJ"), 0);
        assertTrue(log.contains("[+] Done!"), log);
        assertFalse(Files.exists(stale));

        Path pkg = out.resolve("app-platform/src/main/java/com/daltetra/dip");
        String response = Files.readString(pkg.resolve("futures/future-response.ts"));
        // The expected output gives interfaces a leading underscore and a type parameter
        // defaulting to any.
        assertTrue(response.contains("export interface _FutureResponse<T = any> {"), response);
        assertTrue(response.contains("    jobId: string;\n"), response);
        assertTrue(response.contains("    progress?: FutureProgressStateSnapshot | null;\n"), response);
        // A type from another package is expected to be imported by a path relative to this file's
        // folder.
        assertTrue(response.contains("import type { SmartLogTail as SmartLogTail } from './../utils/smart-log-tail';"), response);

        // The nested model is expected in its outer class's file, translator-test.ts, inside a
        // namespace named after that class.
        String sample = Files.readString(pkg.resolve("utils/j3ts/translator-test.ts"));
        assertTrue(sample.contains("export namespace TranslatorTest {"), sample);
        assertTrue(sample.contains("        class: string;\n        count?: number | null;\n        tags: string[];\n"), sample);

        String targets = Files.readString(pkg.resolve("security/audit/model/audit-trail-target-settings.ts"));
        // For a polymorphic base, the expected output is a union of the subclasses in sorted
        // order, a const array of their tag values and one type guard per subclass that compares
        // the type property.
        assertTrue(targets.contains("export type AuditTrailTargetSettings =\n    | EventServerTargetSettings\n"
                + "    | FsLikeTargetSettings\n    | KafkaTargetSettings\n    | Log4JTargetSettings;"), targets);
        assertTrue(targets.contains("export const type = [\"EVENT_SERVER\", \"FS_LIKE\", \"KAFKA\", \"LOG4J\", ] as const;"), targets);
        assertTrue(targets.contains("export function isLog4JTargetSettings(obj: AuditTrailTargetSettings): obj is Log4JTargetSettings"
                + " { return obj[\"type\"] == \"LOG4J\"; }"), targets);
        String log4j = Files.readString(pkg.resolve("security/audit/model/log4-jtarget-settings.ts"));
        // Each subclass interface is expected to fix type to its literal tag ahead of its own
        // fields. The file name log4-jtarget-settings is how this class name comes out in kebab
        // case.
        assertTrue(log4j.contains("export interface _Log4JTargetSettings extends _AuditTrailTargetSettings {\n"
                + "    type: \"LOG4J\";\n    appendTopicToLogger: boolean;\n    loggerSuffix: string;\n}"), log4j);

        // A static @UIData field is exported with its value; the items of a Set.of come out sorted in every JVM.
        String mimeTypes = Files.readString(pkg.resolve("security/mime-types-security.ts"));
        assertTrue(mimeTypes.contains("export const SAFE_IMAGE_EXTENSIONS: string[] = [\n      \".bmp\",\n      \".gif\",\n"
                + "      \".ico\",\n      \".jpeg\",\n      \".jpg\",\n      \".png\",\n      \".tiff\",\n      \".webp\"\n    ];"), mimeTypes);

        String index = Files.readString(out.resolve("index.ts"));
        // index.ts is expected to re-export models by source path, and java-source-paths.txt to
        // list the Java source file each model came from.
        assertTrue(index.contains("export { FutureResponse as FutureResponse } from './app-platform/src/main/java/com/daltetra/dip/futures/future-response';"), index);
        assertTrue(Files.readAllLines(out.resolve("java-source-paths.txt")).contains("app-platform/src/main/java/com/daltetra/dip/futures/FutureResponse.java"));
    }

    @Test
    public void mainRefusesToRunWithoutMode() throws Exception {
        // With no J3TS_MODE, because runMain removes any inherited one, the run must exit with 1
        // before creating the output folder.
        String log = runMain(Map.of(), 1);
        assertTrue(log.contains("Please set env J3TS_MODE to INTELLIJ or JARS"), log);
        assertFalse(Files.exists(installDir.resolve(TS_OUT)));
    }

    @Test
    public void pyTranslatorWritesImportableModule() throws Exception {
        Path pyRoot = installDir.resolve("py");
        PyTranslator translator = new PyTranslator(installDir.toFile(), pyRoot.resolve("daltetra/generated_sources").toFile(), false);
        // Pairs the laid-out class folder with the linked source folder, both relative to the
        // install dir.
        translator.addRootMapping("out/production/app-platform", "app-platform/src/main/java", null);
        DKUApp.configureNoConfig(installDir.resolve("base").toString(), Path.of("").toAbsolutePath().getParent().toString());
        // The scanner reads class roots from the context class loader, so the laid-out copy is put on it.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // The new loader delegates to the previous one and only adds the laid-out class folder.
        // try-with-resources closes it, and finally restores the old loader even if translate
        // throws.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{installDir.resolve("out/production/app-platform").toUri().toURL()}, previous)) {
            Thread.currentThread().setContextClassLoader(loader);
            translator.translate();
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }

        // Runs from pyRoot, which holds the daltetra package, imports the generated module and
        // prints its sorted __required_keys__ and __optional_keys__.
        Process p = new ProcessBuilder("python3", "-c", "import daltetra.generated_sources.com.daltetra.dip.utils.j3ts.translator_test.sample_model as m;"
                + " print(sorted(m.SampleModel.__required_keys__), sorted(m.SampleModel.__optional_keys__))")
                .redirectErrorStream(true).directory(pyRoot.toFile()).start();
        // stderr is merged into this stream, so a failed import shows in the assertion message.
        // The stream is read to its end before waitFor so the child never blocks on a full pipe.
        String printed = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), printed);
        // class and tags are required while count is optional, matching the @SerializedName and
        // @Nullable annotations on SampleModel.
        assertEquals("['class', 'tags'] ['count']\n", printed);
    }

    /** Runs DkuFrontendCoreJ3TSMain in its own JVM, as its users do, and returns its output. */
    private String runMain(Map<String, String> env, int expectedExitCode) throws Exception {
        // The test's own class path: java.class.path, plus the loader's entries when a launcher added them.
        StringBuilder cp = new StringBuilder(installDir.resolve("out/production/app-platform") + File.pathSeparator + System.getProperty("java.class.path"));
        // When a launcher loads the tests through a URLClassLoader, its entries may be missing
        // from java.class.path, so they are appended to the child's class path.
        if (TranslatorTest.class.getClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) {
                // Going through toURI turns percent-escaped URL characters back into a plain file
                // system path.
                cp.append(File.pathSeparator).append(new File(url.toURI()));
            }
        }
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", cp.toString(), DkuFrontendCoreJ3TSMain.class.getName()).redirectErrorStream(true);
        // An inherited J3TS_MODE is dropped, so each test sets the mode only through env.
        pb.environment().remove("J3TS_MODE");
        pb.environment().put("DKUINSTALLDIR", installDir.toString());
        // putAll comes last, so env can also replace DKUINSTALLDIR.
        pb.environment().putAll(env);
        Process p = pb.start();
        // The log is read to its end before waitFor, so a child that prints a lot cannot fill the
        // pipe and hang.
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(expectedExitCode, p.waitFor(), log);
        return log;
    }

    private static File classesDirOf(Class<?> clazz) throws Exception {
        // The code source location is the folder or jar the class was loaded from, and the callers
        // here expect a folder.
        return new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
    }
}
