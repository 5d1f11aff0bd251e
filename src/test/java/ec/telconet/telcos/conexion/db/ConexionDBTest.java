/*
 * Checks that ConexionDB reads connection settings from a local parameters.yml and opens one
 * connection per schema. The sample file serves as the source for every case: a plain path, files
 * rewritten to use database_dsn, and the fixed server path. comprobarYCerrar is the shared
 * assertion that each schema's connection is live under its own user and is closed after
 * cerrarConexiones. It is also used by the remote test.
 */
package ec.telconet.telcos.conexion.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Conexiones desde un parameters.yml de esta maquina (requiere stubs/postgres.sh). */
class ConexionDBTest {

    static final Path MUESTRA = Path.of("stubs/servidor/home/telcos/app/config/parameters.yml");
    static final ArrayList<String> SCHEMAS = new ArrayList<>(List.of("comercial", "financiero"));

    /** Cada schema tiene una conexion viva con su propio usuario; cerrarConexiones las cierra todas. */
    static void comprobarYCerrar(ConexionDB conexionDB) throws Exception {
        for (String schema : SCHEMAS) {
            Connection conexion = conexionDB.getConexion(schema);
            // isValid takes a timeout in seconds, so each connection gets at most 2 s to answer.
            assertTrue(conexion.isValid(2));
            // The schema comercial must be logged in as db_comercial, so each schema uses a
            // separate account.
            assertEquals("db_" + schema, conexion.getMetaData().getUserName());
        }
        conexionDB.cerrarConexiones();
        for (String schema : SCHEMAS) {
            // getConexion still returns the closed connections after cerrarConexiones, rather than
            // reopening or failing.
            assertTrue(conexionDB.getConexion(schema).isClosed());
        }
    }

    @Test
    void localhostLeeLaRutaDadaYAbreUnaConexionPorSchema() throws Exception {
        comprobarYCerrar(new ConexionDB(SCHEMAS, "localhost", MUESTRA.toString()));
    }

    @Test
    void lineaDatabaseDsnConectaPorElDescriptor(@TempDir Path carpeta) throws Exception {
        Path archivo = carpeta.resolve("parameters.yml");
        for (String dsn : List.of("(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=localhost)(PORT=5432))(CONNECT_DATA=(SERVICE_NAME=telcos)))",
                "localhost:5432/telcos")) {
            // The database_name value is broken, so connecting only succeeds if database_dsn is
            // used. The loop covers both the full descriptor form and the host:port/service form.
            Files.writeString(archivo, Files.readString(MUESTRA).replace("database_name: telcos", "database_name: no_existe")
                    + "    database_dsn: " + dsn + "\n");
            comprobarYCerrar(new ConexionDB(SCHEMAS, "localhost", archivo.toString()));
        }
    }

    @Test
    void nombreDeEstaMaquinaLeeElParametersDelServidor() throws Exception {
        // When the host is this machine's name, this fixed server path is read and the given
        // "/no/existe.yml" is ignored.
        Path archivo = Path.of("/home/telcos/app/config/parameters.yml");
        Files.createDirectories(archivo.getParent());
        Files.copy(MUESTRA, archivo, StandardCopyOption.REPLACE_EXISTING);
        try {
            String host = InetAddress.getLocalHost().getHostName();
            comprobarYCerrar(new ConexionDB(SCHEMAS, host, "/no/existe.yml"));
        } finally {
            // Deleting in finally keeps the copied file from affecting the other tests.
            Files.delete(archivo);
        }
    }

    @Test
    void parametrosFaltantesOArchivoInexistenteLevantanExcepcion() {
        // An empty host and an empty schema list are rejected as arguments. A missing local file
        // raises NotDirectoryException.
        assertThrows(IllegalArgumentException.class, () -> new ConexionDB(SCHEMAS, "", MUESTRA.toString()));
        assertThrows(IllegalArgumentException.class, () -> new ConexionDB(new ArrayList<>(), "localhost", MUESTRA.toString()));
        assertThrows(NotDirectoryException.class, () -> new ConexionDB(SCHEMAS, "localhost", "/no/existe.yml"));
    }
}
