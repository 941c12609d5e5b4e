/*
 * Drives the detail screens reached from a phase's pest list (pest, developmental stage and
 * beneficial organism) and checks what each shows or hides for the data BackendServer serves. Each
 * test begins with openPest, which picks a phase by spinner position and taps a pest row, then
 * taps further rows and reads views. The view helpers always read the current fragment, so every
 * step that changes the screen is followed by awaitScreen; reading earlier would find the previous
 * fragment. Two tests change the app's in-memory data directly and show a new fragment to see the
 * change take effect.
 */
package org.teldenex.e_prirocnik

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.teldenex.e_prirocnik.fragments.FragmentAllPhases
import org.teldenex.e_prirocnik.fragments.FragmentKoristni
import org.teldenex.e_prirocnik.fragments.FragmentPest
import org.teldenex.e_prirocnik.fragments.FragmentPestsInPhase
import org.teldenex.e_prirocnik.fragments.FragmentRazvojniStadiji

/** Spinner positions: 2 is "Nabrekanje brstov", 6 "Cvetenje", 10 "Zorenje plodov". */
class DetailsTest : AppTest() {
    private fun visibility(id: Int) = view<View>(id).visibility

    /**
     * rows reads only the RecyclerView's attached child views, so rows not laid out would be
     * missing from the list.
     */
    private fun rowsOf(id: Int) = rows(view<RecyclerView>(id))

    @Test
    fun pestShowsItsDetailsStagesOfThePhaseOrganismsImagesAndLinks() {
        openPest(6, "Jabolčni zavijač")
        assertEquals("Jabolčni zavijač", text(R.id.tvPestNameTitle))
        assertEquals("Cydia pomonella", text(R.id.tvPestLatinName))
        assertTrue(text(R.id.tvPestDesc).startsWith("Metulj z razponom kril"))
        assertTrue(text(R.id.tvPestDamage).startsWith("Izvrtine v plodovih"))
        assertEquals(View.VISIBLE, visibility(R.id.tvDamageDescPlaceholder))
        // Only stages belonging to the chosen phase are listed, so this pest shows a single stage
        // here.
        assertEquals(listOf("Metulj"), rowsOf(R.id.rvPestsRS))
        assertEquals(listOf("Navadna tenčičarica", "Trihograma"), rowsOf(R.id.rvKoristniOrganizmi))
        // childCount counts the gallery's item views, so the pest has exactly one image laid out.
        assertEquals(1, view<RecyclerView>(R.id.rvPestImages).childCount)
        // Both links are checked in the same way: blue text, and a click that starts an
        // ACTION_VIEW intent carrying the link's URL.
        for ((id, url) in listOf(R.id.tvFFSLink to "https://ffs.example/skodljivci/jabolcni-zavijac",
                R.id.tvWWWHelpLink to "https://sadjarstvo.example/jabolcni-zavijac")) {
            assertEquals(Color.BLUE, view<TextView>(id).currentTextColor)
            view<TextView>(id).performClick()
            // nextStartedActivity takes the intent off Robolectric's queue, so each pass of the
            // loop reads the one its own click started.
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
    }

    @Test
    fun invalidLinksTheNoDamageSentenceAndNoStagesInThePhaseAreHidden() {
        // The links stay INVISIBLE, keeping their space, and are disabled as well. The damage text
        // and its heading are GONE, taking no space.
        openPest(6, "Krvava uš")
        for (id in listOf(R.id.tvFFSLink, R.id.tvWWWHelpLink)) {
            assertEquals(View.INVISIBLE, visibility(id))
            assertFalse(view<TextView>(id).isEnabled)
        }
        assertEquals(View.GONE, visibility(R.id.tvPestDamage))
        assertEquals(View.GONE, visibility(R.id.tvDamageDescPlaceholder))
        // the stage without id belongs to later phases
        assertEquals(listOf("Kolonije na poganjkih"), rowsOf(R.id.rvPestsRS))
        // Removes from the app's current pest every stage whose phase ids include 6. A new
        // FragmentPest is then shown so it is built from the shortened list.
        app.currentPests[app.currentPestPosition].razvojniStadiji.removeIf { 6 in it.idijFenofaz }
        show(FragmentPest())
        // With no stage left for the phase, both the list and its heading are GONE.
        assertEquals(View.GONE, visibility(R.id.rvPestsRS))
        assertEquals(View.GONE, visibility(R.id.tvRsPestsPlaceholder))
    }

    @Test
    fun stageOfAPestShowsItsDetails() {
        openPest(6, "Jabolčni zavijač")
        tap(R.id.rvPestsRS, "Metulj")
        awaitScreen<FragmentRazvojniStadiji>()
        assertEquals("Metulj", text(R.id.tvRsDesc))
        assertEquals("1 Maj", text(R.id.tvRsStart))
        assertEquals("31 Avgust", text(R.id.tvRsEnd))
        assertEquals(activity.getString(R.string.opis_poskodbe_rs_so), text(R.id.tvRsDamageDescPlaceholder))
        assertEquals("Samice odlagajo jajčeca na liste in plodiče.", text(R.id.tvRsDamageDesc))
        assertEquals("Let spremljamo s feromonskimi vabami.", text(R.id.tvRsAdditionalInfo))
        assertEquals(1, view<RecyclerView>(R.id.rvRsImages).childCount)
        // turning the device recreates the activity, which shows the phases again; Back leads to the stage
        controller.recreate()
        awaitScreen<FragmentAllPhases>()
        back()
        awaitScreen<FragmentRazvojniStadiji>()
        assertEquals("Metulj", text(R.id.tvRsDesc))
    }

    @Test
    fun aStageFrom1JanuarWithoutDamageOrInfoHidesThoseParts() {
        // Spinner position 2 gives this pest a stage without dates, damage or extra info. Each of
        // those texts and its heading is hidden.
        openPest(2, "Krvava uš")
        tap(R.id.rvPestsRS, "Prezimujoče ličinke")
        awaitScreen<FragmentRazvojniStadiji>()
        for (id in listOf(R.id.tvRsStart, R.id.tvRsEnd, R.id.tvRsStartPlaceHolder, R.id.tvRsEndPlaceholder,
                R.id.tvRsDamageDesc, R.id.tvRsDamageDescPlaceholder, R.id.tvRsAdditionalInfo, R.id.tvAdditionalInfoPlaceholder)) {
            assertEquals(View.GONE, visibility(id))
        }
    }

    @Test
    fun aStageWithoutIdToastsAndThePestStays() {
        // Position 10 lists a stage that has no id. Tapping it toasts an error, and the check is
        // by identity, so the very same FragmentPest must still be current rather than a new one
        // of that type.
        val pest = openPest(10, "Krvava uš")
        tap(R.id.rvPestsRS, "Krilate uši")
        awaitToast("Napaka pri prikazu razvojnega stadija!")
        assertTrue(current === pest)
    }

    @Test
    fun beneficialOrganismShowsItsDetailsAndLeadsToItsStage() {
        openPest(6, "Jabolčni zavijač")
        tap(R.id.rvKoristniOrganizmi, "Navadna tenčičarica")
        awaitScreen<FragmentKoristni>()
        assertEquals("Navadna tenčičarica", text(R.id.tvKoristniNameTitle))
        assertEquals("Chrysoperla carnea", text(R.id.tvKoristniLatinName))
        assertEquals("Zelena mrežekrilka z zlatimi očmi.", text(R.id.tvKoristniOpis))
        assertEquals("Ličinke sesajo jajčeca in mlade gosenice.", text(R.id.tvKoristniDelovanje))
        assertEquals("Žive meje in cvetoči pasovi med vrstami.", text(R.id.tvKoristniNahajalisca))
        // The habitat heading is visible because this organism's habitat text is not empty; the
        // Trihograma test covers the empty case.
        assertEquals(View.VISIBLE, visibility(R.id.tvKoristniNahajaliscaPlaceholder))
        assertEquals("Toplo vreme in raznolika podrast.", text(R.id.tvUgodniPogoji))
        assertEquals(1, view<RecyclerView>(R.id.rvKoristniImages).childCount)
        // Only the organism's stages belonging to the chosen phase are listed, one here.
        assertEquals(listOf("Ličinka tenčičarice"), rowsOf(R.id.rvRsKoristni))
        tap(R.id.rvRsKoristni, "Ličinka tenčičarice")
        awaitScreen<FragmentRazvojniStadiji>()
        assertEquals("Ličinka tenčičarice", text(R.id.tvRsDesc))
        // The damage heading uses opis_poskodbe_rs_ko here, where a pest's stage uses
        // opis_poskodbe_rs_so. The same stage screen therefore tells which kind of organism opened
        // it.
        assertEquals(activity.getString(R.string.opis_poskodbe_rs_ko), text(R.id.tvRsDamageDescPlaceholder))
    }

    @Test
    fun anOrganismWithAnEmptyHabitatAndNoStagesInThePhaseHidesThem() {
        openPest(6, "Jabolčni zavijač")
        tap(R.id.rvKoristniOrganizmi, "Trihograma")
        awaitScreen<FragmentKoristni>()
        // The Trihograma organism has an empty habitat and no stage in this phase, so the habitat
        // heading, the stage list and the stage heading all collapse.
        assertEquals(View.GONE, visibility(R.id.tvKoristniNahajaliscaPlaceholder))
        assertEquals(View.GONE, visibility(R.id.rvRsKoristni))
        assertEquals(View.GONE, visibility(R.id.tvRsKoPlaceholder))
    }

    @Test
    fun tappingAGalleryImageShowsTheFullSizeImage() {
        openPest(6, "Jabolčni zavijač")
        // The first child of the gallery is cast to ImageView, so each gallery item is itself an
        // ImageView.
        val thumbnail = view<RecyclerView>(R.id.rvPestImages).getChildAt(0) as ImageView
        // the placeholders are the logo, 96 pixels; the stand-in's thumbnail is 64 and its full image 256
        waitUntil("the thumbnail") { (thumbnail.drawable as? BitmapDrawable)?.bitmap?.width == 64 }
        thumbnail.performClick()
        // The dialog opened by the click is the latest one Robolectric recorded.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val full = dialog.findViewById<ImageView>(R.id.ivImageFull)
        // The full image loads apart from the thumbnail, so its bitmap width is polled until it
        // reaches 256.
        waitUntil("the full image") { (full.drawable as? BitmapDrawable)?.bitmap?.width == 256 }
    }

    @Test
    fun backReturnsToTheScreenBefore() {
        // Goes four screens deep, back up one, and down into the pest's stage. Each back() then
        // must pop exactly one screen in reverse order, ending at the phase list.
        openPest(6, "Jabolčni zavijač")
        tap(R.id.rvKoristniOrganizmi, "Navadna tenčičarica")
        awaitScreen<FragmentKoristni>()
        tap(R.id.rvRsKoristni, "Ličinka tenčičarice")
        awaitScreen<FragmentRazvojniStadiji>()
        back()
        awaitScreen<FragmentKoristni>()
        back()
        awaitScreen<FragmentPest>()
        tap(R.id.rvPestsRS, "Metulj")
        awaitScreen<FragmentRazvojniStadiji>()
        back()
        // The title confirms the pest screen restored by Back still shows the same pest.
        assertEquals("Jabolčni zavijač", awaitScreen<FragmentPest>().let { text(R.id.tvPestNameTitle) })
        back()
        awaitScreen<FragmentPestsInPhase>()
        back()
        awaitScreen<FragmentAllPhases>()
    }
}
