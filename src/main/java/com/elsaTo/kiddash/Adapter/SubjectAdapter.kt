/*
 * Lists quiz subjects as name-and-image rows. A tap stores a question category key for that row
 * and then opens a DialogFragment. The key lives in the companion object, so it is shared by every
 * adapter instance, and each tap sets it before the dialog is shown.
 */
package com.elsaTo.kiddash.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DatabaseReference
import com.elsaTo.kiddash.DialogFragment
import com.elsaTo.kiddash.Model.Subject
import com.elsaTo.kiddash.R
import com.squareup.picasso.Picasso

class SubjectAdapter(
    var subjectArray: ArrayList<Subject>,
    var context: Context,
    private val fm: FragmentManager
) : RecyclerView.Adapter<SubjectAdapter.Viewholder>() {


    var database: DatabaseReference? = null
    var value: GetKeyInterface? = null

    class Viewholder(view: View) : RecyclerView.ViewHolder(view) {
        var subName: TextView = view.findViewById(R.id.subName)
        var subImage: ImageView = view.findViewById(R.id.subImage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Viewholder {
        val myview =
            LayoutInflater.from(context).inflate(R.layout.subject_items, parent, false)
        return Viewholder(myview)
    }

    override fun getItemCount(): Int {
        return subjectArray.size
    }

    override fun onBindViewHolder(holder: Viewholder, position: Int) {
        val subject = subjectArray[position]
        holder.subName.text = subject.subjectName
        Picasso.get().load(subject.subjectImage).into(holder.subImage)

        // The index is read from adapterPosition at click time rather than from the bound
        // position, so a row that moved after binding maps by its current index. Any index past 8
        // leaves key at its previous value, which starts at 23.
        holder.itemView.setOnClickListener {
            // Each subject position maps to its question category id
            when(holder. adapterPosition){
                0 ->{key = 19}
                1 ->{key = 24}
                2 ->{key = 23}
                3 ->{key = 22}
                4 ->{key = 18}
                5 ->{key = 20}
                6 ->{key = 25}
                7 ->{key = 17}
                8 ->{key = 26}
                else ->{}
            }

            // A new dialog is created on every tap and shown through the supplied FragmentManager.
            val dialogFragment = DialogFragment()
            dialogFragment.show(fm,"DialogFragment")
        }
    }

    interface GetKeyInterface {
        fun keyForQuestion(key: Int)
    }

    companion object {
        /**
         * Key used until the first tap.
         */
        var key = 23
    }


}
