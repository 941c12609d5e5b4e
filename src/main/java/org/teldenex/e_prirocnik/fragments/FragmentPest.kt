/*
 * Shows the detail screen for the pest at app.currentPestPosition in app.currentPests, both read
 * from the shared application object. onCreateView fills the two web links, the stage list
 * filtered by the current phase, the useful-organisms list, the image strip and the text fields.
 * onCreate makes back presses pop the fragment back stack.
 */
package org.teldenex.e_prirocnik.fragments

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.net.MalformedURLException
import org.teldenex.e_prirocnik.ApplicationEPrirocnik
import org.teldenex.e_prirocnik.MainActivity
import org.teldenex.e_prirocnik.R
import org.teldenex.e_prirocnik.adapters.AdapterImages
import org.teldenex.e_prirocnik.adapters.AdapterKoristniSkodljivca
import org.teldenex.e_prirocnik.adapters.AdapterRazvojniStadiji

/**
 * Every view is looked up and filled in onCreateView, so the lateinit fields are ready only after
 * it runs.
 */
class FragmentPest:Fragment() {

    private lateinit var app: ApplicationEPrirocnik
    private lateinit var tvPestDesc:TextView
    private lateinit var tvPestDamage:TextView
    private lateinit var tvFFSLink:TextView
    private lateinit var tvWWWHelpLink:TextView
    private lateinit var tvDamageDescPlaceholder:TextView
    private lateinit var tvPestLatinName: TextView
    private lateinit var tvPestName: TextView
    private lateinit var tvRsPestsPlaceholder:TextView
    private lateinit var adapterKoristniSkodljivca: AdapterKoristniSkodljivca
    private lateinit var rvPestRS: RecyclerView
    private lateinit var adapterImages: AdapterImages
    private lateinit var rvPestImages: RecyclerView
    private lateinit var rvUsefulOrganisms: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with this fragment as lifecycle owner, so the callback is active only while
        // the fragment is at least started and is removed when it is destroyed.
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true){
            override fun handleOnBackPressed() {
                println("KLIC NAZAJ")
                requireActivity().supportFragmentManager.popBackStackImmediate()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this,callback)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is not attached to the container here; the fragment manager attaches it.
        val v = inflater.inflate(R.layout.fragment_pest, container, false)
        app = (activity?.application as ApplicationEPrirocnik)

        tvPestName = v.findViewById(R.id.tvPestNameTitle)
        tvPestLatinName = v.findViewById(R.id.tvPestLatinName)
        tvPestDesc = v.findViewById(R.id.tvPestDesc)
        tvPestDamage = v.findViewById(R.id.tvPestDamage)
        tvDamageDescPlaceholder = v.findViewById(R.id.tvDamageDescPlaceholder)

        tvFFSLink = v.findViewById(R.id.tvFFSLink)

        // The pest is read once here, but later lines index app.currentPests again with the same
        // position and get the same element.
        val pest = app.currentPests[app.currentPestPosition]
        // URLUtil.isValidUrl checks only for a known scheme prefix; any other value hides the FFS
        // link.
        if (URLUtil.isValidUrl(pest.wwwNaslovFfs)) {

            try {
                val link = Uri.parse(app.currentPests[app.currentPestPosition].wwwNaslovFfs)
                // A link equal to "/" counts as no link. INVISIBLE keeps the view's space in the
                // layout, unlike GONE.
                if (link == null || link.toString() == "/"){
                    tvFFSLink.visibility = INVISIBLE
                    tvFFSLink.isEnabled = false
                }
                else{
                    // Blue text marks the link as clickable; a tap opens the parsed Uri in
                    // whatever app handles ACTION_VIEW.
                    tvFFSLink.setTextColor(Color.BLUE)
                    tvFFSLink.setOnClickListener {
                        val intent = Intent(Intent.ACTION_VIEW, link)
                        requireActivity().startActivity(intent)
                    }
                }
            }
            catch (e: MalformedURLException){
                Toast.makeText(context,"Napačen link '${pest.wwwNaslovFfs}' za FFS",Toast.LENGTH_SHORT).show()
                tvFFSLink.isEnabled = false
                tvFFSLink.visibility = INVISIBLE
            }
        }
        else{
            tvFFSLink.isEnabled = false
            tvFFSLink.visibility = INVISIBLE
        }

        tvWWWHelpLink = v.findViewById(R.id.tvWWWHelpLink)
        if (URLUtil.isValidUrl(pest.wwwNaslovSorodniPodatki)) {
            try {
                val link = Uri.parse(app.currentPests[app.currentPestPosition].wwwNaslovSorodniPodatki)
                // Unlike the FFS link, a "/" value here only shows a toast; the view stays visible
                // but gets no click listener.
                if (link == null || link.toString() == "/"){
                    Toast.makeText(requireContext(),"Ni dodanih informacij!",Toast.LENGTH_SHORT).show()
                }
                else{
                    tvWWWHelpLink.setTextColor(Color.BLUE)
                    tvWWWHelpLink.setOnClickListener {
                        val intent = Intent(Intent.ACTION_VIEW, link)
                        requireActivity().startActivity(intent)
                    }
                }
            }
            catch (e: MalformedURLException){
                Toast.makeText(context,"Neveljavna povezava '${pest.wwwNaslovSorodniPodatki}' za dodatne informacije",Toast.LENGTH_SHORT).show()
                tvWWWHelpLink.visibility = INVISIBLE
                tvWWWHelpLink.isEnabled = false
            }
        }
        else{
            tvWWWHelpLink.visibility = INVISIBLE
            tvWWWHelpLink.isEnabled = false
        }

        // RazvojniStadiji
        tvRsPestsPlaceholder = v.findViewById(R.id.tvRsPestsPlaceholder)
        // Keeps only stages whose idijFenofaz contains the id of the currently selected phase. For
        // example, with phase id 3, a stage listing [1, 3] is kept and one listing [2] is dropped.
        val rs = pest.razvojniStadiji.filter { rs-> rs.idijFenofaz.contains(app.allPhases[app.currentPhasePosition].idfenofaza) }
        // With no matching stages, both the list and its heading are removed from the layout with
        // GONE.
        if(rs.isEmpty()) {
            rvPestRS = v.findViewById(R.id.rvPestsRS)
            rvPestRS.visibility = GONE
            tvRsPestsPlaceholder.visibility = GONE
        }
        else {
            // A null stage id becomes -1. Because opis is put into a string template, a null opis
            // is shown as the text "null".
            val data: MutableList<Pair<Int, String>> = rs.map { Pair(it.idrazvojnistadiji?:-1, "${it.opis}") }.toMutableList()

            val adapterRazvojniStadiji = AdapterRazvojniStadiji(data,(requireActivity() as MainActivity))
            rvPestRS = v.findViewById(R.id.rvPestsRS)
            rvPestRS.adapter = adapterRazvojniStadiji

            val manager = LinearLayoutManager(context,RecyclerView.VERTICAL,false)
            // The divider uses the manager's vertical orientation, so the lines run between rows.
            rvPestRS.addItemDecoration(DividerItemDecoration(context,manager.orientation))
            rvPestRS.layoutManager = manager
        }

        // Koristni organizmi
        adapterKoristniSkodljivca = AdapterKoristniSkodljivca(app,(activity as MainActivity))
        rvUsefulOrganisms = v.findViewById(R.id.rvKoristniOrganizmi)
        rvUsefulOrganisms.adapter = adapterKoristniSkodljivca
        rvUsefulOrganisms.layoutManager = LinearLayoutManager(context)

        // Images
        adapterImages = AdapterImages(skodljivi = pest)
        rvPestImages = v.findViewById(R.id.rvPestImages)
        rvPestImages.adapter = adapterImages
        // The images scroll sideways in a single row.
        rvPestImages.layoutManager = LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false)

        // loading desc, name, latin name
        tvPestName.text = app.currentPests[app.currentPestPosition].slovenskoIme
        tvPestLatinName.text = app.currentPests[app.currentPestPosition].latinskoIme
        tvPestDesc.text = app.currentPests[app.currentPestPosition].opisSkodljivca

        // The damage text and its heading are hidden only when opisPoskodbe equals this exact
        // string. Otherwise the text is set and the heading stays visible.
        if (app.currentPests[app.currentPestPosition].opisPoskodbe.equals("ni opisa poškodbe škodljivca")) {
            tvPestDamage.visibility = GONE
            tvDamageDescPlaceholder.visibility = GONE
        }else
            tvPestDamage.text = app.currentPests[app.currentPestPosition].opisPoskodbe

        return v
    }
}
