/*
 * French texts for the evaluation-version notice, kept as a ListResourceBundle so lookups for a
 * French locale resolve here. The table pairs each key with a String, except the notice itself,
 * which is a String[]; getContents returns that table for the base class to read on first lookup.
 */
package hob.hlc.res;

import java.util.ListResourceBundle;

/**
 * The _fr suffix ties this class to French locales when ResourceBundle.getBundle searches for a
 * bundle.
 */
public class JTrelres_fr extends ListResourceBundle {

   /**
    * Here MSG_TRYOUT_REST ends with a colon and a space and MSG_TRYOUT_TAIL is a single space, so
    * all the wording comes before whatever sits between the two. MSG_TRYOUT must be read with
    * getStringArray or getObject; several of its elements carry their own newline. The applet
    * variant of the release-file message asks for the cache to be cleared and the page reloaded.
    */
   static final Object contents[][] = {
            {"MSG_TITLE", "Testversion"},

            {"MSG_TRYOUT",
            new String[] {
            "Vous utilisez une version d´évaluation. Notez que le produit ",
            "n´a aucune restriction au niveau des fonctionalités, seul ",
            "le temps de fonctionnement est restraint à la période ", "indiquée en bas.\n",
            "Vous n´êtes pas autorisé à utiliser cette version pour des fins commerciales.\n",
            "Après vos tests, vous pouvez transformer cette version d´évaluation ",
            "en version productive simplement en insertant le code clé que vous ",
            "obtenez lors de l´achat des licenses.\n",
            "Visitez www.nortiva.example pour en apprende plus.\n",
            "_______________________________________________\n",
            " "}},

            {"MSG_TRYOUT_REST", "Jours restants pour tester: "},
            {"MSG_TRYOUT_TAIL", " "},

	    {"MSG_ERROR", "La vérification des données d´autorisation a causée une erreur."},
	    {"MSG_WRONG_TIME", "La vérification des données d´autorisation a causée une erreur. La période de test est invalide. "},

	    {"MSG_CONTINUE", "Continuer test"},
	    {"MSG_ORDER", "Commander maintenant"},
            {"MSG_EXTEND", "Prolonger période de test"},
            {"MSG_CANCEL", "Abandonner"},

	    {"MSG_FINDING_EXCEPTION", "Navigateur n´a pas pu être identifié "},
	    {"MSG_LOCALE_EXCEPTION", "Langage de navigateur n´a pas pu être identifié: "},
	    {"MSG_INTERRUPTED_EXCEPTION", "InterruptedException durant lancemement du navigateur: "},
	    {"MSG_EXCEPTION", "Exception: "},
	    {"MSG_RELFILE_NOTFOUND_APPLET", "Fichier de données d´autorisation n´a pas été trouvé. Veuillez vider la mémoire tampon (cache) du navigateur et recharger la page web."},
            {"MSG_RELFILE_NOTFOUND_APPLICATION", "Fichier de données d´autorisation n´a pas été trouvé."},

	    {"PATH_HTML_LOCAL", "/webshop/webshop_en.htm"},
	    {"URL_EXTEND", "http://www.nortiva.example/evaluationkey-en.htm"},
            {"URL_WEBSHOP", "https://webshop.nortiva.example/scripts/hauptseite.php?lang=eng"}

    };

    /**
     * Returns the one static table on each call.
     */
    public Object[][] getContents() { return contents; }

}
