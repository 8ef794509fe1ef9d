/*
 * Runs app_submit end to end against an OpenSearch node on port 9200 and an Apache MINA SSH server
 * on port 22, both started once for the whole class. Each test first calls load to empty and
 * refill the rm, am, am_depl and em indexes. It then runs main with standard output captured by
 * run_main. It checks the printed text, the "ran" file that the component scripts append to, and
 * the status in the em document. The one temp folder is the components' directory, the home that
 * holds known_hosts and the location of "ran", so each test relies on load deleting that file
 * first.
 */
package lannenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lannenor.stubs.es_stand_in;
import lannenor.stubs.ssh_stand_in;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opensearch.node.Node;

class app_submitTest {
    static final String ES = "http://localhost:9200/";
    static Node es;
    static SshServer ssh;
    @TempDir
    static Path dir; // the components' folder on every host, and the file "ran" they write to

    @BeforeAll
    static void start_stand_ins() throws Exception {
        es = es_stand_in.start();
        ssh = ssh_stand_in.start();
        // app_submit checks host keys against ~/.ssh/known_hosts: here a home of the tests' own
        String key = PublicKeyEntry.toString(ssh.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
        Files.createDirectories(dir.resolve(".ssh"));
        Files.writeString(dir.resolve(".ssh/known_hosts"), "127.0.0.1 " + key + "\nlocalhost " + key + "\n");
        // This sets user.home for the rest of this JVM, so every later lookup of the home
        // directory here finds the temp folder.
        System.setProperty("user.home", dir.toString());
        for (String c : List.of("c1", "c2", "c3")) {
            Path script = dir.resolve(c + ".sh");
            // Each cN.sh appends "cN <first argument>" to ran and prints "cN ran"; for example
            // c2.sh called with ex1 adds the line "c2 ex1", which lets tests see both the run
            // order and the execution id that was passed.
            Files.writeString(script, "#!/bin/sh\necho \"" + c + " $1\" >> " + dir.resolve("ran") + "\necho " + c + " ran\n");
            // The scripts must be executable because the command sent over SSH is the script path
            // itself, as in "DIR/c2.sh ex1".
            script.toFile().setExecutable(true);
        }
    }

    @AfterAll
    static void stop_stand_ins() throws Exception {
        ssh.stop();
        es.close();
    }

    // Empties the four indexes, then loads the documents given as index, _id, json (with ' for ").
    static void load(String... docs) throws Exception {
        // One DELETE names all four indexes; ignore_unavailable=true lets it succeed on the first
        // run, when none of them exist yet.
        app_submit.httpRequest("DELETE", ES + "rm,am,am_depl,em?ignore_unavailable=true", "");
        // Arguments come in triples, so a count that is not a multiple of three ends in an index
        // error.
        for (int i = 0; i < docs.length; i += 3) {
            // Turning ' into " lets the JSON sit inside Java strings, and DIR becomes the temp
            // folder so deployments point at the scripts; an apostrophe inside a value would also
            // become a quote.
            String json = docs[i + 2].replace('\'', '"').replace("DIR", dir.toString());
            // refresh=true makes each document searchable as soon as the PUT returns, so main's
            // searches right after see every loaded document.
            app_submit.httpRequest("PUT", ES + docs[i] + "/_doc/" + docs[i + 1] + "?refresh=true", json);
        }
        // Deleting ran here means ran() afterwards holds only lines written during the next run.
        Files.deleteIfExists(dir.resolve("ran"));
    }

    static String run_main() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The autoflush PrintStream sends everything main prints into buffer; the finally block
        // restores the real stream even if main throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            app_submit.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The captured text is echoed to the real stdout so it still shows in the test log.
        System.out.print(buffer);
        return buffer.toString().replaceAll("\u001b\\[[0-9;]*m", "");
    }

    static String ran() throws Exception {
        Path ran = dir.resolve("ran");
        // A missing file gives "", which tests read as no component having run.
        return Files.exists(ran) ? Files.readString(ran) : "";
    }

    @Nested
    class one_execution_of_three_components_on_two_hosts {
        /**
         * These static fields are filled once by run, so all four tests below check the results of
         * a single call to main.
         */
        static String output;
        static String ran;
        static String em;

        @BeforeAll
        static void run() throws Exception {
            load("rm", "h1", "{'id':'h1','address':'127.0.0.1'}",
                 "rm", "h2", "{'id':'h2','address':'localhost'}",
                 "am", "app1", "{'components':["
                         + "{'id':'c1','descr':'first','type':'seq','exec':'c1.sh','depend':'none'},"
                         + "{'id':'c2','descr':'second','type':'mpi','nr_mpi':'2','exec':'c2.sh','depend':'c1'},"
                         + "{'id':'c3','descr':'third','type':'seq','exec':'c3.sh','depend':'c2'}]}",
                 "am_depl", "dep1", "{'descr':'plan','components':["
                         + "{'id':'c1','host':'h1','dir':'DIR','auth':'pw'},"
                         + "{'id':'c2','host':'h2','dir':'DIR','auth':'pw'},"
                         + "{'id':'c3','host':'h1','dir':'DIR','auth':'pw'}]}",
                 "em", "ex1", "{'app_id':'app1','depl_id':'dep1','status':'pending'}");
            output = run_main();
            ran = ran();
            // The em document is fetched after main returns, to see the status that main wrote
            // back.
            em = new String(new URL(ES + "em/_doc/ex1").openStream().readAllBytes());
        }

        @Test
        void prints_what_it_reads_from_each_index() {
            assertTrue(output.contains("QUERYING THE RESOURCE MANAGER: FOUND 2 HOSTS"), output);
            assertTrue(output.contains("h1:127.0.0.1\nh2:localhost\n"), output);
            // The fields are application, component, type, nr_mpi, exec and dependence, in that
            // order.
            assertTrue(output.contains("app1 : c2 : mpi : 2 : c2.sh : c1\n"), output);
            assertTrue(output.contains("dep1 : c3 : h1 : " + dir + "\n"), output);
            assertTrue(output.contains("ex1 : app1 : dep1\n"), output);
        }

        @Test
        void combines_each_component_with_its_deployment_host_and_dependence() {
            // c1 has no nr_mpi, which leaves an empty field between "seq :" and ":"; "[-]" marks
            // no dependence, while "[0]" in the next line is the position of c1, the component c2
            // depends on.
            assertTrue(output.contains("[0] app1 : dep1 : c1 : seq :  : c1.sh : [-] none : h1 : " + dir + " :127.0.0.1\n"), output);
            assertTrue(output.contains("[1] app1 : dep1 : c2 : mpi : 2 : c2.sh : [0] c1 : h2 : " + dir + " :localhost\n"), output);
            assertTrue(output.contains("[2] ex1 : app1 : dep1 : c3 : seq :  : c3.sh : [1] c2 : h1 : " + dir + " :127.0.0.1\n"), output);
        }

        @Test
        void runs_the_components_over_ssh_in_dependency_order() {
            // The order c1, c2, c3 follows the chain c2 depends on c1 and c3 depends on c2, and
            // each script received the execution id ex1.
            assertEquals("c1 ex1\nc2 ex1\nc3 ex1\n", ran);
            assertTrue(output.contains("Running command ssh localhost '" + dir + "/c2.sh ex1'\n---Start of execution of the component\nc2 ran\n"), output);
            // In the first round only c1 has no dependence and runs; the others wait on the
            // position of the component they name.
            assertTrue(output.contains("[0]RUNNING\n[1]WAITING... [0]\n[2]WAITING... [1]\n"), output);
            assertTrue(output.contains("[0]COMPLETED\n[1]COMPLETED\n[2]COMPLETED\n"), output);
        }

        @Test
        void marks_the_execution_completed() {
            // The status goes from pending to completed once all three components finish.
            assertTrue(em.contains("\"status\":\"completed\""), em);
        }
    }

    @Test
    void pending_execution_runs_only_the_components_of_its_application() throws Exception {
        load("rm", "node1", "{'id':'node1','address':'127.0.0.1'}",
             "am", "app1", "{'id':'app1','descr':'one','components':[{'id':'c1','descr':'x','type':'mpi','nr_mpi':'4','exec':'c1.sh','depend':'none'}]}",
             "am", "app2", "{'id':'app2','descr':'two','components':["
                     + "{'id':'c2','descr':'x','type':'seq','exec':'c2.sh','depend':'none'},"
                     + "{'id':'c3','descr':'y','type':'seq','exec':'c3.sh','depend':'c2'}]}",
             "am_depl", "dep1", "{'id':'dep1','descr':'one','components':[{'id':'c1','host':'node1','dir':'DIR','auth':'pw'}]}",
             "am_depl", "dep2", "{'id':'dep2','descr':'two','components':["
                     + "{'id':'c2','host':'node1','dir':'DIR','auth':'pw'},{'id':'c3','host':'node1','dir':'DIR','auth':'pw'}]}",
             "em", "ex2", "{'app_id':'app2','depl_id':'dep2','status':'pending'}");
        String output = run_main();
        // app1 and dep1 have no em document, so only app2's two components are listed and run.
        assertTrue(output.contains("[0] ex2 : app2 : dep2 : c2 : seq :  : c2.sh : [-] none : node1"), output);
        assertTrue(output.contains("[1] ex2 : app2 : dep2 : c3 : seq :  : c3.sh : [0] c2 : node1"), output);
        assertEquals("c2 ex2\nc3 ex2\n", ran());
    }

    @Test
    void reads_more_than_ten_documents_and_runs_only_the_pending_execution() throws Exception {
        List<String> docs = new java.util.ArrayList<>(List.of("rm", "h1", "{'id':'h1','address':'127.0.0.1'}"));
        // k runs from 0 to 10, giving 11 documents per index, one more than the 10 hits a _search
        // returns by default.
        for (int k = 0; k <= 10; k++) {
            docs.addAll(List.of("am", "app" + k, "{'components':[{'id':'c" + k + "','descr':'x','type':'seq','exec':'c1.sh','depend':'none'}]}",
                    "am_depl", "dep" + k, "{'descr':'x','components':[{'id':'c" + k + "','host':'h1','dir':'DIR','auth':'pw'}]}",
                    "em", "ex" + k, "{'app_id':'app" + k + "','depl_id':'dep" + k + "','status':'" + (k == 7 ? "pending" : "completed") + "'}"));
        }
        load(docs.toArray(new String[0]));
        String output = run_main();
        assertTrue(output.contains("FOUND 11 APPLICATIONS"), output);
        assertTrue(output.contains("FOUND 11 DEPLOYMENT PLANS"), output);
        assertTrue(output.contains("FOUND 11 EXECUTIONS"), output);
        assertEquals("c1 ex7\n", ran());
    }

    @Test
    void a_component_that_cannot_be_run_leaves_its_execution_pending() throws Exception {
        // 127.0.0.2 reaches the SSH stand-in too, but its host key is not in known_hosts
        load("rm", "h1", "{'id':'h1','address':'127.0.0.2'}",
             "am", "app1", "{'components':[{'id':'c1','descr':'x','type':'seq','exec':'c1.sh','depend':'none'},"
                     + "{'id':'c2','descr':'y','type':'seq','exec':'c2.sh','depend':'c1'}]}",
             "am_depl", "dep1", "{'descr':'x','components':[{'id':'c1','host':'h1','dir':'DIR','auth':'pw'},{'id':'c2','host':'h1','dir':'DIR','auth':'pw'}]}",
             "em", "ex1", "{'app_id':'app1','depl_id':'dep1','status':'pending'}");
        String output = run_main();
        // The SSH connection is refused at the host-key check, so c1 never starts.
        assertTrue(output.contains("---Error: the component could not be run: reject HostKey: 127.0.0.2"), output);
        assertFalse(output.contains("COMPLETED"), output);
        // Output ends with c2 still waiting on c0's position followed by "...", showing that main
        // returns with c2 never run.
        assertTrue(output.endsWith("[1]WAITING... [0]\n...\n\n\n"), output);
        assertEquals("", ran());
        // The failed run leaves the em status unchanged.
        assertTrue(new String(new URL(ES + "em/_doc/ex1").openStream().readAllBytes()).contains("\"status\":\"pending\""));
    }

    @Test
    void stops_when_a_deployment_names_a_host_not_in_rm() throws Exception {
        load("rm", "h1", "{'id':'h1','address':'127.0.0.1'}",
             "am", "app1", "{'id':'app1','descr':'one','components':[{'id':'c1','descr':'x','type':'seq','exec':'c1.sh','depend':'none'}]}",
             "am_depl", "dep1", "{'id':'dep1','descr':'one','components':[{'id':'c1','host':'h9','dir':'DIR','auth':'pw'}]}",
             "em", "ex1", "{'app_id':'app1','depl_id':'dep1','status':'pending'}");
        // app_submit calls System.exit here, so it runs in a JVM of its own
        Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "lannenor.app_submit").redirectErrorStream(true).start();
        // Output is read fully before waitFor, so the child cannot block on a full pipe;
        // redirectErrorStream merges stderr, so the error message is caught whichever stream it
        // goes to.
        String output = new String(child.getInputStream().readAllBytes());
        child.waitFor();
        assertTrue(output.contains("Error address of host \"h9\" not found in the rm!"), output);
        // No execution starts, and ran stays empty, when a deployment host is missing from rm.
        assertFalse(output.contains("START OF EXECUTION"), output);
        assertEquals("", ran());
    }
}
