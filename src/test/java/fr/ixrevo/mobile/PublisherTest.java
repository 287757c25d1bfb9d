/*
 * Tests the publish screen. A clip is imported and the chosen platforms are connected; the form
 * then schedules the clip or sends it at once. The calendar lists one row per destination, with
 * its state and due time. Refusals appear as dialog text, whether the form raises them or they
 * come back as the VPS error that CloudClient throws.
 */
package fr.ixrevo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PublisherTest extends VpsCase {
    /** The publisher, with the clip imported and these platforms connected. */
    private static Screen publisher(String... platforms) throws Exception {
        // The import gives the form a video to publish; connect runs on the accounts screen before
        // the publish screen opens, so that screen reads the new connections.
        imported();
        Screen accounts = Screen.open(OnlineFeaturesActivity.class, "feature", "accounts");
        for (String platform : platforms) connect(accounts, platform);
        return Screen.open(OnlineFeaturesActivity.class, "feature", "publish");
    }

    @Test public void videoScheduledOnTwoPlatformsShowsInTheCalendar() throws Exception {
        // Loading TikTok visibilities toasts the connected account's name.
        Screen screen = publisher("TIKTOK", "FACEBOOK").tap("Charger les visibilités TikTok");
        assertEquals("lea.cuisine", ShadowToast.getTextOfLatestToast());
        // Tapping TIKTOK and FACEBOOK ticks them as destinations; J'ai relu is the approval
        // without which validation refuses.
        screen.type("Visibilité TikTok", "SELF_ONLY").tap("Charger les pages Facebook autorisées").type("Page Facebook", "Les recettes de Léa")
                .type("Visibilité générale", "Publique").type("Légende", "Mon gratin").tap("TIKTOK").tap("FACEBOOK")
                .tap("Choisir une date").date("2030-01-15T14:30").tap("J’ai relu").tap("Valider et programmer");
        // The calendar prints the instant in UTC ISO form, so the expected text depends on the
        // machine's zone: in UTC+1, 14:30 local gives 2030-01-15T13:30:00Z.
        String due = LocalDateTime.parse("2030-01-15T14:30").atZone(ZoneId.systemDefault()).toInstant().toString();
        shows(screen, "Ton calendrier.", "TIKTOK · Programmée\nMon gratin\n" + due, "FACEBOOK · Programmée\nMon gratin\n" + due);
    }

    @Test public void formRefusesWithoutApprovalOrTarget() throws Exception {
        Screen screen = publisher("TIKTOK").tap("Valider et programmer");
        shows(screen, "Relis et valide les choix de publication.");
        // Approval is checked before targets: once approved, having no ticked account is the next
        // refusal.
        shows(screen.tap("Fermer").tap("J’ai relu").tap("Valider et programmer"), "Associe et sélectionne au moins un compte.");
    }

    @Test public void platformRequirementIsRefusedByTheVps() throws Exception {
        // FACEBOOK is ticked without Visibilité générale set to Publique, as the first test set
        // it, so the post is refused.
        shows(publisher("FACEBOOK").tap("FACEBOOK").tap("J’ai relu").tap("Valider et programmer"), "FACEBOOK ne publie qu’en visibilité publique.");
    }

    @Test public void queuedPostIsCancelled() throws Exception {
        Screen screen = publisher("TIKTOK").tap("Charger les visibilités TikTok").type("Visibilité TikTok", "SELF_ONLY").tap("TIKTOK")
                .tap("Choisir une date").date("2030-01-15T14:30").tap("J’ai relu").tap("Valider et programmer")
                .tap("TIKTOK · Programmée > Annuler cette destination");
        shows(screen, "TIKTOK · Annulée");
        // A cancelled destination no longer offers cancelling.
        assertFalse(screen.texts().contains("Annuler cette destination"));
    }

    @Test public void postDueNowIsAcceptedByThePlatform() throws Exception {
        // No date is chosen, so the post is due at once and is transferred; the reference varies,
        // so only its prefix is checked.
        Screen screen = publisher("TIKTOK").tap("Charger les visibilités TikTok").type("Visibilité TikTok", "SELF_ONLY").tap("TIKTOK")
                .tap("J’ai relu").tap("Valider et programmer");
        shows(screen, "TIKTOK · Transfert accepté", "Transfert accepté par TIKTOK (référence ");
    }
}
