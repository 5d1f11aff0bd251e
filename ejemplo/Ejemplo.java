import ec.telconet.telcos.conexion.db.ConexionDB;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Ejemplo de uso de ConexionDB, como lo hace un programa del back end.
 *
 * Argumentos: host ruta schema [schema ...]
 */
public class Ejemplo {

    public static void main(String[] args) throws Exception {
        ArrayList<String> schemas = new ArrayList<>(Arrays.asList(args).subList(2, args.length));
        ConexionDB conexionDB = new ConexionDB(schemas, args[0], args[1]);
        for (String schema : schemas) {
            Connection conexion = conexionDB.getConexion(schema);
            System.out.println(schema + ": " + conexion.getMetaData().getUserName() + " " + conexion.getMetaData().getURL());
        }
        conexionDB.cerrarConexiones();
    }
}
