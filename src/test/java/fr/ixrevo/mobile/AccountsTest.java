/*
 * Drives the accounts screen of OnlineFeaturesActivity against a fresh stub VPS for each test.
 * Each platform card moves from ready to associated through connect, whose simulated redirect the
 * VPS accepts. A collection then feeds the profile, the coaching brief and the report. The figures
 * asserted are the ones the stub returns for its collection.
 */
package fr.ixrevo.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountsTest extends VpsCase {
    private static Screen accounts() {
        return Screen.open(OnlineFeaturesActivity.class, "feature", "accounts");
    }

    @Test public void connectOpensTheAuthorisationAndTheCallbackConnects() throws Exception {
        Screen screen = accounts();
        // INSTAGRAM is listed with a setup notice rather than as ready to associate.
        shows(screen, "TIKTOK\nPrêt à associer\n[Associer ce compte]", "INSTAGRAM\nApplication développeur à créer\nL’application développeur");
        connect(screen, "TIKTOK");
        shows(screen, "TIKTOK\nCompte associé\n[Reconnecter ce compte]\n[Collecter les données du compte]", "YOUTUBE\nPrêt à associer");
    }

    @Test public void collectedVideosMakeTheProfile() throws Exception {
        Screen profile = Screen.open(OnlineFeaturesActivity.class, "feature", "profile");
        // The profile opens before any collection, so it shows a dash for the count; the same
        // screen is refreshed later rather than reopened.
        shows(profile, "— vidéos mesurées", "Aucune collecte enregistrée");
        Screen screen = accounts();
        connect(screen, "TIKTOK");
        screen.tap("TIKTOK > Collecter les données du compte");
        assertEquals("Relevé officiel enregistré", ShadowToast.getTextOfLatestToast());
        // #recette averages 31 800 over 2 videos, 63 600 in all, so beside the 48 200 gratin the
        // other #recette video has 15 400.
        shows(profile.tap("Actualiser l’analyse"), "@lea.cuisine\n5 vidéos mesurées\n73 900 vues cumulées\n6 900 vues médianes",
                "#rapide · 2 vidéos\n#recette · 2 vidéos\n#astuce · 1 vidéos", "• Tes vidéos #recette font 31 800 vues en moyenne",
                "Le gratin qui a tout changé #recette #gratin\n48 200 vues", "TIKTOK · API officielle", "5 vidéos accessibles");
    }

    @Test public void disconnectAfterConfirming() throws Exception {
        Screen screen = accounts();
        connect(screen, "FACEBOOK");
        shows(screen.tap("FACEBOOK > Retirer cette connexion"), "┌ Déconnecter FACEBOOK ?");
        // Déconnecter also starts the dialog title, but find checks the dialog's buttons first, by
        // exact text, so this taps the button.
        shows(screen.tap("Déconnecter"), "FACEBOOK\nPrêt à associer");
    }

    @Test public void collectionFeedsTheBriefAndTheReport() throws Exception {
        Screen screen = accounts();
        connect(screen, "TIKTOK");
        screen.tap("TIKTOK > Collecter les données du compte");
        // Step 5 opens CoachingActivity past the five questions, on the brief, whose fields the
        // collection has already filled.
        RuntimeEnvironment.getApplication().getSharedPreferences("ixrevo", 0).edit().putInt("coaching_step", 5).commit();
        shows(Screen.open(CoachingActivity.class), "Pseudo du compte\n« lea.cuisine »", "Niche / sujets de ton contenu\n« rapide, recette, astuce »");
        // The report prints the total without a digit separator, unlike the profile's 73 900.
        shows(Screen.open(CoachingActivity.class, "mode", "report"), "Observations du compte\n5 vidéos mesurées · 73900 vues cumulées", "rapide · 2 légendes");
    }
}
