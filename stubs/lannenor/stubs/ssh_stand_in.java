// Stand-in for the compute nodes that app_submit runs components on: an Apache MINA SSH server
// (served by Maven Central) on port 22 of this machine, which accepts app_submit's login and
// password and runs each command it is sent here. Hosts in rm then have the address 127.0.0.1
// or localhost. Not part of the program.
package lannenor.stubs;

import java.io.IOException;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;

public class ssh_stand_in {
    private static final String SSH_LOGIN = "userid"; // as in app_submit
    private static final String SSH_PASSWORD = "*****"; // as in app_submit

    public static SshServer start() throws IOException {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setPort(22);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> SSH_LOGIN.equals(user) && SSH_PASSWORD.equals(password));
        sshd.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        sshd.start();
        return sshd;
    }

    public static void main(String args[]) throws Exception {
        start();
        System.out.println("ssh_stand_in: listening on port 22");
        Thread.currentThread().join();
    }
}
