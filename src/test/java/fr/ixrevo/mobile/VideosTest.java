/*
 * Covers the video library. It checks importing through the picker, which uploads to the VPS and
 * shows its analysis, and refusing a file that is not MP4. It also checks deletion, playback of
 * the stored address and the manual review. The measured figures follow from the clip that VpsCase
 * builds with ffmpeg.
 */
package fr.ixrevo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class VideosTest extends VpsCase {
    @Test public void importedVideoShowsItsAnalysisAndPlays() throws Exception {
        Screen screen = imported();
        assertEquals("Vidéo analysée et sauvegardée sur le VPS", ShadowToast.getTextOfLatestToast());
        // At 320 × 568 the clip is below 720p, hence the resolution note.
        shows(screen, "clip.mp4\n4 s · 320 × 568\nAudio présent\n• Résolution sous 720p");
        shows(screen.tap("Lire cette vidéo"), "┌ clip.mp4");
    }

    @Test public void fileThatIsNotAnMp4IsRefused() throws Exception {
        // Only the extension says MP4; the content is text, so the import is refused and the
        // message names the file.
        File notes = new File("target/notes.mp4");
        Files.writeString(notes.toPath(), "pas une vidéo");
        Screen screen = Screen.open(OnlineFeaturesActivity.class, "feature", "videos").tap("Choisir une vidéo du téléphone").pick(notes);
        shows(screen, "« notes.mp4 » n’est pas une vidéo MP4 lisible.");
    }

    @Test public void deletedVideoLeavesTheLibrary() throws Exception {
        Screen screen = imported().tap("Supprimer du serveur");
        shows(screen, "┌ Supprimer cette vidéo ?\n│ clip.mp4");
        // Supprimer exactly matches the dialog's button, which find tries before the screen's
        // Supprimer du serveur.
        assertFalse(screen.tap("Supprimer").texts().contains("clip.mp4"));
    }

    @Test public void playRefusesAnotherHost() throws Exception {
        imported();
        // The list is fetched straight from the VPS; GET media answers a JSONArray, whose first
        // row is the imported clip.
        JSONObject row = ((JSONArray) new CloudClient(RuntimeEnvironment.getApplication()).request("media", "GET", null)).getJSONObject(0);
        row.put("url", "https://elsewhere.example/clip.mp4");
        // The edited row is passed as the review extra, so the screen holds a URL on another host
        // and refuses to play it.
        shows(Screen.open(OnlineFeaturesActivity.class, "feature", "review", "reviewMedia", row.toString()).tap("Relire la vidéo"), "Adresse vidéo invalide.");
    }

    @Test public void reviewIsMeasuredSavedAndReopened() throws Exception {
        Screen screen = imported().tap("Analyser l’accroche et le montage")
                .type("Le sujet est-il annoncé", "Oui").type("Un texte à l’écran", "Non").type("Tes observations", "Accroche lente")
                .tap("Enregistrer et analyser cette vidéo");
        // From the clip: black, then the test pattern, then blue gives 2 visual changes; its first
        // second is black and its first 1.5 s are silent.
        shows(screen, "2 changements visuels détectés\n1 s de passages noirs\n1,5 s de silence",
                "Points validés par ta relecture\n• Le sujet est annoncé tout de suite.",
                "Améliorations à tester\n• Ajoute un texte court qui résume la promesse.\n• 1 s de passages noirs", "• 1,5 s de silence",
                "Points restant à vérifier\n• Les paroles sont-elles sous-titrées ?\n• La fin invite-t-elle à une action ?");
        screen.tap("Retour à mes vidéos").tap("Analyser l’accroche et le montage");
        // Reopening the review restores the spinner choices and the typed note, so the review was
        // saved.
        shows(screen, "2 premières secondes ?\n‹ Oui ›", "résume-t-il la promesse ?\n‹ Non ›", "« Accroche lente »");
    }
}
