/*
 * Builds a one-class jar at /java/javafilestoragepath/ServiceTool.jar whose main class is Sleeper,
 * then drives the jar list and restart endpoints and watches this JVM's descendant processes.
 * putJar skips the whole class when a jar is already there, and it records the highest directory
 * it had to create. removeJar kills any started process and deletes only what putJar made.
 * started() finds the launched process by the jar path in its command line. The READY marker file
 * shows that the process got past writing its large output.
 */
package com.solbedex.dockermanagement.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.solbedex.dockermanagement.ContextTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

/** jar/list and jar/restart on a tiny jar put in /java/javafilestoragepath. */
class JarModulesTest extends ContextTestBase {

    static final Path JAR = Paths.get("/java/javafilestoragepath/ServiceTool.jar");

    /**
     * JsonPath filter that selects the list entry whose code is the jar name; a field name is
     * appended, e.g. TOOL + "exist".
     */
    static final String TOOL = "$.data[?(@.code=='ServiceTool.jar')].";

    /** The jar's main: writes more than a pipe holds, marks that it got past that, waits to be stopped. */
    public static class Sleeper {
        public static void main(String[] args) throws Exception {
            // Only a launch without arguments writes the output and the marker; the second test
            // starts Sleeper with one argument, so that process just sleeps.
            if (args.length == 0) {
                // 256 * 1024 is 262,144 characters, more than a pipe buffer holds, so the write
                // completes only if the output is drained or redirected.
                System.out.print("x".repeat(256 * 1024));
                System.out.flush();
                Files.write(Paths.get("/java/javafilestoragepath/ServiceTool.jar.ready"), new byte[0]);
            }
            // Two minutes keeps the process alive while the tests look for it; each test kills it
            // before then.
            Thread.sleep(120_000);
        }
    }

    /**
     * The marker path is the jar path plus .ready, the same file main writes.
     */
    static final Path READY = Paths.get(JAR + ".ready");

    /**
     * The highest ancestor of the jar folder that was missing before putJar ran, or null if the
     * folder already existed.
     */
    static Path created;

    /**
     * Set only after the assumption has passed, so removeJar never deletes a jar it did not write.
     */
    static boolean ours;

    @Autowired
    MockMvc mvc;

    @BeforeAll
    static void putJar() throws Exception {
        // Skips every test in the class when a jar is already present, so that jar is never
        // overwritten.
        Assumptions.assumeFalse(Files.exists(JAR), "a real ServiceTool.jar is there");
        // Walks up while the path is missing, so the last value assigned is the highest missing
        // ancestor, e.g. when only / exists, created ends as /java.
        for (Path p = JAR.getParent(); !Files.exists(p); p = p.getParent()) {
            created = p;
        }
        Files.createDirectories(JAR.getParent());
        ours = true;
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Main-Class lets java -jar run Sleeper directly.
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Sleeper.class.getName());
        String entry = Sleeper.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(JAR), manifest)) {
            out.putNextEntry(new JarEntry(entry));
            // Copies Sleeper's compiled class from the test classpath; Sleeper uses only JDK
            // classes, so the jar needs no other entry.
            out.write(Sleeper.class.getClassLoader().getResourceAsStream(entry).readAllBytes());
        }
    }

    @AfterAll
    static void removeJar() throws Exception {
        // Kills a leftover process first, while the jar file still exists for it.
        started().ifPresent(ProcessHandle::destroyForcibly);
        Files.deleteIfExists(READY);
        if (ours) {
            Files.deleteIfExists(JAR);
        }
        // Deletes from the jar folder upward while the path is still inside created, which reaches
        // only the directories putJar made.
        for (Path p = JAR.getParent(); created != null && p.startsWith(created); p = p.getParent()) {
            Files.deleteIfExists(p);
        }
    }

    static Optional<ProcessHandle> started() {
        // Searches all descendants, not just direct children, and matches the jar path anywhere in
        // the command line; a process without a command line never matches.
        return ProcessHandle.current().descendants()
                .filter(p -> p.info().commandLine().orElse("").contains(JAR.toString())).findFirst();
    }

    @Test
    void listShowsTheJarAndRestartStartsIt() throws Exception {
        // Before the restart, the jar exists and is not running.
        mvc.perform(get("/docker/jar/list"))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath(TOOL + "exist").value(true))
                .andExpect(jsonPath(TOOL + "stats").value(false));

        mvc.perform(get("/docker/jar/restart").param("code", "ServiceTool.jar"))
                .andExpect(jsonPath("$.code").value(200));
        // One 20-second deadline covers both waits that follow.
        long until = System.currentTimeMillis() + 20_000;
        while (started().isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        // Fails here if no process appeared before the deadline.
        ProcessHandle process = started().orElseThrow();
        mvc.perform(get("/docker/jar/list")).andExpect(jsonPath(TOOL + "stats").value(true));
        // its output is not left to fill a pipe nobody reads
        while (!Files.exists(READY) && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        // The marker exists only if the 256 KiB write completed.
        assertThat(READY).exists();

        process.destroyForcibly();
        // Waits for the exit, so the following list call sees the process gone.
        process.onExit().get();
        mvc.perform(get("/docker/jar/list")).andExpect(jsonPath(TOOL + "stats").value(false));
    }

    @Test
    void restartStopsOnlyTheJarItStartsAndRefusesAPathOutsideTheFolder() throws Exception {
        // another JVM whose jps line names the jar without running it
        Process other = new ProcessBuilder("java", "-Dnote=" + JAR.getFileName(), "-cp", System.getProperty("java.class.path"),
                Sleeper.class.getName(), "other").start();
        try {
            long until = System.currentTimeMillis() + 20_000;
            // Polls jps until the other JVM shows up with its -Dnote option, so the restart runs
            // while that process is visible.
            while (!new String(new ProcessBuilder("jps", "-vl").start().getInputStream().readAllBytes()).contains("-Dnote=")
                    && System.currentTimeMillis() < until) {
                Thread.sleep(200);
            }
            mvc.perform(get("/docker/jar/restart").param("code", "ServiceTool.jar")).andExpect(jsonPath("$.code").value(200));
            while (started().isEmpty() && System.currentTimeMillis() < until) {
                Thread.sleep(200);
            }
            assertThat(started()).isPresent();
            // The other JVM names the jar only in a system property, and it must survive the
            // restart.
            assertThat(other.isAlive()).isTrue();

            // A code that climbs out of the folder is refused with 500.
            mvc.perform(get("/docker/jar/restart").param("code", "../ServiceTool.jar")).andExpect(jsonPath("$.code").value(500));
        } finally {
            other.destroyForcibly();
            // Kills whatever the restart launched, even when an assertion failed earlier.
            started().ifPresent(ProcessHandle::destroyForcibly);
            Files.deleteIfExists(READY);
        }
    }
}
