/*
 * Checks that ConexionDB, given a host other than this machine, fetches parameters.yml by SCP from
 * an embedded SSH server on port 22 before opening its connections. It also checks the download
 * helper's results and status flags. Setup starts the server, trusts its host key through a
 * known_hosts file in a temporary home, and points user.home there. Teardown restores user.home
 * and stops the server.
 */
package ec.telconet.telcos.conexion.db;

import static ec.telconet.telcos.conexion.db.ConexionDBTest.MUESTRA;
import static ec.telconet.telcos.conexion.db.ConexionDBTest.SCHEMAS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sustitutos.ServidorSsh;

/**
 * Conexiones desde el parameters.yml de otro servidor, descargado por SCP del sustituto SSH en el puerto 22, cuya
 * clave queda en el ~/.ssh/known_hosts de un home propio de las pruebas.
 */
class ConexionDBRemotoTest {

    static final String CLAVE = "PLACEHOLDER_PASSWORD";
    static final String REMOTO = "/home/telcos/app/config/parameters.yml";
    static final String HOME = System.getProperty("user.home");
    static SshServer servidor;
    @TempDir
    static Path home;

    @BeforeAll
    static void iniciar() throws Exception {
        // The remote test expects the downloaded copy at /home/readonly/parameters.yml, so this
        // folder must exist before any download.
        Files.createDirectories(Path.of("/home/readonly"));
        servidor = ServidorSsh.iniciar(22, "readonly", CLAVE, Path.of("stubs/servidor"));
        PublicKey claveHost = servidor.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
        Files.createDirectories(home.resolve(".ssh"));
        Files.writeString(home.resolve(".ssh/known_hosts"), "127.0.0.1 " + PublicKeyEntry.toString(claveHost) + "\n");
        // The test that swaps user.home for an empty folder shows the SSH client finds known_hosts
        // under user.home. Without this line every download would be rejected.
        System.setProperty("user.home", home.toString());
    }

    @AfterAll
    static void detener() throws Exception {
        // Restores the original user.home so other test classes in the same JVM are not affected.
        System.setProperty("user.home", HOME);
        servidor.stop();
    }

    @Test
    void otroHostDescargaElParametersConectaYCerrarBorraLaCopia() throws Exception {
        Path copia = Path.of("/home/readonly/parameters.yml");
        // With a remote host, the path argument is empty, and the copy still lands in
        // /home/readonly.
        ConexionDB conexionDB = new ConexionDB(SCHEMAS, "127.0.0.1", "");
        assertArrayEquals(Files.readAllBytes(MUESTRA), Files.readAllBytes(copia));
        ConexionDBTest.comprobarYCerrar(conexionDB);
        // Waits up to 50 × 100 ms = 5 s for the copy to disappear after cerrarConexiones. The wait
        // allows for removal that does not finish inside the call.
        for (int i = 0; i < 50 && Files.exists(copia); i++) {
            Thread.sleep(100);
        }
        assertFalse(Files.exists(copia));
    }

    @Test
    void descargarArchivoEscribeLosMismosBytesSoloEnUnaCarpeta(@TempDir Path carpeta) throws Exception {
        assertTrue(ConexionDB.descargarArchivo("readonly", CLAVE, "127.0.0.1", REMOTO, carpeta.toString()));
        // conectado is a static flag, so it reflects only the most recent descargarArchivo call.
        assertTrue(ConexionDB.conectado);
        Path descargado = carpeta.resolve("parameters.yml");
        assertArrayEquals(Files.readAllBytes(MUESTRA), Files.readAllBytes(descargado));
        // The same download aimed at a file path instead of a folder returns false.
        assertFalse(ConexionDB.descargarArchivo("readonly", CLAVE, "127.0.0.1", REMOTO, descargado.toString()));
    }

    @Test
    void archivoRemotoInexistenteDevuelveFalse(@TempDir Path carpeta) throws Exception {
        assertFalse(ConexionDB.descargarArchivo("readonly", CLAVE, "127.0.0.1", "/home/telcos/no_existe.yml", carpeta.toString()));
        assertFalse(ConexionDB.existearchivo);
    }

    @Test
    void hostQueNoEstaEnKnownHostsSeRechaza(@TempDir Path otroHome) {
        System.setProperty("user.home", otroHome.toString());
        try {
            Exception e = assertThrows(Exception.class,
                    () -> ConexionDB.descargarArchivo("readonly", CLAVE, "127.0.0.1", REMOTO, otroHome.toString()));
            // A rejected host key surfaces as an exception whose message contains "HostKey", not
            // as a false return.
            assertTrue(e.getMessage().contains("HostKey"), e.getMessage());
        } finally {
            System.setProperty("user.home", home.toString());
        }
    }
}
