/*
 * Sustituto del servidor SSH/SCP del servidor de aplicaciones: Apache MINA SSHD con su comando SCP y acceso
 * por clave, que sirve una carpeta como "/". Como el scp de un servidor Linux, avisa sus errores (archivo
 * inexistente) con el codigo 1.
 * Argumentos de main: puerto usuario clave carpeta
 */
package sustitutos;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.common.helpers.ScpAckInfo;
import org.apache.sshd.scp.server.ScpCommand;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class ServidorSsh {

    public static SshServer iniciar(int puerto, String usuario, String clave, Path carpeta) throws IOException {
        SshServer servidor = SshServer.setUpDefaultServer();
        servidor.setPort(puerto);
        servidor.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        servidor.setPasswordAuthenticator((u, c, sesion) -> usuario.equals(u) && clave.equals(c));
        servidor.setFileSystemFactory(new VirtualFileSystemFactory(carpeta.toAbsolutePath()));
        servidor.setCommandFactory(new ScpCommandFactory() {
            @Override
            protected Command executeSupportedCommand(ChannelSession canal, String comando) {
                return new ScpCommand(canal, comando, resolveExecutorService(comando), getSendBufferSize(),
                        getReceiveBufferSize(), getScpFileOpener(), null) {
                    @Override
                    protected void writeCommandResponseMessage(String c, int estado, String mensaje) throws IOException {
                        super.writeCommandResponseMessage(c, ScpAckInfo.WARNING, mensaje);
                    }
                };
            }
        });
        servidor.start();
        return servidor;
    }

    public static void main(String[] args) throws Exception {
        iniciar(Integer.parseInt(args[0]), args[1], args[2], Paths.get(args[3]));
        System.out.println("Servidor SSH en el puerto " + args[0]);
        Thread.currentThread().join();
    }
}
