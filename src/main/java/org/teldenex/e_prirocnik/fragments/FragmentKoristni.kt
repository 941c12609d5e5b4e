/*
 * Shows the details of one entry chosen from application state: the pest list, the pest position
 * and the koristni position stored on ApplicationEPrirocnik pick the record, and its fields fill
 * the text views. It also fills a horizontal image list and a vertical list of razvojniStadiji
 * filtered to the current phase. Those positions must be set before the view is created, because
 * onCreateView reads them right away. A back press pops the activity's fragment back stack.
 */
package org.teldenex.e_prirocnik.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.teldenex.e_prirocnik.ApplicationEPrirocnik
import org.teldenex.e_prirocnik.MainActivity
import org.teldenex.e_prirocnik.R
import org.teldenex.e_prirocnik.adapters.AdapterImages
import org.teldenex.e_prirocnik.adapters.AdapterRazvojniStadiji

class FragmentKoristni : Fragment(){
    private lateinit var app: ApplicationEPrirocnik
    private lateinit var tvKoristniNameTitle: TextView
    private lateinit var tvKoristniLatNameTitle: TextView
    private lateinit var tvOpis: TextView
    private lateinit var tvRsKoPlaceholder: TextView
    private lateinit var tvNacinDelovanja: TextView
    private lateinit var tvNahajalisca: TextView
    private lateinit var tvKoUgodniPogoji: TextView
    private lateinit var tvKoristniNahajaliscaPlaceholder: TextView

    private lateinit var adapterImages: AdapterImages
    private lateinit var rvKoristniImages: RecyclerView
    private lateinit var rvRsKoristni: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback is enabled from the start and bound to this fragment's lifecycle, so it
        // handles back only while the fragment is at least started, then drops out.
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                requireActivity().supportFragmentManager.popBackStackImmediate()
            }
        })
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_koristni, container, false)
        // This must be assigned before the lookups below read its state; the cast throws if the
        // application is another class.
        app = requireActivity().application as ApplicationEPrirocnik

        val pests = app.currentPests
        // Out-of-range indexes throw here, so currentKoristniPosition must fit the
        // koristniOrganizmi of the selected pest.
        val koristniOrganizmi = pests[app.currentPestPosition].koristniOrganizmi
        val koristni = koristniOrganizmi[app.currentKoristniPosition]

        tvKoristniNameTitle = view.findViewById(R.id.tvKoristniNameTitle)
        tvKoristniLatNameTitle = view.findViewById(R.id.tvKoristniLatinName)
        tvOpis = view.findViewById(R.id.tvKoristniOpis)
        tvRsKoPlaceholder = view.findViewById(R.id.tvRsKoPlaceholder)
        tvNacinDelovanja = view.findViewById(R.id.tvKoristniDelovanje)
        tvNahajalisca = view.findViewById(R.id.tvKoristniNahajalisca)
        tvKoUgodniPogoji = view.findViewById(R.id.tvUgodniPogoji)
        tvKoristniNahajaliscaPlaceholder = view.findViewById(R.id.tvKoristniNahajaliscaPlaceholder)

        tvKoristniNameTitle.text = koristni.slovenskoIme
        tvKoristniLatNameTitle.text = koristni.latinskoIme
        tvOpis.text = koristni.opis
        tvNacinDelovanja.text = koristni.nacinDelovanja

        // The location heading is hidden only for a non-null empty value; a null nahajalisce makes
        // the check null, which is not true, so the heading stays visible.
        if (koristni.nahajalisce?.isEmpty() == true) {
            tvKoristniNahajaliscaPlaceholder.visibility = View.GONE
        }
        tvNahajalisca.text = koristni.nahajalisce
        tvNacinDelovanja.text = koristni.nacinDelovanja
        tvKoUgodniPogoji.text = koristni.ugodniPogoji


        adapterImages = AdapterImages(koristni)
        rvKoristniImages = view.findViewById(R.id.rvKoristniImages)
        rvKoristniImages.adapter = adapterImages
        // The images scroll horizontally and are not reversed.
        rvKoristniImages.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        rvRsKoristni = view.findViewById(R.id.rvRsKoristni)

        // Filter
        val filteredRsKoristni = koristni.razvojniStadiji.filter { rs ->
            rs.idijFenofaz.contains(app.allPhases[app.currentPhasePosition].idfenofaza)
        }

        if (filteredRsKoristni.isEmpty()){
            // With no match, both the list and its heading are hidden, so the stage section
            // disappears.
            rvRsKoristni.visibility = View.GONE
            tvRsKoPlaceholder.visibility = View.GONE
        }
        else{
            val alRs: MutableList<Pair<Int, String>> = mutableListOf()
            for (rs in filteredRsKoristni) {
                // A null id becomes -1, and a null opis turns into the text "null" through
                // toString.
                alRs.add(Pair(rs.idrazvojnistadiji ?: -1, rs.opis.toString()))
            }
            if (alRs.size == 0) {
                tvRsKoPlaceholder.visibility = View.GONE
            }
            // The cast throws if the host activity is not MainActivity.
            val adapterRs = AdapterRazvojniStadiji(alRs, requireActivity() as MainActivity, true)

            rvRsKoristni.adapter = adapterRs
            val llManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

            // The divider takes the layout manager's orientation, so lines fall between the
            // vertical rows.
            rvRsKoristni.addItemDecoration(
                DividerItemDecoration(context, llManager.orientation)
            )
            rvRsKoristni.layoutManager = llManager
        }

        return view
    }
}
