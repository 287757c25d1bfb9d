/*
 * Exercises CoachingActivity: the five-question questionnaire and its saved draft, the brief that
 * ends the flow, the report built from that brief, the revenue simulator and a start without a
 * server. Screens are driven only through Screen, by visible text, so answers and labels match by
 * their start. savedBrief is the shared path that brings the app to a stored brief.
 */
package fr.ixrevo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CoachingTest extends VpsCase {
    /** Answers the five questions, then saves the brief. */
    private static Screen savedBrief() {
        Screen screen = Screen.open(CoachingActivity.class);
        // Each answer is tapped by the start of its label, for example 10 000, and Continuer then
        // moves to the next question; after the fifth, the brief fields show.
        for (String answer : new String[]{"TikTok", "Chaque jour", "Parfois", "Gagner des abonnés", "10 000"}) screen.tap(answer).tap("Continuer");
        // Niche and Audience are prefixes of longer labels; saving the brief finishes the
        // activity, as the next test checks.
        return screen.type("Pseudo du compte", "lea.cuisine").type("Niche", "cuisine végétale").type("Audience", "étudiants").tap("Enregistrer et retrouver mes tâches");
    }

    @Test public void questionnaireKeepsAnswersAndStepAcrossRelaunch() {
        Screen screen = Screen.open(CoachingActivity.class);
        shows(screen, "Sur quelle plateforme publies-tu le plus ?", "Question 1 / 5");
        // Continuing without an answer shows a dialog, which Fermer must close before the next tap
        // reaches the screen.
        screen.tap("Continuer");
        shows(screen, "Choisis une réponse pour continuer.");
        // Going back to question 1 keeps the answer just given to question 2.
        screen.tap("Fermer").tap("YouTube").tap("Continuer").tap("Plusieurs fois").tap("Question précédente");
        shows(screen, "Question 1 / 5", "[x] YouTube");
        screen.tap("Continuer");
        // A new launch resumes at the step reached, with its answer ticked, so both are kept
        // outside the activity.
        shows(Screen.open(CoachingActivity.class), "Question 2 / 5", "[x] Plusieurs fois par semaine");
    }

    @Test public void savedBriefEndsTheFlowAndClearsTheDraft() {
        Screen screen = savedBrief();
        assertTrue(screen.activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.activity).getResultCode());
        // The draft lives in the ixrevo preferences and must be gone once the brief is stored.
        assertFalse(screen.activity.getSharedPreferences("ixrevo", 0).contains("coaching_draft"));
    }

    @Test public void reportShowsTheDiagnosticAndCopiesItsHashtags() {
        savedBrief();
        Screen report = Screen.open(CoachingActivity.class, "mode", "report");
        shows(report, "@lea.cuisine · TikTok", "Objectif à trois mois : 10 000 abonnés",
                "Points forts\n• Tu publies chaque jour", "Points à améliorer\n• Ton accroche n’est pas systématique.",
                "• Annonce le sujet dans la première phrase", "#cuisine #vegetale\nTirés des mots de ta niche");
        report.tap("Copier les hashtags");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("#cuisine #vegetale", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // After the report's state is saved, a new questionnaire starts at question 1 with the
        // stored brief's platform ticked, even though the draft was cleared.
        new Instrumentation().callActivityOnSaveInstanceState(report.activity, new Bundle());
        shows(Screen.open(CoachingActivity.class), "Question 1 / 5", "[x] TikTok");
    }

    @Test public void revenueScenarioShowsItsSourcesAndRefusesText() {
        Screen screen = Screen.open(CoachingActivity.class, "mode", "report").tap("Simuler mes sources de revenus")
                .type("Nombre de partenariats", "2").type("Montant par partenariat", "300,5")
                .type("Vues effectivement", "120000").type("Revenu pour 1 000 vues", "1.2").tap("Calculer mon scénario");
        // The decimal comma and the decimal point are both read: 2 × 300,5 = 601,00; 120 000 / 1
        // 000 × 1.2 = 144,00; the total is 745,00.
        shows(screen, "Partenariats : 601,00 €", "Publicité : 144,00 €", "Total : 745,00 €");
        // One non-numeric field makes the whole calculation refuse.
        screen.type("Ventes affiliées", "dix").tap("Calculer mon scénario");
        shows(screen, "Renseigne un nombre dans chaque champ.");
    }

    @Test public void startWithoutServerSaysWhyAndCloses() {
        // With an empty address CloudClient throws, so the activity shows its message as a toast
        // and finishes.
        Screen.server("");
        assertTrue(Screen.open(CoachingActivity.class).activity.isFinishing());
        assertEquals("Aucun serveur VPS n’est configuré pour IxreVo.", ShadowToast.getTextOfLatestToast());
    }
}
