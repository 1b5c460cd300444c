package us.jalrevel.mobile;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import almacen.AlmacenAndroid;

/**
 * Pasa a Atestacion.orden cada orden de la propiedad "ordenes", separadas por ';', e imprime
 * "<orden> -> <respuesta>"; una '@' en la orden es la respuesta anterior.
 */
@RunWith(RobolectricTestRunner.class)
public class Ejemplo {

    @Test
    public void ordenes() {
        Security.addProvider(new AlmacenAndroid());
        String respuesta = "";
        for (final String orden : System.getProperty("ordenes", "").split(";")) {
            final String o = orden.replace("@", respuesta);
            respuesta = Atestacion.orden(o);
            System.out.println(o + " -> " + respuesta);
        }
    }
}
