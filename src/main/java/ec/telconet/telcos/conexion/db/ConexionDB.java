/*
 * Opens one Oracle JDBC connection per requested schema, taking each schema's user, password,
 * host, port, SID and optional DSN from a YAML-style parameters file. The constructor decides
 * whether that file is read locally or first copied over SSH with the scp protocol into a local
 * directory, then checks that it is readable and connects schema by schema. Connections are kept
 * in a map keyed by schema name, handed out by getConexion and closed together by
 * cerrarConexiones, which also deletes any downloaded copy. The static timeout and status flags
 * are shared by every instance and by the static download method.
 */
package ec.telconet.telcos.conexion.db;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.NotDirectoryException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import oracle.jdbc.OracleDriver;

public class ConexionDB {

    private String rutaParameters;
    /**
     * Schema name to open connection; filled only by the constructor and never emptied, so
     * getConexion returns null only for schemas that were never requested.
     */
    private final HashMap<String, Connection> conexiones = new HashMap<>();

    /**
     * Milliseconds passed to the SSH session timeout in descargarArchivo; being static, changing
     * it affects every later download.
     */
    public static int timeout = 2000;
    /**
     * Set to false when the remote scp answers the first request with a warning code (1); the
     * shown code never sets it back to true.
     */
    public static boolean existearchivo = true;
    /**
     * Set to true once an SSH session connects; disconnecting does not reset it.
     */
    public static boolean conectado = false;

    private final String usuarioDescarga = "readonly";
    private final String claveDescarga = "PLACEHOLDER_PASSWORD";
    private final String rutaDescargaParametersTelcos = "/home/telcos/app/config/parameters.yml";
    private final String rutaDestinoDescargaParametersTelcos = "/home/readonly";

    private final String rutaLecturaParametersTelcos = "/home/telcos/app/config/parameters.yml";
    private final String rutaLecturaParametersReadOnly = "/home/readonly/parameters.yml";

    /**
     * Accepts a local hostname equal to the generic server name, optionally with one digit added,
     * so any such node reads the file locally instead of downloading it.
     */
    private final Pattern patternTelcos = Pattern.compile("^appserver\\d?\\.example$");
    private final String hostTelcos = "appserver.example";

    public ConexionDB(ArrayList schemas, String hostParameters, String rutaLecturaParametersLocalhost) throws Exception {
        //Se levanta una excepcion si el parametro host esta vacio o nulo.
        if (hostParameters == null || hostParameters.isEmpty()) {
            // Checked before schemas so that a missing host is reported even when the schema list
            // is also empty.
            throw new IllegalArgumentException("Parametro {host} es requerido para realizar las conexiones.");
        }
        //Se levanta una excepcion si el parametro schemas esta vacio.
        if (schemas.size() <= 0) {
            throw new IllegalArgumentException("Parametro {schemas} es requerido para realizar las conexiones.");
        }
        //Se obtiene el host desde donde se ejecuta la consulta.
        String localHostName = InetAddress.getLocalHost().getHostName();
        //Se valida si el archivo se lee localmente o se descarga del host
        if (localHostName.equals(hostParameters) || hostParameters.equals("localhost") || (hostParameters.equals(hostTelcos) && patternTelcos.matcher(localHostName).matches())) {

            // An explicit path is used only when the host is literally "localhost" and the path is
            // non-empty; for example, host "localhost" with path "" falls back to the default
            // server path.
            rutaParameters = (hostParameters.equals("localhost") && rutaLecturaParametersLocalhost.length() > 0) ? rutaLecturaParametersLocalhost : rutaLecturaParametersTelcos;

        } else {//Si no se descarga el archivo desde el host asignado al repositorio.
            // The downloaded file keeps its remote name, so it lands at this read path because the
            // destination directory plus "parameters.yml" equals it.
            rutaParameters = rutaLecturaParametersReadOnly;
            // A false result means the destination is not a directory or the remote side rejected
            // the request; exceptions raised inside the download propagate unchanged.
            if (!descargarArchivo(usuarioDescarga, claveDescarga, hostParameters, rutaDescargaParametersTelcos, rutaDestinoDescargaParametersTelcos)) {
                throw new NotDirectoryException(rutaDestinoDescargaParametersTelcos + " No existe el directorio para descargar el parameters.yml");
            }
        }
        //Se verifica los permisos y la existencia del archivo
        if (!new File(rutaParameters).exists()) {
            throw new NotDirectoryException("No existe el archivo para leer los parametros: " + rutaParameters);
        } else if (!new File(rutaParameters).canRead()) {
            throw new Exception("No tiene permisos de lectura al archivo para leer los parametros: " + rutaParameters);
        }
        //Se realiza la conexion a las bases de datos
        try {
            // The file is parsed again for every schema, because only the user and password lines
            // depend on the schema; the list order is user, password, host, port, SID, DSN.
            for (int i = 0; i < schemas.size(); i++) {
                String schema = schemas.get(i).toString();
                List<String> datos = leerArchivoTelcos(rutaParameters, schema);
                String username = datos.get(0);
                String password = datos.get(1);
                String hostname = datos.get(2);
                String puerto = datos.get(3);
                String sid = datos.get(4);
                String dsn = datos.get(5);
                String url;
                // A non-blank DSN takes precedence; otherwise the URL is built as host:port:SID,
                // e.g. db1, 1521 and ORCL give jdbc:oracle:thin:@db1:1521:ORCL.
                if (dsn == null || dsn.trim().length() == 0) {
                    url = "jdbc:oracle:thin:@" + hostname + ":" + puerto + ":" + sid;
                } else {
                    url = "jdbc:oracle:thin:@" + dsn;
                }
                DriverManager.registerDriver(new OracleDriver());
                Connection conexion = DriverManager.getConnection(url, username, password);
                conexiones.put(schema, conexion);
            }
        } catch (Exception e) {
            // If any schema fails, the connections opened so far are closed before the original
            // exception is rethrown, so the caller never receives a partly connected instance.
            for (Connection conexion : conexiones.values()) {
                conexion.close();
            }
            throw e;
        }
    }

    public Connection getConexion(String nombre) {
        return conexiones.get(nombre);
    }

    /**
     * Closes every stored connection; if one close throws, the rest stay open and the downloaded
     * file is not removed.
     */
    public void cerrarConexiones() throws Exception {
        for (Map.Entry<String, Connection> entry : conexiones.entrySet()) {
            entry.getValue().close();
        }
        // Only the download location is ever deleted, so a locally read parameters file is left in
        // place.
        if (verificarArchivo(rutaLecturaParametersReadOnly)) {
            eliminarArchivoParameter(rutaLecturaParametersReadOnly);
        }
    }

    /**
     * Scans the whole file line by line with substring matching, so the last matching line wins
     * for each key and any line containing the key text counts. Each value is the text after the
     * colon. A missing key leaves an empty string whose split has no second element, which raises
     * an exception.
     */
    private static List<String> leerArchivoTelcos(String rutaDestino, String schema) throws Exception {
        File archivo = null;
        FileReader fr = null;
        BufferedReader br = null;
        List<String> datos = new ArrayList<String>();
        String[] userSplit;
        String[] passSplit;
        String[] hostSplit;
        String[] portSplit;
        String[] puerto1Split;
        String[] sidSplit;

        String user = "";
        String pass = "";
        String host = "";
        String port = "";
        String sid = "";
        String dsn = "";

        try {
            archivo = new File(rutaDestino);
            if (archivo.exists()) {
                fr = new FileReader(archivo);
                br = new BufferedReader(fr);
                String linea;
                while ((linea = br.readLine()) != null) {
                    if (linea.contains("user_" + schema + ":")) {
                        user = linea;
                    }
                    if (linea.contains("passwd_" + schema + ":")) {
                        pass = linea;
                    }
                    if (linea.contains("database_host:")) {
                        host = linea;
                    }
                    if (linea.contains("database_port:")) {
                        port = linea;
                    }
                    if (linea.contains("database_name:")) {
                        sid = linea;
                    }
                    if (linea.contains("database_dsn:")) {
                        // Split with limit 2, so colons inside a connection descriptor are kept;
                        // the DSN stays empty when the key is absent.
                        dsn = linea.split(":", 2)[1].trim();
                    }
                }
                // User, host and SID splits have no limit, so only the text between the first and
                // second colon is kept.
                userSplit = user.split(":");
                String usuario = userSplit[1].trim();
                // Limit 2 keeps any colons that belong to the password.
                passSplit = pass.split(":", 2);
                String clave = passSplit[1].trim();
                hostSplit = host.split(":");
                String hostname = hostSplit[1].trim();
                portSplit = port.split(":");
                String puerto1 = portSplit[1].trim();
                // The port must be quoted: "database_port: '1521'" gives "'1521'", whose split on
                // the quote yields "" and "1521", and index 1 is taken.
                puerto1Split = puerto1.split("'");
                String puerto = puerto1Split[1].trim();
                sidSplit = sid.split(":");
                String sidName = sidSplit[1].trim();

                datos.add(usuario);
                datos.add(clave);
                datos.add(hostname);
                datos.add(puerto);
                datos.add(sidName);
                datos.add(dsn);

            } else {
                throw new Exception("No existe o no tiene permisos de ejecucion el directorio :" + rutaDestino);

            }
        } catch (Exception e) {
            // Rewraps every failure, including index errors from absent keys, as a plain Exception
            // carrying only the message.
            throw new Exception(e.getMessage());
        } finally {
            try {
                if (null != fr) {
                    fr.close();
                }
            } catch (Exception e2) {
                throw new Exception(e2.getMessage());
            }
        }
        return datos;
    }

    /**
     * verificarArchivo.
     *
     * Metodo que valida si existe un archivo
     *
     * @param ruta String
     * @throws Exception
     */
    private static boolean verificarArchivo(String ruta) throws Exception {
        boolean existeArchivo = false;

        String s = null;
        // Lists the path with ls -l and treats any output line containing the path as proof that
        // it exists; error output is not read.
        Process p = Runtime.getRuntime().exec("ls -l " + ruta);

        BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));

        while ((s = stdInput.readLine()) != null) {
            if (s.contains(ruta)) {
                existeArchivo = true;
                break;
            }
        }
        stdInput.close();

        return existeArchivo;
    }

    
        /**
     * eliminarArchivoParameter.
     *
     * Metodo que elimina un archivo
     *
     * @param rutaDestino String
     * @throws Exception
     */
    private static void eliminarArchivoParameter(String rutaDestino) throws Exception {
        // Starts rm -f without waiting for it, so the file may still exist when this method
        // returns.
        Runtime.getRuntime().exec("rm -f " + rutaDestino);
    }


     /**
     * descargarArchivo.
     *
     * Metodo que descarga un archivo
     *
     * @param usuario String
     * @param clave String
     * @param host String
     * @param rutaOrigen String
     * @param rutaDestino String
     * @throws Exception
     */

    public static boolean descargarArchivo(String usuario, String clave, String host, String rutaOrigen, String rutaDestino) throws Exception {
        // Acts as the receiving side of the scp protocol: it sends a zero byte, reads a "C<mode>
        // <size> <name>" header, acknowledges it, copies exactly size bytes, checks the trailing
        // status and acknowledges again. It returns true only when the destination is an existing
        // directory and the loop ends without a warning or a bad status.
        boolean descarga = false;
        boolean dir = false;
        FileOutputStream fos = null;
        Session session = null;

        try {
            String prefix = null;
            if (new File(rutaDestino).isDirectory()) {
                prefix = rutaDestino + File.separator;
                dir = true;
            }
            if (dir) {
                Properties config = new Properties();
                // With strict checking the remote host key must already be listed in the user's
                // ~/.ssh/known_hosts, otherwise connect throws and the exception propagates.
                config.put("StrictHostKeyChecking", "yes");

                JSch jsch = new JSch();
                jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
                session = jsch.getSession(usuario, host, 22);
                session.setPassword(clave);
                session.setConfig(config);
                session.setTimeout(timeout);
                session.connect();
                conectado = true;
                // exec 'scp -f rfile' remotely
                String command = "scp -f " + rutaOrigen;
                Channel channel = session.openChannel("exec");
                ((ChannelExec) channel).setCommand(command);

                // get I/O streams for remote scp
                OutputStream out = channel.getOutputStream();
                InputStream in = channel.getInputStream();

                channel.connect();

                byte[] buf = new byte[1024];

                // send '\0'
                buf[0] = 0;
                out.write(buf, 0, 1);
                out.flush();
                boolean bandera = true;
                while (true) {
                    // A 'C' starts another file header and 1 is a remote warning; any other value,
                    // including end of stream, ends the loop.
                    int c = checkAck(in);
                    if (c == 1) {
                        existearchivo = false;
                        bandera = false;
                        return descarga;
                    }

                    if (c != 'C') {
                        break;
                    }

                    // read '0644 '
                    in.read(buf, 0, 5);

                    // Builds the size from ASCII digits until a space, e.g. "812 " gives 8, then
                    // 81, then 812.
                    long filesize = 0L;
                    while (true) {
                        if (in.read(buf, 0, 1) < 0) {
                            // error
                            break;
                        }
                        if (buf[0] == ' ') {
                            break;
                        }
                        filesize = filesize * 10L + (buf[0] - '0');
                    }

                    String file = null;
                    // Reads the name one byte at a time up to the newline; a name of 1024 bytes or
                    // more overflows buf and is rejected.
                    for (int i = 0;; i++) {
                        if (i >= buf.length) {
                            throw new IOException("Nombre de archivo remoto demasiado largo");
                        }
                        in.read(buf, i, 1);
                        if (buf[i] == 0x0a) {
                            file = new String(buf, 0, i);
                            break;
                        }
                    }

                    // send '\0'
                    buf[0] = 0;
                    out.write(buf, 0, 1);
                    out.flush();

                    // read a content of the file
                    File destino = new File(prefix == null ? rutaDestino : prefix + file);
                    // The canonical destination must lie inside the target directory and differ
                    // from it, so a name such as "../x" or "." throws before anything is written.
                    if (prefix != null) {
                        File base = new File(rutaDestino).getCanonicalFile();
                        File destinoCanonico = destino.getCanonicalFile();
                        if (!destinoCanonico.toPath().startsWith(base.toPath()) || destinoCanonico.equals(base)) {
                            throw new IOException("Nombre de archivo remoto invalido: " + file);
                        }
                    }
                    fos = new FileOutputStream(destino);
                    int leidos;
                    while (true) {
                        // Each read asks for at most min(1024, remaining) bytes, so bytes after
                        // this file's data are never consumed as content.
                        if (buf.length < filesize) {
                            leidos = buf.length;
                        } else {
                            leidos = (int) filesize;
                        }
                        leidos = in.read(buf, 0, leidos);
                        if (leidos < 0) {
                            // error
                            break;
                        }
                        fos.write(buf, 0, leidos);
                        filesize -= leidos;
                        if (filesize == 0L) {
                            break;
                        }
                    }
                    fos.close();
                    fos = null;

                    // After the data the sender sends a status byte; anything but 0 ends the
                    // download with false.
                    if (checkAck(in) != 0) {
                        return descarga;
                    }

                    // send '\0'
                    buf[0] = 0;
                    out.write(buf, 0, 1);
                    out.flush();
                }
                if (bandera) {
                    descarga = true;
                } else {
                    descarga = false;
                }
            } else {
                descarga = false;
            }
        } catch (Exception e) {
            descarga = false;
            throw new Exception(e.getMessage());
        } finally {
            // Runs on every exit path, including the early returns; fos is non-null here only if
            // the copy stopped before it was closed.
            if (session != null) {
                session.disconnect();
            }
            if (fos != null) {
                fos.close();
            }
        }
        return descarga;
    }

    /**
     * checkAck.
     *
     * Metodo que valida el ack
     *
     * @param in
     * @throws IOException
     */
    private static int checkAck(InputStream in) throws IOException {
        // Returns 0 for success and -1 for end of stream without reading further. For 1 (warning)
        // or 2 (fatal) it also reads and prints the message up to the newline. Any other byte,
        // such as 'C', is returned as is, leaving the rest of the header unread.
        int b = in.read();

        if (b == 0) {
            return b;
        }
        if (b == -1) {
            return b;
        }

        if (b == 1 || b == 2) {
            StringBuffer sb = new StringBuffer();
            int c;
            do {
                c = in.read();
                sb.append((char) c);
            } while (c != '\n' && c != -1);
            if (b == 1) { // error
                System.out.print(sb.toString());
            }
            if (b == 2) { // fatal error
                System.out.print(sb.toString());
            }
        }
        return b;
    }
}
