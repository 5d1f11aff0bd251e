/*
 * Sustituto del servidor Oracle: un java.sql.Driver que acepta las URL que arma ConexionDB,
 * jdbc:oracle:thin:@HOST:PUERTO:SID, jdbc:oracle:thin:@HOST:PUERTO/SERVICIO y
 * jdbc:oracle:thin:@(DESCRIPTION=...(HOST=..)(PORT=..)...(SERVICE_NAME=..)),
 * y abre el mismo usuario y clave en PostgreSQL: jdbc:postgresql://HOST:PUERTO/SID.
 */
package sustitutos;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriverOracle implements Driver {

    private static final String PREFIJO = "jdbc:oracle:thin:@";
    private static final Pattern SID = Pattern.compile("([^:()/]+):(\\d+)[:/](.+)");
    private static final Pattern DSN = Pattern.compile(
            "\\(DESCRIPTION=.*\\(HOST=([^)]+)\\).*\\(PORT=(\\d+)\\).*\\((?:SERVICE_NAME|SID)=([^)]+)\\).*", Pattern.CASE_INSENSITIVE);

    static {
        try {
            DriverManager.registerDriver(new DriverOracle());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String destino = url.substring(PREFIJO.length()).replace(" ", "");
        Matcher m = SID.matcher(destino);
        if (!m.matches()) {
            m = DSN.matcher(destino);
            if (!m.matches()) {
                throw new SQLException("URL no reconocida: " + url);
            }
        }
        // Unlike Oracle's driver, this stub connects to PostgreSQL at host:port/name taken from
        // the URL, with the same user and password. Oracle-specific server behaviour is therefore
        // not exercised.
        return new org.postgresql.Driver().connect("jdbc:postgresql://" + m.group(1) + ":" + m.group(2) + "/" + m.group(3), info);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIJO);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger(DriverOracle.class.getName());
    }
}
