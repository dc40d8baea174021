/*
 * Maps each page id to its category's icon: ids run from 1 with no gaps through the categories in
 * order, and each category gets as many ids as its paginas entry gives.
 */
package utiles;

import com.pritenia.samboapp.R;

import java.util.TreeMap;

public class Iconos {

    // Pages per category, in the order of FragmentNotificaciones.paginas
    int[] paginas = {7, 14, 9, 5, 9, 5, 7, 4, 14, 5, 5};

    /**
     * Index cat of this array and of paginas describe the same category, so both must keep the
     * same length and order.
     */
    int[] iconos = {R.drawable.entretenimiento, R.drawable.servicios, R.drawable.gastronomia,
            R.drawable.educacion, R.drawable.salud, R.drawable.banca, R.drawable.artecultura,
            R.drawable.deporte, R.drawable.tiendas, R.drawable.vidaactual, R.drawable.ciudad};

    // Page id (1..84) -> its category's icon
    public TreeMap<Integer, Integer> getIconos() {
        TreeMap<Integer, Integer> ico = new TreeMap<Integer, Integer>();
        int id = 1;
        // Worked: ids 1 to 7 get entretenimiento, 8 to 21 servicios, 22 to 30 gastronomia, and so
        // on up to 84.
        for (int cat = 0; cat < paginas.length; cat++) {
            for (int p = 0; p < paginas[cat]; p++) {
                ico.put(id, iconos[cat]);
                id++;
            }
        }
        return ico;
    }
}
