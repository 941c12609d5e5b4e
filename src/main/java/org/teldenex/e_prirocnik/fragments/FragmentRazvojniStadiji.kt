/*
 * Shows one development stage, either of a pest or of one of that pest's beneficial organisms. The
 * constructor stores a flag and a stage id in the arguments, and onCreateView reads them back to
 * find the stage in the application's current pest list, using the pest and beneficial-organism
 * positions held on the application object, so those must be set before the view is created. The
 * view then fills the description, damage, extra-info and date texts, hides each label and value
 * pair whose data is empty, and lists the stage's images in a horizontal RecyclerView.
 */
package org.teldenex.e_prirocnik.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.teldenex.e_prirocnik.ApplicationEPrirocnik
import org.teldenex.e_prirocnik.R
import org.teldenex.e_prirocnik.adapters.AdapterImages
import org.teldenex.e_prirocnik.pojos.RazvojniStadiji

/**
 * Defaults give a pest stage (not a beneficial organism's) and an id of -1; the stage is looked up
 * by this id. Both are kept in the fragment's arguments, which a recreated fragment gets back.
 */
class FragmentRazvojniStadiji(isKoristni: Boolean = false,
                              idRazvojniStadiji: Int = -1) : Fragment() {
    init {
        arguments = Bundle().apply {
            putBoolean("isKoristni", isKoristni)
            putInt("idRazvojniStadiji", idRazvojniStadiji)
        }
    }
    /**
     * These getters read the arguments on each access rather than caching them, and
     * requireArguments throws if no Bundle is set.
     */
    private val isKoristni get() = requireArguments().getBoolean("isKoristni")
    private val idRazvojniStadiji get() = requireArguments().getInt("idRazvojniStadiji")
    private lateinit var app: ApplicationEPrirocnik
    private lateinit var tvRsDesc: TextView
    private lateinit var tvRsStart: TextView
    private lateinit var tvRsEnd: TextView
    private lateinit var tvRsDamageDesc: TextView
    private lateinit var tvRsDamageDescPlaceholder: TextView
    private lateinit var tvRsAdditionalInfo: TextView
    private lateinit var tvAdditionalInfoPlaceholder: TextView
    private lateinit var rvRsImages: RecyclerView
    private lateinit var adapterImages: AdapterImages

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing this fragment as LifecycleOwner makes the callback active only while the
        // fragment is started, and it is removed when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // The enabled callback consumes the back press, so with an empty back stack
                    // this pop returns false and nothing else happens.
                    requireActivity().supportFragmentManager.popBackStackImmediate()
                }
            }
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_razvojni_stadiji, container, false)
        app = requireActivity().application as ApplicationEPrirocnik
        // first throws NoSuchElementException when no stage has the id, for example the default
        // -1. The list lookups also throw if a stored position is out of range.
        val razvojniStadiji: RazvojniStadiji = if (isKoristni) {
            app.currentPests[app.currentPestPosition].koristniOrganizmi[app.currentKoristniPosition]
                .razvojniStadiji.first { it.idrazvojnistadiji == idRazvojniStadiji }
        } else {
            app.currentPests[app.currentPestPosition].razvojniStadiji
                .first { it.idrazvojnistadiji == idRazvojniStadiji }
        }

        tvRsDesc = view.findViewById(R.id.tvRsDesc)
        tvRsDesc.text = razvojniStadiji.opis
        tvRsStart = view.findViewById(R.id.tvRsStart)
        tvRsEnd = view.findViewById(R.id.tvRsEnd)
        tvRsDamageDescPlaceholder = view.findViewById(R.id.tvRsDamageDescPlaceholder)
        tvRsDamageDesc = view.findViewById(R.id.tvRsDamageDesc)

        // The value is compared with true, so only a non-null empty string hides the pair. A null
        // value keeps both views visible, with the label set and the value text null.
        if (razvojniStadiji.opisPoskodbe?.isEmpty() == true) {
            tvRsDamageDescPlaceholder.visibility = View.GONE
            tvRsDamageDesc.visibility = View.GONE
        } else {
            // The label string differs by organism type: opis_poskodbe_rs_ko for a beneficial
            // organism, opis_poskodbe_rs_so for a pest.
            if (isKoristni) {
                tvRsDamageDescPlaceholder.text = this.resources.getString(R.string.opis_poskodbe_rs_ko)
            } else {
                tvRsDamageDescPlaceholder.text = this.resources.getString(R.string.opis_poskodbe_rs_so)
            }

            tvRsDamageDesc.text = razvojniStadiji.opisPoskodbe
        }

        tvAdditionalInfoPlaceholder = view.findViewById(R.id.tvAdditionalInfoPlaceholder)
        tvRsAdditionalInfo = view.findViewById(R.id.tvRsAdditionalInfo)
        // The same null rule applies here. A null value leaves the placeholder and the value view
        // visible.
        if (razvojniStadiji.dodatneInformacije?.isEmpty() == true) {
            tvAdditionalInfoPlaceholder.visibility = View.GONE
            tvRsAdditionalInfo.visibility = View.GONE
        } else {
            tvRsAdditionalInfo.text = razvojniStadiji.dodatneInformacije
        }

        // Start and end dates, with their labels, are hidden when either one contains "1 Januar"
        val zacetekRs = razvojniStadiji.zacetekRazvojnegaStadija
        val konecRs = razvojniStadiji.konecRazvojnegaStadija
        // A null date skips its own check, so a start containing "1 Januar" with a null end still
        // hides all four views.
        if ((zacetekRs != null && zacetekRs.contains("1 Januar"))
            || (konecRs != null && konecRs.contains("1 Januar"))) {
            tvRsStart.visibility = View.GONE
            tvRsEnd.visibility = View.GONE
            val tvRsStartPlaceholder = view.findViewById<TextView>(R.id.tvRsStartPlaceHolder)
            val tvRsEndPlaceholder = view.findViewById<TextView>(R.id.tvRsEndPlaceholder)
            tvRsStartPlaceholder.visibility = View.GONE
            tvRsEndPlaceholder.visibility = View.GONE
        } else {
            tvRsStart.text = razvojniStadiji.zacetekRazvojnegaStadija
            tvRsEnd.text = razvojniStadiji.konecRazvojnegaStadija
        }

        rvRsImages = view.findViewById(R.id.rvRsImages)
        // Only the fourth argument is given, so the adapter gets this stage and null for its other
        // three sources.
        adapterImages = AdapterImages(null, null,
            null, razvojniStadiji)
        rvRsImages.adapter = adapterImages
        // A horizontal layout that is not reversed shows the images left to right, in adapter
        // order.
        rvRsImages.layoutManager = LinearLayoutManager(
            context, LinearLayoutManager.HORIZONTAL,
            false
        )
        return view
    }
}
