/*
 * Shows a leaderboard in a RecyclerView: each row is inflated from leading_board_item and then
 * filled from the LeadingBoard at its position, with the name, the score text and a profile
 * picture loaded through Picasso.
 */
package com.elsaTo.kiddash.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elsaTo.kiddash.Model.LeadingBoard
import com.elsaTo.kiddash.R
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView

class LeadingBoardAdapter(
    private var leadingBoardArrayList: ArrayList<LeadingBoard>,
    var context: Context
) : RecyclerView.Adapter<LeadingBoardAdapter.ViewHolder>() {


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var userName: TextView = view.findViewById(R.id.name)
        var userImage: CircleImageView = view.findViewById(R.id.profilePic)
        var score: TextView = view.findViewById(R.id.score)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.leading_board_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return leadingBoardArrayList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The list is indexed directly, so it must hold an entry for every index below
        // getItemCount until the adapter is notified of a change.
        val leadingBoard: LeadingBoard = leadingBoardArrayList[position]
        holder.userName.text = leadingBoard.Username
        holder.score.text = leadingBoard.Quiz_score
        // Picasso loads the picture asynchronously into the holder's circular image view.
        Picasso.get().load(leadingBoard.ImageUrl).into(holder.userImage)
    }
}
