/*
 * Spanish counterpart of the evaluation-notice bundle: ResourceBundle lookups for a Spanish locale
 * read titles, notice text, error messages, button labels and page locations from the key-value
 * table below. The base class reads that table through getContents the first time a key is looked
 * up.
 */
package hob.hlc.res;

import java.util.ListResourceBundle;

/**
 * Chosen by ResourceBundle.getBundle for Spanish locales through the _es suffix.
 */
public class JTrelres_es extends ListResourceBundle {


    /**
     * MSG_TRYOUT_REST opens with the inverted exclamation mark that MSG_TRYOUT_TAIL closes, each
     * with a space on its inner side, so the two frame whatever text is placed between them.
     * MSG_TRYOUT is a String[], so getString on that key throws ClassCastException. The last three
     * rows are a path and two addresses rather than display text.
     */
    static final Object contents[][] = {
	    {"MSG_TITLE", "Versión de Evaluación"},

			{"MSG_TRYOUT",
			new String[] {
				"Usted está ejecutando una versión de evaluación. Use esta versión",
				"solo para evaluar el producto y probar sus características.",
				"No está permitido utlizar este programa con fines de ", "negocio.\n ",
				"El uso no autorizado de este programa o cualquier porción de el ",
				"puede acarrearle severas penalidades civiles y criminales y ",
				"será perseguido con el rigor máximo posible en términos de la",
				"ley. Una versión licenciada de este producto está ",
				"disponible por Nortiva o cualquiera de sus distribuidores autorizados.\n",
				"Visite nuestr sitio en la web en la dirección www.nortivasoft.example ",
				"__________________________________________\n",
				""}},
				
	    {"MSG_TRYOUT_REST", "¡Quedan "},
			{"MSG_TRYOUT_TAIL", " días para su evaluación!"},

			{"MSG_ERROR", "Ha ocurrido un error mientras se verificaba la información de versión."},
			{"MSG_WRONG_TIME", "Ha ocurrido un error mientras se verificaba la información de versión. Tiempo de pruebas y demostración inválido."},

	    {"MSG_CONTINUE", "Continuar pruebas"},
			{"MSG_ORDER", "Ordenar ahora"},
			{"MSG_EXTEND", "Extender el periodo de pruebas"},
			{"MSG_CANCEL", "Salir"},

			{"MSG_FINDING_EXCEPTION", "Excepción en el navegador: "},
			{"MSG_LOCALE_EXCEPTION", "Imposible localizar el navegador: "},
			{"MSG_INTERRUPTED_EXCEPTION", "Ocurrió InterruptedException mientras se lanzaba el navegador: "},
			{"MSG_EXCEPTION", "Excepción: "},
			{"MSG_RELFILE_NOTFOUND_APPLET", "Hay un problema con el caché de su navegador. Por favor, limpie el caché del navegador y recarge el applet."},
			{"MSG_RELFILE_NOTFOUND_APPLICATION", "Archivo de versión no encontrado."},

			{"PATH_HTML_LOCAL", "/webshop/webshop_en.htm"},
			{"URL_EXTEND", "http://www.nortiva.example/evaluationkey-en.htm"},
			{"URL_WEBSHOP", "https://webshop.nortiva.example/scripts/hauptseite.php?lang=eng"}

    };

    /**
     * Hands the same static array to the base class each time; it builds its lookup from it once.
     */
    public Object[][] getContents() { return contents; }

}
