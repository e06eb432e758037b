/*
 * Shows a leaderboard dialog that lists every user under the "Users" node of Firebase Realtime
 * Database, converted to LeadingBoard objects and ordered by quiz score. onCreate builds a
 * progress dialog first, and the data listener dismisses it once users arrive. onCreateDialog
 * inflates the layout and attaches a listener that rebuilds the list and its adapter on every
 * update. onDestroy detaches that listener from the same path.
 */
package com.elsaTo.kiddash

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.elsaTo.kiddash.Adapter.LeadingBoardAdapter
import com.elsaTo.kiddash.Model.LeadingBoard
import android.content.Context

class LeadingBoardDialog : DialogFragment() {
    override var progressDialog: AlertDialog? = null
    override var builder: AlertDialog.Builder? = null
    /**
     * Kept so onDestroy can remove exactly this listener; it is null until onCreateDialog runs.
     */
    private var usersListener: ValueEventListener? = null


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view =
            LayoutInflater.from(context).inflate(R.layout.fragment_leading_board, null)
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setView(view)

        val database = FirebaseDatabase.getInstance().getReference("Users")

        val recyclerView: RecyclerView = view.findViewById(R.id.leadingBoardRecyclerview)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        // Captured by the listener and reused across updates, so each snapshot clears and refills
        // the same list.
        val leadingBoardArray: ArrayList<LeadingBoard> = ArrayList()

        // Firebase calls onDataChange once with the current "Users" data and again after every
        // later change, until onDestroy removes the listener.
        usersListener = database.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Each update delivers the full user list, so rebuild from scratch
                leadingBoardArray.clear()
                for (child in snapshot.children) {
                    // Firebase maps the child's fields onto LeadingBoard; the !! throws if a child
                    // holds no value.
                    var leadingBoard = child.getValue(LeadingBoard::class.java)!!
                    leadingBoardArray.add(leadingBoard)
                    // Runs once per child, so the dismiss happens only when the snapshot has at
                    // least one user.
                    progressDialog!!.dismiss()
                }
                // Highest Quiz_score comes first, compared as numbers, e.g. "9", "100", "73" becomes
                // 100, 73, 9. Ties keep the order the snapshot gave them.
                if (leadingBoardArray.size > 1)                leadingBoardArray.sortByDescending { it.Quiz_score.toIntOrNull() }

                // A fresh adapter is built on each update instead of notifying the previous one.
                val leadingBoardAdapter = LeadingBoardAdapter(leadingBoardArray, recyclerView.context)
                recyclerView.adapter = leadingBoardAdapter


            }

            // Firebase calls this when the server rejects the listener, and it then sends no
            // further updates for it.
            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(requireContext(), "No internet", Toast.LENGTH_SHORT).show()
                Log.d("TAG", "onCancelled: Failed Because ${error.message}")
            }
        })

        return builder.create()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A new reference to the same "Users" path is enough, because removal matches on the
        // listener object.
        usersListener?.let { FirebaseDatabase.getInstance().getReference("Users").removeEventListener(it) }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ProfileActivity) {
            val activity = context as MainActivity
        }
    }
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        if (activity is ProfileActivity) {
            val mainActivity = activity as MainActivity
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any onDataChange, since that callback dereferences progressDialog with
        // !!.
        progressDialog = this.dialogProgressBar.create()
        progressDialog!!.setCanceledOnTouchOutside(false)
    }
    /**
     * Builds the builder on first access and caches it in the builder field, so later calls reuse
     * the same "dialog" layout builder.
     */
    private val dialogProgressBar: AlertDialog.Builder
        private get() {
            if (builder == null) {
                builder = AlertDialog.Builder(context!!)
                builder!!.setView(R.layout.dialog)
            }
            return builder as AlertDialog.Builder
        }
}
