/*
 * Reads hosts, application components, deployment plans and execution records from an
 * Elasticsearch server on localhost:9200, joins them by index, and runs the components of pending
 * executions over SSH in dependency order. main fills Hosts, Applications, Deployments and
 * Executions in that order through the find methods, each of which turns search hits into parallel
 * lists where one index is one record. It then builds two CombinedData tables whose entries hold
 * indexes into those lists: one for every component and one for components tied to a pending
 * execution. The pending table drives four rounds of remote runs through executeCommand, and an
 * execution whose pending components all finished is updated to completed in the store.
 */
package lannenor;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members; the nested classes are plain holders that main fills through the find
 * methods and then reads by index.
 */
public class app_submit {
    /**
     * One login and password pair serves every compute node, since setupSshSession applies both
     * constants to whatever address it is given.
     */
    private static final String SSH_LOGIN = "userid"; // For authentication on compute nodes with the manager node
    private static final String SSH_PASSWORD = "*****"; // For authentication on compute nodes with the manager node


    /**
     * Builds but does not connect a session on port 22; the caller must call connect. With
     * StrictHostKeyChecking set to yes, connect fails with a JSchException when the node's key is
     * missing from the known-hosts file or differs from it, and executeCommand reports that as a
     * component that could not be run. Public key auth is tried first, then keyboard-interactive,
     * then the password set here.
     */
    private static Session setupSshSession(String address) throws JSchException {
        JSch jsch = new JSch();
        jsch.setKnownHosts("~/.ssh/known_hosts"); // host keys of the compute nodes, as for ssh

        String host = address;
        String user = SSH_LOGIN;
        Session sshSession = jsch.getSession(user, host, 22);
        sshSession.setPassword(SSH_PASSWORD);
        sshSession.setConfig("PreferredAuthentications" , "publickey,keyboard-interactive,password");
        sshSession.setConfig("StrictHostKeyChecking" , "yes");

        return sshSession;
    }

    /**
     * A failure while disconnecting the channel is swallowed so that the session is still
     * disconnected afterwards.
     */
    private static void closeConnection(Channel channel, Session sshSession) {
        try {
            channel.disconnect();
        } catch (Exception e) {}
        sshSession.disconnect();
    }

    /**
     * Runs one shell command on the node at address, copying its standard output to this process's
     * output as it arrives, and returns true once the channel has closed and all output has been
     * printed. Only failures to set up the session or channel, or to read from it, give false; the
     * remote exit status is not read, so a command that ends with an error still yields true. main
     * maps true to state 1 and false to state -1.
     */
    public static boolean executeCommand(String address, String command){


    Session sshSession = null;
    Channel channel = null;

    try {
        sshSession = setupSshSession(address);
        // The session has to be connected before a channel can be opened on it.
        sshSession.connect();
        // Create a session and connect channel to our server
        channel = sshSession.openChannel("exec");
        ((ChannelExec) channel).setCommand(command);

        // The remote command gets no standard input, and its standard error is written straight to
        // local standard error rather than through the read loop below.
        channel.setInputStream(null);
        ((ChannelExec) channel).setErrStream(System.err);

        // The stream is taken before channel.connect so that output the command writes as soon as
        // it starts is captured by it.
        InputStream in = channel.getInputStream();
        channel.connect();

        byte[] tmp = new byte[1024];
        System.out.println("---Start of execution of the component");
        // Polls until the remote command ends: the inner loop drains only the bytes already
        // available, so it never blocks, and a read returning -1 ends the draining early.
        while (true) {
            while (in.available() > 0) {
                int j = in.read(tmp, 0, 1024);
                if (j < 0) {
                    break;
                }
                System.out.print(new String(tmp, 0, j));
            }

            // After the channel closes, output may still be buffered, so the loop goes round again
            // to drain it before disconnecting; only a closed channel with nothing left ends the
            // loop.
            if (channel.isClosed()) {
                if (in.available() > 0) {
                    continue;
                }
                closeConnection(channel,sshSession);
                break;
            }
            try {
                // A 10 ms pause between polls keeps the loop from spinning while the command runs.
                Thread.sleep(10);
            } catch (Exception e) {}
        }
    } catch (IOException|JSchException e) {
        // Any failure from connect through reading ends up here, so a host-key mismatch, a bad
        // login and a broken stream all yield the same false.
        System.out.println("---Error: the component could not be run: " + e.getMessage());
        return false;
    }
    System.out.println("---End of execution of the component");
    return true;
}

    /**
     * Parallel lists where index i pairs a host id with its address; findhosts always adds both
     * together, so the lists stay the same length.
     */
    static class Hosts {
        ArrayList<String> array_id = new ArrayList<String>();
        ArrayList<String> array_addresses = new ArrayList<String>();

        private Integer total_ids = 0;
        private Integer total_ads = 0;

        public void add_id(String id) {
            array_id.add(id);

            total_ids++;
        }

        public void add_address(String address) {
            array_addresses.add(address);

            total_ads++;
        }

        public Integer size_id() {
            return array_id.size();
        }

        public String get_id(Integer i) {
            return array_id.get(i);
        }


        public Integer size_addresses() {
            return array_addresses.size();
        }

        /**
         * Gives the string "IndexOutOfBounds" instead of throwing when i is not below the number
         * of ids added; a negative i still throws from the list. Because ids and addresses are
         * added in pairs, that count equals the number of addresses.
         */
        public String get_address(Integer i) {
            if (i < total_ids) {
                return array_addresses.get(i);
            }

            return "IndexOutOfBounds";
        }

    }

    /**
     * One index per component, not per application: an application document with three components
     * adds three entries, each carrying the same application name. findapplications calls all
     * seven add methods together, keeping every list aligned; add_appname alone leaves the
     * counters unchanged, and total_apps counts add_idapp calls.
     */
    static class Applications {
        ArrayList<String> array_appname = new ArrayList<String>();
        ArrayList<String> array_idapp = new ArrayList<String>();
        ArrayList<String> array_descr = new ArrayList<String>();
        ArrayList<String> array_type = new ArrayList<String>();
        ArrayList<String> array_nrmpi = new ArrayList<String>();
        ArrayList<String> array_exec = new ArrayList<String>();
        ArrayList<String> array_depend = new ArrayList<String>();

        private Integer total_apps = 0;
        private Integer total_descrs = 0;
        private Integer total_types = 0;
        private Integer total_nrmpi = 0;
        private Integer total_execs = 0;
        private Integer total_depends = 0;

        public void add_appname(String appname) {
            array_appname.add(appname);
        }

        public void add_idapp(String idapp) {
            array_idapp.add(idapp);

            total_apps++;
        }

        public void add_descr(String descr) {
            array_descr.add(descr);

            total_descrs++;
        }

        public void add_type(String type) {
            array_type.add(type);   // component type, e.g. "mpi"

            total_types++;
        }


        public void add_nrmpi(String nrmpi) {
            // For a non-mpi component the empty string is stored, so the list still gets one entry
            // per component.
            array_nrmpi.add(nrmpi);  // "nr_mpi" value, only set for mpi components (empty otherwise)

            total_nrmpi++;
        }

        public void add_exec(String exec) {
            array_exec.add(exec);

            total_execs++;
        }

        public void add_depend(String depend) {
            array_depend.add(depend);

            total_depends++;
        }

        public Integer size_idapps() {
            return array_idapp.size();
        }

        public String get_idapp(Integer i) {
            return array_idapp.get(i);
        }

        /**
         * Gives "IndexOutOfBounds" rather than throwing once i reaches the number of component ids
         * added; other getters in this class throw instead.
         */
        public String get_appname(Integer i) {
            if (i < total_apps) {
                return array_appname.get(i);
            }

            return "IndexOutOfBounds";
        }

        public String get_descr(Integer i) {
            return array_descr.get(i);
        }

        public String get_type(Integer i) {
            return array_type.get(i);
        }

        public String get_nrmpi(Integer i) {
            return array_nrmpi.get(i);
        }

        public String get_exec(Integer i) {
            return array_exec.get(i);
        }

        public String get_depend(Integer i) {
            return array_depend.get(i);
        }

    }


    /**
     * One index per component listed in a deployment plan; name holds the plan's document id,
     * repeated for each component of that plan.
     */
    static class Deployments {
        ArrayList<String> array_names = new ArrayList<String>();
        ArrayList<String> array_idcs = new ArrayList<String>();
        ArrayList<String> array_dirs = new ArrayList<String>();
        ArrayList<String> array_hosts = new ArrayList<String>();

        private Integer total_idcs = 0;
        private Integer total_dirs = 0;
        private Integer total_hosts = 0;

        public void add_name(String name) {
            array_names.add(name);
        }

        public void add_idcomponent(String idcomponent) {
            array_idcs.add(idcomponent);

            total_idcs++;
        }

        public void add_dir(String d) {
            array_dirs.add(d);

            total_dirs++;
        }

        public void add_host(String h) {
            array_hosts.add(h);

            total_hosts++;
        }

        public Integer size_idcs() {
            return array_idcs.size();
        }

        public String get_name(Integer i) {
            return array_names.get(i);
        }

        public String get_idcomponent(Integer i) {
            return array_idcs.get(i);
        }

        public Integer size_dirs() {
            return array_dirs.size();
        }

        public String get_dir(Integer i) {
            return array_dirs.get(i);
        }

        public Integer size_hosts() {
            return array_hosts.size();
        }

        public String get_host(Integer i) {
            return array_hosts.get(i);
        }

    }

    /**
     * One index per execution document that findexecutions keeps; status is the value read at load
     * time.
     */
    static class Executions {
        ArrayList<String> array_idexecs = new ArrayList<String>();
        ArrayList<String> array_appid = new ArrayList<String>();
        ArrayList<String> array_deplid = new ArrayList<String>();
        ArrayList<String> array_status = new ArrayList<String>();

        private Integer total_execs = 0;
        private Integer total_app = 0;
        private Integer total_depl = 0;

        public void add_idexec(String exe) {
            array_idexecs.add(exe);

            total_execs++;
        }

        public void add_app(String apid) {
            array_appid.add(apid);

            total_app++;
        }

        public void add_depl(String dep) {
            array_deplid.add(dep);

            total_depl++;
        }

        public void add_status(String sta) {
            array_status.add(sta);

        }

        public Integer size_idexec() {
            return array_idexecs.size();
        }

        public String get_idexec(Integer i) {
            return array_idexecs.get(i);
        }

        public String get_app(Integer i) {
            return array_appid.get(i);
        }

        public String get_depl(Integer i) {
            return array_deplid.get(i);
        }

        public String get_status(Integer i) {
            return array_status.get(i);
        }

        /**
         * Sends a partial update that sets status on the stored execution document at index i. The
         * local status list is left as it was, so get_status keeps returning the loaded value.
         * httpRequest catches its own errors and returns whatever it read, so a failed update
         * shows up only as a printed stack trace, never here.
         */
        public void set_status(Integer i, String st) {
            try {
                post_es_data_server("/em" + "/_update/" + array_idexecs.get(i), "{ \"doc\": { \"status\": \"" + st + "\" }  }");
            } catch (IOException e) {
            }

        }

    }

    /**
     * Join table: entry k holds indexes into other holders, comp into Applications, deploy into
     * Deployments, host into Hosts, exec_id into Executions (filled only for the pending table),
     * and depend into this same table. add_comp, add_deploy and add_host must be called together
     * per entry to keep the lists aligned, and the size counts only add_comp calls.
     */
    static class CombinedData {
        ArrayList<Integer> array_deploy = new ArrayList<Integer>();
        ArrayList<Integer> array_hosts = new ArrayList<Integer>();
        ArrayList<Integer> array_depend = new ArrayList<Integer>();
        /**
         * Run state per entry: 0 not yet run, 1 run during the current round, 2 finished in an
         * earlier round, -1 could not be run.
         */
        ArrayList<Integer> array_completed = new ArrayList<Integer>();
        ArrayList<Integer> array_exec_id = new ArrayList<Integer>();
        ArrayList<Integer> array_comp = new ArrayList<Integer>();
        private Integer total_components = 0;


        /**
         * The new entry's dependency defaults to its own index, which means no dependency, and its
         * state starts at 0. For example, the third call stores depend 2 for entry 2.
         */
        public void add_comp(Integer a) {
            array_comp.add(a);
            array_depend.add(total_components);
            array_completed.add(0);
            total_components++;
        }

        public void set_completed(Integer a, Integer c) {
            array_completed.set(a, c);
        }

        /**
         * b is an index into this table, not into Applications.
         */
        public void set_dependence(Integer a, Integer b) {
            array_depend.set(a, b);
        }

        public void add_deploy(Integer a) {
            array_deploy.add(a);
        }

        public void add_host(Integer a) {
            array_hosts.add(a);
        }

        public Integer size_CombinedData() {
            return total_components;
        }

        public Integer get_deploy(Integer i) {
            return array_deploy.get(i);
        }

        public Integer get_host(Integer i) {
            return array_hosts.get(i);
        }

        public Integer get_depend(Integer i) {
            return array_depend.get(i);

        }

        public Integer get_completed(Integer i) {
            return array_completed.get(i);

        }

        public void add_array_exec_id(Integer i) {
            array_exec_id.add(i);
        }

        public Integer get_array_exec_id(Integer i) {
            return array_exec_id.get(i);
        }

        public Integer get_comp(Integer i) {
            return array_comp.get(i);
        }
    }
    /**
     * Sends body with the given method and returns the response as one string with line breaks
     * removed, which does not affect JSON parsing. Any exception, including an error status, which
     * makes getInputStream throw, prints a stack trace and returns what was read so far, often the
     * empty string. An empty result makes new JSONObject throw JSONException, which the find
     * methods rethrow as a RuntimeException that ends main.
     */
    public static String httpRequest (String httpMethod, String httpURL, String body) {
        StringBuilder result = new StringBuilder();

        try {
            URL url = new URL (httpURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Output is enabled because a body is always written, even for a search request.
            conn.setDoOutput( true );
            conn.setRequestMethod( httpMethod );
            conn.setRequestProperty("Content-Type", "application/json" );
            BufferedWriter wr = new BufferedWriter( new OutputStreamWriter( conn.getOutputStream() ) );

            wr.write(body);
            wr.flush();
            BufferedReader rd = new BufferedReader( new InputStreamReader( conn.getInputStream() ) );

            String line;
            while ((line = rd.readLine()) != null)
                result.append(line);
            rd.close();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result.toString();
    }
    public static String httpGet ( String httpURL, String body ) {
        return httpRequest ( "GET", httpURL, body );
    }
    public static String httpPost ( String httpURL, String body ) {
        return httpRequest ( "POST", httpURL, body );
    }
    public static String request_es_data_server ( String url, String query ) throws IOException {
        String server = "localhost";
        String port = "9200";
        String dbURL = "http://" + server + ":" + port + url;
        System.out.println ("\u001b[0;92m" + "\n Request to ES using the url: " + dbURL + "\u001b[0m");
        String response = httpGet ( dbURL, query );
        return response;
    }
    /**
     * Same base URL as request_es_data_server but sent as a POST; set_status uses it for document
     * updates.
     */
    public static String post_es_data_server ( String url, String query ) throws IOException {
        String server = "localhost";
        String port = "9200";
        String dbURL = "http://" + server + ":" + port + url;
        System.out.println ("\u001b[0;92m" + "\n Request to ES using the url: " + dbURL + "\u001b[0m");
        String response = httpPost ( dbURL, query );
        return response;
    }

    /**
     * Loads hosts from the rm index with a match_all search capped at 200 hits, so any hosts
     * beyond 200 are not seen. Hits lacking id or address are skipped, and the printed number h
     * counts all hits, so skipped ones leave gaps. Each value is cast to String, so a non-string
     * id or address throws ClassCastException.
     */
    public static void findhosts( Hosts newHosts ) throws IOException {
        String response =  request_es_data_server ( "/rm" + "/_search?size=200", "{ \"query\": { \"match_all\": { } }  }" );
        final String id_hosts = "id";
        final String address_hosts = "address";

        String json = response;
        try {
            JSONObject obj = new JSONObject(json);

            JSONArray jsonArray = obj.getJSONObject("hits").getJSONArray("hits");
            System.out.println ("\u001b[0;92m" + "======================================================");
            System.out.println(" QUERYING THE RESOURCE MANAGER: FOUND " + jsonArray.length() + " HOSTS");
            System.out.println("\u001b[0;92m" + "======================================================\n" + "\u001b[0m");
            for(int h=0;h<jsonArray.length();h++){
                JSONObject json_host = jsonArray.getJSONObject(h);
                JSONObject json_hosts = json_host.getJSONObject("_source");
                // Both fields must be present for a host to be stored, which keeps the id and
                // address lists paired.
                if ( json_hosts.has(id_hosts) && json_hosts.has(address_hosts) ) {
                    System.out.println("========================================");
                    System.out.println("\u001b[0;92m" + " HOST " + "\u001b[0;93m" + h + " full json:" + "\u001b[0m" );
                    System.out.println(" " + json_hosts);

                    String id_per_host = (String) json_hosts.get(id_hosts);
                    String address_hosts_per_host = (String) json_hosts.get( address_hosts );

                    newHosts.add_id(id_per_host);
                    newHosts.add_address(address_hosts_per_host);

                    System.out.println("========================================");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    /**
     * Loads application documents from the am index and stores one entry per component that has
     * both id and descr. For such a component, type, exec and depend must be present, or get
     * throws JSONException and the whole run stops with a RuntimeException; nr_mpi is read only
     * when type equals "mpi". The search size of 10000 caps how many application documents are
     * read.
     */
    public static void findapplications( Applications newApps ) throws IOException {
        String response = request_es_data_server ( "/am" + "/_search?size=10000", "{ \"query\": { \"match_all\": { } } }" );
        final String components = "components";
        final String appname = "_id";
        final String id_component = "id";
        final String descr = "descr";
        final String type = "type";
        final String nr_mpi = "nr_mpi";
        final String exec = "exec";
        final String depend = "depend";

        String json = response;
        try {
            JSONObject obj = new JSONObject(json);

            JSONArray jsonArray = obj.getJSONObject("hits").getJSONArray("hits");
            System.out.println( "\u001b[0;92m" + "======================================================" );
            System.out.println(" QUERYING THE APPLICATION MANAGER: FOUND " + jsonArray.length() + " APPLICATIONS");
            System.out.println("\u001b[0;92m" + "======================================================\n" + "\u001b[0m" );

            for (int h = 0; h < jsonArray.length(); h++) {
                JSONObject json_app = jsonArray.getJSONObject(h);
                System.out.println("========================================");
                System.out.println("\u001b[0;92m" + " APPLICATION " + "\u001b[0;93m" + "["+h+"]" + "\u001b[0;37m" + " full json:" + "\u001b[0m" );
                System.out.println(" " + json_app);
                System.out.println("========================================");

                // The hit's document _id serves as the application name; main later compares it
                // with each execution's app_id.
                String id_app = (String) json_app.get(appname);
                JSONObject json_applications = json_app.getJSONObject("_source");
                JSONArray json_components = json_applications.getJSONArray(components);
                for (int i = 0; i < json_components.length(); i++) {
                    JSONObject json_component = json_components.getJSONObject(i);
                    if (json_component.has(id_component) && json_component.has(descr)) {
                        System.out.println("========================================");
                        System.out.println("\u001b[0;92m" + " --> COMPONENT " + "\u001b[0;93m" + i + "\u001b[0;37m" + " full json:" + "\u001b[0m" );
                        System.out.println(" " + json_component);

                        String id_per_component = (String) json_component.get(id_component);
                        String descr_per_component = (String) json_component.get(descr);
                        String type_per_component = (String) json_component.get(type);
                        String nr_mpi_per_component = "";

                        if ( type_per_component.equals("mpi") ) {
                            nr_mpi_per_component = (String) json_component.get(nr_mpi);
                        }

                        String exec_per_component = (String) json_component.get(exec);
                        String depend_per_component = (String) json_component.get(depend);

                        // All seven lists grow together here, so index i means the same component
                        // in each of them.
                        newApps.add_appname(id_app);
                        newApps.add_idapp( id_per_component );
                        newApps.add_descr( descr_per_component );
                        newApps.add_type( type_per_component );
                        newApps.add_nrmpi( nr_mpi_per_component );
                        newApps.add_exec( exec_per_component );
                        newApps.add_depend( depend_per_component );
                        System.out.println("========================================");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    /**
     * Loads deployment plans from the am_depl index, one entry per listed component. A component
     * is kept when it has an id and the plan's _source has descr; the descr test is on the plan,
     * not on the component. host, dir and auth must exist on a kept component, or get throws
     * JSONException and the run stops.
     */
    public static void finddeployments( Deployments newDeployments ) throws IOException {
        String response = request_es_data_server ( "/am_depl" + "/_search?size=10000", "{ \"query\": { \"match_all\": { } } }" );
        final String _id = "_id";
        final String id_component = "id";
        final String descr = "descr";
        final String components = "components";
        final String dir = "dir";
        final String host = "host";
        final String auth = "auth";

        String json = response;
        try {
            JSONObject obj = new JSONObject(json);

            JSONArray jsonArray = obj.getJSONObject("hits").getJSONArray("hits");
            System.out.println ("\u001b[0;92m" + "======================================================");
            System.out.println(" QUERYING THE APPLICATION MANAGER: FOUND " + jsonArray.length() + " DEPLOYMENT PLANS");
            System.out.println("\u001b[0;92m" + "======================================================\n" + "\u001b[0m");

            for(int h=0;h<jsonArray.length();h++){
                JSONObject json_deployment = jsonArray.getJSONObject(h);
                System.out.println( " " + json_deployment);
                // The plan's document _id is matched later against each execution's depl_id.
                String deployment_id = (String) json_deployment.get(_id);

                JSONObject json_deployments = json_deployment.getJSONObject("_source");
                JSONArray json_listed_deployments = json_deployments.getJSONArray(components);
                for (int i=0;i<json_listed_deployments.length();i++){

                    JSONObject json_deployment_serially = json_listed_deployments.getJSONObject(i);
                    if ( json_deployment_serially.has(id_component) && json_deployments.has(descr) ) {
                        System.out.println("========================================");
                        System.out.println("\u001b[0;92m" + " DEPLOYMENT "+ "\u001b[0;93m" + i  + " full json:" + "\u001b[0m" );
                        System.out.println(" " + json_deployment_serially);
                        String id_per_deployment = (String) json_deployment_serially.get(id_component);
                        String host_per_deployment = (String) json_deployment_serially.get(host);
                        String dir_per_deployment = (String) json_deployment_serially.get(dir);
                        String auth_per_deployment = (String) json_deployment_serially.get(auth);

                        newDeployments.add_name(deployment_id);
                        newDeployments.add_idcomponent( id_per_deployment );
                        newDeployments.add_dir( dir_per_deployment );
                        newDeployments.add_host( host_per_deployment );

                        System.out.println("========================================");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    /**
     * Loads execution documents from the em index; a hit is kept only when its _source has both
     * app_id and depl_id, and status must then be present too or the run stops. The "ADDING NEW
     * EXEC" line prints for every hit, including skipped ones.
     */
    public static void findexecutions( Executions newExecutions ) throws IOException {
        String response = request_es_data_server ( "/em" + "/_search?size=10000", "{ \"query\": { \"match_all\": { } } }" );
        final String _id ="_id";
        final String app_id = "app_id";
        final String depl_id = "depl_id";
        final String status = "status";
        String json = response;
        try {
            JSONObject obj = new JSONObject(json);

            JSONArray jsonArray = obj.getJSONObject("hits").getJSONArray("hits");
            System.out.println ("\u001b[0;92m" + "======================================================");
            System.out.println(" QUERYING THE EXECUTION MANAGER: FOUND " + jsonArray.length() + " EXECUTIONS");
            System.out.println("\u001b[0;92m" + "======================================================\n" + "\u001b[0m" );

            for(int i=0;i<jsonArray.length();i++){

                System.out.println("ADDING NEW EXEC");
                JSONObject json_execution_hits = jsonArray.getJSONObject(i);

                // The document _id is used later as the target of set_status and is passed as the
                // argument to each remote command.
                String execution_id = (String) json_execution_hits.get(_id);
                JSONObject json_execution = json_execution_hits.getJSONObject("_source");

                if ( json_execution.has(app_id) && json_execution.has(depl_id) ) {
                    System.out.println("\u001b[0;92m" + " EXECUTION " + "\u001b[0;93m" + i + " full json:" + "\u001b[0m" );
                    System.out.println(" " + json_execution_hits);

                    String app_id_per_execution = (String) json_execution.get(app_id);
                    String depl_id_per_execution = (String) json_execution.get(depl_id);
                    String status_per_execution = (String) json_execution.get(status);

                    newExecutions.add_idexec(execution_id);
                    newExecutions.add_app(app_id_per_execution);
                    newExecutions.add_depl(depl_id_per_execution);
                    newExecutions.add_status(status_per_execution);

                    System.out.println("========================================");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }
    /**
     * Loads the four holders in order, joins them into two tables, runs the pending components
     * over SSH in rounds, and finally marks the executions that finished. Each loader prints its
     * parsed rows so the join below can be checked by eye.
     */
    public static void main (String args[]) throws IOException {

        Hosts newHosts = new Hosts();
        findhosts( newHosts );
        System.out.println("\u001b[1;93m" + "---------------- PARSED VALUES OF INFRASTRUCTURE---------------------" + "\u001b[0m");
        for (int i = 0; i < newHosts.size_id(); i++) {
            System.out.println(newHosts.get_id(i) + ":" + newHosts.get_address(i));
        }
        System.out.println();

        Applications newApps = new Applications();
        findapplications( newApps );
        System.out.println ( "\u001b[1;93m" + "---------------- PARSED VALUES OF APPLICATIONS---------------------" + "\u001b[0m");
        for (int i = 0; i < newApps.size_idapps(); i++) {
            System.out.println(newApps.get_appname(i) +" : "+ newApps.get_idapp(i) + " : " + newApps.get_type(i) + " : " + newApps.get_nrmpi(i)+ " : " + newApps.get_exec(i) + " : " + newApps.get_depend(i));
        }
        System.out.println();

        Deployments newDeployments = new Deployments();
        finddeployments( newDeployments );
        System.out.println ( "\u001b[1;93m" + "---------------- PARSED VALUES OF DEPLOYMENTS---------------------" + "\u001b[0m");
        for (int i = 0; i < newDeployments.size_idcs(); i++) {
            System.out.println(newDeployments.get_name(i) +" : "+ newDeployments.get_idcomponent(i) +" : "+  newDeployments.get_host(i) + " : " + newDeployments.get_dir(i));
        }

        Executions newExecutions = new Executions();
        findexecutions( newExecutions);
        System.out.println ( "\u001b[1;93m" + "---------------- PARSED VALUES OF DEPLOYMENTS---------------------" + "\u001b[0m");
        for (int i = 0; i < newExecutions.size_idexec(); i++) {
            System.out.println(newExecutions.get_idexec(i) +" : "+ newExecutions.get_app(i) +" : "+  newExecutions.get_depl(i) );
        }

        // The first table has one entry per component; the second holds only components that match
        // a pending execution, with its own index space, so its depend values point within itself.
        CombinedData newCombinedData_all = new CombinedData ();
        CombinedData newCombinedData_pending_execution = new CombinedData ();

        System.out.println("\n\n\n" + "\u001b[1;93m" + "----------------COMBINING DATA -------------" + "\u001b[0m");

        // For each component i, finds the first deployment entry with the same component id, then
        // the host whose id equals that entry's host. For example, component "c1" deployed on host
        // "n2" gets dep set to the index of the "c1" deployment entry and h set to the index of
        // host id "n2".
        for (int i = 0; i < newApps.size_idapps(); i++) {
            Integer dep=0;
            Integer h=0;

            // If no deployment entry matches, dep ends equal to size_idcs, and the get_host(dep)
            // call below throws IndexOutOfBoundsException, ending the program.
            while ( ( dep < newDeployments.size_idcs() ) && ( !newApps.get_idapp(i).equals(newDeployments.get_idcomponent(dep) ) ) ) { //KRATANE MONO TO APARAITHTO DEPLOYMENT POY COMPONENT.
                dep++;
            }
            // Deployment hosts are matched against host ids, not addresses; the address is looked
            // up later through h.
            while ( ( h < newHosts.size_id() ) && ( !newDeployments.get_host(dep).equals( newHosts.get_id(h) ) ) ) {
                h++;
            }
            // An unknown host stops the program with exit status 0 after the message, before any
            // command runs.
            if(h>= newHosts.size_id()){
                System.out.println( "Error address of host \"" + newDeployments.get_host(dep)+ "\" not found in the rm!");
                System.exit(0);
            }

            // One entry per component, added in component order, so entry i of this table refers
            // to component i; the print loop below relies on that.
            newCombinedData_all.add_comp(i);
            newCombinedData_all.add_deploy(dep);
            newCombinedData_all.add_host(h);
            Integer found=0;
            // Takes only the first execution whose app_id is this component's application document
            // id, whose depl_id is the plan id of the chosen deployment, and whose status is
            // "pending". found stops the search there, so a component enters the pending table at
            // most once even when several executions match.
            for (int e=0;e<newExecutions.size_idexec()&&found==0;e++){
                if ( newExecutions.get_app(e).equals( newApps.get_appname(i) ) && newExecutions.get_depl(e).equals( newDeployments.get_name(dep) ) && newExecutions.get_status(e).equals("pending") ) {
                    found=1;
                    newCombinedData_pending_execution.add_comp(i);
                    newCombinedData_pending_execution.add_deploy(dep);
                    newCombinedData_pending_execution.add_host(h);
                    newCombinedData_pending_execution.add_array_exec_id(e);
                }

            }
        }

        // Entry j here is component j. The search finds the first component anywhere whose id
        // equals j's depend string; if none matches, the entry keeps its own index and counts as
        // having no dependency. A depend string naming the component itself has the same effect.
        for (int j = 0; j < newCombinedData_all.size_CombinedData(); j++) {
            Integer a=0;
            while ( ( a < newApps.size_idapps() ) && ( !newApps.get_depend(j).equals( newApps.get_idapp(a) ) ) ) { //SYGKRINEI TON MONADIKO KWDIKO THS EFARMOGHS
                a++;
            }
            if(a<newApps.size_idapps()){
                newCombinedData_all.set_dependence(j,a);

            }
        }

        // The dependency is searched for only among pending entries. For example, if B depends on
        // A but A has no pending execution, B keeps its own index and is run as a root in the
        // first round.
        for (int j = 0; j < newCombinedData_pending_execution.size_CombinedData(); j++) {
            Integer a=0;
            while ( ( a < newCombinedData_pending_execution.size_CombinedData() ) && ( !newApps.get_depend(newCombinedData_pending_execution.get_comp(j)).equals( newApps.get_idapp(newCombinedData_pending_execution.get_comp(a)) ) ) ) { //SYGKRINEI TON MONADIKO KWDIKO THS EFARMOGHS
                a++;
            }
            if(a<newCombinedData_pending_execution.size_CombinedData()){
                newCombinedData_pending_execution.set_dependence(j,a);
            }
        }

        // Prints every component with its application, plan, type, exec and dependency, shown as
        // the dependency's index in brackets or as [-] when it has none.
        for (int u = 0; u < newCombinedData_all.size_CombinedData(); u++) {

            Integer help_dep=newCombinedData_all.get_deploy(u);
            Integer help_host=newCombinedData_all.get_host(u);
            System.out.print("[" +  u +"] " + newApps.get_appname(u) +  " : " + newDeployments.get_name(help_dep) +  " : "  + newApps.get_idapp(u) + " : " + newApps.get_type(u) + " : " + newApps.get_nrmpi(u) + " : " + newApps.get_exec(u) + " : " );

            if(newCombinedData_all.get_depend(u)!=u)
                System.out.print( "[" + newCombinedData_all.get_depend(u) +"] "  );
            else
                System.out.print( "[-] " );

            System.out.print( newApps.get_depend(u) );
            if( help_dep < newDeployments.size_idcs() )
                System.out.print("" + " : " + newDeployments.get_host(help_dep) + " : " + newDeployments.get_dir(help_dep) );

            // The line ends only in this branch; the earlier host check guarantees help_host is in
            // range, so every row gets its newline.
            if( help_host < newHosts.size_id() )
                System.out.println(" :" + newHosts.get_address(help_host));
        }

        System.out.println("\n\n\n" + "\u001b[1;93m" + "----------------PENDING EXECUTION -------------" + "\u001b[0m");
        // Same layout as above for the pending table, prefixed with the execution id, with fields
        // reached through comp instead of the entry index.
        for (int u = 0; u < newCombinedData_pending_execution.size_CombinedData(); u++) {

            Integer help_dep=newCombinedData_pending_execution.get_deploy(u);
            Integer help_host=newCombinedData_pending_execution.get_host(u);
            Integer help_exec=newCombinedData_pending_execution.get_array_exec_id(u);
            Integer help_comp=newCombinedData_pending_execution.get_comp(u);
            System.out.print("[" +  u +"] " );
            System.out.print( newExecutions.get_idexec(help_exec) + " : "+ newApps.get_appname(help_comp) +  " : " + newDeployments.get_name(help_dep) +  " : "  + newApps.get_idapp(help_comp) + " : " + newApps.get_type(help_comp) + " : " + newApps.get_nrmpi(help_comp) +  " : " + newApps.get_exec(help_comp) + " : " );

            if(newCombinedData_pending_execution.get_depend(u)!=u)
                System.out.print( "[" + newCombinedData_pending_execution.get_depend(u) +"] "  );
            else
                System.out.print( "[-] " );

            System.out.print( newApps.get_depend(help_comp) );
            if( help_dep < newDeployments.size_idcs() )
                System.out.print("" + " : " + newDeployments.get_host(help_dep) + " : " + newDeployments.get_dir(help_dep) );

            if( help_host < newHosts.size_id() )
                System.out.println(" :" + newHosts.get_address(help_host));

        }
        System.out.println("\n\n" + "\u001b[1;93m" + "----------- START OF EXECUTION OF THE APPLICATION/S -----------------"  + "\u001b[0m");
        String address="";
        String directory="";
        // Four rounds, where each round can advance a dependency chain by one step. With A as a
        // root, B depending on A and C depending on B: round 0 runs A, round 1 runs B, round 2
        // runs C, and round 3 does nothing. The fifth component of a longer chain stays at 0, so
        // its execution is never marked completed.
        for (int u=0;u<4;u++) {
            System.out.println("");
            for (int i = 0; i < newCombinedData_pending_execution.size_CombinedData(); i++) {
                Integer exec_id = newCombinedData_pending_execution.get_array_exec_id(i);
                String exec_id_rqst= newExecutions.get_idexec(exec_id);
                Integer help_comp=newCombinedData_pending_execution.get_comp(i);
                // Roots that have not run are started. Each command gets the deployment directory,
                // the component's exec name and the execution id as its only argument.
                if ((newCombinedData_pending_execution.get_depend(i) == i) && (newCombinedData_pending_execution.get_completed(i) == 0)) { //EKTELESE PRWTA TA COMPONENTS POY DEN EXOUN DEPEND KAI DEN EXOUN TREKSEI.
                    address = newHosts.get_address(newCombinedData_pending_execution.get_host(i));
                    directory = newDeployments.get_dir(newCombinedData_pending_execution.get_deploy(i));
                    System.out.println(" Running command ssh " + address + " \'" + directory + "/" + newApps.get_exec(help_comp) + " " + exec_id_rqst + "\'");
                    // True stores 1 and false stores -1; -1 is never promoted to 2, so every entry
                    // that depends on a failed one waits through all rounds.
                    newCombinedData_pending_execution.set_completed(i, executeCommand(address, directory + "/" + newApps.get_exec(help_comp) + " " +exec_id_rqst ) ? 1 : -1); // -1: could not be run
                } else if ((newCombinedData_pending_execution.get_completed(i) == 0) && (newCombinedData_pending_execution.get_completed(newCombinedData_pending_execution.get_depend(i)) == 2)) { //EKTELESE TA COMPONENTS POY EXOUN DEPEND KAI EXEI AMESWS PRIN PERASEI
                    address = newHosts.get_address(newCombinedData_pending_execution.get_host(i));
                    directory = newDeployments.get_dir(newCombinedData_pending_execution.get_deploy(i));
                    System.out.println(" Running command ssh " + address + " \'" + directory + "/" + newApps.get_exec(help_comp) + " "  + exec_id_rqst+ "\'");
                    newCombinedData_pending_execution.set_completed(i, executeCommand(address, directory + "/" + newApps.get_exec(help_comp) + " " + exec_id_rqst ) ? 1 : -1);
                }
            }
            // Reports each entry's state; entries at -1 print nothing, and a waiting entry shows
            // the index of the entry it waits for.
            for (int u1 = 0; u1 < newCombinedData_pending_execution.size_CombinedData(); u1++) {
                if (newCombinedData_pending_execution.get_completed(u1) == 1) {
                    System.out.println("\u001b[1;31m" + "[" + u1 + "]RUNNING" + "\u001b[0m");
                } else if (newCombinedData_pending_execution.get_completed(u1) == 2) {
                    System.out.println("\u001b[1;32m" + "[" + u1 + "]COMPLETED" + "\u001b[0m");
                } else if (newCombinedData_pending_execution.get_completed(u1) == 0) {
                    Integer help = newCombinedData_pending_execution.get_depend(u1);
                    if (newCombinedData_pending_execution.get_completed(help) != 2) {  //ANALOGA POIOS DOUL EDW SYGKRINOYME TO DEPEND MAPPING ME TO COMPLETED ARRAY]
                        System.out.println("[" + u1 + "]WAITING... [" + help + "]");
                    }
                }
            }
            // Uses the same test as the second branch above: an unrun entry starts only when its
            // dependency is already at 2.
            for (int i = 0; i < newCombinedData_pending_execution.size_CombinedData(); i++) {
                Integer exec_id = newCombinedData_pending_execution.get_array_exec_id(i);
                String exec_id_rqst= newExecutions.get_idexec(exec_id);
                Integer help_comp=newCombinedData_pending_execution.get_comp(i);
                if ((newCombinedData_pending_execution.get_completed(i) == 0) && (newCombinedData_pending_execution.get_completed(newCombinedData_pending_execution.get_depend(i)) == 2)) { //EKTELESE TA COMPONENTS POY EXOUN DEPEND KAI EXEI AMESWS PRIN PERASEI
                    address = newHosts.get_address(newCombinedData_pending_execution.get_host(i));
                    directory = newDeployments.get_dir(newCombinedData_pending_execution.get_deploy(i));
                    System.out.println(" Running command ssh " + address + " \'" + directory + "/" + newApps.get_exec(help_comp) + " "  + exec_id_rqst+ "\'");
                    newCombinedData_pending_execution.set_completed(i, executeCommand(address, directory + "/" + newApps.get_exec(help_comp) + " " + exec_id_rqst ) ? 1 : -1);
                }
            }
            // States move from 1 to 2 only here at the end of a round, so an entry's dependents
            // start in the next round at the earliest, whatever their order in the table.
            for (int e=0;e<newCombinedData_pending_execution.size_CombinedData();e++){
                if (newCombinedData_pending_execution.get_completed(e) ==1){
                    newCombinedData_pending_execution.set_completed(e,2);
                }
            }

            System.out.println("...\n\n");
        }
        // An execution is set to completed only when at least one pending entry refers to it and
        // every such entry reached 2. Executions with no pending entries are left untouched, as
        // are those with any entry at 0 or -1.
        for (int e1=0;e1<newExecutions.size_idexec();e1++){ // COMPLETED ONLY WHEN ALL ITS PENDING COMPONENTS HAVE RUN
            Integer found=0;
            Integer done=1;
            for (int i = 0; i < newCombinedData_pending_execution.size_CombinedData(); i++) {
                if (newCombinedData_pending_execution.get_array_exec_id(i) == e1) {
                    found=1;
                    if (newCombinedData_pending_execution.get_completed(i) != 2)
                        done=0;
                }
            }
            if (found==1 && done==1)
                newExecutions.set_status(e1,"completed");
        }
    }
}
