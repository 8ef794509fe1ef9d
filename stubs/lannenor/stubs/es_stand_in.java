// Stand-in for the Elasticsearch server that app_submit reads and updates at localhost:9200:
// a real OpenSearch node (served by Maven Central), started in this JVM, that answers
// _doc PUT, _search and _update as Elasticsearch 7 does. Not part of the program.
package lannenor.stubs;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.opensearch.common.settings.Settings;
import org.opensearch.node.InternalSettingsPreparer;
import org.opensearch.node.Node;
import org.opensearch.transport.Netty4Plugin;

public class es_stand_in {

    public static Node start() throws Exception {
        Settings settings = Settings.builder()
                .put("path.home", Files.createTempDirectory("es_stand_in").toString())
                .put("http.port", 9200)
                .put("discovery.type", "single-node")
                .build();
        Node node = new Node(InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> "es_stand_in"),
                List.of(Netty4Plugin.class), true) {};
        return node.start();
    }

    public static void main(String args[]) throws Exception {
        start();
        System.out.println("es_stand_in: listening on localhost:9200");
        Thread.currentThread().join();
    }
}
